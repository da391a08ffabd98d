/*
 * Adds a file_bin blob column to igclimp and igclexp and records version 4.35; applyPatch logs and
 * rethrows any failure, so the caller sees it and the version is not saved.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch435 extends PatchVersionControl {
	private static final Logger LOG13 = LoggerFactory.getLogger(DbPatch435.class);
	public static final double VERSION = 4.35;
	public static final double TARGET_VERSION = 4.35;
	public static final String DESCRIPTION = "** Apply patch for fixing 4.3.5 on igclimp blob file data";

	public DbPatch435(igcServer IGC) {
		super(IGC);
	}

	public void applyPatch(Connection cexport, int dialect, String locale) throws GenericException {
		LOG13.info(DESCRIPTION);
		try {
			addBlobColumns(cexport, dialect, locale);
			saveFixAndVersion(cexport, VERSION);
		} catch (Exception e) {
			LOG13.error("error on fix content", e);
			throw e;
		}
	}

	private void addBlobColumns(Connection cexport, int dialect, String locale) throws GenericException {
		String query = null;
		// SqlBuilder replaces #BLOB# with the dialect's binary type. The two ALTERs run in order,
		// so a failure on igclexp leaves igclimp already altered.
		query = "ALTER TABLE igclimp ADD COLUMN file_bin #BLOB#";
		LOG13.info("Adding blob column to igclimp");
		executeSchemaOrThrow(cexport, SqlBuilder.create(dialect, query).build());
		query = "ALTER TABLE igclexp ADD COLUMN file_bin #BLOB#";
		LOG13.info("Adding blob column to igclexp");
		executeSchemaOrThrow(cexport, SqlBuilder.create(dialect, query).build());
	}

}
