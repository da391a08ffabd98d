/*
 * Rebuilds the igcacclaud table around a new auid primary key and records version 4.39, with applyPatch
 * logging and swallowing any exception. The table is emptied and the column added, then the old
 * key is dropped and the new one added, but only for dialects 5 and 53; for every other dialect
 * both key statements are only written to the log.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch439 extends PatchVersionControl {
	private static final Logger LOG9 = LoggerFactory.getLogger(DbPatch439.class);
	public static final double VERSION = 4.39;
	public static final double TARGET_VERSION = 4.39;
	public static final String DESCRIPTION = "** Apply patch for fixing 4.3.9 on igcacclaud";

	public DbPatch439(igcServer IGC) {
		super(IGC);
	}

	public void applyPatch(Connection cexport, int dialect, String locale) {
		LOG9.info(DESCRIPTION);
		try {
			rebuildAcclaudKey(cexport, dialect, locale);
			saveFixAndVersion(cexport, VERSION);
		} catch (Exception e) {
			LOG9.error("error on fix content", e);
		}
	}

	private void rebuildAcclaudKey(Connection cexport, int dialect, String locale) throws GenericException {
		String query = null;
		// Emptying the table first means no existing row lacks an auid value when the primary key
		// on auid is created; every stored row is lost.
		query = SqlBuilder.create(dialect, "TRUNCATE TABLE igcacclaud").build();
		executeSchemaOrThrow(cexport, query);
		query = SqlBuilder.create(dialect, "ALTER TABLE igcacclaud ADD auid #CHAR#(17)").build();
		executeSchemaOrThrow(cexport, query);
		boolean exec = false;
		String dropQueryPk = "DROP INDEX idx_igcacclaud_pk";
		// primary key drop syntax depends on the database dialect id
		switch (dialect) {
		case 5:
			dropQueryPk = "ALTER TABLE igcacclaud DROP PRIMARY KEY";
			exec = true;
			break;
		case 53:
			dropQueryPk = "ALTER TABLE igcacclaud DROP CONSTRAINT idx_igcacclaud_pk";
			exec = true;
			break;
		case 12:
			dropQueryPk = "DROP INDEX igcacclaud.idx_igcacclaud_pk";
			break;
		}
		// exec is set only by dialects 5 and 53; dialect 12 just changes the text that gets
		// logged.
		if (exec) {
			executeSchemaOrThrow(cexport, dropQueryPk);
		} else {
			LOG9.info("UPGRADE {}", dropQueryPk);
		}
		String updateQueryPk = "ALTER TABLE igcacclaud ADD CONSTRAINT idx_igcacclaud_pk PRIMARY KEY(auid)";
		switch (dialect) {
		case 5:
		case 53:
			updateQueryPk = "ALTER TABLE igcacclaud ADD CONSTRAINT idx_igcacclaud_pk PRIMARY KEY(auid)";
			break;
		}
		if (exec) {
			executeSchemaOrThrow(cexport, updateQueryPk);
		} else {
			LOG9.info("UPGRADE {}", updateQueryPk);
		}
	}
}
