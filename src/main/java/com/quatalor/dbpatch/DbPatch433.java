/*
 * Adds two nullable columns, sessid and ignore_err, to igcacclog and then records version 4.33.
 * Each ALTER is built by SqlBuilder for the given dbType and handed to executeSchemaQuietly on its
 * own. The version is saved only if addSessionColumns returns without throwing.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Patch version 4.3.3 - Adds session id and error ignore columns
 * to the igcacclog table.
 */
public class DbPatch433 extends PatchVersionControl {

    /** Logger instance */
    private static final Logger logger = LoggerFactory.getLogger(DbPatch433.class);

    /** The version number this patch supports */
    public static final double version = 4.33;

    /** The target version this patch upgrades to */
    public static final double targetVersion = 4.33;

    /** Description of this patch */
    public static final String description = "** Apply patch for fixing 4.3.3 on igcaccl session id";

    /**
     * Constructor for DbPatch433.
     *
     * @param server the igcServer instance
     */
    public DbPatch433(igcServer server) {
        super(server);
    }

    /**
     * Applies the fix for 4.3.3: adds session id and error ignore columns to igcacclog.
     *
     * @param connection the database connection
     * @param dbType the database type
     * @param schema the schema name
     */
    public void applyPatch(Connection connection, int dbType, String schema) {
        logger.info(description);
        try {
            addSessionColumns(connection, dbType, schema);
            // saveFixAndVersion is reached only when both ALTER calls return normally.
            this.saveFixAndVersion(connection, version);
        } catch (Exception ex) {
            // Exceptions are logged, not rethrown, so a failure leaves the version unsaved while
            // the caller carries on.
            logger.error("error on fix content", ex);
        }
    }

    /**
     * Adds new session and error flag columns to the igcacclog table.
     *
     * @param connection the database connection
     * @param dbType the database type
     * @param schema the schema name
     * @throws GenericException if an error occurs during column addition
     */
    private void addSessionColumns(Connection connection, int dbType, String schema) throws GenericException {
        // #VARCHAR# and #NULL# are tokens that SqlBuilder resolves for dbType. Each statement is
        // built and executed separately, sessid first, then ignore_err.
        String query = "ALTER TABLE igcacclog ADD sessid #VARCHAR#(200) #NULL#";
        this.executeSchemaQuietly(connection, SqlBuilder.create(dbType, query).build());
        query = "ALTER TABLE igcacclog ADD ignore_err #CHAR#(1) #NULL#";
        this.executeSchemaQuietly(connection, SqlBuilder.create(dbType, query).build());
    }
}
