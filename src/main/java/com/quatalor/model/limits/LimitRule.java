/*
 * How one database type limits the rows of a query. Every text may hold {n}, which
 * SqlQueryExecutor.applyRowLimitQuery replaces by the row count before it copies the rule into the
 * query's DataSourceSpec. limitSql and postSql are statements run before and after the query (for
 * example SET ROWCOUNT {n} and SET ROWCOUNT 0). Of the other three only the first one set is used:
 * rowLimitSql is appended to the query (LIMIT {n}, FETCH FIRST {n} ROWS ONLY), countSql is put
 * after its SELECT (TOP {n}), and preSql is a condition on the query's rows (ROWNUM <= {n}).
 */
package com.quatalor.model.limits;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LimitRule {
    @JsonProperty("limit_sql")
    public String limitSql;

    @JsonProperty("post_sql")
    public String postSql;

    @JsonProperty("row_limit_sql")
    public String rowLimitSql;

    @JsonProperty("count_sql")
    public String countSql;

    @JsonProperty("pre_sql")
    public String preSql;
}
