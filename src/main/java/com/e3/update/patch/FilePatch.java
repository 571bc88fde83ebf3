/*
 * Installs the files under update/updateFiles onto the matching paths under home, and can undo
 * that. init walks the tree and backs up each file it will overwrite to update/oldFiles. It copies
 * each new file to update/extraFiles, creates each new folder there, and records every target in
 * three maps. exec creates the new folders and copies every recorded file into place; callback
 * deletes what exec placed and restores the backups. Only init builds the maps, so it must run
 * before exec or callback.
 */
package com.e3.update.patch;

import com.e3.update.UpdateConfigure;
import com.e3.update.exception.FileCopyException;
import com.e3.update.pubsub.FileUtils;
import com.e3.update.pubsub.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* E3软件更新包安装
* 1、获取原来的被覆盖文件 
* 2、更新替换文件 
* 3、被更新文件不存在，则为新增文件，记录路径和名称，备份将直接调用方法删除该文件。
*/
public class FilePatch extends PatchAdapter {
	private static Log log = LogFactory.getLog(FilePatch.class);

	/**
	 * Maps a target path to its backup copy under oldFiles, for files that already existed.
	 */
	private Map<String, File> oldFiles;
	
	/**
	 * Maps a target path to its source under updateFiles, for both replaced files and new files.
	 */
	private Map<String, File> updateFiles;
	
	/**
	 * Maps a target path to its mirror under extraFiles, for folders that did not exist.
	 */
	private Map<String, File> extraFolders;
	
	private String updateFilesPath;
	
	/**
	 * Progress text that each phase sets first and getCurrState returns.
	 */
	public String currOperate;
	
	@Override
	public void callback() throws Exception {
		currOperate = "安装失败，文件恢复中......";
		Set<Map.Entry<String, File>> entryUpdate = updateFiles.entrySet();
		
		Set<Map.Entry<String, File>> entryExtra = extraFolders.entrySet();
		
		
		Set<Map.Entry<String, File>> entryOld = oldFiles.entrySet();
		
		for(Map.Entry<String, File> entry : entryUpdate){
			File file = new File(entry.getKey());
			file.delete();
		}
		
		for(Map.Entry<String, File> entry : entryExtra){
			File file = new File(entry.getKey());
			file.delete();
		}
		
		for(Map.Entry<String, File> entry : entryOld){
			try {
				log.debug(new StringBuilder().append("文件恢复从").append(entry.getValue().getPath()).append("到").append(entry.getKey()).toString());
				FileUtils.copyFile(entry.getValue().getPath(), entry.getKey());
			} catch (IOException e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				throw new FileCopyException(new StringBuilder().append("文件恢复从").append(entry.getValue().getPath()).append("到").append(entry.getKey()).append("恢复失败！").toString());
			}
        }
		
	}
	
	@Override
	public void exec() throws Exception {
		currOperate = "补丁安装中......";
		super.exec();
		Set<Map.Entry<String, File>> entryUpdate = updateFiles.entrySet();
		Set<Map.Entry<String, File>> entryExtra = extraFolders.entrySet();
		
		// Folders are made first so that new files placed inside them have a parent.
		for(Map.Entry<String, File> entry : entryExtra){
			File file = new File(entry.getKey());
			file.mkdirs();
		}
		
		for(Map.Entry<String, File> entry : entryUpdate){
			try {
				log.debug(new StringBuilder().append("文件拷贝从").append(entry.getValue().getPath()).append("到").append(entry.getKey()).toString());
				// Source paths containing WEB-INF/config/serverextra.xml,
				// bin/conf/config.properties or .otherprocess go to a hook first, and are still
				// copied over the target afterwards.
				if(StringUtils.contains(entry.getValue().getPath(), new StringBuilder().append("WEB-INF").append(File.separator)
						.append("config").append(File.separator).append("serverextra.xml").toString())){
					log.debug("进入特殊处理处理serverextra.xml");
					this.processServerExtra(entry.getValue().getPath(), entry.getKey());
    			}else if(StringUtils.contains(entry.getValue().getPath(), new StringBuilder().append("bin").append(File.separator)
						.append("conf").append(File.separator).append("config.properties").toString())){
    				log.debug("进入特殊处理处理config.properties");
    				this.processServer(entry.getValue().getPath(), entry.getKey());
    			}else if(StringUtils.contains(entry.getValue().getPath(), ".otherprocess")){
    				log.debug("进入特殊处理处理.otherprocess");
    				this.specialProcess(entry.getValue().getPath(), entry.getKey());
    			}
				FileUtils.copyFile(entry.getValue().getPath(), entry.getKey());
			} catch (IOException e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				throw new FileCopyException(new StringBuilder().append("文件拷贝从").append(entry.getValue().getPath()).append("到").append(entry.getKey()).append("拷贝失败！").toString());
			}
        }
		// Reached only after every copy succeeds, since a failed copy throws before this line.
		UpdateConfigure.upgradeBackupSign = true;
	}
	
