/*
 * Adds a pickdate column to the igcsj table and records version 4.51; applyPatch logs and swallows
 * errors, so the version is saved only when the ALTER succeeds.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch451 extends PatchVersionControl {
	private static final Logger LOG8 = LoggerFactory.getLogger(DbPatch451.class);
	public static final double VERSION = 4.51;
	public static final double TARGET_VERSION = 4.51;
	public static final String DESCRIPTION = "** Apply patch for fixing 4.5.1 on igcsj";

	public DbPatch451(igcServer IGC) {
		super(IGC);
	}

	public void applyPatch(Connection cexport, int dialect, String locale) {
		LOG8.info(DESCRIPTION);
		try {
			addPickDateColumn(cexport, dialect, locale);
			saveFixAndVersion(cexport, VERSION);
		} catch (Exception e) {
			LOG8.error("error on fix content", e);
		}
	}

	private void addPickDateColumn(Connection cexport, int dialect, String locale) throws GenericException {
		String query = null;
		// SqlBuilder rewrites the #CHAR# token for the given dialect before the statement runs;
		// nothing checks whether the column already exists.
		query = SqlBuilder.create(dialect, "ALTER TABLE igcsj ADD pickdate #CHAR#(24)").build();
		executeSchemaOrThrow(cexport, query);
	}

}
