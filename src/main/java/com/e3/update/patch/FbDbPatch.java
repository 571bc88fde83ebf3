/*
 * In init, after the base marks the patch initialised, opens a Firebird JDBC connection on the
 * local host to db/E3.FDB under E3HOME; dispose closes it if it was opened. Subclasses issue SQL
 * through execSql in between.
 */
package com.e3.update.patch;

import com.e3.update.UpateConstants;

import java.io.File;
import java.sql.DriverManager;

/**
 * e3版本补丁基类 
 *
 */
public class FbDbPatch extends DbPatch {
	
	@Override
	public void init() throws Exception {
		super.init();
		Class.forName("org.firebirdsql.jdbc.FBDriver");
		StringBuilder url = new StringBuilder("jdbc:firebirdsql:127.0.0.1:")
			.append(UpateConstants.E3HOME).append(File.separator).append("db").append(File.separator).append("E3.FDB");
		conn = DriverManager.getConnection(url.toString(), "SYSDBA", "masterkey");
	}

	@Override
	public void dispose() throws Exception {
		if (conn != null)
			conn.close();
	}

}
