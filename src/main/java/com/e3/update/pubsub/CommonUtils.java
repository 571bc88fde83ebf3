/*
 * Serializes a dom4j document to a file in a caller-chosen encoding.
 */
package com.e3.update.pubsub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class CommonUtils {

	/**
	 * 以encoding编码将doc写入file
	 */
	public static void writeXmlFile(File file, Document doc, String encoding) throws IOException {
		// Only the encoding is set; every other output option keeps its default.
		OutputFormat format = new OutputFormat();
		format.setEncoding(encoding);
		XMLWriter writer = new XMLWriter(new FileOutputStream(file), format);
		try {
			writer.write(doc);
		} finally {
			// Closing the writer also closes the FileOutputStream, even when write throws.
			writer.close();
		}
	}
}
