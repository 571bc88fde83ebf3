/*
 * Adapts a commons-logging Log into a PrintStream for APIs such as printStackTrace.
 */
package com.e3.update.pubsub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

public class LogUtil {

	/**
	 * 写入的每一行以error级别写入log
	 */
	public static PrintStream getErrorStream(final Log log) {
		return new PrintStream(new ByteArrayOutputStream() {
			@Override
			public void flush() {
				// Autoflush fires on each println, so each buffered line becomes one error entry
				// with its line end chomped; an empty flush logs nothing.
				if (size() > 0)
					log.error(StringUtils.chomp(toString()));
				// reset drops the bytes just logged, so the next flush starts empty.
				reset();
			}
		}, true);
	}
}
