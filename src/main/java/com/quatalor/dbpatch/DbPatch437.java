/*
 * Adds a sortseq column to both igcms and igctrashbin and records version 4.37; applyPatch logs and
 * rethrows, so a failure propagates to the caller before the version is saved.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch437 extends PatchVersionControl {
	private static final Logger log = LoggerFactory.getLogger(DbPatch437.class);
	public static final double VERSION = 4.37;
	public static final double TARGET_VERSION = 4.37;
	public static final String DESCRIPTION = "** Apply patch for fixing 4.3.7 on igcms sort sequence";

	public DbPatch437(igcServer IGC) {
		super(IGC);
	}

	public void applyPatch(Connection cexport, int dialect, String locale) throws GenericException {
		log.info(DESCRIPTION);
		try {
			addSortSequenceColumns(cexport, dialect, locale);
			saveFixAndVersion(cexport, VERSION);
		} catch (Exception e) {
			log.error("error on fix content", e);
			throw e;
		}
	}

	private void addSortSequenceColumns(Connection cexport, int dialect, String locale) throws GenericException {
		String query = null;
		// DEFAULT 0 lets a NOT NULL column be added to a table that already holds rows, filling
		// those rows with 0.
		query = "ALTER TABLE igcms ADD sortseq #NUMBER#(4) DEFAULT 0 NOT NULL";
		log.info("Modifying igcms sort sequences");
		executeSchemaOrThrow(cexport, SqlBuilder.create(dialect, query).build());

		// If this second ALTER throws, igcms already has the column while the version stays
		// unsaved.
		query = "ALTER TABLE igctrashbin ADD sortseq #NUMBER#(4) DEFAULT 0 NOT NULL";
		log.info("Modifying igctrashbin sort sequences");
		executeSchemaOrThrow(cexport, SqlBuilder.create(dialect, query).build());
	}

}
