/*
 * Creates the igcfab table, which holds the favorite (fatype F) and history (fatype H) entries of
 * a user (iuid) on a content (pid) within a tenant (mts), with an index on (iuid, mts), and then
 * records version 4.11 through saveFixAndVersion. DbPatch434 later rebuilds this table with its
 * kuid key column. The DDL is built by SqlBuilder for the given dbType and run with
 * executeSchemaQuietly. applyPatch logs any exception instead of rethrowing it, and in that case
 * the version is not saved.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Patch version 4.1.1 - Creates the igcfab table for content favorites and history.
 */
public class DbPatch411 extends PatchVersionControl {

    /** Logger instance */
    private static final Logger logger = LoggerFactory.getLogger(DbPatch411.class);

    /** The version number this patch supports */
    public static final double version = 4.11;

    /** The target version this patch upgrades to */
    public static final double targetVersion = 4.11;

    /** Description of this patch */
    public static final String description = "** Apply patch for fixing 4.1.1 on igcfab table (favorites and history)";

    /**
     * Constructor for DbPatch411.
     *
     * @param server the igcServer instance
     */
    public DbPatch411(igcServer server) {
        super(server);
    }

    /**
     * Applies the fix for 4.1.1: creates the igcfab table with its index.
     *
     * @param connection the database connection
     * @param dbType the database type
     * @param schema the schema name
     */
    public void applyPatch(Connection connection, int dbType, String schema) {
        logger.info(description);
        try {
            createFavoriteTable(connection, dbType, schema);
            this.saveFixAndVersion(connection, version);
        } catch (Exception ex) {
            logger.error("error on fix content", ex);
        }
    }

    /**
     * Creates the igcfab table and its index.
     *
     * @param connection the database connection
     * @param dbType the database type
     * @param schema the schema name
     * @throws GenericException if an error occurs during table creation
     */
    private void createFavoriteTable(Connection connection, int dbType, String schema) throws GenericException {
        // The columns are those the content queries read: igcfab.iuid is the user, pid the
        // content, fatype "F" or "H", and mdate orders the list.
        String query = "CREATE TABLE igcfab (" +
                "  mts #CHAR#(17) NOT NULL," +
                "  iuid #CHAR#(17) NOT NULL," +
                "  pid #CHAR#(17) NOT NULL," +
                "  mdate #LONG# NOT NULL," +
                "  fatype #CHAR#(1) NOT NULL)";
        this.executeSchemaQuietly(connection, SqlBuilder.create(dbType, query).build());
        // Lookups and deletes filter on the user and the tenant.
        query = "CREATE INDEX idx_igcfab_01 ON igcfab(iuid, mts)";
        this.executeSchemaQuietly(connection, SqlBuilder.create(dbType, query).build());
    }
}
