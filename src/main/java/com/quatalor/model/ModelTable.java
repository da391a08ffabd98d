/*
 * Content of a data model (cube model): the tables it joins, listed by the ref of their table
 * items, and the relations between them. ModelBuilder replaces the listed entries by the loaded
 * tables.
 */
package com.quatalor.model;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.igc.query.parser.ModelRelation;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Connection;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModelTable extends ConnectionSettings {
    @JsonProperty("columns")
    public List<IndexInfo> columns;

    @JsonProperty("relations")
    public List<ModelRelation> relations;

    /**
     * Uid of the connection pool the model's tables are read from: the pool of the first table
     * that names one, loading the table item by its ref where the entry is not loaded yet. Null
     * when no table names a pool, so two models compare equal only when both name one.
     */
    @JsonIgnore
    public String getConnectionKey(Connection conn, RequestHandler mr, UserSession us) throws GenericException {
        if (columns == null) {
            return null;
        }
        for (int i = 0, len = columns.size(); i < len; i++) {
            IndexInfo table = columns.get(i);
            String pool = table.getDbPool();
            if ((pool == null || pool.isEmpty()) && table.ref != null) {
                MetadataObject item = mr.findMetadata(conn, us, table.ref, false);
                if (item != null) {
                    Object content = mr.loadObject(conn, us, item, 3);
                    if (content instanceof IndexInfo) {
                        item.fillContent(conn, us, mr, (IndexInfo) content);
                        pool = ((IndexInfo) content).getDbPool();
                    }
                }
            }
            if (pool != null && !pool.isEmpty()) {
                return pool;
            }
        }
        return null;
    }
}
