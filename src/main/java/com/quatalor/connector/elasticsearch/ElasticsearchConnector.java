/*
 * Connects the platform's connector contract to an Elasticsearch cluster over its REST API,
 * through one HttpBridge held in a field. connect opens that bridge to the first configured URL,
 * and later calls reuse it: listTables and listColumns read index metadata, executeSql posts to
 * the SQL endpoint, and queryAggregations builds a terms-aggregation search with filters. In
 * queryAggregations, fetchPage and parseResponse turn the response into rows of per-column value
 * lists, which are then flattened into string rows. executeSql and queryAggregations close and
 * null the bridge when they finish, so connect must run again before the next request.
 */
package com.quatalor.connector.elasticsearch;

import com.quatalor.connector.AbstractConnector;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.FilterCondition;
import com.quatalor.model.ElementValue;
import com.quatalor.model.DataSourceSpec;
import com.quatalor.model.ColumnInfo2;
import com.quatalor.model.CountColumn;
import com.quatalor.model.IndexInfo;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.DelimitedTokenizer;
import com.quatalor.utility.HttpResponse;
import com.quatalor.utility.JsonRequestBuilder;
import com.quatalor.utility.HttpBridge;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance keeps its own bridge and URL list, so one instance serves one connection at a
 * time.
 */
public class ElasticsearchConnector extends AbstractConnector {

    private static final Logger logger = LoggerFactory.getLogger(ElasticsearchConnector.class);

    /**
     * Set by connect and testConnection, and closed and nulled by close, executeSql and
     * queryAggregations; any method that sends a request needs it to be non-null.
     */
    private HttpBridge bridge = null;

    /**
     * Filled by connect from the comma-separated property; only the first entry is used to open
     * the bridge.
     */
    private String[] connectionStrings = null;

    /**
     * Joins field values inside the Painless script and splits the bucket keys again in
     * parseResponse; values must not contain this character, or their tokens no longer line up
     * with the columns.
     */
    private static final char separator = '|';
    /**
     * Name of the multi-field terms aggregation; parseResponse looks for the same key in the
     * response.
     */
    private static final String ROWS_KEY = "__rows__";

    /**
     * Returns null, which means no authentication, when the user is null or is one of the literal
     * words "null", "blank" or "empty"; otherwise basic credentials apply to any host and realm
     * through AuthScope.ANY.
     */
    private CredentialsProvider buildCredentials(String user, String password) {
        CredentialsProvider credentialsProvider = null;
        if ((user != null) && (!user.equals("null")) && (!user.equals("blank")) && (!user.equals("empty"))) {
            credentialsProvider = new BasicCredentialsProvider();
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(user, password);
            credentialsProvider.setCredentials(AuthScope.ANY, credentials);
        }
        return credentialsProvider;
    }

    /**
     * Numeric codes for the mapping type names; collectColumns switches on them to pick the
     * platform data type.
     */
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_KEYWORD = 2;
    private static final int TYPE_DATE = 3;
    private static final int TYPE_HALF_FLOAT = 4;
    private static final int TYPE_INTEGER = 5;
    private static final int TYPE_GEO_POINT = 6;
    private static final int TYPE_LONG = 7;
    private static final int TYPE_FLOAT = 8;
    private static final int TYPE_BOOLEAN = 9;
    private static final int TYPE_ALIAS = 10;
    private static final int TYPE_IP = 11;
    private static final int TYPE_DOUBLE = 12;

    /**
     * Parallel to TYPE_IDS: the name at index i is paired with the id at index i, so both arrays
     * must keep the same length and order.
     */
    private static final String[] TYPE_NAMES = new String[]{
            "text", // 1
            "keyword", // 2
            "date", // 3
            "half_float", // 4
            "integer", // 5
            "geo_point", // 6
            "long", // 7
            "float", // 8
            "boolean", // 9
            "alias", // 10
            "ip", // 11
            "double" // 12
    };

    private static final int[] TYPE_IDS = new int[]{
            TYPE_TEXT,
            TYPE_KEYWORD,
            TYPE_DATE,
            TYPE_HALF_FLOAT,
            TYPE_INTEGER,
            TYPE_GEO_POINT,
            TYPE_LONG,
            TYPE_FLOAT,
            TYPE_BOOLEAN,
            TYPE_ALIAS,
            TYPE_IP,
            TYPE_DOUBLE
    };

