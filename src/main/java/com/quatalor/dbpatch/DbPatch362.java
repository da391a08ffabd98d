/*
 * Schema patch that adds an ssomod VARCHAR(20) column to igcusers, igcduty and igcdepts, then
 * records version 3.62. The three ALTER statements run in that order, each passed through
 * SqlBuilder.create with dbType. saveFixAndVersion runs only if addSsoModColumns returns without
 * throwing; otherwise the exception is logged.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch362 extends PatchVersionControl
{
    private static final Logger log = LoggerFactory.getLogger(DbPatch362.class);
    public static final double VERSION = 3.62;
    public static final double SCHEMA_VERSION = VERSION;
    public static final String DESCRIPTION = "** Apply patch for bug 3.6.2 user sso module";

    public DbPatch362(igcServer server)
    {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String jdbcDriver)
    {
        log.info(DESCRIPTION);
        try
        {
            addSsoModColumns(conn, dbType, jdbcDriver);
            saveFixAndVersion(conn, VERSION);
        }
        catch(Exception e)
        {
            log.error("error on fix content", e);
        }
    }

    private void addSsoModColumns(Connection conn, int dbType, String jdbcDriver) throws GenericException
    {
        PreparedStatement ps = null;

        String sql = null;
        // All three tables get the identical column definition, #VARCHAR#(20) with the #NULL#
        // marker, so ssomod has the same width and nullability marker everywhere.
        sql = "ALTER TABLE igcusers ADD ssomod #VARCHAR#(20) #NULL#";
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, sql).build());

        sql = "ALTER TABLE igcduty ADD ssomod #VARCHAR#(20) #NULL#";
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, sql).build());

        sql = "ALTER TABLE igcdepts ADD ssomod #VARCHAR#(20) #NULL#";
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, sql).build());

    }    
}
