/*
 * Adds every jar in one folder to the JVM's system class loader at runtime, so classes and
 * resources inside them become visible to code loaded afterwards.
 */
package com.e3.update.pubsub;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;

import org.apache.commons.lang.StringUtils;

public class ClassLoadUtils {

	/**
	 * 将folder下的所有jar加入系统类加载器的classpath
	 * （需要 --add-opens java.base/jdk.internal.loader=ALL-UNNAMED）
	 */
	public static void loadClasspath(String folder) throws Exception {
		File[] jars = new File(folder).listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return StringUtils.endsWithIgnoreCase(name, ".jar");
			}
		});
		// listFiles gives null when the folder is missing or is not a directory; then nothing is
		// added.
		if (jars == null)
			return;
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		// Reflective call into a JDK-internal method; getDeclaredMethod throws if the loader's own
		// class does not declare it.
		Method append = loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
		append.setAccessible(true);
		for (File jar : jars) {
			append.invoke(loader, jar.getPath());
		}
	}
}
