/*
 * Extracts every entry of a zip archive under a target folder, keeping the archive's relative
 * paths and overwriting files that already exist.
 */
package com.e3.update.pubsub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class ZipUtil {

	/**
	 * 解压缩zipFile到folder
	 */
	public static void unzip(String zipFile, String folder) throws IOException {
		ZipFile zip = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// The entry name is used as it stands and resolved against folder.
				File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parents are created because an archive need not list a directory entry before
				// the files inside it.
				file.getParentFile().mkdirs();
				InputStream input = zip.getInputStream(entry);
				OutputStream output = new FileOutputStream(file);
				try {
					IOUtils.copy(input, output);
				} finally {
					// Both streams are closed for each entry, so open handles do not pile up over
					// a large archive.
					output.close();
					input.close();
				}
			}
		} finally {
			// Runs even when extraction fails midway; files already written stay in place.
			zip.close();
		}
	}
}
