/*
 * Copies one external table into a local database and records it as metadata objects. run()
 * connects a RowLoader with the credentials in pdConfig, takes one connection from the pool built
 * by connInfoFactory and one named "IGCBASE", and builds the CREATE and INSERT text from
 * table.fields. It then creates or updates the metadata for the main table and for each link table
 * through updateObjectInformation. After that it creates or truncates those tables and hands the
 * prepared inserts to the loader. With option sync_incremental set to "T", existing rows are kept
 * and the highest id already stored is passed to the loader. Errors never leave run(); they are
 * stored in failure, and both connections are released in the finally block.
 */
package com.quatalor.connector.sync;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.query.parser.ReportQueryBuilder;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ColumnDef;
import com.quatalor.model.ColumnInfo2;
import com.quatalor.model.IndexInfo;
import com.quatalor.model.TableDef;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * run() reports errors only by storing them in failure, so a caller has to check getFailure() once
 * the run is over to learn whether the sync worked.
 */
public class ObjectSyncTask implements Runnable {

    private final Logger logger;
    private final ConfigSource pdConfig;
    private final ConfigSource connInfoFactory;
    private final TableDef table;
    private final MetadataObject metaObject;
    private final igcServer server;
    private final UserSession context;
    private final RequestHandler dataService;
    private final Map<String, String> options;
    /**
     * Set only in run's catch block and stays null after a run without exception. The field is not
     * volatile, so a reader on another thread needs a happens-before edge such as Thread.join or
     * Future.get before reading it.
     */
    private Throwable failure;

    public ObjectSyncTask(Logger logger, RequestHandler dataService, igcServer server,
                          UserSession context, ConfigSource pdConfig, ConfigSource connInfoFactory,
                          MetadataObject metaObject, TableDef table, Map<String, String> options) {
        // A null logger falls back to a class logger, so run() can log without null checks.
        if (logger == null) {
            this.logger = LoggerFactory.getLogger(ObjectSyncTask.class);
        } else {
            this.logger = logger;
        }
        this.pdConfig = pdConfig;
        this.connInfoFactory = connInfoFactory;
        this.table = table;
        this.metaObject = metaObject;
        this.dataService = dataService;
        this.server = server;
        this.context = context;
        this.options = options;
    }

    /**
     * Returns null until a run has failed.
     */
    public Throwable getFailure(){return failure;}