    /**
     * Read-only lookup from a mapping type name to its code; collectColumns logs and skips any
     * name that is not found here.
     */
    public static final Map<String, Integer> TYPE_CODES;

    private static final Map<String, Integer> TYPE_CACHE;

    static {
        Map<String, Integer> types = new HashMap<>();
        // Pairs the arrays by position; for example, "date" at index 2 pairs with TYPE_DATE, which
        // is 3.
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            types.put(TYPE_NAMES[i], TYPE_IDS[i]);
        }
        TYPE_CODES = Collections.unmodifiableMap(types);
        TYPE_CACHE = new HashMap<>();
    }

    /**
     * Checks every configured URL in turn: it opens a bridge, sends GET to the root, logs the
     * cluster info and closes the bridge again. The local array shadows the field, so
     * connectionStrings is left unchanged, and the bridge field is null after a run that succeeds.
     */
    @Override
    public void testConnection(String user, String password, Properties properties) throws GenericException {
        String connectionString = properties.getProperty("connection_string");
        String[] connectionStrings = splitUrls(connectionString);
        try {
            for (int i = 0; i < connectionStrings.length; i++) {
                bridge = new HttpBridge(null, connectionStrings[i], buildCredentials(user, password), -1, -1, -1);
                HttpResponse response = bridge.sendGet("");
                JsonNode responseBody = response.getJson();
                logClusterInfo(responseBody);
                bridge.close();
                bridge = null;
            }
        } catch (Exception ex) {
            try {
                if (bridge != null)
                    bridge.close();
            } catch (Exception e) {
            }
            bridge = null;
            throw new GenericException(ex);
        }
    }


    /**
     * Can be called more than once; errors from closing are swallowed, and the field is always
     * cleared.
     */
    @Override
    public void close() {
        try {
            if (bridge != null)
                bridge.close();
        } catch (Exception ex) {
        }
        bridge = null;
    }

    /**
     * Opens the bridge only to the first URL and leaves it open for later calls. An empty
     * connection string gives an empty array, so indexing it fails inside the try and comes out as
     * a GenericException.
     */
    @Override
    public void connect(String user, String password, Properties properties) throws GenericException {
        String connectionString = properties.getProperty("connection_string");
        connectionStrings = splitUrls(connectionString);
        try {
            // send info request
            bridge = new HttpBridge(null, connectionStrings[0], buildCredentials(user, password), -1, -1, -1);
            HttpResponse response = bridge.sendGet("");
            JsonNode responseBody = response.getJson();
            logClusterInfo(responseBody);
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    /**
     * Sends the SQL built from the spec to the SQL endpoint as a {"query": ...} body and converts
     * the JSON rows into string lists whose width is the column count. The bridge is closed in the
     * finally block whether the post works or not.
     */
    @Override
    public List<List<String>> executeSql(DataSourceSpec sds) throws GenericException {
        List<List<String>> result = new ArrayList<List<String>>();

        String endpoint = "_sql?format=json";

        // Tabs and newlines become spaces and carriage returns are removed, so "a\r\nb" is sent as
        // "a b" on a single line.
        String sql = CommonUtil.regexReplace(sds.buildQuery(false, 66).getSql(), "\t", " ");
        sql = CommonUtil.regexReplace(sql, "\r", "");
        sql = CommonUtil.regexReplace(sql, "\n", " ");

        JsonRequestBuilder builder = new JsonRequestBuilder(igcServer.objectMapper);
        builder.object().node().put("query", sql);

        HttpResponse response = null;
        try {
            String json = igcServer.objectMapper.writeValueAsString(builder.getRoot());
            response = bridge.sendPost(endpoint, json);
        } catch (Exception ex) {
            throw new GenericException(ex);
        } finally {
            try {
                if (bridge != null)
                    bridge.close();
                bridge = null;
            } catch (Exception ex) {
            }
        }

        try {
            JsonNode responseBody = response.getJson();

            // The GenericException carrying the server's reason is caught by the catch below and
            // wrapped once more.
            if (responseBody.has("error")) {
                String rootCause = responseBody.get("error").get("reason").asText();
                throw new GenericException(rootCause);
            }
            if (responseBody.has("rows") && responseBody.has("columns")) {
                int colCount = ((ArrayNode) responseBody.get("columns")).size();
                ArrayNode rows = (ArrayNode) responseBody.get("rows");
                int rowCount = rows.size();
                for (int i = 0; i < rowCount; i++) {
                    List<String> row = new ArrayList<String>();
                    JsonNode rowData = rows.get(i);
                    for (int ii = 0; ii < colCount; ii++) {
                        // A row shorter than the column list gives null for the missing cells.
                        // JSON null becomes an empty string, and a double goes through
                        // Double.toString, so 2.5 becomes "2.5". Any other value uses asText.
                        JsonNode val = rowData.size() > ii ? rowData.get(ii) : null;
                        String value = null;
                        if (val != null) {
                            if (val.isDouble())
                                value = Double.toString(val.asDouble());
                            else if (val.isNull())
                                value = "";
                            else
                                value = val.asText();
                        }
                        row.add(value);
                    }
                    result.add(row);
                }
            }
            return result;
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    /**
     * Returns the distinct value combinations of the selected columns through a terms aggregation
     * that allows up to 10000 buckets, with the spec's filters applied. Count columns take their
     * value from each bucket's doc_count.
     */
    public List<List<String>> queryAggregations(DataSourceSpec sds) throws GenericException {
        List<List<String>> result = new ArrayList<List<String>>();

        String idxName = null;

        List<String> fields = new ArrayList<String>();
        // Resolves each column's table; the index name kept is the one from the last column, so
        // all columns are expected to come from the same index.
        for (int i = 0, length = sds.columns.size(); i < length; i++) {
            ColumnInfo2 column = sds.columns.get(i).getColumn();
            IndexInfo tabInfo = column.getTable();
            tabInfo.resolve();
            idxName = tabInfo.getName();
            fields.add(column.getFieldName());
        }

        ObjectMapper objectMapper = igcServer.objectMapper;
        JsonRequestBuilder builder = new JsonRequestBuilder(objectMapper);

        String endpoint = idxName + "/_search";
        // With one field, the aggregation is named after the field itself, which is the key
        // parseResponse looks up when the spec has a single column.
        if (fields.size() == 1) {
            String fieldName = fields.get(0);
            JsonRequestBuilder.ObjectBuilder ob = builder.object().object("aggs")
                    .object(fieldName).object("terms");
            ob.node().put("size", 10000);
            ob.node().put("field", fieldName);
        } else {
            // "source": "doc['category'].value+'|'+doc['subcategory'].value+'|'+doc['date_added'].value"
            StringBuilder sb = new StringBuilder();
            // For fields category and subcategory, the script source becomes
            // doc['category'].value+'|'+doc['subcategory'].value.
            for (int i = 0, length = fields.size(); i < length; i++) {
                ColumnInfo2 column = sds.columns.get(i).getColumn();
                // A count column has no document field, so it is left out of the script and filled
                // from doc_count when the response is parsed.
                if (column instanceof CountColumn)
                    continue;
                String fieldName = column.getFieldName();
                String src = "doc['" + fieldName + "'].value";
                if (sb.length() > 0)
                    sb.append("+'" + separator + "'+");
                sb.append(src);
            }

            JsonRequestBuilder.ObjectBuilder bucketBuilder = builder.object().object("aggs")
                    .object(ROWS_KEY).object("terms");
            bucketBuilder.node().put("size", 10000);
            JsonRequestBuilder.ObjectBuilder scriptBuilder = bucketBuilder.object("script");
            scriptBuilder.node().put("source", sb.toString());
            scriptBuilder.node().put("lang", "painless");
        }
        // The filters go under query.bool.filter, next to the aggregation, in the same request
        // body.
        addFilters(builder, sds.filters);

        List<List<List<String>>> dataPages = new ArrayList<List<List<String>>>();
        // Starts at offset 0; fetchPage fills dataPages with one entry for each bucket or hit.
        fetchPage(dataPages, sds, bridge, endpoint, builder, 0);

        // Each entry is a row of cells, and a cell holds every value of one column. The first
        // value of each cell forms one row, then extra rows follow up to the longest cell. A
        // shorter cell repeats its first value, and an empty cell gives null. For example, cells
        // [a] and [x,y,z] give the rows [a,x], [a,y] and [a,z].
        for (int pg = 0, pgLen = dataPages.size(); pg < pgLen; pg++) {
            // Starts at 1 so that a row whose cells are all empty still produces one row of nulls.
            int maxVals = 1;
            List<String> rowToAdd = new ArrayList<String>();
            List<List<String>> rowData = dataPages.get(pg);
            int colCount = rowData.size();
            for (int f = 0; f < colCount; f++) {
                int colMaxVal = rowData.get(f) != null ? rowData.get(f).size() : 0;
                maxVals = Math.max(colMaxVal, maxVals);

                if (rowData.get(f) != null && !rowData.get(f).isEmpty()) {
                    rowToAdd.add(rowData.get(f).get(0));
                    continue;
                }
                rowToAdd.add(null);
            }
            result.add(rowToAdd);
            if (maxVals > 1) {
                // add the rows for arrays
                for (int r = 1; r < maxVals; r++) {
                    List<String> extraRow = new ArrayList<String>();
                    for (int f = 0; f < colCount; f++) {
                        if (rowData.get(f) != null && rowData.get(f).size() > r) {
                            extraRow.add(rowData.get(f).get(r));
                            continue;
                        }
                        if (rowData.get(f) != null && !rowData.get(f).isEmpty()) {
                            extraRow.add(rowData.get(f).get(0));
                            continue;
                        }
                        extraRow.add(null);
                    }
                    result.add(extraRow);
                }
            }
        }
        // Reached only after every page has been parsed; connect must run again before the next
        // request.
        bridge.close();
        bridge = null;
        return result;
    }

    /**
     * Creates the query.bool.filter array and adds one clause for each non-null condition, through
     * addCondition.
     */
    private void addFilters(JsonRequestBuilder builder, List<FilterCondition> fcList) {
        JsonRequestBuilder.ObjectBuilder where = builder.object().object("query")
                .object("bool").array("filter");
        for (int i = 0, length = fcList.size(); i < length; i++) {
            FilterCondition fc = fcList.get(i);
            if (fc == null)
                continue;
            addCondition(where, fcList.get(i));
        }
    }

    /**
     * Children of a group are added to the same filter array as their parent, so nesting is
     * flattened and every clause must match. For a condition, only the EQ operator with a
     * non-empty first value adds a clause, and it uses just the first column reference and the
     * first value; other operators add nothing.
     */
    private void addCondition(JsonRequestBuilder.ObjectBuilder parent, FilterCondition fc) {
        if (fc.nodeType == FilterCondition.TYPE_GROUP) {
            if (fc.getChildren() == null || fc.getChildren().isEmpty())
                return;
            for (int i = 0, length = fc.getChildren().size(); i < length; i++) {
                FilterCondition current = fc.getChildren().get(i);
                addCondition(parent, current);
            }
        } else if (fc.nodeType == FilterCondition.TYPE_CONDITION) {
            if (fc.getColumnRefs() == null || fc.getColumnRefs().isEmpty())
                return;
            boolean hasLeft = fc.getColumnRefs() != null &&
                    !fc.getColumnRefs().isEmpty();
            boolean hasRight = fc.getValues() != null &&
                    !fc.getValues().isEmpty() &&
                    fc.getValues().get(0).getValue() != null &&
                    !fc.getValues().get(0).getValue().isEmpty();
            if (hasLeft && hasRight) {
                // For field status with the value open, this appends {"term":{"status":"open"}} to
                // the filter array.
                if ("EQ".equals(fc.operator)) {
                    String outkey = fc.getColumnRefs().get(0).getFieldName();
                    ObjectNode o = igcServer.objectMapper.createObjectNode();
                    parent.arrayNode().add(o);
                    ObjectNode m = igcServer.objectMapper.createObjectNode();
                    o.set("term", m);
                    m.put(outkey, fc.getValues().get(0).getValue());
                }
            }
        }
    }

    /**
     * Sets "from", posts the body and parses it. For a plain hits response, it calls itself again
     * with the next offset until the total is reached. For a total of 250 and pages of 100, the
     * offsets go 0, 100, 200, and the call stops after the page at 200 adds 50. A response with
     * aggregations is never paged.
     */
    private void fetchPage(List<List<List<String>>> dataPages,
                           DataSourceSpec sds,
                           HttpBridge bridge,
                           String endpoint,
                           JsonRequestBuilder builder,
                           int from) throws GenericException {
        builder.getRoot().put("from", from);
        try {
            String json = igcServer.objectMapper.writeValueAsString(builder.getRoot());
            HttpResponse response = bridge.sendPost(endpoint, json);
            JsonNode responseBody = response.getJson();
            int added = parseResponse(dataPages, sds, responseBody);
            // The added > 0 guard stops the recursion when a page comes back empty. The total is
            // read from hits.total.value, so the total must come back in that object form.
            if (added > 0 && responseBody.has("hits") &&
                    !responseBody.has("aggregations")) {
                long totalSize = responseBody.get("hits").get("total").get("value")
                        .asLong();
                logger.debug("total_value {}", totalSize);
                if ((from + added) < totalSize) {
                    logger.debug(">> requesting page {}", from + added);
                    fetchPage(dataPages, sds, bridge, endpoint, builder, (from + added));
                }
            }
            logger.debug(">> request done");
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
    }

    /**
     * Appends one entry to dataPages for each bucket or hit and returns how many it added, which
     * fetchPage uses to compute the next offset.
     */
    private int parseResponse(List<List<List<String>>> dataPages,
                              DataSourceSpec sds,
                              JsonNode responseBody) {
        int add = 0;
        if (responseBody.has("aggregations")) {
            JsonNode aggregations = responseBody.get("aggregations");
            // A single column matches the single-field request: each bucket key becomes a
            // one-value cell.
            if (sds.columns.size() == 1) {
                String attrName = sds.columns.get(0).getColumn().getFieldName();
                if (aggregations.has(attrName)) {
                    JsonNode fieldVal = aggregations.get(attrName);
                    if (fieldVal.has("buckets")) {
                        JsonNode buckets = fieldVal.get("buckets");
                        for (int i = 0, length = buckets.size(); i < length; i++) {
                            JsonNode record = buckets.get(i);
                            String key = record.get("key").asText();
                            List<List<String>> dataRow = new ArrayList<List<String>>();
                            List<String> cell = new ArrayList<String>();
                            cell.add(key);
                            dataRow.add(cell);
                            add++;
                            dataPages.add(dataRow);
                        }
                    }
                }
            } else {
                // Splits each key on the separator and hands the tokens out in order to the
                // columns that are not count columns. With the key "books|fiction" and the columns
                // category, count, subcategory, the result is [[books],[doc_count],[fiction]], and
                // a missing token gives a null cell.
                if (aggregations.has(ROWS_KEY)) {
                    JsonNode buckets = aggregations.get(ROWS_KEY);
                    if (buckets.has("buckets")) {
                        JsonNode data = buckets.get("buckets");
                        for (int i = 0, length = data.size(); i < length; i++) {
                            JsonNode record = data.get(i);
                            String key = record.get("key").asText();
                            List<List<String>> dataRow = new ArrayList<List<String>>();
                            DelimitedTokenizer st = new DelimitedTokenizer(key,
                                    String.valueOf(separator));
                            List<String> keys = new ArrayList<String>();
                            while (st.hasMoreTokens()) {
                                String k = st.nextToken();
                                keys.add(k);
                            }
                            int keyInd = 0;
                            int length2 = sds.columns.size();
                            for (int c = 0; c < length2; c++) {
                                ColumnInfo2 column = sds.columns.get(c).getColumn();
                                List<String> cell = new ArrayList<String>();
                                if (column instanceof CountColumn) {
                                    if (record.has("doc_count")) {
                                        // toString on the numeric node gives its JSON text, so 42
                                        // becomes "42".
                                        cell.add(record.get("doc_count").toString());
                                    } else {
                                        cell.add(null);
                                    }

                                } else {
                                    if (keys.size() > keyInd)
                                        cell.add(keys.get(keyInd));
                                    else
                                        cell.add(null);
                                    keyInd++;
                                }
                                dataRow.add(cell);
                            }
                            add++;
                            dataPages.add(dataRow);
                        }
                    }
                } else {
                    // When neither expected aggregation key is present, the buckets are only
                    // logged and nothing is added, so the method returns 0.
                    for (int f = 0, length = sds.columns.size(); f < length; f++) {
                        ColumnInfo2 column = sds.columns.get(f).getColumn();
                        String attrName = column.getFieldName();
                        if (aggregations.has(attrName)) {
                            JsonNode fieldVal = aggregations.get(attrName);
                            logger.debug("field info {}", fieldVal.toString());
                        }
                    }
                }
            }
        } else if (responseBody.has("hits")) {
            JsonNode data = responseBody.get("hits").get("hits");
            for (int i = 0, length = data.size(); i < length; i++) {
                JsonNode record = data.get(i);
                JsonNode fields = record.get("_source");
                List<List<String>> dataRow = new ArrayList<List<String>>();
                for (int c = 0, length2 = sds.columns.size(); c < length2; c++) {
                    ColumnInfo2 column = sds.columns.get(c).getColumn();
                    dataRow.add(extractValues(fields, column.getFieldName()));
                }
                add++;
                dataPages.add(dataRow);
            }
        }
        return add;
    }

    /**
     * Looks up the exact key first, so a key stored with dots in its name takes priority.
     * Otherwise it walks the dotted path through nested objects. An array at the end of the path
     * gives one string per element, and any other value gives one string.
     */
    private List<String> extractValues(JsonNode fields, String attrName) {
        List<String> values = new ArrayList<String>();
        JsonNode fieldVal = null;
        if (fields.has(attrName)) {
            fieldVal = fields.get(attrName);
        } else {
            // walk a dotted path through nested objects
            if (attrName.indexOf(".") > -1) {
                JsonNode ptr = fields;
                String[] focus = attrName.split("\\.");
                // Holds the rest of the path after the current segment; for "a.b.c" it is "b.c"
                // after the first step and "c" after the second.
                String current = attrName;
                boolean found = true;
                for (int i = 0; i < focus.length; i++) {
                    boolean last = i == focus.length - 1;
                    if (!last)
                        current = current.substring(focus[i].length() + 1);
                    if (ptr.has(focus[i])) {
                        ptr = ptr.get(focus[i]);
                        // When an array sits partway along the path, the rest of the path is
                        // resolved in each element and all results are collected. For "tags.name"
                        // over [{name:x},{name:y}], the result is [x,y].
                        if (ptr.isArray() && !last) {
                            for (int ii = 0, length = ptr.size(); ii < length; ii++) {
                                JsonNode newSrc = ptr.get(ii);
                                List<String> parentValues = extractValues(newSrc, current);
                                if (parentValues != null && !parentValues.isEmpty()) {
                                    for (int l = 0, length2 = parentValues.size(); l < length2; l++) {
                                        values.add(parentValues.get(l));
                                    }
                                }
                            }
                            // The values are already collected at this point; clearing found keeps
                            // the array node itself from being read as the field value below.
                            found = false;
                            break;
                        }
                    } else {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    fieldVal = ptr;
                }
            }
        }
        if (fieldVal != null) {
            if (fieldVal.isArray()) {
                for (int i = 0, length = fieldVal.size(); i < length; i++) {
                    String value = fieldVal.get(i).asText();
                    if (value != null)
                        values.add(value);
                }
            } else
                values.add(fieldVal.asText());
        }
        return values;
    }

    /**
     * Sends GET for the index name; the response is an object keyed by that same name, and its
     * mappings.properties tree is walked by collectColumns.
     */
    @Override
    public List<ColumnInfo2> listColumns(String dbName, String tableName) throws GenericException {
        HttpResponse response = null;
        HashSet<String> cache = new HashSet<String>();
        List<ColumnInfo2> columns = new ArrayList<ColumnInfo2>();
        try {
            response = bridge.sendGet("" + tableName);
            JsonNode responseBody = response.getJson();
            JsonNode responseData = responseBody.get(tableName);
            JsonNode fields = responseData.get("mappings").get("properties");
            collectColumns(cache, columns, fields, "");
        } catch (Exception ex) {
            throw new GenericException(ex);
        }
        return columns;
    }

    /**
     * Walks the mapping depth-first and builds dotted names such as user.address.city. A field
     * with a type becomes a column; an object with properties becomes an ARRAY column with native
     * type DOC, and its children are then walked. The cache drops any name that has already been
     * added, and names starting with "." are skipped.
     */
    private void collectColumns(HashSet<String> cache,
                                List<ColumnInfo2> columns,
                                JsonNode fields,
                                String base) {
        Iterator<String> fieldNames = fields.fieldNames();
        while (fieldNames.hasNext()) {
            String fieldName = fieldNames.next();
            if (fieldName.startsWith("."))
                continue;
            JsonNode fieldVal = fields.get(fieldName);
            if (fieldVal.has("type")) {
                String typeName = fieldVal.get("type").asText();
                // A type that is not in TYPE_CODES is logged and skipped, so that field gets no
                // column.
                if (!TYPE_CODES.containsKey(typeName)) {
                    logger.error("type name not found!" + typeName);
                    continue;
                }
                int typeId = TYPE_CODES.get(typeName);
                String fullName = (base.isEmpty() ? "" : base + ".") + fieldName;
                if (!cache.contains(fullName)) {
                    ColumnInfo2 column = new ColumnInfo2();
                    column.key = fullName;
                    // integer and long map to INTEGER; half_float, float and double map to DOUBLE;
                    // date maps to DATE; every other known type, such as keyword, ip or geo_point,
                    // maps to STRING.
                    switch (typeId) {
                        case TYPE_INTEGER:
                        case TYPE_LONG:
                            column.setDataType("INTEGER");
                            break;
                        case TYPE_HALF_FLOAT:
                        case TYPE_DOUBLE:
                        case TYPE_FLOAT:
                            column.setDataType("DOUBLE");
                            break;
                        case TYPE_DATE:
                            column.setDataType("DATE");
                            break;
                        default:
                            column.setDataType("STRING");
                            break;
                    }
                    column.setLabel(fullName);
                    column.setNativeType(typeName.toUpperCase());
                    column.flags = 0;
                    columns.add(column);
                    cache.add(fullName);
                }
            } else if (fieldVal.has("properties")) {
                JsonNode propNode = fieldVal.get("properties");
                String fullName = (base.isEmpty() ? "" : base + ".") + fieldName;
                if (!cache.contains(fullName)) {
                    ColumnInfo2 column = new ColumnInfo2();
                    column.key = fullName;
                    column.setDataType("ARRAY");
                    column.setLabel(fullName);
                    column.setNativeType("DOC");
                    column.flags = 0;
                    columns.add(column);
                    cache.add(fullName);
                }
                collectColumns(cache, columns, propNode, fullName);
            }
        }
    }

    /**
     * GET "*" returns an object keyed by index name; names starting with "." are left out.
     */
    @Override
    public List<String> listTables(String dbName) throws GenericException {
        List<String> list = new ArrayList<String>();
        HttpResponse response = null;
        try {
            response = bridge.sendGet("*");
            JsonNode responseBody = response.getJson();
            Iterator<String> keyIter = responseBody.fieldNames();
            while (keyIter.hasNext()) {
                String tableName = keyIter.next();

                if (tableName.startsWith("."))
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
        driverList.add("elasticsearch");
        return driverList;
    }

    /**
     * Expects the root info document with name, cluster_name, cluster_uuid and version.number; if
     * any of these is missing, the call throws, and connect and testConnection wrap that error.
     */
    private void logClusterInfo(JsonNode responseBody) {
        logger.info(">> elasticsearch {}",
                responseBody.get("name").asText());
        logger.info(">> cluster_name {}",
                responseBody.get("cluster_name").asText());
        logger.info(">> cluster_uuid {}",
                responseBody.get("cluster_uuid").asText());
        JsonNode version = responseBody.get("version");
        logger.info(">> version {}",
                version.get("number").asText());
    }

    /**
     * Splits on commas, trims each part, drops empty parts and adds a trailing slash so that
     * endpoints can be appended directly. For example, "a, ,b/" becomes ["a/","b/"].
     */
    private String[] splitUrls(String connectionString) {
        List<String> urls = new ArrayList<String>();
        String[] strs = connectionString.split(",");
        for (int i = 0; i < strs.length; i++) {
            String url = strs[i].trim();
            if (url.isEmpty())
                continue;
            if (!url.endsWith("/"))
                url = url + "/";
            urls.add(url);
        }
        String[] result = new String[urls.size()];
        for (int i = 0, length = urls.size(); i < length; i++) {
            result[i] = urls.get(i);
        }
        return result;
    }

}
