/*
 * Reads a MongoDB database as if it held tables. open keeps an address, and connect builds the
 * client that executeSql, listColumns and listTables all use, so connect must come first.
 * executeSql turns the spec's columns and equality filters into either a projected find or, when a
 * count column is present, a $match/$group aggregation, and returns every value as text.
 * listTables lists the collections, and listColumns infers columns from the first document of a
 * collection. client and databaseName are state shared across these calls.
 */
package com.quatalor.connector.mongodb;

import com.quatalor.connector.AbstractConnector;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ColumnInfo2;
import com.quatalor.model.CountColumn;
import com.quatalor.model.DataSourceSpec;
import com.quatalor.model.FilterCondition;
import com.quatalor.model.IndexInfo;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Projections;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.Decimal128;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector to a MongoDB server. A table is a collection; a column's field name is the path of
 * the field in the documents, with dots into embedded documents. The database is the spec's
 * schema name, or the one the connection names.
 */
public class MongoConnector extends AbstractConnector {

    private static final Logger logger = LoggerFactory.getLogger(MongoConnector.class);

    /**
     * Null until connect succeeds, and again after close or a failed connect.
     */
    private MongoClient client = null;

    private String host = null;

    /**
     * Comes from open, or connect fills it from the connection string when it is empty; executeSql
     * falls back to it when the spec has no schema name.
     */
    private String databaseName = null;

    private Properties properties = null;

    /**
     * The field of each $group result that holds the count; it sits beside _id, so it cannot clash
     * with the grouped fields.
     */
    private static final String COUNT_KEY = "__count__";

    /**
     * Keeps the address for connect(): the properties' "connection_string", or else the host
     * and the database name.
     */
    public void open(String host, String databaseName, Properties properties) {
        // Only stores the values; nothing reaches the server until connect().
        this.host = host;
        this.databaseName = databaseName;
        this.properties = properties;
    }

    public void connect() throws GenericException {
        // Copies the entries so that adding a default connection string leaves the caller's
        // properties unchanged.
        Properties props = new Properties();
        if (properties != null)
            props.putAll(properties);
        String connectionString = props.getProperty("connection_string");
        if (connectionString == null || connectionString.isEmpty()) {
            props.put("connection_string", "mongodb://" + host + "/" + (databaseName == null ? "" : databaseName));
        }
        // A null user never gets a credential, because hasUser is false for it.
        connect(null, null, props);
    }

    public MongoClient getClient() {
        return client;
    }

    /**
     * Treats the texts "null", "blank" and "empty" like a missing user, so no credential is set
     * for them.
     */
    private boolean hasUser(String user) {
        return (user != null) && (!user.isEmpty()) && (!user.equals("null")) && (!user.equals("blank")) && (!user.equals("empty"));
    }

    @Override
    public void testConnection(String user, String password, Properties properties) throws GenericException {
        // close runs whether or not connect succeeded; calling it twice does nothing more, because
        // it sets client to null.
        try {
            connect(user, password, properties);
        } finally {
            close();
        }
    }

    @Override
    public void connect(String user, String password, Properties properties) throws GenericException {
        // properties must not be null, since this call sits outside the try and a
        // NullPointerException would escape unwrapped.
        String connectionString = properties.getProperty("connection_string");
        try {
            ConnectionString cs = new ConnectionString(connectionString);
            MongoClientSettings.Builder settings = MongoClientSettings.builder().applyConnectionString(cs);
            if (hasUser(user)) {
                // Authenticates against the database named in the connection string, or "admin"
                // when it names none.
                String source = cs.getDatabase() != null ? cs.getDatabase() : "admin";
                settings.credential(MongoCredential.createCredential(user, source,
                        password == null ? new char[0] : password.toCharArray()));
            }
            client = MongoClients.create(settings.build());
            if (databaseName == null || databaseName.isEmpty())
                databaseName = cs.getDatabase();
            // the client connects lazily: ask the server once so a wrong address fails here
            Document info = client.getDatabase("admin").runCommand(new Document("buildInfo", 1));
            logger.info(">> mongodb {}", info.getString("version"));
        } catch (Exception ex) {
            // Drops the client made before the failing step, so a failed connect leaves none
            // behind.
            close();
            throw new GenericException(ex);
        }
    }

