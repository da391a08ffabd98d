/*
 * Represents a table in a data model: its columns, foreign keys, diagram layout and inherited
 * connection settings. Schema, external name, object type and pool are not fields here but
 * inherited attribute slots 1 to 4, read with getAttrSafe and written with setAttr. It also keeps
 * working state for searching join paths between tables (links, distance, parent and the join
 * lists), and resetPath must initialize that state before addLink is used. A per-instance cache
 * holds columns loaded by uid.
 */
package com.quatalor.model;

import com.quatalor.authorization.UserSession;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.igc.meta.ScoredModel;
import com.quatalor.igc.query.parser.ModelRelation;
import com.quatalor.igc.query.parser.TableJoin;
import com.quatalor.db.pool.ConnectionManager;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.limits.LimitConfigs;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IndexInfo extends ConnectionSettings implements Comparable<IndexInfo> {
    @JsonProperty(value="meta_type")
    public String metaType="table";

    @JsonProperty(value="foreignkey")
    public List<ForeignKey> foreignKeys=new ArrayList();

    @JsonProperty(value="product_code")
    public String productCode;

    @JsonProperty(value="allow_insert")
    public boolean allowInsert;

    @JsonProperty(value="file_field")
    public String fileField;

    @JsonProperty(value="seq_field")
    public String seqField;

    @JsonProperty(value="columns")
    public List<ColumnInfo2> columns;

    @JsonProperty(value="x")
    public int positionX;

    @JsonProperty(value="y")
    public int positionY;

    @JsonProperty(value="width")
    public int width;

    @JsonProperty(value="height")
    public int height;

    @JsonProperty(value="theight")
    public int titleHeight;

    @JsonProperty(value="cpM")
    public boolean cellPercentMode=false;

    @JsonProperty(value="vr")
    public boolean visible=true;

    @JsonProperty(value="seq")
    public int sequence;

    @JsonProperty(value="alias")
    public String alias;

    @JsonProperty(value="prompts")
    public List<PromptDefinition> prompts;

    /**
     * Uid of the table item this entry stands for when it is listed in a data model.
     */
    @JsonProperty(value="ref")
    public String ref;

    @JsonIgnore
    public IndexInfo parentTable;

    /**
     * Positive infinity means no distance has been set yet; resetPath restores it.
     */
    @JsonIgnore
    public double shortestDistance = Double.POSITIVE_INFINITY;

    @JsonIgnore
    public final List<ScoredModel> links = new ArrayList();

    @JsonIgnore
    public final List<ModelRelation> incomingJoins = new ArrayList();

    @JsonIgnore
    public final List<ModelRelation> outgoingJoins = new ArrayList();

    @JsonIgnore
    public final List<ModelRelation> pendingJoins = new ArrayList();

    /**
     * Joins of the table in a report query (ReportQueryBuilder), and the SQL text of a table that
     * is the result of a statement (type 72).
     */
    @JsonIgnore
    public final List<TableJoin> joins = new ArrayList<TableJoin>();

    @JsonIgnore
    private String sqlName;

    /**
     * Null until resetPath runs, so calling addLink on a fresh instance throws
     * NullPointerException.
     */
    @JsonIgnore
    private Set<String> linkedUids;

    @JsonProperty(value="schemaname")
    public String getSchemaName(){
        return getAttrSafe(2);
    }

    @JsonProperty(value="schemaname")
    public void setSchemaName(String schemaName){
        setAttr(2, schemaName);
    }

    @JsonProperty(value="external_name")
    public String getExternalName(){
        return getAttrSafe(3);
    }

    @JsonProperty(value="external_name")
    public void setExternalName(String externalName){
        setAttr(3, externalName);
    }

    @JsonProperty(value="object_type")
    public String getObjectType(){
        return getAttrSafe(4);
    }

    @JsonProperty(value="object_type")
    public void setObjectType(String objectType){
        setAttr(4, objectType);
    }

    @JsonProperty(value="dbpool")
    public String getDbPool(){
        return getAttrSafe(1);
    }

    @JsonProperty(value="dbpool")
    public void setDbPool(String dbPool){
        setAttr(1, dbPool);
    }

    /**
     * Makes name the name the source knows the table by: a stored external name replaces it, so
     * getName then gives the index or collection a connector queries.
     */
    @JsonIgnore
    public void resolve(){
        String externalName=getExternalName();
        if(externalName!=null&&!externalName.isEmpty())
            this.name=externalName;
    }

    @JsonIgnore
    public String getDisplayName(){
        // A non-empty alias wins; an empty or null alias falls back to name.
        if(this.alias!=null&&!this.alias.isEmpty())
            return this.alias;
        return this.name;
    }

    /**
     * Appends without checking for an existing pair, so repeated calls add duplicates.
     */
    public void addForeignKey(String source, String target){
        ForeignKey fk = new ForeignKey();
        fk.sourceColumn=source;
        fk.targetColumn=target;
        this.foreignKeys.add(fk);
    }

    public void addColumn(ColumnInfo2 t){
        // Created lazily because the list may be null after deserialization.
        if(this.columns==null)
            this.columns=new ArrayList();
        this.columns.add(t);
    }

    @JsonIgnore
    public String getUid(){
        return this.uid;
    }

    @JsonIgnore
    public void resetPath(){
        // Clears links and starts a new uid set, so a fresh search begins without old neighbours.
        links.clear();
        linkedUids = new HashSet();
        shortestDistance = Double.POSITIVE_INFINITY;
    }

    @JsonIgnore
    public void addLink(IndexInfo index, double d){
        // A table already linked by uid is ignored, so the first distance given for it stays; e.g.
        // addLink(t, 2.0) then addLink(t, 1.0) keeps 2.0.
        if(linkedUids.contains(index.getUid())){
            return;
        }
        ScoredModel connected = new ScoredModel(index,d);
        links.add(connected);
        linkedUids.add(index.getUid());
    }

    @JsonIgnore
    public void setSqlName(String sqlName){
        this.sqlName=sqlName;
    }

    /**
     * The table as the FROM clause of a query names it: the statement of a type 72 table, else
     * the external name (the name when there is none), after the schema when one is set.
     */
    @JsonIgnore
    public String buildSql(int dbType){
        if(type==72)
            return sqlName;
        String externalName=getExternalName();
        String table=externalName!=null&&!externalName.isEmpty()?externalName:name;
        String schemaName=getSchemaName();
        return schemaName!=null&&!schemaName.isEmpty()?schemaName+"."+table:table;
    }

    @JsonIgnore
    public String getQualifiedName(int dbType){
        String schemaName = this.getSchemaName(), externalName = this.getExternalName();
        if(externalName==null||externalName.isEmpty())
            externalName=this.name;
        LimitConfigs lc=ConnectionManager.getConfigs((String)null);
        // 66: schema prefix is not applied for this database type
        if(schemaName!=null&&!schemaName.isEmpty()&&dbType!=66){
            schemaName=lc.quoteName(dbType, schemaName);
            // Only the schema is quoted; the external name (else name) is appended as stored. E.g. schema
            // sales and name ORDERS give the quoted sales followed by ".ORDERS", and with no
            // schema ORDERS alone is returned.
            externalName=schemaName+"."+externalName;
        }
        return externalName;
    }

    @JsonIgnore
    public ColumnInfo2 findColumn(Connection con, UserSession session, RequestHandler resolver, String uid) throws GenericException{
        ColumnInfo2 column=null;
        // A cache hit returns without calling the resolver, even when the cached value is null.
        if(columnCache.containsKey(uid))
            return columnCache.get(uid);
        MetadataObject obj=resolver.findMetadata(con, session, uid, false);
        if(obj!=null){
            // Loaded at level 3 and cast, so the object must be a ColumnInfo2. A uid the resolver
            // cannot find is not cached and is looked up again on the next call.
            column=(ColumnInfo2)resolver.loadObject(con, session, obj, 3);
            columnCache.put(uid, column);
        }
        return column;
    }

    /**
     * Declared after its use above, but field initializers run before any method, so it is never
     * null.
     */
    @JsonIgnore
    private final Map <String,ColumnInfo2> columnCache=new HashMap();

    @JsonIgnore
    public int depth;


    @Override
    public int compareTo(IndexInfo table){
        // Every pair compares equal, so a stable sort leaves tables in their existing order.
        return 0;
    }

    /**
     * An inner (non-static) class, so each key holds a reference to the IndexInfo that created it.
     */
    class ForeignKey{
        public String sourceColumn;
        public String targetColumn;
    }

}
