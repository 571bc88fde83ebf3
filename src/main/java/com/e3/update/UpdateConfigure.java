/*
 * Resolves the install layout once and prepares the classes the updater needs. getInstance derives
 * every path from the home folder. It then copies the listed jars from the web app lib folder into
 * update/tempjar and adds that folder to the classpath. init must run after getInstance, because
 * it reads server.xml and serverextra.xml from the paths that getInstance set. All results live in
 * public static fields shared with the patch classes, and the instance itself holds no state.
 */
package com.e3.update;

import com.e3.update.exception.JarLoadException;
import com.e3.update.pubsub.ClassLoadUtils;
import com.e3.update.pubsub.FileUtils;
import com.e3.update.pubsub.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class UpdateConfigure {
	private static Log log = LogFactory.getLog(UpdateConfigure.class);
	public static String version;
	public static String copyright;
	public static String home;
	public static String serverFilePath;
	public static String serverExtraFilePath;
	public static String systemLib;
	public static String updateFolderPath;
	public static String updateFilePath;
	public static String updateAddr;
	public static String downAddr;
	public static String binPath;
	public static String tomcatPath;
	public static String tomcatBinPath;
	public static String tomcatConfPath;
	/**
	 * Starts false on the first getInstance call; FilePatch.exec sets it true once every file has
	 * been copied.
	 */
	public static Boolean upgradeBackupSign;
	
	/**
	 * Cached singleton; it is reset to null when jar loading fails, so the next getInstance call
	 * retries the whole setup.
	 */
	public static UpdateConfigure updateConfigure = null;
	
	public static UpdateConfigure getInstance() throws JarLoadException {
		if(updateConfigure == null) {
			updateConfigure = new UpdateConfigure();
			
			upgradeBackupSign = false;
			
			// A preset, non-blank E3HOME wins; otherwise home is the parent of the working folder,
			// e.g. a working folder /opt/e3/bin gives home /opt/e3, and that value is written back
			// to E3HOME for later readers.
			if(UpateConstants.E3HOME!=null && !UpateConstants.E3HOME.trim().equals("")){
				home = UpateConstants.E3HOME;
			}else{
				File baseFile = new File(System.getProperty("user.dir"));
				home = baseFile.getParent();
				UpateConstants.E3HOME = home;
			}
			// All other paths hang off home, e.g. home/tomcat/conf and home/update/e3update.zip.
			binPath = new StringBuffer().append(home).append(File.separator).append("bin").toString();
			tomcatPath = new StringBuffer().append(home).append(File.separator).append("tomcat").toString();
			tomcatBinPath = new StringBuffer().append(tomcatPath).append(File.separator).append("bin").toString();
			tomcatConfPath = new StringBuffer().append(tomcatPath).append(File.separator).append("conf").toString();
			
			updateFolderPath = new StringBuffer().append(home).append(File.separator).append("update").toString();
			updateFilePath = new StringBuffer().append(home).append(File.separator).append("update").append(File.separator).append("e3update.zip").toString();
			
			// server.xml, serverextra.xml and the lib folder sit under tomcat/webapps/ROOT/WEB-INF
			// inside home.
			serverFilePath = new StringBuffer().append(home).append(File.separator).append("tomcat").append(File.separator).append("webapps").append(File.separator)
			.append("ROOT").append(File.separator).append("WEB-INF").append(File.separator).append("config").append(File.separator).append("server.xml").toString();
			serverExtraFilePath = new StringBuffer().append(home).append(File.separator).append("tomcat").append(File.separator).append("webapps").append(File.separator)
			.append("ROOT").append(File.separator).append("WEB-INF").append(File.separator).append("config").append(File.separator).append("serverextra.xml").toString();
			systemLib = new StringBuffer().append(home).append(File.separator).append("tomcat").append(File.separator).append("webapps").append(File.separator)
			.append("ROOT").append(File.separator).append("WEB-INF").append(File.separator).append("lib").toString();
			// Paths are set before loadJar because it reads updateFolderPath and systemLib; any
			// failure there is logged and rethrown as JarLoadException.
			try{
				log.debug("开始加载所需要的jar..........");
				loadJar();
			}catch(Exception e){
				e.printStackTrace(LogUtil.getErrorStream(log));
				updateConfigure = null;
				throw new JarLoadException("准备自动升级需要的jar包失败！");
			}
		}
		return updateConfigure;
	}
	
	/**
	 * Needs updateFolderPath and systemLib to be set, so call it through getInstance. Each listed
	 * jar found in systemLib is copied into update/tempjar, and the whole folder is then handed to
	 * ClassLoadUtils.loadClasspath.
	 */
	public static void loadJar() throws JarLoadException{
		File upgradeJarFile = new File(new StringBuilder().append(updateFolderPath)
				.append(File.separator).append("tempjar").toString());
		// mkdir creates only the last level, so the update folder itself must already exist.
		if( !upgradeJarFile.exists() ){
			upgradeJarFile.mkdir();
		}
		
		for(int i = 0; i < UpateConstants.UPGRADE_LOADJAR.length; i++ ){
			String orgJar = new StringBuilder().append(systemLib).append(File.separator)
					.append(UpateConstants.UPGRADE_LOADJAR[i]).toString();
			
			String tempJar = new StringBuilder().append(upgradeJarFile.getPath())
					.append(File.separator).append(UpateConstants.UPGRADE_LOADJAR[i]).toString();
			
			log.debug(new StringBuilder().append("拷贝jar").append(" 从").append(orgJar).append("到").append(tempJar).toString());
			try{
				File jarFile = new File(orgJar);
				if( jarFile == null ){
					log.debug(new StringBuilder().append("找不到jar包：").append(UpateConstants.UPGRADE_LOADJAR[i]).toString());
					throw new JarLoadException(new StringBuilder().append("找不到jar包：").append(UpateConstants.UPGRADE_LOADJAR[i]).toString());
				}
				// A jar missing from systemLib is skipped without error; only a failed copy raises
				// JarLoadException naming the jar.
				if( jarFile.exists() ){
					FileUtils.copyFile(orgJar, tempJar);
				}
			}catch(IOException e){
				log.debug(new StringBuilder().append("找不到jar包：").append(UpateConstants.UPGRADE_LOADJAR[i]).toString());
				throw new JarLoadException(new StringBuilder().append("找不到jar包：").append(UpateConstants.UPGRADE_LOADJAR[i]).toString());
			}
		}
		
		try{
			log.debug("loadClasspath-------------------------start-");
			ClassLoadUtils.loadClasspath(upgradeJarFile.getPath());
			log.debug("loadClasspath-------------------------end-");
		}catch(Exception e){
			e.printStackTrace(LogUtil.getErrorStream(log));
			throw new JarLoadException("准备自动升级需要的jar包失败！");
		}
	}
	
	@SuppressWarnings("unchecked")
	public void init() throws Exception {
		File file = new File(serverFilePath);
	    if (!file.exists()) {
	      throw new FileNotFoundException("E3's server.xml not found in config path");
	    }
	    // One reader, with external entity and DTD loading turned off, parses both files.
	    SAXReader reader = new SAXReader();
	    // do not resolve external entities or DTDs
	    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    Document doc = reader.read(file);
	    Element serverE = doc.getRootElement();
	    version = serverE.elementText("version");
	    log.debug(new StringBuilder().append("version = ").append(version).toString());
	    
	    File fileExtra = new File(serverExtraFilePath);
	    if (!fileExtra.exists()) {
	      throw new FileNotFoundException("E3's serverextra.xml not found in config path");
	    }
	    Document docExtra = reader.read(fileExtra);
	    Element serverExtra = docExtra.getRootElement();
	    Element extraE = serverExtra.element("extra");
	    // Each prop under the extra element is matched by its key attribute, ignoring case, e.g.
	    // key UPDATEADDR sets updateAddr; unknown keys are ignored, and a repeated key keeps the
	    // last value.
	    List<Element> elements = extraE.elements("prop");
	    for (Element propE : elements){
	    	if (StringUtils.equalsIgnoreCase(propE.attributeValue("key"), "copyright"))
	    		copyright = propE.attributeValue("value");
	    	else if (StringUtils.equalsIgnoreCase(propE.attributeValue("key"), "updateAddr"))
	    		updateAddr = propE.attributeValue("value");
	    	else if (StringUtils.equalsIgnoreCase(propE.attributeValue("key"), "downAddr"))
	    		downAddr = propE.attributeValue("value");
	    }
	}
	
}
