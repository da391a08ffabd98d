/*
 * Creates the igclu table, which keeps per user (iuid) and tenant (mts) the units (mid) a user
 * works in with their status (pstatus 1 while in use, 4 once logged out) and time, with an index
 * on (mts, iuid), and then records version 4.12 through saveFixAndVersion. DbPatch434 later
 * rebuilds this table with its kuid key column. The DDL is built by SqlBuilder for the given
 * dbType and run with executeSchemaQuietly. applyPatch logs any exception instead of rethrowing
 * it, and in that case the version is not saved.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Patch version 4.1.2 - Creates the igclu table for the units used by each user.
 */
public class DbPatch412 extends PatchVersionControl {

    /** Logger instance */
    private static final Logger logger = LoggerFactory.getLogger(DbPatch412.class);

    /** The version number this patch supports */
    public static final double version = 4.12;

    /** The target version this patch upgrades to */
    public static final double targetVersion = 4.12;

    /** Description of this patch */
    public static final String description = "** Apply patch for fixing 4.1.2 on igclu table (user units)";

    /**
     * Constructor for DbPatch412.
     *
     * @param server the igcServer instance
     */
    public DbPatch412(igcServer server) {
        super(server);
    }

    /**
     * Applies the fix for 4.1.2: creates the igclu table with its index.
     *
     * @param connection the database connection
     * @param dbType the database type
     * @param schema the schema name
     */
    public void applyPatch(Connection connection, int dbType, String schema) {
        logger.info(description);
        try {
            createUnitTable(connection, dbType, schema);
            this.saveFixAndVersion(connection, version);
        } catch (Exception ex) {
            logger.error("error on fix content", ex);
        }
    }

    /**
     * Creates the igclu table and its index.
     *
     * @param connection the database connection
     * @param dbType the database type
     * @param schema the schema name
     * @throws GenericException if an error occurs during table creation
     */
    private void createUnitTable(Connection connection, int dbType, String schema) throws GenericException {
        String query = "CREATE TABLE igclu (" +
                "  mts #CHAR#(17) NOT NULL," +
                "  iuid #CHAR#(17) NOT NULL," +
                "  pstatus #NUMBER#(4) NOT NULL," +
                "  mdate #LONG# NOT NULL," +
                "  mid #CHAR#(17) NOT NULL)";
        this.executeSchemaQuietly(connection, SqlBuilder.create(dbType, query).build());
        // The logout lookup reads the newest row of one user in one tenant.
        query = "CREATE INDEX idx_igclu_01 ON igclu(mts, iuid)";
        this.executeSchemaQuietly(connection, SqlBuilder.create(dbType, query).build());
    }
}
