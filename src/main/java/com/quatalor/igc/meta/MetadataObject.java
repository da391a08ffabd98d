/*
 * Models one row of the igcms metadata table as a JSON-serializable object and fills in fields
 * derived for a user session: translated name, owner and modifier names, a slash-joined node path
 * and per-session access flags. The ResultSet constructor reads the row, then calls loadAccess and
 * populateFields when a session is given. populateFields resolves the path through
 * resolveNodePath, which takes ancestor names from the shared igcServer.contentInfoCache, queries
 * igcms only for uids the cache lacks, and writes the results back to that cache. Access rights
 * are computed once per session instance key and kept in accessCache, and the writable and manage
 * flags are copied from there. Static helpers map type codes to names, group types into
 * categories, and convert between uid strings and pairs of numeric keys.
 */
package com.quatalor.igc.meta;

import com.quatalor.exceptions.GenericException;
import com.quatalor.authorization.AuthorizationAdminService;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.model.Revision;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement metadata model object. Contains base columns from igcms table
 * and some convenience methods for managing tree structure, populating types,
 * path, access, owner and modifier fields
 *
 * Null values are filtered from JSON serialization by annotations.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class MetadataObject {
    private static final Logger LOG = LoggerFactory.getLogger(MetadataObject.class);

    /**
     * Numeric type codes as read from the mctype column into metaType; the sequence has gaps
     * (nothing uses 24 or 30), and TYPE_NAMES and TYPE_CODES give each code its name.
     */
    public static final int TYPE_FOLDER = 1;
    public static final int TYPE_QUERY_TABLE = 2;
    public static final int TYPE_BOBJECT    = 3;
    public static final int TYPE_FRAME      = 4;
    public static final int TYPE_TABLE      = 5;
    public static final int TYPE_DATA_MODEL = 6;
    public static final int TYPE_CUBE       = 7;
    public static final int TYPE_METRICS    = 8;
    public static final int TYPE_POOL       = 9;
    public static final int TYPE_SCHEMA     = 10;
    public static final int TYPE_METRIC     = 11;
    public static final int TYPE_REPORT     = 12;
    public static final int TYPE_MESSAGE    = 13;
    public static final int TYPE_DASHBOARD  = 14;
    public static final int TYPE_CUBE_MODEL = 15;
    public static final int TYPE_FILTER     = 16;
    public static final int TYPE_MEASURE    = 17;
    public static final int TYPE_UDG        = 18;
    public static final int TYPE_MENU       = 19;
    public static final int TYPE_RESULT     = 20;
    public static final int TYPE_TEMPLATE   = 21;
    public static final int TYPE_CUSTOM_METRIC = 22;
    public static final int TYPE_FORMULA_MEASURE = 23;
    public static final int TYPE_SQL_REPORT = 25;
    public static final int TYPE_UI_PAGE    = 26;
    public static final int TYPE_SYS_UI_CONFIG = 27;
    public static final int TYPE_SYS_CHART  = 28;
    public static final int TYPE_VALUE_SET  = 29;
    public static final int TYPE_CHART_MEASURE = 31;
    public static final int TYPE_TAB_DIMENSION = 32;
    public static final int TYPE_SQL_CUBE   = 36;
    public static final int TYPE_USER_DB    = 38;
    public static final int TYPE_MDB_CUBE   = 39;
    public static final int TYPE_DATA_SET   = 40;
    public static final int TYPE_PRIVATE_CONTENT = 50;
    public static final int TYPE_HELP       = 52;
    public static final int TYPE_MULTI_METRIC = 55;
    public static final int TYPE_MULTI_MEASURE = 56;
    public static final int TYPE_LOCAL_DATA = 60;
    public static final int TYPE_MEASURE_GROUP = 61;
    public static final int TYPE_MEASURE_GROUP_DIMENSION = 62;
    public static final int TYPE_R_SCRIPT = 65;
    public static final int TYPE_R_FOLDER = 66;
    public static final int TYPE_DATE_METRIC = 70;
    public static final int TYPE_GROUP_FIELD = 71;
    public static final int TYPE_INLINE_VIEW = 72;
    public static final int TYPE_BIG_DATA    = 80;
    public static final int TYPE_JAVA_PACKAGE = 81;
    public static final int TYPE_JAVA_CLASS = 82;
    public static final int TYPE_EXPORT     = 83;
    public static final int TYPE_CODE_MAP   = 84;
    public static final int TYPE_CLASS_MODULE = 85;
    public static final int TYPE_RESOURCE   = 86;
    public static final int TYPE_MONGO_DATA = 87;
    public static final int TYPE_BAYES_NET  = 88;
    public static final int TYPE_NLP        = 89;
    public static final int TYPE_HIERARCHY  = 90;
    public static final int TYPE_BPMN       = 92;
    public static final int TYPE_MONGO_MR   = 93;
    public static final int TYPE_ITEM       = 97;
    public static final int TYPE_USER       = 98;
    public static final int TYPE_USER_GROUP = 99;
    public static final int TYPE_LINK       = 100;
    public static final int TYPE_EXTRA_SYS_CONFIG = 102;
    public static final int TYPE_ROLE       = 103;
    public static final int TYPE_SYS_CONFIG = 104;
    public static final int TYPE_MASHING_TABLE = 105;
    public static final int TYPE_SYNC_USER  = 107;
    public static final int TYPE_FEATURE    = 108;
    public static final int TYPE_REST_SERVICE     = 109;

    public static final int MODE_NONE       = 0;
    public static final int MODE_READ       = 1;
    public static final int MODE_WRITE      = 2;

    /**
     * Parallel to TYPE_CODES: the name at index i belongs to the code at index i, so both arrays
     * must be edited together and kept the same length and order; the order is not numeric
     * (ExtraSysConfig and SysConfig sit right after SysUIConfig).
     */
    private static final String[] TYPE_NAMES = new String[]{"Folder", "QueryTable", "Bobject",
            "Frame", "Table", "DataModel", "Cube", "Metrics", "Pool", "Schema", "Metric", "Report", "Message", "Dashboard",
            "CubeModel", "Filter", "Measure", "UDG", "Menu", "Result", "Template", "CustomMetric", "FormulaMeasure", "SQLReport",
            "UIPage", "SysUIConfig", "ExtraSysConfig", "SysConfig", "SysChart",
            "ValueSet", "SyncUser", "Feature", "ChartMeasure", "TabDimension", "SQLCube", "UserDB", "MDBCube", "DataSet", "PrivateContent", "Help", "User",
            "MultiMetric", "MultiMeasure", "LocalData", "MeasureGroup", "MeasureGroupDimension", "RScript", "RFolder", "DateMetric", "GroupField", "InlineView",
            "BigData", "JavaPackage", "JavaClass", "Export", "CodeMap", "ClassModule", "Resource", "MongoData", "BayesNet", "NLP", "Hierarchy", "BPMN", "MongoMR", "UserGroup", "Item", "Link", "Role",
            "MashingTable", "RestService"};

    /**
     * Entries are the constants, not literals, so renumbering a constant carries through to both
     * lookup maps.
     */
    private static final int[] TYPE_CODES = new int[]{TYPE_FOLDER, TYPE_QUERY_TABLE, TYPE_BOBJECT,
            TYPE_FRAME, TYPE_TABLE, TYPE_DATA_MODEL, TYPE_CUBE, TYPE_METRICS, TYPE_POOL, TYPE_SCHEMA, TYPE_METRIC, TYPE_REPORT, TYPE_MESSAGE, TYPE_DASHBOARD,
            TYPE_CUBE_MODEL, TYPE_FILTER, TYPE_MEASURE, TYPE_UDG, TYPE_MENU, TYPE_RESULT, TYPE_TEMPLATE, TYPE_CUSTOM_METRIC, TYPE_FORMULA_MEASURE, TYPE_SQL_REPORT,
            TYPE_UI_PAGE, TYPE_SYS_UI_CONFIG, TYPE_EXTRA_SYS_CONFIG, TYPE_SYS_CONFIG, TYPE_SYS_CHART,
            TYPE_VALUE_SET, TYPE_SYNC_USER, TYPE_FEATURE, TYPE_CHART_MEASURE, TYPE_TAB_DIMENSION, TYPE_SQL_CUBE, TYPE_USER_DB, TYPE_MDB_CUBE, TYPE_DATA_SET, TYPE_PRIVATE_CONTENT, TYPE_HELP, TYPE_USER,
            TYPE_MULTI_METRIC, TYPE_MULTI_MEASURE, TYPE_LOCAL_DATA, TYPE_MEASURE_GROUP, TYPE_MEASURE_GROUP_DIMENSION, TYPE_R_SCRIPT, TYPE_R_FOLDER, TYPE_DATE_METRIC, TYPE_GROUP_FIELD, TYPE_INLINE_VIEW,
            TYPE_BIG_DATA, TYPE_JAVA_PACKAGE, TYPE_JAVA_CLASS, TYPE_EXPORT, TYPE_CODE_MAP, TYPE_CLASS_MODULE, TYPE_RESOURCE, TYPE_MONGO_DATA, TYPE_BAYES_NET, TYPE_NLP, TYPE_HIERARCHY, TYPE_BPMN, TYPE_MONGO_MR, TYPE_USER_GROUP, TYPE_ITEM, TYPE_LINK, TYPE_ROLE,
                TYPE_MASHING_TABLE, TYPE_REST_SERVICE};

    /**
     * Built once in the static block and wrapped read-only, so a put on either map throws
     * UnsupportedOperationException.
     */
    @JsonIgnore
    public static final Map<String, Integer> TYPE_CODE_BY_NAME;
    @JsonIgnore
    public static final Map<Integer, String> TYPE_NAME_BY_CODE;

    static {
        // Both maps are filled from the same index, so a name or code repeated in its array keeps
        // only the later pairing, and a TYPE_CODES array shorter than TYPE_NAMES would throw
        // during class initialization.
        Map<String, Integer> typeCodeByName = new HashMap<String, Integer>();
        Map<Integer, String> typeNameByCode = new HashMap<Integer, String>();
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            typeCodeByName.put(TYPE_NAMES[i], TYPE_CODES[i]);
            typeNameByCode.put(TYPE_CODES[i], TYPE_NAMES[i]);
        }
        TYPE_CODE_BY_NAME = Collections.unmodifiableMap(typeCodeByName);
        TYPE_NAME_BY_CODE = Collections.unmodifiableMap(typeNameByCode);
    }

    /**
     * Copied from the pid, iuid, sid and mid columns by the row constructor; securityId and
     * metadataId also key the owner and modifier name lookups in populateFields.
     */
    @JsonProperty("pid")
    public String projectId;
    @JsonProperty("uid")
    public String itemUid;
    @JsonProperty("sid")
    public String securityId;
    @JsonProperty("mid")
    public String metadataId;
    @JsonProperty("owner")
    public String ownerName;
    @JsonProperty("modifier")
    public String modifierName;
    /**
     * Serialized as the type name rather than the number, so a metaType without a table entry
     * appears as Unknown.
     */
    @JsonProperty("type")
    public String getType() {
        return getTypeName(metaType);
    }
    /**
     * Only links have a raw type: the attrb2 attribute, which the row constructor fills from the
     * attrb2 column; any other type, or a link without attrb2, gives null, which NON_NULL leaves
     * out of the JSON.
     */
    @JsonProperty("rawtype")
    public String getRawType() {
        String ret = null;
        if(metaType == TYPE_LINK) {
            if(attributes.containsKey("attrb2")) {
                ret = attributes.get("attrb2");
            }
        }
        return ret;
    }
    /**
     * Gives -1 when there is no raw type or it is empty, but 0 when attrb2 holds a name absent
     * from TYPE_CODE_BY_NAME, because getTypeCode returns 0 for unknown names.
     */
    @JsonIgnore
    public int getRawTypeCode() {
        String tmpStr = getRawType();
        return tmpStr != null && !tmpStr.isEmpty() ? getTypeCode(tmpStr) : -1;
    }
    /**
     * Uid of the linked target, taken from attrb1 for links only; resolveLinkTarget looks the
     * target up by this value.
     */
    @JsonProperty("rawuid")
    public String getRawUid() {
        String ret = null;
        if(metaType == TYPE_LINK) {
            if(attributes.containsKey("attrb1")) {
                ret = attributes.get("attrb1");
            }
        }
        return ret;
    }
    @JsonIgnore
    public int metaType;
    @JsonProperty("name")
    public String name;
    /**
     * Starts as an empty string; the row constructor replaces it only with a non-null column
     * value, whereas memo is assigned as read and may become null.
     */
    @JsonProperty("description")
    public String description = "";
    /**
     * Ancestor uids joined by @, split apart by resolveNodePath and resolveNodePathInfo; the key
     * at index 0 never becomes a path part.
     */
    @JsonIgnore
    public String node;

    /**
     * Raw mdate column value; populateFields formats it into updateDateFmt using the session's
     * settings.
     */
    @JsonProperty("updatedate")
    public long updateDate;
    private String updateDateFmt;
    @JsonProperty("memo")
    public String memo = "";
    @JsonIgnore
    public String extraInfo;
    @JsonIgnore
    public Properties properties;
    /**
     * Text that escapeSlashes puts in place of each slash, so a name cannot add segments to a path
     * joined with /.
     */
    public static final String SLASH_ENTITY = "&#x2f;";

    @JsonProperty("fatype")
    private String faType;
    /**
     * The fab date fields are filled only through their setters; nothing in this class derives
     * them from updateDate.
     */
    private long fabMdate;
    private String fabMdateFmt;
    private long fabMdatePrd;
    @JsonIgnore
    public MetadataObject parentObject = null;
    /**
     * Both revision counters stay -1 until the row constructor reads revise and mrevise.
     */
    @JsonProperty("revision")
    public int revision = -1;
    @JsonIgnore
    public int mRevision = -1;
    @JsonIgnore
    public int hierarchyLevel = -1;
    /**
     * Starts at 1; the row constructor overwrites it with pstatus, and resolveNodePath stores it
     * in the CachedNode it adds for this item.
     */
    @JsonIgnore
    private int pStatus = 1;
    @JsonProperty("objinfo")
    public String objInfo = null;
    /**
     * Null by default, so NON_NULL drops it from the JSON of items that have no children list.
     */
    @JsonProperty("children")
    public List<MetadataObject> children = null;

    @JsonProperty("revisions")
    public List<Revision> revisions;

    /**
     * Holds attrb1 to attrb5 from a row, with null columns left out; for links attrb1 is the
     * target uid and attrb2 the target type name.
     */
    @JsonProperty("attributes")
    public Map<String, String> attributes;

    @JsonProperty("is_sub")
    public boolean isSub;

    @JsonProperty("sortseq")
    public int sortSeq;

    /**
     * Null until loadContent or fillContent runs; serialized through getContent as content.
     */
    private ConnectionSettings content;
    private String scid;
    @JsonProperty("scid")
    public String getScid() {
        return scid;
    }

    @JsonProperty("scid")
    public void setScid(String value) {
        scid=value;
    }

    /**
     * When non-null, populateFields uses it instead of the session's mts code as the language key
     * for translation and user names.
     */
    private String scMts;

    @JsonProperty("sc_mts")
    public String getScMts() {
        return scMts;
    }

    @JsonProperty("sc_mts")
    public void setScMts(String value) {
        scMts=value;
    }

    /** attaches the content read for the item (RequestHandler.loadObject) to it */
    public void loadContent(Connection conn, UserSession session, RequestHandler contentService, ConnectionSettings content) {
        // Only the reference is kept; unlike fillContent, no fields of this object are copied into
        // the settings.
        this.content = content;
    }

    /**
     * Memoized result of resolveLinkTarget or a value given to setLinkTarget; a null lookup result
     * is not remembered, so the next call queries again.
     */
    private MetadataObject linkTarget = null;
    /**
     * Returns null for any non-link object; for a link the first call looks the target up through
     * contentService.findMetadata with getRawUid and stores it in linkTarget for later calls.
     */
    @JsonIgnore
    public MetadataObject resolveLinkTarget(Connection conn, UserSession session, RequestHandler contentService) throws GenericException {
        MetadataObject ret = null;
        if (this.metaType == TYPE_LINK) {
            if (linkTarget != null)
                ret = linkTarget;
            else {
                ret = contentService.findMetadata(conn, session, getRawUid(), true);
                linkTarget = ret;
            }
        }
        return ret;
    }
    /**
     * Lets a caller supply the target and skip the lookup; passing null makes the next
     * resolveLinkTarget call query again.
     */
    @JsonIgnore
    public void setLinkTarget(MetadataObject value) {
        linkTarget = value;
    }

    @JsonProperty("updatedatefm")
    public String getUpdateDateFmt() {
        return updateDateFmt;
    }

    @JsonProperty("fab_mdate")
    public long getFabMdate() {
        return fabMdate;
    }

    @JsonProperty("fab_mdatefmt")
    public String getFabMdateFmt() {
        return fabMdateFmt;
    }

    @JsonProperty("fab_mdateprd")
    public long getFabMdatePrd() {
        return fabMdatePrd;
    }

    @JsonIgnore
    public int getPStatus() {
        return pStatus;
    }

    @JsonIgnore
    public void setPStatus(int value) {
        this.pStatus = value;
    }

    @JsonProperty("content")
    public ConnectionSettings getContent() {
        return content;
    }

    /**
     * The given settings must be non-null, since their fields are assigned at once; they are also
     * kept as this object's content.
     */
    @JsonIgnore
    public void fillContent(Connection conn, UserSession session, RequestHandler contentService, ConnectionSettings value) throws GenericException {
        content = value;
        // Name and localeName always come from this object, even for a link, so a link keeps its
        // own label; localeName is the raw field and may be null, not the fallback getLocaleName
        // returns.
        content.name = name;
        content.localeName = localeName;
        // link objects take their remaining fields from the linked target
        MetadataObject source = this;
        if (metaType == TYPE_LINK) {
            MetadataObject target = resolveLinkTarget(conn, session, contentService);
            // When the target cannot be found, the link's own fields fill the settings instead.
            if (target != null) {
                source = target;
            }
        }
        content.type = source.metaType;
        // getNodePath never resolves anything, so this is null unless the source already has an
        // override or resolved path info.
        content.nodePath = source.getNodePath();
        content.description = source.description;
        content.uid = source.itemUid;
        content.projectId = source.projectId;
        content.memo = source.memo;
        // These are the flags copied in populateFields for the session that built the source, not
        // a fresh access check for the session passed in.
        content.writable = source.writable;
        content.manage = source.manage;
        content.isSub = source.isSub;
        content.sortSeq = source.sortSeq;
        content.setAttributes(source.attributes);
    }

    /**
     * When set, getNodePath returns it in preference to the resolved path.
     */
    @JsonIgnore
    public String nodePathOverride;

    /**
     * Result of path resolution: path is the slash-joined ancestor names, or null when any could
     * not be found; parentNode is the last ancestor recorded whose getTypeCategory is above zero.
     */
    public class NodePathInfo {
        public CachedNode parentNode = null;
        public String path = null;
    }

    // access settings are stored per user session, as each user can have
    // different access rights
    private final Map<String, AccessRights> accessCache = new HashMap<String, AccessRights>();

    /**
     * Visibility, write and manage flags for one session; getAccess hands out the cached instance
     * when there is one, so its setters change the cached rights.
     */
    public class AccessRights {
        private boolean writable;
        private boolean manage;
        private boolean visible;

        public AccessRights(boolean visible, boolean writable, boolean manage) {
            this.visible = visible;
            this.writable = writable;
            this.manage = manage;
        }

        public boolean isWritable() {
            return writable;
        }

        public void setWritable(boolean writable) {
            this.writable = writable;
        }

        public boolean isManage() {
            return manage;
        }

        public void setManage(boolean manage) {
            this.manage = manage;
        }

        /**
         * Encodes visibility with the same T and F letters the auth columns use for writable and
         * c_manage.
         */
        public String getVisibleFlag() {
            return visible ? "T" : "F";
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }

    @JsonProperty("locale")
    public String locale;
    /**
     * Set by resolveNodePath and populateFields; getNodePath, getPnodeType and getPnodeUid only
     * read it and never trigger resolution.
     */
    private NodePathInfo nodePathInfo;
    private String localeName;
    /**
     * Copies of the cached rights made in populateFields; they stay false when no rights were
     * cached.
     */
    private boolean writable;
    private boolean manage;

    /**
     * Leaves attributes null and accessCache empty, so getAccess reports no rights until
     * loadAccess or setAccess runs.
     */
    public MetadataObject() {

    }

    /**
     * Builds an item from values without database access: siteId is not stored, the extraInfo
     * argument lands in objInfo while the extraInfo field is set to null, updateDate is 0, and no
     * access or path is resolved, so writable and manage stay false.
     */
    public MetadataObject(String siteId, String projectId, String itemUid, int metaType, String name, String description,
                          String node, String memo, String securityId, String metadatId, int revision, int mRevision,
                          String extraInfo, Map<String, String> attributes, boolean isSub, int sortSeq) {
        this.projectId       = projectId;
        this.itemUid         = itemUid;
        this.securityId      = securityId;
        this.metadataId      = metadatId;
        this.metaType        = metaType;
        this.description     = description;
        this.name            = escapeSlashes(name);
        this.node            = node;
        this.memo            = memo;
        this.updateDate      = 0;
        this.extraInfo       = null;
        this.revision        = revision;
        this.mRevision       = mRevision;
        this.attributes      = attributes;
        this.objInfo = extraInfo;
        this.isSub = isSub;
        this.sortSeq = sortSeq;
    }

    /**
     * Reads one igcms row; the ResultSet must carry every column named below, including writable,
     * c_manage, pstatus and attrb1 to attrb5, or the read throws and comes out as
     * GenericException. With a non-null session it also loads access and fills the derived fields
     * for that session.
     */
    public MetadataObject(
            Connection conn, RequestHandler contentService, UserSession session, String siteId, ResultSet rs) throws GenericException {

        try {
            this.metaType        = rs.getInt("mctype");
            this.projectId       = rs.getString("pid");
            this.itemUid         = rs.getString("iuid");
            this.securityId      = rs.getString("sid");
            this.metadataId      = rs.getString("mid");
            this.name            = rs.getString("cname");
            this.name = escapeSlashes(name);
            this.node            = rs.getString("node");
            this.memo            = rs.getString("memo");
            if (rs.getString("description")!= null)
                this.description = rs.getString("description");
            this.updateDate      = rs.getLong("mdate");
            this.revision        = rs.getInt("revise");
            this.mRevision       = rs.getInt("mrevise");
            this.objInfo = rs.getString("objinfo");
            // the row's access columns are read, but access flags come from the access cache
            rs.getString("writable");
            rs.getString("c_manage");
            // is_sub is stored as a number; any positive value counts as true.
            this.isSub = rs.getInt("is_sub") > 0;
            this.sortSeq = rs.getInt("sortseq");
            pStatus = rs.getInt("pstatus");
            // Always a fresh map holding only the non-null attrb columns, so containsKey in
            // getRawType and getRawUid tells an absent value apart.
            attributes = new HashMap<String, String>();
            for (int i= 0; i < 5; i++) {
                String key = "attrb"+(i+1);
                String value = rs.getString(key);
                if (value != null )
                    attributes.put(key,value);
            }

            if(session != null) {
                String instKey = session.getInstanceKey();
                // Access has to be cached before populateFields, which copies the writable and
                // manage flags from the cache and would otherwise set them false.
                if(!accessCache.containsKey(instKey)) {
                    loadAccess(conn, contentService.server, session);
                }
                populateFields(conn, session, contentService);
            }

        } catch (Exception e) {
            // Every failure in reading or populating, including a GenericException from
            // populateFields, is wrapped in a new GenericException.
            throw new GenericException(e);
        }
    }

    @JsonIgnore
    public NodePathInfo getNodePathInfo() {
        return nodePathInfo;
    }

    @JsonIgnore
    public void setFaType(String value) {
        this.faType = value;
    }

    @JsonIgnore
    public void setModDate(Long value) {
        this.fabMdate = value;
    }

    @JsonIgnore
    public void setFabMdateFmt(String value) {
        this.fabMdateFmt = value;
    }

    @JsonIgnore
    public void setFabMdatePrd(long value) {
        this.fabMdatePrd = value;
    }

    /**
     * Builds path info from the shared content cache alone, never the database: it returns null as
     * soon as an ancestor key other than the last is not cached (or the cache is null); otherwise
     * path is the parent's path plus / and this name, so parentNodePathInfo must be non-null with
     * its path set.
     */
    @JsonIgnore
    private NodePathInfo resolveNodePathInfo(NodePathInfo parentNodePathInfo) {

        NodePathInfo ret = new NodePathInfo();
        String[] nodeKeys = node.split("@");
        String[] pathParts = new String[nodeKeys.length - 1];
        for(int n = 0; n < nodeKeys.length - 1; n++) {
            // Empty keys and the NODE marker carry no uid and are skipped.
            boolean hasInfo = !nodeKeys[n].isEmpty() && !nodeKeys[n].equals("NODE");

            if (hasInfo) {
                // check parent
                if(igcServer.contentInfoCache != null && igcServer.contentInfoCache.containsKey(nodeKeys[n])) {
                    CachedNode node = igcServer.contentInfoCache.get(nodeKeys[n]);
                    pathParts[n -1] = node.name;
                    if (getTypeCategory(node.type) > 0) {
                        ret.parentNode = node;
                    }
                }
                else {
                    ret = null;
                    break;
                }
            }
        }

        if(ret != null) {
            ret.path = parentNodePathInfo.path + "/" + name;
        }

        return ret;
    }

    /**
     * Computes this session's rights once and caches them under the session instance key; it
     * returns true in every case, failed queries included, so callers read the outcome from the
     * cache, not from the result.
     */
    @JsonIgnore
    public boolean loadAccess(Connection conn, igcServer igcSrv, UserSession session) {

        String sql = null;
        String instanceKey = session.getInstanceKey();
        if(accessCache.containsKey(instanceKey)) {
            return true;
        }

        boolean writable = false;
        boolean manage = false;
        boolean visible = false;
        List<String> parameters = new ArrayList<String>();
        // A session for which hasDuty is true gets full rights without a query.
        if(session.hasDuty()) {
            writable = true;
            manage = true;
            visible = true;
        }
        else if(session.hasDutyId("0125a1a8-01d413a0")) {

            // For sessions holding that duty id, a UNION merges auth rows reached through the
            // user's own igcuserduty entries with rows for igcduty entries whose node starts with
            // the session's nodeName; the outer GROUP BY gives writable or c_manage T when any
            // merged row has T.
            sql = "SELECT iuid, CASE WHEN SUM(CASE WHEN writable='T' THEN 1 ELSE 0 END) > 0 THEN 'T' ELSE 'F' END AS writable, " +
                    " CASE WHEN SUM(CASE WHEN c_manage='T' THEN 1 ELSE 0 END)>0 THEN 'T' ELSE 'F' END AS c_manage, " +
                    "sid, mid, revise, mrevise, objinfo  FROM (" +
                    "SELECT igcms.iuid AS iuid, igcobjectauth.writable AS writable, igcobjectauth.c_manage AS c_manage, " +
                    "igcms.sid, igcms.mid, igcms.revise AS revise, igcms.mrevise AS mrevise, igcms.objinfo AS objinfo " +
                    "FROM igcms INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid  " +
                    "INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid  " +
                    "WHERE igcms.iuid=? AND igcms.pstatus IN (1, 8, 5, 6) " +
                    "AND igcuserduty.iuid=? " +
                    "UNION " +
                    "SELECT igcms.iuid AS iuid, igcobjectauth.writable AS writable, igcobjectauth.c_manage AS c_manage, " +
                    "igcms.sid, igcms.mid, igcms.revise, igcms.mrevise, igcms.objinfo " +
                    "FROM igcms INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid " +
                    "INNER JOIN igcduty ON igcduty.sid=igcobjectauth.sid  " +
                    "WHERE igcms.iuid=? AND igcms.pstatus IN (1, 8, 5, 6) " +
                    "AND igcduty.node LIKE ?"+
                    ") TB1 GROUP BY iuid, sid, mid, revise, mrevise, objinfo";

            // Order matches the four placeholders: item uid, user id, item uid again, then
            // nodeName with % appended for the LIKE prefix match.
            parameters.add(itemUid);
            parameters.add(session.internalId);
            parameters.add(itemUid);
            parameters.add(session.nodeName+"%");
        }
        else {
            // Other sessions see only auth rows reached through their own igcuserduty entries,
            // folded the same way so any T row grants the flag.
            sql = "SELECT igcms.iuid AS iuid, " +
                    "CASE WHEN SUM(CASE WHEN igcobjectauth.writable='T' THEN 1 ELSE 0 END)>0 THEN 'T' ELSE 'F' END AS writable, " +
                    "CASE WHEN SUM(CASE WHEN igcobjectauth.c_manage='T' THEN 1 ELSE 0 END)>0 THEN 'T' ELSE 'F' END AS c_manage, igcms.node AS node, " +
                    "igcms.memo AS memo, igcms.description AS description, " +
                    "igcms.sid, igcms.mid, igcms.revise, igcms.mrevise " +
                    "FROM igcms INNER JOIN igcobjectauth ON igcobjectauth.iuid=igcms.iuid INNER JOIN igcuserduty ON igcuserduty.sid=igcobjectauth.sid " +
                    "WHERE igcms.iuid=?  AND igcms.pstatus IN (1, 8, 5, 6) AND igcuserduty.iuid=? " +
                    " GROUP BY igcms.iuid, igcms.node, igcms.memo, igcms.description, igcms.sid, igcms.mid, igcms.revise, igcms.mrevise, igcms.objinfo";

            parameters.add(itemUid);
            parameters.add(session.internalId);
        }

        // sql stays null only in the hasDuty branch, whose full rights need no query.
        if(sql != null) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {

                int q = 1;
                for(int n = 0, len = parameters.size(); n < len; n++) {
                    ps.setString(q++, parameters.get(n));
                }

                ResultSet rs = ps.executeQuery();
                // Any returned row makes the item visible; only the first row is read.
                if (rs.next()) {
                    writable = "T".equals(rs.getString("writable"));
                    manage = "T".equals(rs.getString("c_manage"));
                    visible = true;
                } else {
                    // With no matching auth row, a session whose internalId equals this item's uid
                    // still gets full rights; every other session gets none.
                    if (session.internalId.equals(itemUid)) {
                        writable = true;
                        manage = true;
                        visible = true;
                    } else {
                        writable = false;
                        manage = false;
                        visible = false;
                    }
                }
                rs.close();
            }
            catch (Exception e) {
                // A query failure is logged and cached as no rights, so it is not retried until
                // clearAccessCache or setAccess changes the entry.
                LOG.error("error on load access rights", e);
                writable = false;
                manage = false;
                visible = false;
            }
        }

        AccessRights ar = new AccessRights(visible, writable, manage);

        accessCache.put(instanceKey, ar);
        return true;
    }

    /**
     * Drops the rights of every session, so the next loadAccess or hasWriteAccess call on this
     * object queries again.
     */
    public void clearAccessCache() {
        accessCache.clear();
    }

    /**
     * Resolves ancestor names into a slash path, using the shared contentInfoCache first and one
     * query for the uids it lacks. The result is stored in nodePathInfo even when path stays null,
     * so later calls return it without retrying.
     */
    @JsonIgnore
    public NodePathInfo resolveNodePath(Connection conn) {
        NodePathInfo ret = new NodePathInfo();
        boolean complete = false;
        // Once resolved, the stored info is reused; this branch also adds this item to the shared
        // cache so its descendants can name it without a query.
        if(nodePathInfo != null) {
            ret = nodePathInfo;
            complete = true;
        }

        if(complete) {
            if(igcServer.contentInfoCache == null || igcServer.contentInfoCache.containsKey(itemUid))
                return ret;
            CachedNode pNode = new CachedNode(itemUid, name, metaType, pStatus);
            if(igcServer.contentInfoCache != null)
                igcServer.contentInfoCache.put(itemUid, pNode);

            return ret;
        }

        String sql = "SELECT igcms.cname, igcms.iuid, igcms.sid, igcms.mid, igcms.mctype, igcms.revise, igcms.mrevise, igcms.objinfo, igcms.pstatus " +
                " FROM igcms " +
                " WHERE ";

        String[] nodeKeys = node.split("@");

        int nodeIdx = 0;
        String pathPrefix = "";
        List<String> parameters = new ArrayList<String>();

        boolean failed = false;
        // Keys map to parts shifted by one: node NODE@a@b splits into NODE, a, b, so part 0 is a's
        // name and part 1 is b's, giving /nameA/nameB.
        String[] pathParts = new String[nodeKeys.length - 1];
        for(int n = 0; n < nodeKeys.length; n++) {
            boolean hasInfo = !nodeKeys[n].isEmpty() && !nodeKeys[n].equals("NODE");
            if(hasInfo) {
                if(igcServer.contentInfoCache != null && igcServer.contentInfoCache.containsKey(nodeKeys[n])) {
                    CachedNode pNode = igcServer.contentInfoCache.get(nodeKeys[n]);
                    pathParts[n-1] = pNode.name;
                    if(n == 1) {
                        // Only the ancestor at index 1 sets a prefix: status 5 gives ~ and status
                        // 6 gives !, placed before the leading slash.
                        if(pNode.status == 5) {
                            pathPrefix = "~";
                        }
                        else if(pNode.status == 6) {
                            pathPrefix = "!";
                        }
                    }
                    // Each cached hit with a nonzero category replaces parentNode, so among cached
                    // keys the one with the highest index wins.
                    if (getTypeCategory(pNode.type) > 0) {
                        ret.parentNode = pNode;
                    }
                }
                else {
                    // Uncached uids become equality tests joined by OR; the first one has no OR so
                    // the WHERE clause stays valid.
                    if(nodeIdx == 0) {
                        sql += " (igcms.iuid=?)";
                        parameters.add(nodeKeys[n]);
                    }
                    else {
                        sql += " OR (igcms.iuid=?)";
                        parameters.add(nodeKeys[n]);
                    }
                    nodeIdx++;
                }
            }
        }

        // When every key is cached no query runs and the unfinished SQL text is never used.
        if(nodeIdx > 0)
        {
            try(PreparedStatement ps = conn.prepareStatement(sql)) {
                int q = 1;
                for(int n = 0, len = parameters.size(); n < len; n++) {
                    ps.setString(q++, parameters.get(n));
                }
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    String nodeUid = rs.getString("iuid");
                    int nodeType = rs.getInt("mctype");
                    int nodeState = rs.getInt("pstatus");
                    // Rows arrive in database order, so each is matched to its key index to land
                    // in the right slot; the match also puts the node in the shared cache for
                    // later objects.
                    for(int n = 0; n < nodeKeys.length; n++) {
                        if(nodeUid.equals(nodeKeys[n])) {
                            pathParts[n - 1] = rs.getString("cname");
                            CachedNode pNode = new CachedNode(nodeUid, pathParts[n - 1], nodeType, nodeState);
                            if(n == 1) {
                                if(pNode.status == 5) {
                                    pathPrefix = "~";
                                }
                                else if(pNode.status == 6) {
                                    pathPrefix = "!";
                                }
                            }
                            if(igcServer.contentInfoCache != null)
                                igcServer.contentInfoCache.put(nodeUid, pNode);

                            // A parentNode set here overrides any cache hit and follows row order,
                            // not key order.
                            if (getTypeCategory(nodeType) > 0) {
                                ret.parentNode = pNode;
                            }
                            break;
                        }
                    }
                }
                rs.close();
            }
            catch (Exception e) {
                // A query error leaves path null, but a parentNode and any cache entries recorded
                // before the error remain.
                failed = true;
                LOG.error("error on get nodepath", e);
            }
        }

        if(!failed) {
            String path = pathPrefix;
            // Any slot still null, such as a uid absent from igcms, makes the whole path null, so
            // a partial path is never returned; a node holding only NODE has no slots, and the
            // path is then just the prefix, usually an empty string.
            for (int n = 0; n < pathParts.length; n++) {
                if (pathParts[n] == null) {
                    failed = true;
                    break;
                }
                else {
                    path = path + "/" + pathParts[n];
                }
            }
            if(failed) {
                path = null;
            }

            if(path != null) {
                ret.path = path;
            }
        }

        nodePathInfo = ret;
        return ret;
    }

    @JsonIgnore
    public String getNodePathDisplay(Connection conn) {
        return CommonUtil.escapeHtml(resolveNodePath(conn).path);
    }

    public static String getTypeName(int typeCode) {
        // Codes without a table entry, such as 24, give Unknown.
        String sRet = "Unknown";
        if (TYPE_NAME_BY_CODE.containsKey(typeCode)) {
            sRet = TYPE_NAME_BY_CODE.get(typeCode);
        }
        return sRet;
    }

    /**
     * Categories that path resolution uses to choose parentNode: 1 for the three cube types, 2 for
     * R folders, 3 for Java packages, 0 for all others.
     */
    public static int getTypeCategory(int typeCode) {
        int category = 0;
        switch(typeCode) {
            case TYPE_CUBE:
            case TYPE_MDB_CUBE:
            case TYPE_SQL_CUBE:
                category = 1;
                break;
            case TYPE_JAVA_PACKAGE:
                category = 3;
                break;
            case TYPE_R_FOLDER:
                category = 2;
                break;
        }
        return category;
    }

    public static int getTypeCode(String typeName) {
        // 0 signals an unknown name; no type constant uses 0, so it cannot be mistaken for a real
        // code.
        int intRet = 0;
        if (TYPE_CODE_BY_NAME.containsKey(typeName)) {
            intRet = TYPE_CODE_BY_NAME.get(typeName);
        }
        return intRet;
    }

    /**
     * Comma-joined codes, 60,66, for inlining into an SQL IN list.
     */
    public static String getTypeIdList() {
        return TYPE_LOCAL_DATA + "," + TYPE_R_FOLDER;
    }

    /**
     * Eleven placeholders, one for each value addContainerTypes appends; the two have to change
     * together.
     */
    public static String getSqlPlaceholders() {
        return "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
    }

    /**
     * Appends the codes in the order they bind to the getSqlPlaceholders list.
     */
    public static void addContainerTypes(List<Object> parameters) {
        parameters.add(TYPE_REPORT);
        parameters.add(TYPE_SQL_REPORT);
        parameters.add(TYPE_BOBJECT);
        parameters.add(TYPE_JAVA_CLASS);
        parameters.add(TYPE_DASHBOARD);
        parameters.add(TYPE_CUBE_MODEL);
        parameters.add(TYPE_CODE_MAP);
        parameters.add(TYPE_INLINE_VIEW);
        parameters.add(TYPE_DATA_SET);
        parameters.add(TYPE_BPMN);
        parameters.add(TYPE_BAYES_NET);
    }

    /**
     * Separate from the addContainerTypes list: both hold reports, dashboards and data sets, but
     * only this one has the cube types and only that one has code maps and inline views, so edits
     * to one do not reach the other.
     */
    public static boolean isContainerType(int typeCode) {
        boolean ret = false;
        switch(typeCode) {
            case TYPE_REPORT:
            case TYPE_BOBJECT:
            case TYPE_CUBE_MODEL:
            case TYPE_DASHBOARD:
            case TYPE_SQL_REPORT:
            case TYPE_CUBE:
            case TYPE_R_SCRIPT:
            case TYPE_BIG_DATA:
            case TYPE_MDB_CUBE:
            case TYPE_SQL_CUBE:
            case TYPE_JAVA_CLASS:
            case TYPE_DATA_SET:
            case TYPE_DATA_MODEL:
            case TYPE_BPMN:
            case TYPE_BAYES_NET:
                ret = true;
                break;
        }
        return ret;
    }

    // generates uid from a pair of int64 columns
    public static String formatUid(long pk1, long pk2) {
        // Only the low 32 bits of each key are kept, written as unsigned hex: formatUid(-1, 1)
        // turns -1 into ffffffff and 1 into 1 before padding.
        String pk1Str = Integer.toHexString((int) pk1);
        String pk2Str = Integer.toHexString((int) pk2);

        int oLen = pk1Str.length();
        // Padding makes each half exactly 8 characters, so the result is always 17 long with the
        // dash at index 8, the shape isUidFormat checks; the example gives ffffffff-00000001.
        if (oLen < 8) {
            for (int i = 0; i < (8 - oLen); i++) {
                pk1Str = "0" + pk1Str;
            }
        }
        oLen = pk2Str.length();
        if (oLen < 8) {
            for (int i = 0; i < (8 - oLen); i++) {
                pk2Str = "0" + pk2Str;
            }
        }

        return pk1Str + "-" + pk2Str;
    }

    // parses uid string to int64 pair columns
    public static long[] parseUid(String uidKey) {

        // Reverses formatUid: a half above Integer.MAX_VALUE is shifted down by 2^32 to its signed
        // 32-bit value, so ffffffff-00000001 gives 4294967295 - 2147483647 - 2147483647 - 2 = -1
        // and 1.
        long[] ids = new long[2];
        String t1 = null;
        String t2 = null;
        // A null, empty or dash-less key gives -1 for both halves; a half that is not hex makes
        // Long.parseLong throw NumberFormatException.
        if (uidKey != null && !uidKey.isEmpty() && uidKey.indexOf("-") > -1) {
            // Splits at the first dash only; anything after it, further dashes included, goes to
            // the second half.
            int p = uidKey.indexOf("-");
            t1 = uidKey.substring(0, p);
            t2 = uidKey.substring(p + 1);
            ids[0] = Long.parseLong(t1, 16);
            if (ids[0] > Integer.MAX_VALUE) {
                ids[0] = ids[0] - Long.valueOf(Integer.MAX_VALUE) - Long.valueOf(Integer.MAX_VALUE) - 2;
            }
            ids[1] = Long.parseLong(t2, 16);
            if (ids[1] > Integer.MAX_VALUE) {
                ids[1] = ids[1] - Long.valueOf(Integer.MAX_VALUE) - Long.valueOf(Integer.MAX_VALUE) - 2;
            }
        } else {
            ids[0] = -1;
            ids[1] = -1;
        }

        return ids;
    }

    /**
     * Null becomes an empty string; each slash becomes SLASH_ENTITY and outer spaces are trimmed,
     * so " A/B " gives A&#x2f;B.
     */
    public static String escapeSlashes(String name) {
        String fname = name;
        if(name == null) {
            fname = "";
        }
        return CommonUtil.regexReplace(fname, "/", SLASH_ENTITY).trim();
    }

    /**
     * Without a cached entry this returns a fresh no-rights object that is not stored, so changes
     * to it are not kept.
     */
    public AccessRights getAccess(UserSession session) {
        AccessRights ar = accessCache.containsKey(session.getInstanceKey()) ? accessCache.get(session.getInstanceKey()) : null;
        if(ar == null) {
            ar = new AccessRights(false, false, false);
        }
        return ar;
    }

    /**
     * Replaces whatever loadAccess cached for the session, and loadAccess then returns early and
     * keeps these values; the copied writable and manage fields are not updated.
     */
    public AccessRights setAccess(UserSession session, boolean visible, boolean writable, boolean manage) {
        AccessRights ar = new AccessRights(visible, writable, manage);
        accessCache.put(session.getInstanceKey(), ar);

        return ar;
    }

    /**
     * Returns the override, then the stored resolved path (which may itself be null), else null.
     */
    @JsonProperty("nodepath")
    public String getNodePath() {
        if(nodePathOverride != null) {
            return nodePathOverride;
        }
        else if(nodePathInfo != null) {
            return nodePathInfo.path;
        }
        return null;
    }

    /**
     * Type name and uid of the ancestor chosen as parentNode; both null when the path was never
     * resolved or no ancestor had a nonzero type category.
     */
    @JsonProperty("pnode_type")
    public String getPnodeType() {
        String ret = null;
        if(nodePathInfo != null && nodePathInfo.parentNode != null) {
            ret =  getTypeName(nodePathInfo.parentNode.type);
        }
        return ret;
    }
    @JsonProperty("pnode_uid")
    public String getPnodeUid() {
        String ret = null;
        if(nodePathInfo != null && nodePathInfo.parentNode != null) {
            ret =  nodePathInfo.parentNode.uid;
        }
        return ret;
    }
    @JsonProperty("locale_name")
    public String getLocaleName() {
        // Falls back to name when populateFields stored no translation.
        return localeName != null ? localeName : name;
    }
    @JsonProperty("locale_name")
    public void setLocaleName(String localeName) {
        this.localeName = localeName;
    }
    @JsonProperty("writable")
    public boolean isWritable() {
        return writable;
    }

    @JsonIgnore
    public boolean hasWriteAccess(Connection conn, igcServer igcSrv, UserSession session) {
        // Loads rights on demand; loadAccess always caches an entry, so the lookup afterwards
        // finds one.
        String instanceKey = session.getInstanceKey();
        if(!accessCache.containsKey(instanceKey)) {
            loadAccess(conn, igcSrv ,session);
        }
        return this.accessCache.get(instanceKey).isWritable();
    }

    @JsonProperty("manage")
    public boolean isManage() {
        return manage;
    }

    /**
     * Fills derived fields in a fixed order: translated name, owner and modifier names, node path,
     * then the access flags and formatted date; the flags rely on loadAccess having cached rights
     * first.
     */
    private void populateFields(Connection conn, UserSession session, RequestHandler contentService) throws GenericException {

        String userLang = null;
        try {
            if(session != null) {
                userLang = scMts!=null?scMts:session.getMtsCode();
                String translatedName = igcServer.lookupConfigValue(conn, contentService, userLang, session.language, name);
                // A translation is kept only when non-empty and different from name, so otherwise
                // localeName stays null and getLocaleName falls back to name.
                if(translatedName != null && !translatedName.isEmpty() && !translatedName.equals(name)) {
                    localeName = translatedName;
                }
            }
            // set owner name according to request parameters
            if(securityId != null) {
                // User names are keyed by language, underscore and id; on a miss the whole user
                // cache is refreshed and read again, which can still give null.
                if(AuthorizationAdminService.userNames.containsKey(userLang + "_" + securityId)) {
                    ownerName = AuthorizationAdminService.userNames.get(userLang + "_" + securityId);
                }
                else {
                    AuthorizationAdminService.refreshUserCache(conn);
                    ownerName = AuthorizationAdminService.userNames.get(userLang + "_" + securityId);
                }
            }
            // set modifier name according to request parameters
            if(metadataId != null) {
                if(AuthorizationAdminService.userNames.containsKey(userLang + "_" + metadataId)) {
                    modifierName = AuthorizationAdminService.userNames.get(userLang + "_" + metadataId);
                }
                else {
                    AuthorizationAdminService.refreshUserCache(conn);
                    modifierName = AuthorizationAdminService.userNames.get(userLang + "_" + metadataId);
                }
            }

            try {
                // Path errors are logged and swallowed so a broken ancestor chain does not stop
                // the object being built.
                this.nodePathInfo = resolveNodePath(conn);
            }
            catch (Exception e) {
                LOG.error("Error while get contentpath information", e);
            }

            AccessRights ar = this.accessCache.get(session.getInstanceKey());
            // No cached rights means neither the write nor the manage flag is set.
            if(ar == null) {
                ar = new AccessRights(false, false, false);
            }
            this.writable = ar.isWritable();
            this.manage = ar.isManage();

            this.updateDateFmt = CommonUtil.formatWithConfig(session, this.updateDate);

        } catch (Exception e) {
            throw new GenericException(e);
        }
    }

    /**
     * Validates UID format returns true if conforms
     */
    public static boolean isUidFormat(String uidKey) {
        // Checks only the shape formatUid produces, 17 characters with a dash at index 8; the
        // halves are not checked as hex, so parseUid can still throw on a key that passes.
        if (uidKey != null && uidKey.length() == 17 && uidKey.charAt(8) == '-') {
            return true;
        } else return false;
    }

    public static String normalizeName(String name) {
        // Upper-cases, then turns -, space, % and # into underscores, so my-tbl #1 gives
        // MY_TBL__1; a null name throws NullPointerException here.
        String ret = name.toUpperCase();
        ret = CommonUtil.regexReplace(ret,"-", "_");
        ret = CommonUtil.regexReplace(ret,  " ", "_");
        ret = CommonUtil.regexReplace(ret, "%", "_");
        ret = CommonUtil.regexReplace(ret, "#", "_");
        return ret;
    }

    public static void sortChildren(List<MetadataObject> children) {
        // Sorts the given list in place with ChildComparator; a null or empty list is left
        // untouched.
        if(children != null && !children.isEmpty()) {
            Collections.sort(children, new ChildComparator());
        }
    }
}
