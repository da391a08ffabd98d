/*
 * Holds the JSON-bound settings of one database connection: unknown keys are ignored on read and
 * null properties omitted on write. Setters normalize input as it arrives. userID and password
 * strings prefixed {ENC} are decrypted, and the password is kept both encrypted and plain so only
 * the encrypted form is written back. Non-positive maxPoolSize values are ignored and a null
 * schemaname becomes "". loadFromGroup can afterwards overlay cache and batch sizes from an
 * ApplPropertyGroup and replace the extra properties with the group's contents.
 */
package com.quatalor.db.pool;

import com.quatalor.exceptions.GenericException;
import com.quatalor.utility.ApplPropertyGroup;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DatabaseConfig {

	@JsonProperty("name")
	private String name;
	private String dataBaseType;
	private String jdbcDriver;
	private String jdbcUrl;
	private String userId;
	private int useRowLimit;
	private String validateSql;
	private boolean autocommit = false;
	private String schemaName;
	private String hostname;
	/**
	 * Extra connection properties, kept out of JSON by their ignored accessors; set by
	 * setProperties or replaced by loadFromGroup.
	 */
	private java.util.Properties properties;

	/**
	 * Defaults are kept when JSON omits a key; maxPoolSize also keeps 50 against 0 or negative
	 * values.
	 */
	private int cacheSize = 1000, batchSize = 1000, maxPoolSize = 50;
	private long maxWaitMills = 10000;
	private String charSetDb = null;
	private String charSetOut = null;
	private int retryCount = 0;
	private String initSql = null;
	private String catalogName = null;
	private String poolType = null;

	@JsonProperty("enableMonitor")
	public boolean enableMonitor = false;
	@JsonProperty("enableCache")
	public boolean enableCache = false;
	@JsonProperty("cacheRule")
	public int cacheRule = 0;
	@JsonProperty("cacheInterval")
	public int cacheInterval = 5;
	@JsonProperty("query_timeout_sec")
	public int queryTimeoutSec = 0;
	@JsonProperty("schedule_query_timeout_sec")
	public int scheduleQueryTimeoutSec = 0;

	/**
	 * Written back under "password"; plainPassword has only an ignored getter, so the clear text
	 * is not serialized.
	 */
	private String encryptedPassword;
	private String plainPassword;
	@JsonProperty("db_path")
	public String dbPath;
	@JsonProperty("is_jndi")
	public boolean isJndi;
	
	@JsonIgnore()
	public java.util.Properties getProperties(){
		return this.properties;
	}
	
	@JsonIgnore()
	public void setProperties(java.util.Properties props) {
		this.properties = props;
	}
	
	@JsonProperty("hostname")
	public String getHostname() {
		return hostname;
	}
	
	@JsonProperty("hostname")
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	@JsonProperty("dataBaseType")
	public String getDataBaseType() {
		return dataBaseType;
	}

	@JsonProperty("dataBaseType")
	public void setDataBaseType(String dataBaseType) {
		this.dataBaseType = dataBaseType;
	}

	@JsonProperty("jdbcDriver")
	public String getJdbcDriver() {
		return jdbcDriver;
	}

	@JsonProperty("jdbcDriver")
	public void setJdbcDriver(String jdbcDriver) {
		this.jdbcDriver = jdbcDriver;
	}

	@JsonProperty("jdbcUrl")
	public String getJdbcUrl() {
		// Null reads as "", so JSON writes an empty string instead of omitting the key;
		// getSchemaName does the same.
		return jdbcUrl == null ? "" : jdbcUrl;
	}

	@JsonProperty("jdbcUrl")
	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	@JsonProperty("userID")
	public String getUserId() {
		return userId;
	}

	@JsonProperty("userID")
	public void setUserId(String userId) throws GenericException {
		// The 5-character "{ENC}" prefix is stripped and the rest decrypted; unlike the password,
		// only the decrypted id is kept, so JSON writes it back in clear.
		if (userId != null && userId.startsWith("{ENC}")) {
			userId = CommonUtil.decrypt(userId.substring(5));
		}
		this.userId = userId;
	}

	@JsonProperty("password")
	public String getPassword() {
		return encryptedPassword;
	}

	@JsonProperty("password")
	public void setPassword(String password) throws GenericException {
		// "{ENC}xyz" is stored as given, with decrypt("xyz") as the plain form; "secret" becomes
		// the plain form, with "{ENC}" plus encrypt("secret") as the stored one. A password read
		// in either form is therefore written back encrypted.
		if (password != null && password.startsWith("{ENC}")) {
			this.encryptedPassword = password;
			this.plainPassword = CommonUtil.decrypt(password.substring(5));
		} else {
			this.plainPassword = password;
			this.encryptedPassword = "{ENC}" + CommonUtil.encrypt(password);
		}
	}
	
	@JsonIgnore
	public String getPlainPassword() {
		return this.plainPassword;
	}
	
	@JsonProperty("useRowLimit")
	public int getUseRowLimit() {
		return useRowLimit;
	}

	@JsonProperty("useRowLimit")
	public void setUseRowLimit(int useRowLimit) {
		this.useRowLimit = useRowLimit;
	}

	@JsonProperty("validateSQL")
	public String getValidateSql() {
		return validateSql;
	}

	@JsonProperty("validateSQL")
	public void setValidateSql(String validateSql) {
		this.validateSql = validateSql;
	}

	@JsonProperty("autocommit")
	public boolean isAutocommit() {
		return autocommit;
	}

	@JsonProperty("autocommit")
	public void setAutocommit(boolean autocommit) {
		this.autocommit = autocommit;
	}

	@JsonProperty("schemaname")
	public String getSchemaName() {
		return this.schemaName == null ? "" : this.schemaName;
	}

	@JsonProperty("schemaname")
	public void setSchemaName(String schemaName) {
		// Null becomes "", matching getSchemaName.
		this.schemaName = schemaName == null ? "" : schemaName;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("cacheSize")
	public int getCacheSize() {
		return cacheSize;
	}

	@JsonProperty("cacheSize")
	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}

	@JsonProperty("batchSize")
	public int getBatchSize() {
		return batchSize;
	}

	@JsonProperty("batchSize")
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	@JsonProperty("maxPoolSize")
	public void setMaxPoolSize(int maxPoolSize) {
		if (maxPoolSize > 0) {
			this.maxPoolSize = maxPoolSize;
		}
	}

	@JsonProperty("maxPoolSize")
	public int getMaxPoolSize() {
		return maxPoolSize;
	}

	@JsonProperty("charSetDB")
	public String getCharSetDb() {
		return charSetDb;
	}

	@JsonProperty("charSetDB")
	public void setCharSetDb(String charSetDb) {
		this.charSetDb = charSetDb;
	}

	@JsonProperty("charSetOut")
	public String getCharSetOut() {
		return charSetOut;
	}

	@JsonProperty("charSetOut")
	public void setCharSetOut(String charSetOut) {
		this.charSetOut = charSetOut;
	}

	@JsonProperty("maxWaitMills")
	public long getMaxWaitMills() {
		return maxWaitMills;
	}

	@JsonProperty("maxWaitMills")
	public void setMaxWaitMills(long maxWaitMills) {
		this.maxWaitMills = maxWaitMills;
	}

	@JsonProperty("retryCount")
	public int getRetryCount() {
		return retryCount;
	}

	@JsonProperty("retryCount")
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	@JsonProperty("initSQL")
	public String getInitSql() {
		return initSql;
	}

	@JsonProperty("initSQL")
	public void setInitSql(String initSql) {
		this.initSql = initSql;
	}

	@JsonProperty("catalogname")
	public String getCatalogName() {
		return catalogName;
	}

	@JsonProperty("catalogname")
	public void setCatalogName(String catalogName) {
		this.catalogName = catalogName;
	}

	@JsonProperty("poolType")
	public void setPoolType(String poolType) {
		this.poolType = poolType;
	}

	public void loadFromGroup(final ApplPropertyGroup state) {
		// Only a present, non-empty value whose toInt result is above 0 overrides; a cachesize of
		// "0" keeps the current value, 1000 by default. batchsize follows the same rule.
		if (state.containsKey("cachesize")) {
			if (!state.getProperty("cachesize").isEmpty()) {
				int size = CommonUtil.toInt(state.getProperty("cachesize"));
				if (size > 0) {
					setCacheSize(size);
				}
			}
		}
		if (state.containsKey("batchsize")) {
			if (!state.getProperty("batchsize").isEmpty()) {
				int size = CommonUtil.toInt(state.getProperty("batchsize"));
				if (size > 0) {
					setBatchSize(size);
				}
			}
		}		
		// Replaces any earlier properties with the whole group, the cachesize and batchsize keys
		// included.
		this.properties = state.toProperties();
	}
}
