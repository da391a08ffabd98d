/*
 * Bundles paging and result-fetch options exchanged as JSON, including offset, limit, total count
 * and field specs, plus optional SQL to run before and for the query. Null fields are left out on
 * output, while primitive ints and booleans are always written, even at their defaults.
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
public class PagingParams{
    @JsonProperty(value="pool_uid")
    public String poolUid;

    @JsonProperty(value="in_memory_db")
    public boolean inMemoryDb;

    /**
     * This default stays unless the incoming JSON supplies its own delimiter.
     */
    @JsonProperty(value="delimiter")
    public String delimiter="@#%";

    @JsonProperty(value="resulttype")
    public String resultType;

    @JsonProperty(value="codefield")
    public String codeField;

    @JsonProperty(value="sortfield")
    public String sortField;

    @JsonProperty(value="geolat")
    public String geoLat;

    @JsonProperty(value="geolng")
    public String geoLng;

    @JsonProperty(value="geometric")
    public boolean geometric;

    @JsonProperty(value="resultlimit")
    public int resultLimit;

    @JsonProperty(value="resultuid")
    public String resultUid;

    @JsonProperty(value="pwd")
    public String pwd;

    @JsonProperty(value="isbigdecimal")
    public boolean isBigDecimal;

    @JsonProperty(value="dataquerymode")
    public String dataQueryMode;

    /**
     * Private with an explicit getter and setter mapped to fetchmode; the constructor sets it to
     * 0, the same as the int default.
     */
    private int fetchMode;

    @JsonProperty(value="offset")
    public int offset;

    @JsonProperty(value="limit")
    public int limit;

    @JsonProperty(value="execute_sql")
    public DataSourceSpec executeSql;

    @JsonProperty(value="pre_execute_sql")
    public DataSourceSpec preExecuteSql;

    @JsonProperty(value="drilldown")
    public String drilldown;

    @JsonProperty(value="dbtype")
    public String dbType;

    @JsonProperty(value="total_records")
    public int totalRecords;

    /**
     * Starts as an empty list so callers can add to it without a null check, unless JSON
     * explicitly sets it to null.
     */
    @JsonProperty(value="params")
    public List<ColumnHeader> params=new ArrayList();

    @JsonProperty(value="fieldnames")
    public List<ColumnSpec> fieldNames;

    @JsonProperty(value="queryid")
    public String queryId;

    /**
     * "T" asks for the rows in the query's order (read by QueryFlags.parseFlag).
     */
    @JsonProperty(value="flag")
    public String flag;

    @JsonProperty(value="sourceid")
    public String sourceId;

    @JsonProperty(value="label")
    public String label;

    @JsonProperty(value="filter")
    public String filter;

    @JsonProperty(value="groupby")
    public String groupBy;

    @JsonProperty(value="ordered")
    public boolean ordered;

    @JsonProperty(value="querytype")
    public String queryType;

    public PagingParams(){
        this.fetchMode=0;
    }

    @JsonProperty(value="fetchmode")
    public int getFetchMode(){
        return this.fetchMode;
    }
    @JsonProperty(value="fetchmode")
    public void setFetchMode(int fetchMode){
        this.fetchMode=fetchMode;
    }

    /**
     * Paging mode 5 reads the page of one column's values (column): the rows the filters on its
     * value give.
     */
    @JsonProperty(value="mode")
    public int mode;

    @JsonProperty(value="column")
    public PageColumn column;

    public static class PageColumn {
        @JsonProperty(value="name")
        public String name;

        @JsonProperty(value="index")
        public int index;

        @JsonProperty(value="filters")
        public List<FilterNode> filters;
    }
}
