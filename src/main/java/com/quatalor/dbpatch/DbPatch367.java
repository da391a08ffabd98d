/*
 * Schema patch that creates the igcshare table, adds a unique index on suid and a non-unique index
 * on (mtu, muid), and then records version 3.67. applyPatch runs createShareTable first and
 * saveFixAndVersion second. The version is stored only if the table step returns without throwing.
 * Any exception is logged, and the patch stops there.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch367 extends PatchVersionControl
{
    private static final Logger log = LoggerFactory.getLogger(DbPatch367.class);
    public static final double VERSION = 3.67;
    /**
     * Kept equal to VERSION, so the schema version and the number that applyPatch records are both
     * 3.67.
     */
    public static final double SCHEMA_VERSION = VERSION;
    public static final String DESCRIPTION = "** Apply patch for bug 3.6.7 share report control";

    public DbPatch367(igcServer server)
    {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String jdbcDriver)
    {
        log.info(DESCRIPTION);
        try
        {
            createShareTable(conn, dbType, jdbcDriver);
            saveFixAndVersion(conn, VERSION);
        }
        catch(Exception e)
        {
            log.error("error on fix content", e);
        }
    }

    private void createShareTable(Connection conn, int dbType, String jdbcDriver) throws GenericException
    {
        PreparedStatement ps = null;

        // The #CHAR#, #NUMBER# and #LONG# markers are not plain SQL. Every statement here passes
        // through SqlBuilder.create with dbType before it is executed on the connection.
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, "CREATE TABLE igcshare (\r\n"
                + "   suid #CHAR#(17) NOT NULL,\r\n"
                + "\tmtu #CHAR#(17) NOT NULL,\r\n"
                + "\tmuid #CHAR#(17) NOT NULL,\r\n"
                + "\tp_status #CHAR#(1) NOT NULL,\r\n"
                + "\tb_public #CHAR#(1) NOT NULL,\r\n"
                + "\tacc_count #NUMBER#(8) NOT NULL,\r\n"
                + "\tcdate #LONG# NOT NULL,\r\n"
                + "\tmdate #LONG# NOT NULL,\r\n"
                + "\tldate #LONG# NOT NULL\r\n"
                + ")").build());
       
        // The indexes come after the CREATE TABLE statement because they refer to igcshare's suid,
        // mtu and muid columns.
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, "CREATE UNIQUE INDEX idx_share_01 ON igcshare(suid)").build());
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, "CREATE INDEX idx_share_02 ON igcshare(mtu, muid)").build());

    }    
}
