/*
 * Patch 4.23 creates the igcfh table and an index on (mts, tuid, umid), then records FIX_VERSION
 * through saveFixAndVersion. The DDL templates use #CHAR#-style markers and are passed through
 * SqlBuilder.create with dbType. Table and index failures are logged and skipped, so recording the
 * fix does not depend on them.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch423 extends PatchVersionControl
{
	private static final Logger LOG6 = LoggerFactory.getLogger(DbPatch423.class);

	public static final double BASE_VERSION = 4.23d;
	public static final double FIX_VERSION = 4.23d;

	public static final String DESCRIPTION = "** Apply patch for fixing 4.2.3 on igcfch table (file loader history)";

	public DbPatch423(igcServer server)
	{
		super(server);
	}

	/**
	 * saveFixAndVersion runs after the DDL whether or not the table was created, because DDL
	 * errors are swallowed; every run inserts another FIX row, and the outer catch only logs.
	 */
	public void applyPatch(Connection connection, int dbType, String appVersion)
	{
		LOG6.info(DESCRIPTION);

		try
		{
			
			//>> 4.2.3 File loader history log
			createFileLoaderTables(connection, dbType, appVersion);

			saveFixAndVersion(connection, FIX_VERSION);

		}
		catch (Exception e)
		{
			LOG6.error("error on fix content", e);
		}
	}

	//>> 4.2.3 File loader history log
	private void createFileLoaderTables(Connection conn, int dbType, String appVersion) throws GenericException
	{
		String createSql = null;
		String indexName = null;
		String indexCreateSql = null;
		
		createSql = SqlBuilder.create(dbType, "CREATE TABLE igcfh ("
				+ "\tmts #CHAR#(17),"
				+ "\tiuid #CHAR#(17),"
				+ "\ttuid #CHAR#(17),"
				+ "\tcname #VARCHAR#(100),"
				+ "\tfname #VARCHAR#(100),"
				+ "\tuname #VARCHAR#(30),"
				+ "\tmuid #CHAR#(17),"
				+ "\tcdate #LONG#,"
				+ "\tmdate #LONG#,"
				+ "\tpstatus #SMALL_NUMBER#,"
				+ "   umid #CHAR#(17),"
				+ "   nrows #LONG#)").build();
			
		// Quiet execution lets the index step still run if the table already exists.
		executeSchemaQuietly(conn, createSql);
		
		indexName = "idx_igcfh_01";
		indexCreateSql = SqlBuilder.create(dbType, "CREATE INDEX " + indexName + " ON igcfh(mts, tuid, umid)").build();
		executeSchemaQuietly(conn, indexCreateSql);

		
	}
}
