/*
 * Integration tests for database patches: each test builds a fresh home whose database holds an
 * empty table T, installs a package through InstallTest's helpers, then counts rows over plain
 * JDBC. They check that a patch's SQL lands and the version advances, and that a later failing
 * patch leaves the table as it was. A further test checks that the gbak backup and restore helpers
 * round-trip data without writing the password into their batch files.
 */
package com.e3.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.e3.update.exception.UpgradeException;
import com.e3.update.patch.FbDbPatch;
import com.e3.update.pubsub.FbDbUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.apache.commons.io.FileUtils;
import org.firebirdsql.management.FBManager;
import org.junit.Test;

/** needs the Firebird server on 127.0.0.1 with SYSDBA/masterkey, as .ci/run starts it */
public class DbPatchTest {

	/**
	 * Runs the base exec first, then inserts one row into T; a count of 1 shows it ran, 0 that its
	 * work was undone.
	 */
	public static class InsertPatch extends FbDbPatch {
		@Override
		public void exec() throws Exception {
			super.exec();
			execSql("insert into T values (1)");
		}
	}

	/** a home whose db/E3.FDB is a real database with an empty table T */
	private static File newDbHome() throws Exception {
		// newHome also points the updater's configuration at this home, so the database created
		// below is the one patches open.
		File home = InstallTest.newHome();
		File db = new File(home, "db");
		// Opens the home and db folders to all users, so a server process running as another user
		// can reach and write the database file.
		home.setExecutable(true, false);
		db.setWritable(true, false);
		db.setExecutable(true, false);
		// newHome left a placeholder file at this path; it is removed so a real database can be
		// created there.
		new File(db, "E3.FDB").delete();
		FBManager manager = new FBManager();
		manager.setServer("127.0.0.1");
		manager.start();
		manager.createDatabase(new File(db, "E3.FDB").getPath(), "SYSDBA", "masterkey");
		manager.stop();
		query(new File(db, "E3.FDB"), "create table T (X int)");
		return home;
	}

	/**
	 * Opens a fresh connection per call: a statement starting with select returns the first column
	 * of its first row, anything else its update count. Closing the connection in finally ends
	 * each call's work under JDBC's default auto-commit.
	 */
	private static int query(File db, String sql) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:firebirdsql:127.0.0.1:" + db.getPath(), "SYSDBA", "masterkey");
		try {
			if (!sql.startsWith("select"))
				return conn.createStatement().executeUpdate(sql);
			ResultSet rs = conn.createStatement().executeQuery(sql);
			// Callers use select only with count(*), which always yields exactly one row.
			rs.next();
			return rs.getInt(1);
		} finally {
			conn.close();
		}
	}

	@Test
	public void installsDatabasePatch() throws Exception {
		File home = newDbHome();
		// One package at 1.0.1 whose only patch is InsertPatch.
		InstallTest.writePackage(home, "1.0.1", InsertPatch.class.getName());

		InstallTest.install();

		// One row proves the patch's SQL reached the real database file under the home.
		assertEquals(1, query(new File(home, "db/E3.FDB"), "select count(*) from T"));
		assertEquals("1.0.1", InstallTest.version());
	}

	@Test
	public void failedInstallRestoresDatabase() throws Exception {
		File home = newDbHome();
		// InsertPatch runs and then FailingPatch throws, so the install must also undo the insert.
		InstallTest.writePackage(home, "1.0.1", InsertPatch.class.getName(), InstallTest.FailingPatch.class.getName());

		InstallTest.assertFails(UpgradeException.class, "\u5b89\u88c5\u7a0b\u5e8f\u5b89\u88c5\u5931\u8d25");

		// Zero rows: the database is back to its state before the upgrade.
		assertEquals(0, query(new File(home, "db/E3.FDB"), "select count(*) from T"));
	}

	@Test
	public void gbakBacksUpAndRestores() throws Exception {
		File home = newDbHome();
		File db = new File(home, "db/E3.FDB");
		query(db, "insert into T values (1)");
		File backup = new File(home, "update/dbbackup/E3.FBK");
		File restored = new File(home, "db/RESTORED.FDB");
		String stubs = new File("stubs").getAbsolutePath();

		// Neither call waits for gbak to end, so each is followed by polling its log.
		FbDbUtils.backupDb("127.0.0.1:" + db.getPath(), backup.getPath(), stubs);
		// The name must match, character for character, the log file FbDbUtils writes.
		waitForLog(new File(backup.getParentFile(), "backup.log "));
		FbDbUtils.recoverDb(backup.getPath(), "127.0.0.1:" + restored.getPath(), stubs);
		waitForLog(new File(backup.getParentFile(), "recover.log "));

		assertEquals(1, query(restored, "select count(*) from T"));
		// The generated batch files must not contain the database password.
		assertFalse(FileUtils.readFileToString(new File(backup.getParentFile(), "dbbackup.bat")).contains("masterkey"));
		assertFalse(FileUtils.readFileToString(new File(backup.getParentFile(), "dbrecover.bat")).contains("masterkey"));
	}

	/** FbDbUtils does not wait for gbak: its verbose log ends with "finishing" */
	private static void waitForLog(File log) throws Exception {
		// Polls every 100 ms for up to 300 tries, about 30 seconds, before failing the test.
		for (int i = 0; i < 300; i++) {
			if (log.exists() && FileUtils.readFileToString(log).contains("finishing"))
				return;
			Thread.sleep(100);
		}
		fail("gbak did not finish: " + log);
	}
}
