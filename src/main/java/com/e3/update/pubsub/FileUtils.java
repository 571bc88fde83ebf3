/*
 * Thin wrappers over Commons IO for copying one file and emptying a directory; a failed cleanup is
 * logged, not thrown.
 */
package com.e3.update.pubsub;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileUtils {
	private static final Log log = LogFactory.getLog(FileUtils.class);

	public static void copyFile(String sourceFile, String targetFile) throws IOException {
		org.apache.commons.io.FileUtils.copyFile(new File(sourceFile), new File(targetFile));
	}

	/**
	 * 删除文件夹下的所有内容，文件夹本身保留
	 */
	public static void delAllFile(String path) {
		File file = new File(path);
		// A missing path or a plain file is ignored without any message.
		if (!file.isDirectory())
			return;
		try {
			org.apache.commons.io.FileUtils.cleanDirectory(file);
		} catch (IOException e) {
			// The stack trace reaches the log at error level, one entry per printed line, through
			// LogUtil.
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
}