    @Override
    public void run() {
        String source = table.name;
        table.setStatusMessage("");
        logger.debug("{} start :{} ", Thread.currentThread().getName(), source);

        // Incremental mode is on only when the option value is exactly "T"; a null map or a
        // missing key means a full reload.
        boolean isIncrementalLoad = false;
        if (options != null && options.containsKey("sync_incremental")) {
            isIncrementalLoad = options.get("sync_incremental").equals("T");
        }

        RowLoader loader;
        ConnectionPool pool = null;
        Connection baseConnection = null;
        Connection _conn = null;

        try {
            loader = new RowLoader();
            loader.connect(pdConfig.getUrl(),
                    pdConfig.getUsername(),
                    pdConfig.props.get("pd_client_secret"),
                    pdConfig.getPassword(),
                    pdConfig.props.get("pd_business_unit_id"),
                    pdConfig.props.get("pd_endpoint"));

            // The pool gives both the connection used for DDL and inserts and the dbType that
            // getSqlType uses to pick column types.
            pool = connInfoFactory.getConnectionPool(baseConnection, dataService, context, server);
            baseConnection = server.connectionManager.getConnection("IGCBASE");

            _conn = server.connectionManager.getConnection(pool.poolName);

            // check if the table is already imported as a meta object
            List<MetadataObject> all = dataService.listChildren(baseConnection, context, metaObject, true);
            MetadataObject obj = null;
            // A table child matches when its attrb3 attribute equals the external table name; the
            // first match wins, and no match leaves obj null so new metadata is created.
            for (int i = 0, s = all.size(); i < s; i++) {
                if (all.get(i).metaType == MetadataObject.TYPE_TABLE) {
                    if (all.get(i).attributes.get("attrb3").equals(table.getExternalName())) {
                        obj = all.get(i);
                        logger.debug("PD: Found meta object imported {}, {}", all.get(i).itemUid, all.get(i).name);
                        break;
                    }
                }
            }
            if (obj == null) {
                logger.debug("PD: meta object not imported yet");
            }


            // build create and insert statements
            String tableName = table.getExternalName();
            logger.debug("exteranl table name : {}", tableName);
            String sql = "CREATE TABLE " + tableName + "(";
            String insertSql = "INSERT INTO " + tableName + "(";
            String parmSql = "";
            String tempStr;
            List<String> keys = new ArrayList();
            int s = table.fields.size();
            String timingColumnName = null;
            for (int i = 0; i < s; i++) {

                // A missing or blank dbName becomes "C" plus the field index padded to four
                // digits, e.g. index 7 gives C0007, and index 12345 stays C12345 because leftPad
                // never truncates. The name is written back into the field, so the column metadata
                // saved later stores the same name as its key.
                tempStr = table.fields.get(i).dbName != null ? table.fields.get(i).dbName.trim() : null;

                if ((tempStr == null) || (tempStr != null && tempStr.isEmpty())) {
                    tempStr = "C" + StringUtils.leftPad(Integer.toString(i), 4, "0");
                    table.fields.get(i).dbName = tempStr;
                }

                // The field named table.name + "_id", compared without case, supplies the
                // incremental column; for table orders that is orders_id. If several fields match,
                // the last one wins because the loop does not break.
                if (table.fields.get(i).name.equalsIgnoreCase(table.name + "_id")) {
                    timingColumnName = tempStr;
                }

                // Separators go before every column except the first, so the lists stay
                // comma-joined with no trailing comma.
                if (i > 0) {
                    sql += ",";
                    insertSql += ",";
                    parmSql += ",";
                }
                String columnType = table.fields.get(i).getSqlType(pool.dbType);
                sql += tempStr + " " + columnType;
                // Both branches add one column and one ? in table.fields order; key columns are
                // also collected in keys.
                if (!table.fields.get(i).key) {
                    insertSql += tempStr;
                    parmSql += "?";
                } else {
                    insertSql += tempStr;
                    parmSql += "?";
                    keys.add(tempStr);
                }

            }
            sql += ")";
            // For fields id and name on table T this gives INSERT INTO T(id,name) VALUES (?,?).
            insertSql += ") VALUES (" + parmSql + ")";

            // update object information for PD data source
            logger.debug("update object information");
            // Metadata is written before any DDL runs, using the column names set in the loop
            // above.
            this.updateObjectInformation(baseConnection, metaObject, obj, table);

            logger.debug(" ** create table ");

            // process join
            Map<String, PreparedStatement> insertStmts = new HashMap<>();
            List<String> joinCreateStatements = new ArrayList<>();
            List<String> joinTableNames = new ArrayList<>();
            Map<String, String> joinInsertStatements = new HashMap<>();
            // Each join name gets a two-column link table T_<source>_<join>; for source orders and
            // join items that is T_orders_items(orders_id, items_id). Both columns use source type
            // double with length 10.
            if (table.joinTables.isEmpty() == false) {
                for (int i = 0, j = table.joinTables.size(); i < j; i++) {
                    String joinTableName = table.joinTables.get(i);
                    String _joinTableName = "T_" + source + "_" + joinTableName;
                    TableDef tableDef = new TableDef();
                    tableDef.name = _joinTableName;
                    tableDef.setExternalName(_joinTableName);

                    // source
                    ColumnDef column1 = new ColumnDef();
                    column1.name = source + "_id";
                    column1.dbName = column1.name;
                    column1.length = 10;
                    column1.sourceType = "double";
                    tableDef.fields.add(column1);

                    String joinTableCreateStmt = "CREATE TABLE " + _joinTableName + "(";
                    joinTableCreateStmt = joinTableCreateStmt + column1.name + " " + column1.getSqlType(pool.dbType);
                    joinTableCreateStmt += ",";

                    // target
                    ColumnDef column2 = new ColumnDef();
                    column2.name = joinTableName + "_id";
                    column2.dbName = column2.name;
                    column2.length = 10;
                    column2.sourceType = "double";
                    joinTableCreateStmt += column2.name + " " + column2.getSqlType(pool.dbType);
                    joinTableCreateStmt += ")";

                    tableDef.fields.add(column2);

                    joinCreateStatements.add(joinTableCreateStmt);
                    joinTableNames.add(_joinTableName);

                    // insert stmt
                    String joinTableInsertStmt = "INSERT INTO " + _joinTableName + "(" + column1.name + ", " + column2.name + ") VALUES (?, ?)";

                    // meta obj information of join table
                    MetadataObject obj1 = null;

                    // Link-table metadata is searched only in the child list already loaded for
                    // metaObject, with the same attrb3 rule as the main table.
                    for (int i1 = 0, s1 = all.size(); i1 < s1; i1++) {
                        if (all.get(i1).metaType == MetadataObject.TYPE_TABLE) {
                            if (all.get(i1).attributes.get("attrb3").equals(tableDef.getExternalName())) {
                                obj1 = all.get(i1);
                                logger.debug("PD: Found meta object imported {}, {}", all.get(i1).itemUid, all.get(i1).name);
                                break;
                            }
                        }
                    }

                    // update object information for PD data source
                    logger.debug("update object information for join table");
                    this.updateObjectInformation(baseConnection, metaObject, obj1, tableDef);

                    // prepared once the join tables exist
                    joinInsertStatements.put(joinTableName, joinTableInsertStmt);
                }
            }

            // -1 means no stored id is known; the truncate checks below rely on values below zero.
            int lastRecordId = -1;
            // check if table exists
            boolean tableExists = true;
            String checkTableSql;
            // The probe query also tests whether the table exists: if it throws, the table counts
            // as missing. Only incremental mode with a found id column reads MAX; otherwise WHERE
            // 1=2 returns no rows.
            if (isIncrementalLoad == true && timingColumnName != null) {
                checkTableSql = "SELECT MAX(" + timingColumnName + ") FROM " + tableName;
            } else {
                checkTableSql = "SELECT * FROM " + tableName + " WHERE 1=2";
            }
            try {
                try (PreparedStatement ps = _conn.prepareStatement(checkTableSql)) {
                    ResultSet rs = ps.executeQuery();
                    // With incremental mode on but no id column, the WHERE 1=2 query has no row,
                    // so lastRecordId stays -1 and the table is truncated below. By JDBC rules,
                    // getInt on a SQL NULL MAX from an empty table returns 0, not -1.
                    if (isIncrementalLoad == true && rs.next()) {
                        lastRecordId = rs.getInt(1);
                    }
                    rs.close();
                }
            } catch (Exception e) {
                // Any failure counts as a missing table, not only a missing-table error; if the
                // table does exist, the CREATE below fails and raises GenericException.
                tableExists = false;
            }

            if (tableExists == false) {
                try (PreparedStatement ps = _conn.prepareStatement(sql)) {
                    ps.execute();
                } catch (SQLException e) {
                    logger.error("Error on generating table");
                    logger.error(sql);
                    throw new GenericException(e);
                }
            } else {
                // Truncation happens on a full load, or on an incremental load with no usable
                // stored id; a stored id of zero or more keeps the rows so the loader can append.
                if (isIncrementalLoad == false || (isIncrementalLoad == true && lastRecordId < 0)) {
                    // clean table data
                    sql = "TRUNCATE TABLE " + tableName;
                    try (PreparedStatement ps = _conn.prepareStatement(sql)) {
                        ps.execute();
                    } catch (SQLException e) {
                        throw e;
                    }
                }
            }

            // create join tables
            logger.debug(" ** create join tables");
            // Link tables use the same probe-then-create-or-truncate steps, and their truncation
            // uses the main table's lastRecordId, so they are reset together with the main table.
            for (int i = 0, s1 = joinCreateStatements.size(); i < s1; i++) {
                boolean joinTableExists = true;
                String joinTableName = joinTableNames.get(i);
                checkTableSql = "SELECT * FROM " + joinTableName + " WHERE 1=2";
                try {
                    try (PreparedStatement ps = _conn.prepareStatement(checkTableSql)) {
                        ResultSet rs = ps.executeQuery();
                        rs.close();
                    }
                } catch (Exception e) {
                    joinTableExists = false;
                }

                if (joinTableExists == false) {
                    try (PreparedStatement ps = _conn.prepareStatement(joinCreateStatements.get(i))) {
                        ps.execute();
                    } catch (SQLException e) {
                        logger.error("Error on generating join table");
                        logger.error(joinCreateStatements.get(i));
                        throw new GenericException(e);
                    }
                } else {
                    if (isIncrementalLoad == false || (isIncrementalLoad == true && lastRecordId < 0)) {
                        // clean table data
                        String cleanTableDataStatement = "TRUNCATE TABLE " + joinTableName;
                        try (PreparedStatement ps = _conn.prepareStatement(cleanTableDataStatement)) {
                            ps.execute();
                        } catch (SQLException e) {
                            throw e;
                        }
                    }
                }
            }

            // Link inserts are prepared only after the create step above, so the tables they name
            // already exist.
            try {
                for (Map.Entry<String, String> joinInsert : joinInsertStatements.entrySet()) {
                    insertStmts.put(joinInsert.getKey(), _conn.prepareStatement(joinInsert.getValue()));
                }

                logger.debug(" ** insert data ");
                try (PreparedStatement stmt = _conn.prepareStatement(insertSql)) {
                    // The loader gets the pool connection, the main insert, the link inserts keyed
                    // by join name and the stored id, which stays -1 for a full reload.
                    loader.loadRows(_conn, stmt, table, insertStmts, lastRecordId);
                } catch (Exception e) {
                    throw e;
                }
            } finally {
                // Link statements are closed even when loading fails; close errors are only logged
                // at debug level, so they never replace the exception from loading.
                for (PreparedStatement joinStmt : insertStmts.values()) {
                    try {
                        joinStmt.close();
                    } catch (SQLException e) {
                        logger.debug("error on closing join insert statement", e);
                    }
                }
            }

        } catch (Exception e) {
            // Both connections are released here and the locals set to null, so the finally block
            // below passes null instead of a connection that was already returned.
            logger.error("error on object processing {}", source, e);
            if (pool != null) {
                server.connectionManager.releaseConnection(pool.poolName, _conn);
                _conn = null;
            }
            server.connectionManager.releaseConnection("IGCBASE", baseConnection);
            baseConnection = null;
            failure = e;
        } finally {
            // The finally block runs on both paths; after a successful run it is the only place
            // the connections are released.
            if (pool != null) {
                server.connectionManager.releaseConnection(pool.poolName, _conn, 2);
            }
            server.connectionManager.releaseConnection("IGCBASE", baseConnection, 2);
        }


        logger.debug("{} end   : {}", Thread.currentThread().getName(), source);
    }

