/*
 * Schema patch that adds ssodsr and description columns, recreates idx_igcusers_f2 as a unique
 * index on igcusers(userid), and creates the igcsso table with its unique index, then records
 * version 3.63. All steps run strictly in order on one connection. saveFixAndVersion runs only if
 * addSsoColumns returns without throwing; otherwise the exception is logged.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch363 extends PatchVersionControl
{
    private static final Logger log = LoggerFactory.getLogger(DbPatch363.class);
    public static final double VERSION = 3.63;
    public static final double SCHEMA_VERSION = VERSION;
    public static final String DESCRIPTION = "** Apply patch for bug 3.6.3 user sso module additional column";

    public DbPatch363(igcServer server)
    {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String jdbcDriver)
    {
        log.info(DESCRIPTION);
        try
        {
            addSsoColumns(conn, dbType, jdbcDriver);
            saveFixAndVersion(conn, VERSION);
        }
        catch(Exception e)
        {
            log.error("error on fix content", e);
        }
    }

    private void addSsoColumns(Connection conn, int dbType, String jdbcDriver) throws GenericException
    {
        PreparedStatement ps = null;

        String sql = null;
        // ssodsr is added to all three tables, igcusers, igcduty and igcdepts, with the same
        // VARCHAR(20) definition.
        sql = "ALTER TABLE igcusers ADD ssodsr #VARCHAR#(20) #NULL#";
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, sql).build());

        sql = "ALTER TABLE igcduty ADD ssodsr #VARCHAR#(20) #NULL#";
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, sql).build());

        sql = "ALTER TABLE igcdepts ADD ssodsr #VARCHAR#(20) #NULL#";
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, sql).build());

        // description is added only to igcusers and igcdepts, not to igcduty.
        sql = "ALTER TABLE igcusers ADD description #VARCHAR#(1000) #NULL#";
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, sql).build());

        sql = "ALTER TABLE igcdepts ADD description #VARCHAR#(1000) #NULL#";
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, sql).build());

        // DROP INDEX syntax depends on the database type
        sql = "DROP INDEX idx_igcusers_f2";
        // dbType 12 gets the table-qualified name, 5 and 74 get the ALTER TABLE form, and any
        // other value keeps the plain DROP INDEX statement assigned just above.
        switch (dbType)
        {
            case 12:
                sql = "DROP INDEX igcusers.idx_igcusers_f2";
                break;
            case 5:
            case 74:
                sql = "ALTER TABLE igcusers DROP INDEX idx_igcusers_f2";
                break;
            default:
                break;
        }
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, sql).build());
        
        // This must come after the drop because it reuses the name idx_igcusers_f2, now as UNIQUE
        // on userid. If the old index still existed under that name, this create would collide
        // with it.
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, "CREATE UNIQUE INDEX idx_igcusers_f2 ON igcusers(userid)").build());

        executeSchemaQuietly(conn, SqlBuilder.create(dbType, "CREATE TABLE igcsso ("
        + "\nmtu #CHAR#(17) NOT NULL,"
        + "\nmuid #CHAR#(17) NOT NULL,"
        + "\nssomod #VARCHAR#(20) NOT NULL,"
        + "\nfname #VARCHAR#(200) NOT NULL,"
        + "\nseq #NUMBER#(4) NOT NULL,"
        + "\nsvalue #VARCHAR#(255) NOT NULL,"
        + "\nmdate #LONG# NOT NULL,"
        + "\ncdate #LONG# NOT NULL"
        + "\n)"
        + "\n").build());

        // The unique key is (mtu, ssomod, fname, seq), so one mtu can hold several rows per module
        // and field name, told apart by seq. muid is not part of the key.
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, "CREATE UNIQUE INDEX idx_sso_01 ON igcsso(mtu, ssomod, fname, seq)"
        + "\n").build());

    }    
}