	@Override
	public void init() throws Exception{
		currOperate = "补丁安装准备中......";
		super.init();
		extraFolders = new HashMap<String, File>();
		oldFiles = new HashMap<String, File>();
		updateFiles = new HashMap<String, File>();
		updateFilesPath = new StringBuilder().append(UpdateConfigure.updateFolderPath)
				.append(File.separator).append("updateFiles").toString();
		try{
			loopFile(updateFilesPath,UpdateConfigure.home);
		}catch(FileCopyException e){
			e.printStackTrace(LogUtil.getErrorStream(log));
			throw new FileCopyException(e.getMessage());
		}
	}
	
	/**
	 * Walks filePath depth first, pairing each entry with the same name under targetPath. Example:
	 * update/updateFiles/bin/a.jar maps to home/bin/a.jar. If that target exists, it is backed up
	 * to update/oldFiles/bin/a.jar; otherwise the source is copied to update/extraFiles/bin/a.jar.
	 * Existing folders record nothing but are still descended into.
	 */
	private void loopFile(String filePath,String targetPath) throws FileCopyException {
		File file = new File(filePath);
		File[] listFile = file.listFiles();
		
		File tempFile = null;
		for(File updateFile : listFile){
			tempFile = new File(new StringBuilder().append(targetPath).append(File.separator).append(updateFile.getName()).toString());
			
			log.debug(new StringBuilder().append("更新文件").append(tempFile.getPath()).toString());
			log.debug(new StringBuilder().append("文件是否存在？").append(tempFile.exists()).toString());
			
			// For existing targets only files are recorded, in both updateFiles and oldFiles, and
			// only after their backup succeeds.
			if(tempFile.exists()){
				if(updateFile.isFile()){
		    		File oldFile = new File(updateFile.getPath().replace("updateFiles", "oldFiles"));
		    		File oldParentFile = oldFile.getParentFile();
		    		oldParentFile.mkdirs();
		    		try {
						log.debug(new StringBuilder().append("文件拷贝从").append(tempFile.getAbsolutePath()).append("到").append(oldFile.getPath()).toString());
						FileUtils.copyFile(tempFile.getAbsolutePath(), oldFile.getPath());
					} catch ( IOException e) {
						e.printStackTrace(LogUtil.getErrorStream(log));
						throw new FileCopyException(new StringBuilder().append("文件拷贝从").append(tempFile.getAbsolutePath()).append("到").append(oldFile.getPath()).append("拷贝失败！").toString());
					}
				    updateFiles.put(tempFile.getPath(), updateFile);
					oldFiles.put(tempFile.getPath(), oldFile);
	    		}
	    	}else{
	    		File extraPath = new File(updateFile.getPath().replace("updateFiles", "extraFiles"));
	    		if(updateFile.isFile()){
	    			if(!extraPath.getParentFile().exists()){
	    				extraPath.getParentFile().mkdirs();
	    			}
	    			try {
						log.debug(new StringBuilder().append("文件拷贝从").append(updateFile.getAbsolutePath()).append("到").append(extraPath.getPath()).toString());
						FileUtils.copyFile(updateFile.getAbsolutePath(), extraPath.getAbsolutePath());
						// A new file is recorded only in updateFiles, so callback deletes it and
						// restores nothing in its place.
						updateFiles.put(tempFile.getPath(), updateFile);
					} catch ( IOException e) {
						e.printStackTrace(LogUtil.getErrorStream(log));
						throw new FileCopyException(new StringBuilder().append("文件拷贝从").append(updateFile.getAbsolutePath()).append("到").append(extraPath.getPath()).append("拷贝失败！").toString());
					}
	    		}else{
	    			// A new folder gets a mirror under extraFiles, and its target is recorded for
	    			// exec to create and callback to delete.
	    			extraPath.mkdirs();
					extraFolders.put(tempFile.getPath(), extraPath);
	    		}
	    	}
			
			// Recurses with the target as the new base, so nested names keep their relative path.
			if(updateFile.isDirectory())
				loopFile(updateFile.getAbsolutePath(),tempFile.getAbsolutePath());
		}
	}
	
	public void processServerExtra(String sourceFile,String targetFile) throws Exception{
		
	}
	
	public void processServer(String sourceFile,String targetFile){
		
	}
	
	public void processProperties(String sourceFile,String targetFile){
		
	}
	
	public void specialProcess(String sourceFile,String targetFile){
		
	}
	
	@Override
	public String getCurrState(){
		return currOperate;
	}

}
