/*
 * Applies every patch package in an update folder that is newer than the configured version, doing
 * all the work inside the constructor. Directories whose names start with v become PatchDes
 * objects, are optionally checked against major-version jumps, sorted oldest first, and their
 * patches run through init, exec and dispose after a one-time database copy. Any failure calls
 * back the initialised patches, restores the copy and throws; success writes the last applied
 * version into server.xml, and getCurrOperate and getResult read the shared fields.
 */
package com.e3.update.processor;

import com.e3.update.UpateConstants;
import com.e3.update.UpdateConfigure;
import com.e3.update.exception.JarLoadException;
import com.e3.update.exception.PatchLoadException;
import com.e3.update.exception.UpgradeException;
import com.e3.update.patch.Patch;
import com.e3.update.patch.PatchDes;
import com.e3.update.pubsub.CommonUtils;
import com.e3.update.pubsub.Compare;
import com.e3.update.pubsub.FileUtils;
import com.e3.update.pubsub.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class UpdateProcessor {

	private static Log log = LogFactory.getLog(UpdateProcessor.class);
	/** 补丁描述文件列表  */
	private final List<PatchDes> patchDeses;
	/** 当前版本号  */
	private final String currVersion = UpdateConfigure.version;

	private Patch currPatch; // current running patch
	/** 升级结果  */
	private boolean result;
	/** 最新版本号 */
	private String newVersion;
	/** 操作信息  */
	private String operatInfo;

	/**
	 * UpgradeException is thrown both when a patch fails and when no package is newer than
	 * currVersion, so callers cannot tell those apart by type.
	 */
	public UpdateProcessor(File updateDirs) throws UpgradeException, FileNotFoundException, JarLoadException,PatchLoadException {
		File[] listFile = updateDirs.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return StringUtils.startsWithIgnoreCase(name, "v");
			}
		});
		patchDeses = new ArrayList<PatchDes>();
		try {
			for(File updateDir : listFile){
				log.debug("\u521d\u59cb\u5316\u8865\u4e01\u5305\u6587\u4ef6\uff0c\u8865\u4e01\u5305\u6587\u4ef6\u8def\u5f84\u4e3a\uff1a"+ updateDir.getPath());
				PatchDes patchDes = new PatchDes(updateDir);
				log.debug("\u5b8c\u6210\u8865\u4e01\u5305\u52a0\u8f7d");
				// 版本升级规则为SINGLE：校验补丁包的版本是否大于当前版本一个大版本，如果是，则提示用户必须逐级进行安装升级。
				// E3的补丁包版本规则为  A.B.C， 即为 某个大版本.中版本.小版本
				if(StringUtils.equals(UpateConstants.UPDATE_TYPE, "single") ){
					// Single mode compares the patch version's text before the first dot with the
					// full current version: patch 3.0.1 gives 3, which beats 2.5.1 and aborts,
					// while 2.6.0 gives 2, which ties on the first segment and has fewer segments,
					// so it passes.
					int firstLocation = StringUtils.indexOf(patchDes.getVersion(), ".");
					if(Compare.greaterThan(StringUtils.substring(patchDes.getVersion(), 0, firstLocation),currVersion)){
						throw new FileNotFoundException("\u5347\u7ea7\u5931\u8d25\uff0c\u7cfb\u7edf\u4e0d\u652f\u6301\u8de8\u5927\u7248\u672c\u5347\u7ea7");
					}
					
					// 对TOA处理，TOA补丁包的版本规则变成 A.B.C.D
					// 比较前两位。
					if(StringUtils.equals(UpdateConfigure.copyright, "TOA")){
						int secondLocation = StringUtils.indexOf(patchDes.getVersion(), ".", firstLocation+1);
						String patchVersionL = StringUtils.substring(patchDes.getVersion(), 0, secondLocation);
						log.debug("patchVersionL:" + patchVersionL);
						if(Compare.greaterThan(patchVersionL, currVersion)){
							throw new FileNotFoundException("\u5347\u7ea7\u5931\u8d25\uff0c\u7cfb\u7edf\u4e0d\u652f\u6301\u8de8\u5927\u7248\u672c\u5347\u7ea7");
						}
					}
				}
				patchDeses.add(patchDes);
				log.debug("\u589e\u52a0" + patchDes.getPatchDir().getPath());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			throw new FileNotFoundException(e.getMessage());
		} catch (JarLoadException e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			throw new JarLoadException(e.getMessage(), e);
		} catch (PatchLoadException e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			throw new PatchLoadException("\u52a0\u8f7d\u8865\u4e01\u5305\u5931\u8d25\uff01", e);
		}
		// 按版本号排序
		Collections.sort(patchDeses, new Comparator<PatchDes>() {
			public int compare(PatchDes p1, PatchDes p2) {
				// Ascending by version, so older packages run first and each newer one builds on
				// the previous.
				return p1.greaterThan(p2.getVersion()) ? 1 : (p2.greaterThan(p1.getVersion()) ? -1 : 0);
			}
		});
		List<Patch> execPatches = new ArrayList<Patch>();
		boolean isNewVersion = false;
		log.debug("\u5f53\u524d\u7248\u672c\u53f7\uff1a" + currVersion);
		for (PatchDes patchDes : patchDeses) {
			log.debug("\u4ea7\u54c1\u7248\u672c\u5e8f\u5217\uff1a"+patchDes.getVersion());	
			if (patchDes.greaterThan(currVersion)) {
				log.debug("\u627e\u5230\u65b0\u7248\u672c..........................");
				isNewVersion = true;
				try {
					// execPatches is empty only before the first newer package, so the database is
					// copied once per run; if that copy fails, the catch below finds no executed
					// patches and skips both rollback and restore.
					if (execPatches.isEmpty())
						backupDb();
					for (Patch patch : patchDes.getPatches()) {
						// Added before init so that a patch failing in init or exec is still
						// offered to rollback; currPatch lets getCurrOperate report its state.
						execPatches.add(patch);
						currPatch = patch;
						try {
							log.debug(patch.getClass() + ".init()");
							patch.init();
							log.debug(patch.getClass() + ".exec()");
							patch.exec();
							// Overwritten after each successful patch, so after the loops it holds
							// the highest applied version.
							newVersion = patchDes.getVersion(); //升级成功，记录新版本号
						} finally {
							patch.dispose();
						}
					}
					result = true; // 升级成功
				} catch (Exception e) {
					operatInfo = "\u5b89\u88c5\u5931\u8d25\u6587\u4ef6\u56de\u6eda\u4e2d......";
					// Rollback covers every patch run so far, including those of earlier packages
					// that had succeeded, in the order they ran, skipping any whose hadInit is
					// false. A failing callback throws at once, leaving later patches and the
					// database unrestored.
					for (Patch patch : execPatches) {
						if (patch.hadInit()) {
							log.debug("\u5b89\u88c5\u6587\u4ef6\u56de\u6eda\uff1a" + patch.getClass() + ".callback()");
							try{
								patch.callback();
							} catch (Exception ex) {
								e.printStackTrace(LogUtil.getErrorStream(log));
								ex.printStackTrace(LogUtil.getErrorStream(log));
								throw new UpgradeException("\u5b89\u88c5\u7a0b\u5e8f\u56de\u6eda\u5931\u8d25\uff01");
							}
							currPatch = patch;
						}
					}
					// Cleared so getCurrOperate falls back to operatInfo while the database is
					// restored.
					currPatch = null;
					operatInfo = "\u6570\u636e\u5e93\u6062\u590d\u4e2d......";
					log.debug(operatInfo);
					try {
						if (!execPatches.isEmpty())
							recoverDb();
					} catch (IOException ex) {
						ex.printStackTrace(LogUtil.getErrorStream(log));
						throw new UpgradeException("\u5b89\u88c5\u7a0b\u5e8f\u56de\u6eda\u5931\u8d25\uff01");
					}
					result = false; // 升级失败
					e.printStackTrace(LogUtil.getErrorStream(log));
					throw new UpgradeException("\u5b89\u88c5\u7a0b\u5e8f\u5b89\u88c5\u5931\u8d25");
				}
			}
		}
		
		// Reached only when every newer package succeeded or none was newer; the latter throws
		// here before server.xml is touched.
		if(!isNewVersion){
			throw new UpgradeException("\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c\uff01");
		}
		
		//覆盖server.xml的版本号
		if (result) {
			File file = new File(UpdateConfigure.serverFilePath);
			
			if(!file.exists()){
				throw new FileNotFoundException("E3's server.xml not found in config path");
			}
			
			SAXReader reader = new SAXReader();
			Document doc = null;
			try {
				doc = reader.read(file);
			} catch (DocumentException e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				throw new UpgradeException("\u8bfb\u53d6\u7248\u672c\u4fe1\u606f\u6587\u4ef6\u5931\u8d25\uff01");
			}
			Element serverE = doc.getRootElement();
			Element versionObj = serverE.element("version");

			versionObj.setText(newVersion);

			// 覆盖原文件(写入最新的版本号)
			try {
				CommonUtils.writeXmlFile(file, doc, "gbk");
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				throw new UpgradeException("\u5199\u5165\u6700\u65b0\u7248\u672c\u4fe1\u606f\u5931\u8d25\uff01");
			}
		}
	}

	
	public boolean process() {
		return false;
	}
	
	/**
	 * Reports the running patch's own state while currPatch is set, else the last operatInfo text;
	 * after success currPatch still holds the final patch, so its state keeps being returned.
	 */
	public String getCurrOperate() {
		if (currPatch == null) {
			return operatInfo;
		} else {
			return currPatch.getCurrState();
		}
	}
	
	public String getResult() {
		if (result) {
			return "\u5347\u7ea7\u6210\u529f!";
		} else {
			return "\u5347\u7ea7\u5931\u8d25!";
		}
	}
	
	/**
	 * Copies db/E3.FDB under the configured home to update/dbbackup/E3.FDB, creating the folder
	 * first, then checks the copy exists; failure throws a plain Exception that the caller handles
	 * as an upgrade failure.
	 */
	private void backupDb() throws Exception{
		String sourcePath =  UpdateConfigure.home + File.separator +  "db" + File.separator + "E3.FDB";
		String targetPath = UpdateConfigure.home + File.separator +  "update" + File.separator + "dbbackup" +File.separator + "E3.FDB";
		File targetPathFile = new File(UpdateConfigure.home + File.separator +  "update" + File.separator + "dbbackup");
		if(!targetPathFile.exists()){
			targetPathFile.mkdirs();
		}
		FileUtils.copyFile(sourcePath, targetPath);
		
		operatInfo = "\u6570\u636e\u5e93\u5907\u4efd\u4e2d......";
		File dbFile = new File(targetPath);
		if(!dbFile.exists()){
			throw new Exception("\u6570\u636e\u5e93\u5907\u4efd\u5931\u8d25!");
		}
		log.debug("\u6570\u636e\u5e93\u5907\u4efd\u6210\u529f");
	}
	/**
	 * Reverse of backupDb; a missing backup throws FileNotFoundException, which the caller turns
	 * into UpgradeException.
	 */
	private void recoverDb() throws IOException{
		String targetPath =  UpdateConfigure.home + File.separator +  "db" + File.separator + "E3.FDB";
		String sourcePath =  UpdateConfigure.home + File.separator +  "update" + File.separator + "dbbackup" + File.separator + "E3.FDB";
		operatInfo = "\u6570\u636e\u5e93\u6062\u590d\u4e2d......";
		File dbFile = new File(sourcePath);
		if(!dbFile.exists()){
			throw new FileNotFoundException("\u6570\u636e\u5e93\u6062\u590d\u5931\u8d25\uff0c\u627e\u4e0d\u5230\u6570\u636e\u5e93\u6587\u4ef6");
		}
		
		FileUtils.copyFile(sourcePath, targetPath);
		log.debug("\u6570\u636e\u5e93\u6062\u590d\u6210\u529f");
	}
	
}
