/*
 * Backs up or restores a Firebird database by writing a small batch file that runs gbak.exe from
 * serverPath, then launching it through cmd.exe. Each batch is written beside the file it produces
 * or reads and sends gbak's output to a log there. runBat starts the process and returns without
 * waiting, so the backup or restore may still be running, or may have failed unseen, when these
 * methods return.
 */
package com.e3.update.pubsub;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FbDbUtils {

	private static final Log log = LogFactory.getLog(FbDbUtils.class);


	public static void backupDb(String sourcePath,String targetPath,String serverPath) throws IOException{
		File file = new File(targetPath);
		// Creates the target's folder so the batch file and backup.log can be written there.
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		//临时命令文件
		File.createTempFile("dbbackup", "bat").deleteOnExit();
		String dbbatPath = file.getParentFile().getPath() + File.separator + "dbbackup.bat";
		String db_server = serverPath + File.separator;
		FileWriter writer = new FileWriter(dbbatPath);
		writer.write("@echo  off ");
		writer.write("\r\n ");
		writer.write("set user=SYSDBA");
		writer.write("\r\n ");
		// -b backs sourcePath up into targetPath and -v writes verbose output, redirected into
		// backup.log.
		writer.write("\"" + db_server + "gbak.exe\"   -b -v \"" + sourcePath + "\"  \"" + targetPath + "\" > \"" + file.getParentFile() + File.separator + "backup.log" + " \"");  
		writer.write("\r\n ");
		writer.write("@echo   on ");
		writer.close();
		runBat(dbbatPath);
	}
	public static void recoverDb(String sourcePath,String targetPath,String serverPath) throws IOException{
		File file = new File(sourcePath);
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		//临时命令文件
		File.createTempFile("dbrecover", "bat").deleteOnExit();
		String dbbatPath = file.getParentFile().getPath() + File.separator + "dbrecover.bat";
		String db_server = serverPath + File.separator;
		FileWriter writer = new FileWriter(dbbatPath);
		writer.write("@echo  off ");
		writer.write("\r\n ");
		writer.write("set user=SYSDBA");
		writer.write("\r\n ");
		// -c with -rep restores the backup at sourcePath, replacing any existing database at
		// targetPath.
		writer.write("\"" + db_server + "gbak.exe\"  -c -rep -v \"" + sourcePath + "\"  \"" + targetPath + "\"  > \"" + file.getParentFile() + File.separator + "recover.log" + " \"");  
		writer.write("\r\n ");
		writer.write("@echo   on ");
		writer.close();
		runBat(dbbatPath);
	}

	// gbak reads the account from ISC_USER and ISC_PASSWORD, so the password is not written into the batch file
	private static void runBat(String dbbatPath) throws IOException{
		ProcessBuilder builder = new ProcessBuilder("cmd.exe", "/C", dbbatPath);
		builder.environment().put("ISC_USER", "SYSDBA");
		builder.environment().put("ISC_PASSWORD", "masterkey");
		builder.start();
	}
}
