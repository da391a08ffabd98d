/*
 * Describes an imported table and builds the SQL scripts that create and fill it. buildScripts
 * walks the columns once, gathering DDL lines, field names, placeholders and primary key names in
 * parallel. It returns the finished statements keyed by statement kind.
 */
package com.quatalor.model;

import com.quatalor.db.pool.ConnectionManager;
import com.quatalor.db.pool.SqlBuilder;
import com.quatalor.model.limits.LimitConfigs;
import com.quatalor.rpc.igcServer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImportedTable{
    @JsonProperty(value="name")
    public String tableName;

    @JsonProperty(value="uid")
    public String uid;

    @JsonProperty(value="filename")
    public String fileName;

    @JsonProperty(value="filedate")
    public String fileDate;

    @JsonProperty(value="sheetid")
    public int sheetId;

    @JsonProperty(value="sheetname")
    public String sheetName;

    @JsonProperty(value="pname")
    public String poolName;

    @JsonProperty(value="columns")
    public List<ColumnInfo2> columns;

    @JsonProperty(value="files")
    public List<FieldLinkRecord> files;

    @JsonProperty(value="dataset_meta")
    public FieldLinkRecord datasetMeta;

    @JsonIgnore
    public Map<String,String> buildScripts(igcServer con, int dbType){
        Map scripts = new HashMap();
        StringBuilder crTable = new StringBuilder();
        StringBuilder inTable=new StringBuilder();
        StringBuilder values=new StringBuilder();
        StringBuilder fields=new StringBuilder();
        StringBuilder primaryKeyFields=new StringBuilder();
        boolean firstPrimaryKey=true;
        List<Object> params;
        String sqlField;
        LimitConfigs lc=ConnectionManager.getConfigs((String)null);
        String quotedTable=lc.quoteName(dbType, this.poolName);
        if(dbType==60){
            crTable.append("CREATE MEMORY TEMPORARY TABLE "+quotedTable+"(\n");
            scripts.put("SELECT", "SELECT 1 FROM "+quotedTable+" WHERE 1=2");
        }else
            crTable.append("CREATE TABLE "+quotedTable+"(\n");
        inTable.append("INSERT INTO "+quotedTable+"(\n");
        params=new ArrayList();
        for(int i=0,len=this.columns.size();i<len;i++){
            sqlField=this.columns.get(i).renderName(con, dbType);
            // A separator goes before every column but the first, so the lists stay aligned: n
            // columns give n field names and n placeholders.
            if(i>0){
                crTable.append(",");
                values.append(",");
                fields.append(",");
            }
            if(this.columns.get(i).primaryKey){
                // Key names need their own separator logic because the key columns can be any
                // subset of the columns.
                if(!firstPrimaryKey)
                    primaryKeyFields.append(",");
                primaryKeyFields.append(sqlField);
                firstPrimaryKey=false;
            }
            // Each column's DDL ends with a newline, so the commas start the following lines.
            crTable.append(this.columns.get(i).columnDdl(dbType)+"\n");
            fields.append(sqlField);
            values.append("?");
            params.add(i);
        }
        crTable.append(")");
        inTable.append(fields.toString());
        inTable.append(" ) VALUES (\n"+values.toString()+")");
        // Only the CREATE text passes through SqlBuilder; INSERT and INDEX are returned exactly as
        // built here.
        scripts.put("CREATE", SqlBuilder.create(dbType,crTable.toString()).build());
        scripts.put("INSERT", inTable.toString());
        // firstPrimaryKey is still true exactly when no key column was seen.
        if(!firstPrimaryKey){
            scripts.put("INDEX", "ALTER TABLE "+quotedTable+" ADD CONSTRAINT "+lc.quoteName(dbType, "PK_"+this.poolName)+" PRIMARY KEY ("+primaryKeyFields.toString()+")");
        }
        return scripts;
    }
}