    @Override
    public void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    @Override
    public List<List<String>> executeSql(DataSourceSpec sds) throws GenericException {
        List<List<String>> result = new ArrayList<List<String>>();
        String collectionName = null;
        boolean counting = false;
        List<String> fields = new ArrayList<String>();
        // Builds fields in the same positions as spec.columns, with null marking a count column,
        // so later loops can rebuild each row in column order.
        for (int i = 0, length = sds.columns.size(); i < length; i++) {
            ColumnInfo2 column = sds.columns.get(i).getColumn();
            if (column instanceof CountColumn) {
                counting = true;
                fields.add(null);
                continue;
            }
            IndexInfo tabInfo = column.getTable();
            tabInfo.resolve();
            // Each column overwrites this, so the collection is the table of the last non-count
            // column, and every field is read from that one collection.
            collectionName = tabInfo.getName();
            fields.add(column.getFieldName());
        }
        // A schema name of "hr" reads database "hr"; a null or empty one uses databaseName.
        String dbName = (sds.schemaName != null && !sds.schemaName.isEmpty()) ? sds.schemaName : databaseName;
        try {
            MongoCollection<Document> collection = client.getDatabase(dbName).getCollection(collectionName);
            Bson filter = buildFilter(sds.filters);
            if (counting) {
                // one row for each distinct combination of the other columns, counting its documents
                Document groupKey = new Document();
                for (int i = 0, length = fields.size(); i < length; i++) {
                    if (fields.get(i) != null)
                        groupKey.append("c" + i, "$" + fields.get(i));
                }
                List<Bson> pipeline = new ArrayList<Bson>();
                // The match goes before the group, so only the documents that pass the filter are
                // counted.
                if (filter != null)
                    pipeline.add(Aggregates.match(filter));
                pipeline.add(new Document("$group", new Document("_id", groupKey)
                        .append(COUNT_KEY, new Document("$sum", 1))));
                for (Document record : collection.aggregate(pipeline)) {
                    Document key = record.get("_id", Document.class);
                    List<String> row = new ArrayList<String>();
                    for (int i = 0, length = fields.size(); i < length; i++) {
                        if (fields.get(i) == null)
                            row.add(toText(record.get(COUNT_KEY)));
                        else
                            row.add(key == null ? null : toText(key.get("c" + i)));
                    }
                    result.add(row);
                }
            } else {
                List<String> projected = new ArrayList<String>();
                for (int i = 0, length = fields.size(); i < length; i++) {
                    // A field named twice is projected once but still fills both positions of the
                    // row.
                    if (!projected.contains(fields.get(i)))
                        projected.add(fields.get(i));
                }
                for (Document record : (filter == null ? collection.find() : collection.find(filter))
                        .projection(Projections.include(projected))) {
                    List<String> row = new ArrayList<String>();
                    for (int i = 0, length = fields.size(); i < length; i++) {
                        // A dotted name such as "addr.city" walks into embedded documents.
                        row.add(toText(extractValue(record, fields.get(i))));
                    }
                    result.add(row);
                }
            }
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
        return result;
    }

    /**
     * Returns null when no condition is usable, so that find and aggregate run unfiltered; several
     * conditions are joined with AND.
     */
    private Bson buildFilter(List<FilterCondition> fcList) {
        List<Bson> conditions = new ArrayList<Bson>();
        if (fcList != null) {
            for (int i = 0, length = fcList.size(); i < length; i++) {
                FilterCondition fc = fcList.get(i);
                if (fc == null)
                    continue;
                addCondition(conditions, fc);
            }
        }
        if (conditions.isEmpty())
            return null;
        return conditions.size() == 1 ? conditions.get(0) : Filters.and(conditions);
    }

    private void addCondition(List<Bson> conditions, FilterCondition fc) {
        // The children of a group are added to the same list, so they are joined by AND with every
        // other condition.
        if (fc.nodeType == FilterCondition.TYPE_GROUP) {
            if (fc.getChildren() == null || fc.getChildren().isEmpty())
                return;
            for (int i = 0, length = fc.getChildren().size(); i < length; i++) {
                addCondition(conditions, fc.getChildren().get(i));
            }
        } else if (fc.nodeType == FilterCondition.TYPE_CONDITION) {
            boolean hasLeft = fc.getColumnRefs() != null &&
                    !fc.getColumnRefs().isEmpty();
            boolean hasRight = fc.getValues() != null &&
                    !fc.getValues().isEmpty() &&
                    fc.getValues().get(0).getValue() != null &&
                    !fc.getValues().get(0).getValue().isEmpty();
            // Only EQ conditions that have a column and a non-empty first value become filters;
            // other operators are dropped without error, and only the first column and first value
            // are used.
            if (hasLeft && hasRight && "EQ".equals(fc.operator)) {
                // Matching any of the candidates lets the text "42" find a stored string "42" as
                // well as a stored number 42.
                conditions.add(Filters.in(fc.getColumnRefs().get(0).getFieldName(), candidateValues(fc.getValues().get(0).getValue())));
            }
        }
    }

    /** The filter text, and the number or boolean it reads as, so stored numbers and booleans match too. */
    private List<Object> candidateValues(String text) {
        List<Object> values = new ArrayList<Object>();
        values.add(text);
        try {
            // For example, "42" gives ["42", 42L], "4.5" gives ["4.5", 4.5], and "TRUE" gives
            // ["TRUE", true]; a text that parses as a long is not tried as a double.
            values.add(Long.parseLong(text));
        } catch (NumberFormatException ex) {
            try {
                values.add(Double.parseDouble(text));
            } catch (NumberFormatException ex2) {
                // not a number
            }
        }
        if ("true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text))
            values.add(Boolean.parseBoolean(text));
        return values;
    }

    /** The value at a dotted path through embedded documents, null where the path ends early. */
    private Object extractValue(Document record, String path) {
        Object current = record;
        // The path is split on literal dots; a value that is not a Document partway along, such as
        // an array, ends the walk with null.
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            if (!(current instanceof Document))
                return null;
            current = ((Document) current).get(parts[i]);
        }
        return current;
    }

    private String toText(Object value) {
        if (value == null)
            return null;
        if (value instanceof Document)
            return ((Document) value).toJson();
        // Dates come out as ISO-8601 instant text in UTC, ending in "Z".
        if (value instanceof Date)
            return ((Date) value).toInstant().toString();
        return value.toString();
    }

    @Override
    public List<ColumnInfo2> listColumns(String dbName, String tableName) throws GenericException {
        HashSet<String> cache = new HashSet<String>();
        List<ColumnInfo2> columns = new ArrayList<ColumnInfo2>();
        try {
            // Columns come from the first document only, so fields missing from it are not listed,
            // and an empty collection gives no columns.
            Document sample = client.getDatabase(dbName).getCollection(tableName).find().first();
            if (sample != null)
                collectColumns(cache, columns, sample, "");
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
        return columns;
    }

    /**
     * cache keeps a path from being listed twice. An embedded document gets its own column (type
     * "ARRAY", native "DOC") and then one column for each of its fields: {addr:{city:"x"}} gives
     * "addr" and then "addr.city".
     */
    private void collectColumns(HashSet<String> cache, List<ColumnInfo2> columns, Document fields, String base) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String fullName = (base.isEmpty() ? "" : base + ".") + field.getKey();
            Object value = field.getValue();
            if (cache.contains(fullName))
                continue;
            ColumnInfo2 column = new ColumnInfo2();
            column.key = fullName;
            if (value instanceof Document) {
                column.setDataType("ARRAY");
                column.setNativeType("DOC");
            } else {
                // Types not matched here, such as booleans or ObjectIds, become STRING, and their
                // class name is kept as the native type.
                if (value instanceof Integer || value instanceof Long)
                    column.setDataType("INTEGER");
                else if (value instanceof Double || value instanceof Decimal128)
                    column.setDataType("DOUBLE");
                else if (value instanceof Date)
                    column.setDataType("DATE");
                else
                    column.setDataType("STRING");
                // A null value gives the native type "NULL"; other values give their upper-cased
                // class name, such as "STRING" or "LONG".
                column.setNativeType(value == null ? "NULL" : value.getClass().getSimpleName().toUpperCase());
            }
            column.setLabel(fullName);
            column.flags = 0;
            columns.add(column);
            cache.add(fullName);
            if (value instanceof Document)
                collectColumns(cache, columns, (Document) value, fullName);
        }
    }

    @Override
    public List<String> listTables(String dbName) throws GenericException {
        List<String> list = new ArrayList<String>();
        try {
            for (String tableName : client.getDatabase(dbName).listCollectionNames()) {
                // Skips MongoDB's internal collections, whose names start with "system.".
                if (tableName.startsWith("system."))
                    continue;
                list.add(tableName);
            }
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
        return list;
    }

    @Override
    public List<String> getConnectorTypes() throws GenericException {
        List<String> driverList = new ArrayList<String>();
        driverList.add("mongodb");
        return driverList;
    }
}
