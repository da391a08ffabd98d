/*
 * Schema patch that renames the manage column to c_manage in igcobjectauth and igcudbauth, then
 * records version 3.66. buildColumnRenameSql builds each rename statement for the given dbType,
 * and SqlBuilder.create wraps it before execution. The version is saved only if manageColumns
 * returns without throwing; otherwise the exception is logged.
 */
package com.quatalor.dbpatch;

import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.exceptions.GenericException;
import com.quatalor.rpc.igcServer;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbPatch366 extends PatchVersionControl
{
    private static final Logger log = LoggerFactory.getLogger(DbPatch366.class);
    public static final double VERSION = 3.66;
    public static final double SCHEMA_VERSION = VERSION;
    public static final String DESCRIPTION = "** Apply patch for bug 3.6.6 manage column reserved for sybase";

    public DbPatch366(igcServer server)
    {
        super(server);
    }

    public void applyPatch(Connection conn, int dbType, String jdbcDriver)
    {
        log.info(DESCRIPTION);
        try
        {
            manageColumns(conn, dbType, jdbcDriver);
            saveFixAndVersion(conn, VERSION);
        }
        catch(Exception e)
        {
            log.error("error on fix content", e);
        }
    }

    private void manageColumns(Connection conn, int dbType, String jdbcDriver) throws GenericException
    {
        PreparedStatement ps = null;

        // Besides the table, old and new column names, buildColumnRenameSql gets the column
        // definition CHAR(1) DEFAULT 'F'. Both tables use the same definition.
        String sql = buildColumnRenameSql(dbType, "igcobjectauth", "manage", "c_manage", "CHAR(1) DEFAULT 'F'");
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, sql).build());

        sql = buildColumnRenameSql(dbType, "igcudbauth", "manage", "c_manage", "CHAR(1) DEFAULT 'F'");
        executeSchemaQuietly(conn, SqlBuilder.create(dbType, sql).build());

    }    
}
