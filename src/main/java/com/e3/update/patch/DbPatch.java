/*
 * Runs single SQL statements on conn, which a subclass must open; each statement is closed even
 * when execution fails.
 */
package com.e3.update.patch;

import java.sql.Connection;
import java.sql.Statement;

public class DbPatch extends PatchAdapter{
	protected Connection conn;


	protected void execSql(String sql) throws Exception {
		Statement stmt = conn.createStatement();
		try {
			stmt.execute(sql);
		} finally {
			stmt.close();
		}
	}

}
