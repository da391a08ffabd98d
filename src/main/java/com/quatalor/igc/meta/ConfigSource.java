/*
 * Content of a data source (pool) object: how to reach its database or connector. getConnectionPool
 * makes the server's connection pool for it, named by the object's uid (set by
 * MetadataObject.fillContent), or gives the pool made before under that name; a source that is no
 * JDBC database (no url: MongoDB, Elasticsearch, ...) gets none. The stored password
 * may be kept encoded; getPassword gives it decoded.
 */
package com.quatalor.igc.meta;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.db.pool.ConnectionManager;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ConnectionSettings;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown=true)
public class ConfigSource extends ConnectionSettings {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigSource.class);

    /** database type name ("h2", "oracle", "mongodb", "elasticsearch", ...) or number */
    @JsonProperty("dbtype")
    private String dbType;
    @JsonProperty("driver")
    private String driver;
    @JsonProperty("url")
    private String url;
    @JsonProperty("userid")
    private String username;
    @JsonProperty("password")
    private String password;
    /** kind of connector the statements go through ("ebs" for E-Business Suite sessions) */
    @JsonProperty("connector")
    private String connectorType = "";
    @JsonProperty("maxactive")
    private int maxActive = 10;
    @JsonProperty("maxwait")
    private long maxWait = 10000;
    /** connection string of a MongoDB source */
    @JsonProperty("mongo_url")
    public String mongoUrl;
    /** connection string of an Elasticsearch source */
    @JsonProperty("es_url")
    public String elasticUrl;
    /** further settings of connector sources (endpoints, client secrets, ...) by name */
    @JsonProperty("props")
    public Map<String, String> props = new HashMap<String, String>();

    public String getDbType() {
        return dbType;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return CommonUtil.decryptIfEncoded(password);
    }

    /** drops the password, so that the content can leave the server (content exports) */
    public void maskSecrets() {
        password = null;
    }

    /** host (and port) of a MongoDB source's connection string */
    public String getHost() {
        return mongoUrl != null ? java.net.URI.create(mongoUrl).getAuthority() : null;
    }

    /** database of a MongoDB source's connection string */
    public String getDatabaseName() {
        String path = mongoUrl != null ? java.net.URI.create(mongoUrl).getPath() : null;
        return path != null && path.length() > 1 ? path.substring(1) : null;
    }

    public String getConnectorType() {
        return connectorType;
    }

    /** the data source a source of type 72 or 73 reads through, once load found it */
    @JsonIgnore
    private ConfigSource parent;

    /**
     * Finds the data source this one reads through: the pool item its props name as parent.
     */
    public void load(Connection conn, RequestHandler handler, UserSession user, igcServer server) throws GenericException {
        String ref = props.get("parent");
        MetadataObject item = ref != null ? handler.findMetadata(conn, user, ref, false) : null;
        parent = item != null ? (ConfigSource) handler.loadObject(conn, user, item, 3) : null;
    }

    @JsonIgnore
    public ConfigSource getParent() {
        return parent;
    }

    @JsonIgnore
    public int getTypeId() {
        return ConnectionManager.toDbType(dbType);
    }

    /** the flags of the source's queries (props flags), 0 when none are set */
    @JsonIgnore
    public int getFlagValue() {
        String flags = props.get("flags");
        return flags != null ? Integer.parseInt(flags.trim()) : 0;
    }

    public ConnectionPool getConnectionPool(Connection conn, RequestHandler handler, UserSession user, igcServer server) throws GenericException {
        ConnectionPool pool = server.connectionManager.getPool(uid);
        if (pool == null && url != null) {
            if (uid == null) {
                throw new GenericException("data source " + name + " has no connection settings");
            }
            server.connectionManager.registerDriver(driver, uid, ConnectionManager.toDbType(dbType));
            // ${app_home} in the url stands for the application home, as for the base repository
            Map<String, String> params = new HashMap<String, String>();
            String appHome = server.getAppHome();
            params.put("\\$\\{app_home\\}", appHome.endsWith("/") ? appHome : appHome + "/");
            pool = server.connectionManager.createPool(false, null, uid, driver, url, getUsername(), getPassword(),
                    maxActive, maxWait, false, true, params);
            LOG.debug("connection pool of data source {} ({}) made", name, uid);
        }
        return pool;
    }
}
