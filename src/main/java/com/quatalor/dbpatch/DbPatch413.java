/*
 * Adds a p_url column declared NOT NULL to the igcshare table and then records version 4.13
 * through saveFixAndVersion. The ALTER statement is built by SqlBuilder for the given dbType and
 * run with executeSchemaQuietly. applyPatch logs any exception instead of rethrowing it, and in that
 * case the version is not saved.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Patch version 4.1.3 - Adds the p_url column to the igcshare table.
 */
public class DbPatch413 extends PatchVersionControl {

    /** Logger instance */
    private static final Logger logger = LoggerFactory.getLogger(DbPatch413.class);

    /** The version number this patch supports */
    public static final double version = 4.13;

    /** The target version this patch upgrades to */
    public static final double targetVersion = 4.13;

    /** Description of this patch */
    public static final String description = "** Apply patch for fixing 4.1.3 on igcshare table (adding p_url)";

    /**
     * Constructor for DbPatch413.
     *
     * @param server the igcServer instance
     */
    public DbPatch413(igcServer server) {
        super(server);
    }

    /**
     * Applies the fix for 4.1.3: adds p_url column to igcshare table.
     *
     * @param connection the database connection
     * @param dbType the database type
     * @param schema the schema name
     */
    public void applyPatch(Connection connection, int dbType, String schema) {
        logger.info(description);
        try {
            addPUrlColumn(connection, dbType, schema);
            // The version is saved only when addPUrlColumn returns without throwing.
            this.saveFixAndVersion(connection, version);
        } catch (Exception ex) {
            // A failure does not reach the caller; only the log records it, and the 4.13 version
            // record is not written.
            logger.error("error on fix content", ex);
        }
    }

    /**
     * Adds the p_url column to the igcshare table.
     *
     * @param connection the database connection
     * @param dbType the database type
     * @param schema the schema name
     * @throws GenericException if an error occurs during column addition
     */
    private void addPUrlColumn(Connection connection, int dbType, String schema) throws GenericException {
        String query;

        // #VARCHAR# is resolved by SqlBuilder for dbType; the statement declares the column NOT
        // NULL with an empty-string default so rows already in the table can be filled.
        query = "ALTER TABLE igcshare ADD p_url #VARCHAR#(255) DEFAULT '' NOT NULL";
        this.executeSchemaQuietly(connection, SqlBuilder.create(dbType, query).build());
    }
}
