/*
 * The answer to a query request (SqlQueryExecutor): the request's settings echoed back, the
 * result columns and either the rows themselves or the file they were written to. It is also
 * the form a result is cached in as JSON and read back from.
 */
package com.quatalor.model;

import com.quatalor.igc.query.parser.ColumnSpec;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QueryResult {
    @JsonProperty("queryid")
    public String queryId;

    @JsonProperty("sourceid")
    public String sourceId;

    @JsonProperty("querytype")
    public String queryType;

    @JsonProperty("label")
    public String label;

    @JsonProperty("filter")
    public String filter;

    @JsonProperty("sortfield")
    public String sortField;

    @JsonProperty("groupby")
    public String groupBy;

    @JsonProperty("ordered")
    public boolean ordered;

    /**
     * Whether the rows come in the query's own order.
     */
    @JsonProperty("orderflag")
    public boolean orderFlag;

    @JsonProperty("separator")
    public String separator;

    @JsonProperty("poolname")
    public String poolName;

    @JsonProperty("dbtype")
    public int dbType;

    @JsonProperty("maxrows")
    public int maxRows;

    @JsonProperty("pagesize")
    public int pageSize;

    /**
     * Offset of the first row returned.
     */
    @JsonProperty("rowsfetched")
    public int rowsFetched;

    @JsonProperty("totalrows")
    public int totalRows;

    @JsonProperty("hasmorerows")
    public boolean hasMoreRows;

    @JsonProperty("columncount")
    public int columnCount;

    /**
     * Number of rows returned.
     */
    @JsonProperty("count")
    public int count;

    @JsonProperty("columnspecs")
    public List<ColumnSpec> columnSpecs;

    @JsonProperty("headers")
    public List<ColumnInfo2> headers = new ArrayList<ColumnInfo2>();

    @JsonProperty("rows")
    public List<String[]> rows;

    /**
     * File the rows were written to, one line a row, instead of rows.
     */
    @JsonProperty("filepath")
    public String filePath;

    @JsonProperty("paging")
    public PagingParams paging;

    @JsonProperty("bindings")
    public List<ColumnHeader> bindings;

    /**
     * How a pivot reads the rows: the (1-based) columns holding the text of the column before
     * them (valueColumnList) or its sort order (codeColumnList), the columns of row comments
     * (rowKey) and remarks (colKey), the page (offset, rowLimit), and the cache state.
     */
    public String valueColumnList;

    public String codeColumnList;

    public String rowKey;

    public String colKey;

    public int offset = -1;

    public int rowLimit = -1;

    public int headerRow = -1;

    public boolean sorted;

    public boolean skipEmpty;

    public boolean hasValues;

    public long version;

    public String rootValue;

    /** the models the rows link to */
    public List<FieldLinkRecord> relations;

    @JsonProperty("attachment")
    public AnalysisPlan attachment;

    @JsonProperty("fromcache")
    public boolean fromCache;

    @JsonProperty("cacheid")
    public String cacheId;
}
