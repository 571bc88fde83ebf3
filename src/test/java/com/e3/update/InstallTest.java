/*
 * Drives the updater end to end without a server. Each scenario copies the home under stubs/home
 * into a fresh temp folder, points the static configuration at it and writes update/e3update.zip
 * from chosen patch.xml and payload entries. It then unzips the package and runs UpdateProcessor
 * the way the setup window's worker does. Assertions read back installed files, the backups under
 * update/oldFiles and the version in the configured server file. Because the configuration lives
 * in static fields, newHome must run before each scenario; DbPatchTest and ServerUpdateTest reuse
 * these helpers.
 */
package com.e3.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.e3.update.exception.UpgradeException;
import com.e3.update.patch.FilePatch;
import com.e3.update.patch.PatchAdapter;
import com.e3.update.processor.UpdateProcessor;
import com.e3.update.pubsub.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class InstallTest {

	/**
	 * Its exec always throws, forcing the install to fail after earlier patches have run.
	 */
	public static class FailingPatch extends PatchAdapter {
		@Override
		public void exec() throws Exception {
			throw new Exception("patch failed");
		}
	}

	/** a copy of the stand-in home at version 1.0.0, configured as the updater's home */
	public static File newHome() throws Exception {
		// nanoTime gives every call its own folder, so scenarios within one test share no files.
		File home = new File(System.getProperty("java.io.tmpdir"), "e3home" + System.nanoTime());
		FileUtils.copyDirectory(new File("stubs/home"), home);
		// A non-empty placeholder database file; one scenario deletes it to make the install fail.
		FileUtils.writeStringToFile(new File(home, "db/E3.FDB"), "db");
		new File(home, "update").mkdir();
		UpateConstants.E3HOME = home.getAbsolutePath();
		// Clearing the singleton makes getInstance build a new configuration, and init then loads
		// the paths for this home; without it the previous home's paths would stay in use.
		UpdateConfigure.updateConfigure = null;
		UpdateConfigure.getInstance().init();
		return home;
	}

	/** writes update/e3update.zip from name, content pairs (a .jar entry is an empty jar) */
	public static void writeZip(File home, String... entries) throws Exception {
		// Entries come in name, content pairs: ("a.txt", "x", "b.jar", "") gives a.txt holding x
		// and b.jar holding an empty jar.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(home, "update/e3update.zip")));
		for (int i = 0; i < entries.length; i += 2) {
			zip.putNextEntry(new ZipEntry(entries[i]));
			// finish, not close, ends the manifest-only jar while leaving the outer zip open for
			// more entries.
			if (entries[i].endsWith(".jar"))
				new JarOutputStream(zip, new Manifest()).finish();
			else
				zip.write(entries[i + 1].getBytes("UTF-8"));
		}
		zip.close();
	}

	/** a package of one version whose patch.xml names the patches */
	public static void writePackage(File home, String version, String... patches) throws Exception {
		// For version 1.0.1 and patch P this builds
		// <root><version>1.0.1</version><patch>P</patch></root>.
		StringBuilder xml = new StringBuilder("<root><version>").append(version).append("</version>");
		for (String patch : patches)
			xml.append("<patch>").append(patch).append("</patch>");
		// The layout is v<version>/patch.xml and v<version>/files/mainPatch.jar, plus two
		// updateFiles entries that a FilePatch install puts into the home: one replaces
		// bin/conf/app.txt and one adds addon/extra.txt.
		writeZip(home, "v" + version + "/patch.xml", xml.append("</root>").toString(),
				"v" + version + "/files/mainPatch.jar", "",
				"updateFiles/bin/conf/app.txt", "new",
				"updateFiles/addon/extra.txt", "extra");
	}

	/** what SetupProgressBar's worker does after init */
	public static UpdateProcessor install() throws Exception {
		// Unpacks the package into the update folder; the UpdateProcessor constructor then
		// performs the whole install and throws if it fails.
		ZipUtil.unzip(UpdateConfigure.updateFilePath, UpdateConfigure.updateFolderPath);
		return new UpdateProcessor(new File(UpdateConfigure.updateFolderPath));
	}

	public static String version() throws Exception {
		// DOTALL lets .* span lines; with a single version element only its text is left, for
		// example 1.0.1. If nothing matches, the whole file comes back unchanged.
		return FileUtils.readFileToString(new File(UpdateConfigure.serverFilePath)).replaceAll("(?s).*<version>(.*)</version>.*", "$1");
	}

	/**
	 * Passes only if install throws exactly this class, not a subclass, with exactly this message.
	 */
	static void assertFails(Class<?> type, String message) {
		try {
			install();
			// fail throws an AssertionError, an Error, so the catch below does not swallow it.
			fail("install went through");
		} catch (Exception e) {
			assertEquals(type, e.getClass());
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void installsFilePatchPackage() throws Exception {
		File home = newHome();
		FileUtils.writeStringToFile(new File(home, "bin/conf/app.txt"), "old");
		writePackage(home, "1.0.1", FilePatch.class.getName());

		UpdateProcessor processor = install();

		assertEquals("\u5347\u7ea7\u6210\u529f!", processor.getResult());
		assertEquals("new", FileUtils.readFileToString(new File(home, "bin/conf/app.txt")));
		assertEquals("extra", FileUtils.readFileToString(new File(home, "addon/extra.txt")));
		// The replaced file's former content is kept under update/oldFiles at the same relative
		// path.
		assertEquals("old", FileUtils.readFileToString(new File(home, "update/oldFiles/bin/conf/app.txt")));
		assertEquals("1.0.1", version());

		// va and vb list in one order whatever they hold, so one of the two packages lists out of version order
		for (String[] versions : new String[][] { { "1.9.0", "1.10.0" }, { "1.10.0", "1.9.0" } }) {
			home = newHome();
			writeZip(home, "va/patch.xml", "<root><version>" + versions[0] + "</version><patch>" + PatchAdapter.class.getName() + "</patch></root>",
					"va/files/mainPatch.jar", "",
					"vb/patch.xml", "<root><version>" + versions[1] + "</version><patch>" + PatchAdapter.class.getName() + "</patch></root>",
					"vb/files/mainPatch.jar", "");
			// Either listing order must end at 1.10.0, so versions compare numerically per
			// component; as plain strings, 1.9.0 would sort after 1.10.0.
			install();
			assertEquals("1.10.0", version());
		}
	}

	@Test
	public void failingPatchRollsFilesBack() throws Exception {
		File home = newHome();
		FileUtils.writeStringToFile(new File(home, "bin/conf/app.txt"), "old");
		// FilePatch copies files and then FailingPatch throws, so the install must undo the
		// copies.
		writePackage(home, "1.0.1", FilePatch.class.getName(), FailingPatch.class.getName());

		assertFails(UpgradeException.class, "\u5b89\u88c5\u7a0b\u5e8f\u5b89\u88c5\u5931\u8d25");

		// The replaced file is restored, the added folder is gone and the version stays at 1.0.0.
		assertEquals("old", FileUtils.readFileToString(new File(home, "bin/conf/app.txt")));
		assertFalse(new File(home, "addon").exists());
		assertEquals("1.0.0", version());
	}

	@Test
	public void refusesPackagesItCannotInstall() throws Exception {
		File home = newHome();
		// A package at the installed version is refused with an UpgradeException.
		writePackage(home, "1.0.0", FilePatch.class.getName());
		assertFails(UpgradeException.class, "\u5df2\u7ecf\u662f\u6700\u65b0\u7248\u672c\uff01");

		home = newHome();
		// Going from 1.0.0 to 2.0.0 changes the first component; this is refused as a
		// FileNotFoundException.
		writePackage(home, "2.0.0", FilePatch.class.getName());
		assertFails(FileNotFoundException.class, "\u5347\u7ea7\u5931\u8d25\uff0c\u7cfb\u7edf\u4e0d\u652f\u6301\u8de8\u5927\u7248\u672c\u5347\u7ea7");

		home = newHome();
		UpdateConfigure.copyright = "TOA";
		UpdateConfigure.version = "1.0.0.0";
		writePackage(home, "1.1.0.0", FilePatch.class.getName());
		assertFails(FileNotFoundException.class, "\u5347\u7ea7\u5931\u8d25\uff0c\u7cfb\u7edf\u4e0d\u652f\u6301\u8de8\u5927\u7248\u672c\u5347\u7ea7");

		home = newHome();
		// Without the database file the install fails, and nothing from updateFiles is left
		// behind.
		new File(home, "db/E3.FDB").delete();
		writePackage(home, "1.0.1", FilePatch.class.getName());
		assertFails(UpgradeException.class, "\u5b89\u88c5\u7a0b\u5e8f\u5b89\u88c5\u5931\u8d25");
		assertFalse(new File(home, "addon").exists());

		home = newHome();
		// A package with no patch.xml.
		writeZip(home, "v1.0.1/files/mainPatch.jar", "");
		assertFails(FileNotFoundException.class, "patch.xml not found");

		home = newHome();
		// patch.xml is present but mainPatch.jar is not; the version must stay at 1.0.0.
		writeZip(home, "v1.0.1/patch.xml", "<root><version>1.0.1</version></root>");
		assertFails(FileNotFoundException.class, "mainPatch.jar not found");
		assertEquals("1.0.0", version());
	}

	@Test
	public void loadsTheProductsJars() throws Exception {
		// Builds a home that holds only a web-app lib folder with one jar containing a marker
		// resource.
		File lib = new File("target/homes/lib/tomcat/webapps/ROOT/WEB-INF/lib");
		lib.mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "e3.jar")));
		jar.putNextEntry(new ZipEntry("e3-product.properties"));
		jar.close();
		UpateConstants.E3HOME = new File("target/homes/lib").getAbsolutePath();
		// Resets the singleton, so getInstance runs its setup for this home.
		UpdateConfigure.updateConfigure = null;

		// getInstance alone, without init, copies the home's jars into update/tempjar and puts
		// them on the system class path.
		UpdateConfigure.getInstance();

		assertTrue(new File("target/homes/lib/update/tempjar/e3.jar").exists());
		// The marker resource is now found through the system class loader.
		assertNotNull(ClassLoader.getSystemClassLoader().getResource("e3-product.properties"));
	}
}