    /**
     * Creates or updates the index object for one table, then one column object per field. A null
     * obj means a new IndexInfo under source's uid; otherwise the stored object is loaded and its
     * column children are gathered by name so they can be reused.
     */
    private void updateObjectInformation(Connection conn, MetadataObject source, MetadataObject obj, TableDef table) throws GenericException {

        int idx;
        IndexInfo idxInf = null;
        Map<String, MetadataObject> existingColumns = new HashMap<>();

        // if obj is null, it is not imported yet
        if (obj == null) {
            idxInf = new IndexInfo();
            idxInf.uid = CommonUtil.newUuidText();
            idxInf.projectId = source.itemUid;
            idxInf.name = table.name;
            idxInf.setExternalName(table.getExternalName());
            idxInf.type = 5;
        } else {
            idxInf = (IndexInfo) this.dataService.loadObject(conn, this.context, obj, 3);

            // fill column associations to map for later access
            List<MetadataObject> associations = this.dataService.listChildren(conn, context, obj, true);
            idx = 0;
            for (int as = associations.size(); idx < as; idx++) {
                // Children are kept only when metaType is 11, the same type set on columns below,
                // so columns saved by an earlier run are found again by name.
                if (associations.get(idx).metaType == 11) {
                    existingColumns.put(associations.get(idx).name, associations.get(idx));
                }
            }
        }
        // The external name is set in both branches, so a loaded object also takes the current
        // name before it is saved.
        idxInf.setExternalName(table.getExternalName());
        // The index object is saved before its columns because each column stores idxInf.uid as
        // its projectId and tableId.
        this.dataService.applySettings(conn, context, idxInf, true, 0);

        // create / update column object for each column
        MetadataObject obj1;
        ColumnInfo2 column;
        for (int i = 0, s = table.fields.size(); i < s; i++) {
            String columnName = table.fields.get(i).name;
            String originalColumnName = table.fields.get(i).dbName;
            int columnLength = table.fields.get(i).length;
            String datatype = table.fields.get(i).sourceType;

            // Size or precision is removed before the type is looked up, e.g. varchar(255) becomes
            // varchar. The test is > 0, so a type that starts with "(" is left unchanged.
            if (datatype.indexOf("(") > 0) {
                datatype = datatype.substring(0, datatype.indexOf("("));
            }

            // The source type goes to an internal code, and that code gives both the stored type
            // name and the JDBC type.
            int defaultDataType = ReportQueryBuilder.toTypeCode(datatype);
            String defaultDataTypeStr = ReportQueryBuilder.typeName(defaultDataType);
            int jdbcType = ReportQueryBuilder.toJdbcType(defaultDataType);

            // Columns are matched by logical name. A renamed field gets a new object, and the old
            // one is left in place because nothing here deletes children.
            if (existingColumns.containsKey(columnName)) {
                // column already exists
                obj1 = existingColumns.get(columnName);
                column = (ColumnInfo2) this.dataService.loadObject(conn, context, obj1, 3);
            } else {
                column = new ColumnInfo2();
                column.uid = CommonUtil.newUuidText();
            }

            column.projectId = idxInf.uid;
            column.type = 11;
            column.name = columnName;
            column.setDataType(defaultDataTypeStr);
            column.sqlType = jdbcType;
            column.displaySize = columnLength;
            // key holds the database column name, including generated names such as C0007.
            column.key = originalColumnName;
            column.setTableName(idxInf.getExternalName());
            column.setTableId(idxInf.uid);

            // save column object
            this.dataService.applySettings(conn, context, column, true, 0);
        }
    }
}
