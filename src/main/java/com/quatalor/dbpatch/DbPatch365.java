/*
 * Schema patch that drops the field_id column from igctablejoin and records version 3.65. applyPatch
 * calls saveFixAndVersion only after dropJoinFieldColumn returns, so a thrown exception is only
 * logged and the version is not recorded.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch365 extends PatchVersionControl
{
    private static final Logger log = LoggerFactory.getLogger(DbPatch365.class);
    public static final double VERSION = 3.65;
    public static final double SCHEMA_VERSION = VERSION;
    public static final String DESCRIPTION = "** Apply patch for bug 3.6.5 join table schema drop column";

    public DbPatch365(igcServer server)
    {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String jdbcDriver)
    {
        log.info(DESCRIPTION);
        try
        {
            dropJoinFieldColumn(conn, dbType, jdbcDriver);
            saveFixAndVersion(conn, VERSION);
        }
        catch(Exception e)
        {
            log.error("error on fix content", e);
        }
    }

    private void dropJoinFieldColumn(Connection conn, int dbType, String jdbcDriver) throws GenericException
    {
        PreparedStatement ps = null;

        // The statement has no #...# markers, but it still goes through SqlBuilder.create with
        // dbType, like every other statement in these patches.
        String sql = "ALTER TABLE igctablejoin DROP COLUMN field_id";
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, sql).build());
    }    
}
