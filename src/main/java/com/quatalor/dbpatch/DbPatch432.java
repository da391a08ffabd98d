/*
 * Creates the igcacclaud table, indexes it on cdate and muid, and adds a nullable tuid column to
 * igcacclog, then records version 4.32. The three DDL statements are built with SqlBuilder for
 * dbType and run in order through executeSchemaQuietly. The index must follow the table creation
 * because it refers to that table. applyPatch logs any exception instead of rethrowing it, and
 * saveFixAndVersion is then skipped.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Patch version 4.3.2 - Creates the igcacclaud table and adds tuid column
 * to igcacclog table.
 */
public class DbPatch432 extends PatchVersionControl {

    /** Logger instance */
    private static final Logger logger = LoggerFactory.getLogger(DbPatch432.class);

    /** The version number this patch supports */
    public static final double version = 4.32;

    /** The target version this patch upgrades to */
    public static final double targetVersion = 4.32;

    /** Description of this patch */
    public static final String description = "** Apply patch for fixing 4.3.2 on igcacclaud";

    /**
     * Constructor for DbPatch432.
     *
     * @param server the igcServer instance
     */
    public DbPatch432(igcServer server) {
        super(server);
    }

    /**
     * Applies the fix for 4.3.2: creates igcacclaud table and adds tuid to igcacclog.
     *
     * @param connection the database connection
     * @param dbType the database type
     * @param schema the schema name
     */
    public void applyPatch(Connection connection, int dbType, String schema) {
        logger.info(description);
        try {
            createAcclaudTable(connection, dbType, schema);
            this.saveFixAndVersion(connection, version);
        } catch (Exception ex) {
            // Failures are only logged; the caller continues and the version stays unsaved.
            logger.error("error on fix content", ex);
        }
    }

    /**
     * Creates the igcacclaud table with its index and adds tuid column to igcacclog.
     *
     * @param connection the database connection
     * @param dbType the database type
     * @param schema the schema name
     * @throws GenericException if an error occurs during table creation
     */
    private void createAcclaudTable(Connection connection, int dbType, String schema) throws GenericException {
        // Column types use #LONG#, #CHAR# and #VARCHAR# tokens that SqlBuilder resolves per
        // dbType. The tabs and spaces inside the string are only whitespace in the DDL.
        String query = "CREATE TABLE igcacclaud (" +
                "\tcdate #LONG#," +
                "\tlstat #CHAR#(1), " +
                "  tuid #CHAR#(17), " +
                "  userid #VARCHAR#(100), " +
                "  muid #CHAR#(17), " +
                "   description #VARCHAR#(255), " +
                "  lhostip #VARCHAR#(100))";
        this.executeSchemaQuietly(connection, SqlBuilder.create(dbType,query).build());
        // Composite index with cdate as the leading column, followed by muid.
        query = "CREATE INDEX idx_igcacclaud_01 ON igcacclaud(cdate, muid)";
        this.executeSchemaQuietly(connection, SqlBuilder.create(dbType,query).build());
        // The igcacclog change is applied under this same patch, so it is covered by the single
        // 4.32 version record.
        query = "ALTER TABLE igcacclog ADD tuid #CHAR#(17) #NULL#";
        this.executeSchemaQuietly(connection, SqlBuilder.create(dbType,query).build());
    }
}
