/*
 * Schema patch that adds an sccmd VARCHAR(24) column to igcsc and then records version 5.02.
 * saveFixAndVersion runs only if addSccmdColumn returns without throwing. If it throws, the
 * exception is logged and the version is not saved.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch502 extends PatchVersionControl
{
    private static final Logger log = LoggerFactory.getLogger(DbPatch502.class);
    public static final double VERSION = 5.02;
    public static final double SCHEMA_VERSION = VERSION;
    public static final String DESCRIPTION = "** Apply patch for fixing 5.0.2 on igcsc";

    public DbPatch502(igcServer server)
    {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String jdbcDriver)
    {
        log.info(DESCRIPTION);
        try
        {
            addSccmdColumn(conn, dbType, jdbcDriver);
            saveFixAndVersion(conn, VERSION);
        }
        catch(Exception e)
        {
            log.error("error on fix content", e);
        }
    }

    private void addSccmdColumn(Connection conn, int dbType, String jdbcDriver) throws GenericException
    {
        PreparedStatement ps = null;

        String sql = null;
        sql = "ALTER TABLE igcsc ADD sccmd #VARCHAR#(24)";
        // The 3.6x patches call executeSchemaQuietly, but this statement goes through
        // executeSchemaOrThrow. Its column definition also has no #NULL# marker.
        executeSchemaOrThrow(conn, SqlBuilder.create(dbType, sql).build());
    }
}
