/*
 * Checks version lookup and package download against a local HTTP update server started as a child
 * java process. Before each test a fresh home gets two packages: 1.0.1 with ten zero bytes and
 * 1.0.2 with 5000 random bytes. The home's server configuration is then rewritten to the chosen
 * port and reloaded with init, which must come after the server is up. The process is destroyed
 * after each test.
 */
package com.e3.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.e3.update.processor.DownloadProcessor;
import com.e3.update.service.ServerUpdate;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** against stubs/UpdateServer.java, started here with two packages, 1.0.1 and 1.0.2 */
public class ServerUpdateTest {
	private Process server;
	private int port;
	/**
	 * Random content of the newest package; the download must return exactly these bytes.
	 */
	private byte[] newest = new byte[5000];

	@Before
	public void startServer() throws Exception {
		File folder = new File(InstallTest.newHome(), "packages");
		FileUtils.writeByteArrayToFile(new File(folder, "E3/1.0.1.zip"), new byte[10]);
		new Random().nextBytes(newest);
		FileUtils.writeByteArrayToFile(new File(folder, "E3/1.0.2.zip"), newest);
		// Binding port 0 picks a free port, which is released at once so the child process can
		// bind it.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		// Runs the single-file server source with the test classpath so its imports of updater
		// classes resolve; inheritIO shows its output in the test log.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "stubs/UpdateServer.java",
				String.valueOf(port), folder.getPath()).inheritIO().start();
		// Waits up to 300 tries of 100 ms for the server to accept a connection; if it never does,
		// the loop ends without error.
		for (int i = 0; i < 300; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		File extra = new File(UpdateConfigure.serverExtraFilePath);
		// Every 8090 in the configured server address file is replaced, pointing the updater at
		// this run's port.
		FileUtils.writeStringToFile(extra, FileUtils.readFileToString(extra).replace("8090", String.valueOf(port)));
		UpdateConfigure.getInstance().init();
	}

	@After
	public void stopServer() {
		server.destroy();
	}

	@Test
	public void asksForNewestVersionAndItsAddress() throws Exception {
		// From the home's version, the newer of the two packages is 1.0.2.
		assertEquals("1.0.2", ServerUpdate.getNewVersion(UpdateConfigure.version, UpdateConfigure.copyright));
		assertEquals("http://127.0.0.1:" + port + "/E3/1.0.2.zip", DownloadProcessor.getDownURL());
	}

	@Test
	public void downloadsPackageWithProgress() throws Exception {
		// initParam resets the download state, which lives in static fields, so counters from an
		// earlier run do not leak in.
		DownloadProcessor.initParam();
		DownloadProcessor.download(DownloadProcessor.getDownURL(), UpdateConfigure.updateFilePath);

		assertArrayEquals(newest, FileUtils.readFileToByteArray(new File(UpdateConfigure.updateFilePath)));
		// The reported size and the progress both equal the 5000 bytes served.
		assertEquals(newest.length, DownloadProcessor.getFileSize());
		assertEquals(newest.length, DownloadProcessor.getDownProgress());
		assertTrue(DownloadProcessor.isDownloadEnd());

		// A second initParam returns progress to 0 and the end flag to false.
		DownloadProcessor.initParam();
		assertEquals(0, DownloadProcessor.getDownProgress());
		assertFalse(DownloadProcessor.isDownloadEnd());
	}
}
