/*
 * Schema patch that creates the igcjoins table, whose rows hold a from triple (fr_model, fr_table,
 * fr_field) and a to triple (to_model, to_table, to_field), plus its indexes, then records version
 * 3.64. The table is created first, followed by a unique index on join_id and one index on each
 * triple. saveFixAndVersion runs only if createJoinTables returns without throwing; otherwise the
 * exception is logged.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch364 extends PatchVersionControl
{
    private static final Logger log = LoggerFactory.getLogger(DbPatch364.class);
    public static final double VERSION = 3.64;
    public static final double SCHEMA_VERSION = VERSION;
    public static final String DESCRIPTION = "** Apply patch for bug 3.6.4 join information table";

    public DbPatch364(igcServer server)
    {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String jdbcDriver)
    {
        log.info(DESCRIPTION);
        try
        {
            createJoinTables(conn, dbType, jdbcDriver);
            saveFixAndVersion(conn, VERSION);
        }
        catch(Exception e)
        {
            log.error("error on fix content", e);
        }
    }

    private void createJoinTables(Connection conn, int dbType, String jdbcDriver) throws GenericException
    {
        PreparedStatement ps = null;

        // Only s_formula and t_formula carry the #NULL# marker. Every other column is NOT NULL, so
        // each insert must supply them. cardinal is VARCHAR(50) rather than the fixed 17-character
        // width used for the ids.
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, "CREATE TABLE igcjoins (\n"
                + "join_id #CHAR#(17) NOT NULL,\n"
                + "fr_model #CHAR#(17) NOT NULL, \n"
                + "fr_table #CHAR#(17) NOT NULL, \n"
                + "fr_field #CHAR#(17) NOT NULL,\n"

                + "to_model #CHAR#(17) NOT NULL, \n"
                + "to_table #CHAR#(17) NOT NULL, \n"
                + "to_field #CHAR#(17) NOT NULL,\n"

                + "cardinal #VARCHAR#(50) NOT NULL,\n"
                + "s_formula #VARCHAR#(255) #NULL#,\n"
                + "t_formula #VARCHAR#(255) #NULL#,\n"

                + "udate #LONG# NOT NULL\n"
                + ")").build());

        executeSchemaQuietly(conn, SqlBuilder.create(dbType, "CREATE UNIQUE INDEX idx_igcjoins_c01 ON igcjoins (join_id)").build());
        // The from and to indexes are not unique, so many joins may share the same endpoint triple
        // on either side.
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, "CREATE INDEX idx_igcjoins_c02 ON igcjoins (fr_model, fr_table, fr_field)").build());
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, "CREATE INDEX idx_igcjoins_c03 ON igcjoins (to_model, to_table, to_field)").build());

    }
}
