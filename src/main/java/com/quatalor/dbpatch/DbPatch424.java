/*
 * Patch 4.24 creates the igcacclog table with an index on (cdate, userid) and then records
 * FIX_VERSION through saveFixAndVersion. The DDL templates use #LONG#-style markers and are passed
 * through SqlBuilder.create with dbType. Table and index failures are logged and skipped, so the
 * fix is still recorded.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch424 extends PatchVersionControl
{
	private static final Logger LOG5 = LoggerFactory.getLogger(DbPatch424.class);

	public static final double BASE_VERSION = 4.24d;
	public static final double FIX_VERSION = 4.24d;

	public static final String DESCRIPTION = "** Apply patch for fixing 4.2.4 on igcacclog for login history";

	public DbPatch424(igcServer server)
	{
		super(server);
	}

	/**
	 * Because executeSchemaQuietly swallows DDL errors, saveFixAndVersion runs even when the table
	 * or index already existed or failed; each run inserts a FIX row, and the outer catch only
	 * logs.
	 */
	public void applyPatch(Connection connection, int dbType, String appVersion)
	{
		LOG5.info(DESCRIPTION);

		try
		{
			//** add login history table
			createLoginHistoryTables(connection, dbType, appVersion);
			
			saveFixAndVersion(connection, FIX_VERSION);

		}
		catch (Exception e)
		{
			LOG5.error("error on fix content", e);
		}
	}

	//>> add login history table
	private void createLoginHistoryTables(Connection conn, int dbType, String appVersion) throws GenericException
	{
		String createSql = null;
		String indexName = null;
		String indexCreateSql = null;
		
		createSql = SqlBuilder.create(dbType, "CREATE TABLE igcacclog ("
				+ "\tcdate #LONG#,"
				+ "\tlstat #CHAR#(1),"
				+ "   lchannel #VARCHAR#(100),"
				+ "   userid #VARCHAR#(100),"
				+ "   mts_name #VARCHAR#(100),"
				+ "    lhost #VARCHAR#(100),"
				+ "    lhostip #VARCHAR#(100),"
				+ "   lloc #VARCHAR#(10),"
				+ "   lerrcode #NUMBER#(5))").build();
		
		// Quiet execution lets the index step run even if the table already exists.
		executeSchemaQuietly(conn, createSql);
		
		indexName = "idx_igcacclog_01";
		indexCreateSql = SqlBuilder.create(dbType, "CREATE INDEX " + indexName + " ON igcacclog(cdate, userid)").build();
		executeSchemaQuietly(conn, indexCreateSql);
		
	}
}
