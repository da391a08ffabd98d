/*
 * Replaces the igctrashbin table with a freshly created one plus three indexes, then records
 * version 4.36. applyPatch logs and rethrows, so any failed statement propagates and the version is not
 * saved.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch436 extends PatchVersionControl {
	private static final Logger LOG11 = LoggerFactory.getLogger(DbPatch436.class);
	public static final double VERSION = 4.36;
	public static final double TARGET_VERSION = 4.36;
	public static final String DESCRIPTION = "** Apply patch for fixing 4.3.6 on trashbin recovery table";

	public DbPatch436(igcServer IGC) {
		super(IGC);
	}

	public void applyPatch(Connection cexport, int dialect, String locale) throws GenericException {
		LOG11.info(DESCRIPTION);
		try {
			recreateTrashbinTable(cexport, dialect, locale);
			saveFixAndVersion(cexport, VERSION);
		} catch (Exception e) {
			LOG11.error("error on fix content", e);
			throw e;
		}
	}

	/**
	 * Steps run in a fixed order through executeSchemaOrThrow: drop, create, then indexes. Every
	 * row in the old table is discarded, and a failure after the drop leaves the table missing or
	 * lacking some indexes.
	 */
	private void recreateTrashbinTable(Connection cexport, int dialect, String locale) throws GenericException {
		String query = null;
		query = "DROP TABLE igctrashbin";
		LOG11.info("Dropping trashbin table");
		executeSchemaOrThrow(cexport, SqlBuilder.create(dialect, query).build());
		// Tokens such as #CHAR#, #NULL# and #LONG# are rewritten by SqlBuilder for the dialect,
		// which is why the column list uses them instead of native type names.
		query = "CREATE TABLE igctrashbin (";
		query += "  mts #CHAR#(17) NOT NULL,";
		query += "  iuid #CHAR#(17) #NULL#,";
		query += "  pid #CHAR#(17) #NULL#,";
		query += "  mctype #NUMBER#(4) #NULL#,";
		query += "  cname #VARCHAR#(100) #NULL#,";
		query += "  mdate #LONG# #NULL#,";
		query += "  pstatus #NUMBER#(4) NOT NULL,";
		query += "  node #VARCHAR#(1000),";
		query += "  description #VARCHAR#(1000),";
		query += "  memo #VARCHAR#(100) #NULL#,";
		query += "  sid #CHAR#(17),";
		query += "  mid #CHAR#(17),";
		query += "  objinfo #VARCHAR#(500) #NULL#,";
		query += "  revise #NUMBER#(4) NOT NULL,";
		query += "  mrevise #NUMBER#(4) NOT NULL,";
		query += "  trid #CHAR#(17) #NULL#,";
		query += "  qdes #VARCHAR#(100) #NULL#,";
		query += "  attrb1 #VARCHAR#(100) #NULL#,";
		query += "  attrb2 #VARCHAR#(100) #NULL#,";
		query += "  attrb3 #VARCHAR#(100) #NULL#,";
		query += "  attrb4 #VARCHAR#(100) #NULL#,";
		query += "  attrb5 #VARCHAR#(100) #NULL#,";
		query += "  is_sub #NUMBER#(4) NOT NULL)";
		LOG11.info("Updating trashbin table");
		executeSchemaOrThrow(cexport, SqlBuilder.create(dialect, query).build());
		query = "CREATE INDEX idx_igctrashbin_f1 ON igctrashbin(iuid)";
		executeSchemaOrThrow(cexport, SqlBuilder.create(dialect, query).build());
		query = "CREATE INDEX idx_igctrashbin_f2 ON igctrashbin(pid, cname, mts, pstatus)";
		executeSchemaOrThrow(cexport, SqlBuilder.create(dialect, query).build());
		// The unique index on (iuid, mts) lets one iuid appear several times only with distinct
		// mts values; a second row sharing both values is rejected.
		query = "CREATE UNIQUE INDEX idx_igctrashbin_f3 ON igctrashbin(iuid, mts)";
		executeSchemaOrThrow(cexport, SqlBuilder.create(dialect, query).build());
	}

}
