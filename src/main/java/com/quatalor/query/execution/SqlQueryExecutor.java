/*
 * Runs one query request for a client session and returns its rows in an ActionResult. execute
 * reads paging and limit options from the request payload and resolves the named connection pool
 * from stored metadata. It then serves a cached JSON result if one exists, or runs the SQL over
 * JDBC, or sends the query through a MongoDB or Elasticsearch connector. Rows are copied into a
 * QueryResult under offset, page-size and max-row rules, HTML-escaped, and optionally saved back
 * to the cache. The instance fields columnCount and hasMoreRows carry state from the column and
 * row readers back to execute, so those helpers must run in the order execute calls them.
 */
package com.quatalor.query.execution;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.db.pool.ConnectionManager;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.igc.query.types.ColumnTypes;
import com.quatalor.igc.query.parser.ColumnSpec;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.Handler;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.connector.AbstractConnector;
import com.quatalor.connector.mongodb.MongoConnector;
import com.quatalor.connector.ebs.EbsStatement;
import com.quatalor.connector.elasticsearch.ElasticsearchConnector;
import com.quatalor.exceptions.GenericException;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.AnalysisPlan;
import com.quatalor.model.CacheEntry;
import com.quatalor.model.ColumnInfo2;
import com.quatalor.model.DataSourceSpec;
import com.quatalor.db.pool.SqlStatement;
import com.quatalor.model.PagingParams;
import com.quatalor.model.QueryResult;
import com.quatalor.model.limits.LimitConfigs;
import com.quatalor.model.limits.LimitRule;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.ErrorResponses;
import com.quatalor.utility.CommonUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.apache.tomcat.dbcp.dbcp2.DelegatingPreparedStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlQueryExecutor extends RequestHandler {
	private static final Logger logger = LoggerFactory.getLogger(SqlQueryExecutor.class);
	public static final int DEFAULT_PAGE_SIZE = 10000;
	/**
	 * Request-level plan: its usePaging flag can switch paging off, its enableCache text can
	 * override the pool's caching choice, and when present it is attached to every result
	 * produced.
	 */
	private AnalysisPlan attachment;
	/**
	 * Column specs matched to result columns by position (index 0 for the first column); the
	 * column builders write a derived typeName back into entries that lack one, so the caller's
	 * list is changed.
	 */
	private List<ColumnSpec> columnSpecs;
	/**
	 * Source column info looked up first by the normalized column name, then by the spec alias,
	 * when building OLAP attributes.
	 */
	private Map<String, ColumnInfo2> olapColumns;
	private int sequence = 0;
	public int queryVersion = 2;
	/**
	 * JDBC connection supplied by the caller for in-memory queries; execute uses it instead of a
	 * pooled one and never releases it, because the pool variable stays null on that path.
	 */
	private Connection externalConnection=null;
	/**
	 * Set true by the row readers when a row beyond the first page is seen; execute reads it
	 * afterwards to decide whether to run the count query and how to set the result's more-rows
	 * flag.
	 */
	private boolean hasMoreRows=false;
	/**
	 * Number of result columns, set by processResultSet or processConnectorResult before the
	 * column builder and row reader run, since both loop up to this value; it is separate from the
	 * local of the same name in execute.
	 */
	private int columnCount = 0;
	
	public SqlQueryExecutor(igcServer server, UserSession userSession, String hostAddress, ActionRequest requestContext, AnalysisPlan attachment, List<ColumnSpec> columnSpecs, Map<String, ColumnInfo2> olapColumns, boolean scheduled, int sequence, HttpSession session, boolean isMobile) {
		super(server, userSession, hostAddress, requestContext, scheduled, false, session,isMobile);
		this.attachment = attachment;
		this.sequence = sequence;
		this.columnSpecs = columnSpecs;
		this.olapColumns = olapColumns;
	}
	
	/**
	 * Must be called before execute when the request asks for the in-memory database, otherwise
	 * the poolConnection null check sends back an error result.
	 */
	public void setConnection(Connection conn) {
		externalConnection=conn;
	}
	
	/** Same as execute. */
	public ActionResult process() {
		return execute();
	}

	@Override
	public ActionResult execute() {
		ActionResult result = new ActionResult();
		Connection connection = null;
		Connection poolConnection=null;
		Statement stmt = null;
		PreparedStatement pstmt=null;
		ResultSet rs = null;
		int columnCount=0;
		int pageSize = 0;
		int rowLimit = 0;
		Handler handler=null;
		int pageRowLimit=0;
		String reportCode=null;
		ConnectionPool pool = null;
		try {
			server.purgeCache();
			MetadataObject mpool=null;
			ConfigSource config=null;
			String batchId="";
			String templateParamName="";
			// Default job id, replaced by the request's jobid parameter when one is given; it keys
			// the handler lookup and, when no rptid is sent, also serves as the report code stored
			// with cache entries.
			String jobId=com.quatalor.utility.CommonUtil.generateId();
			int papm=0;
			int rpmid=0;
			String usercode="";
			String cid="";
			int connid=0;
			if(this.requestContext.params!=null) {
				if(this.requestContext.params.containsKey("jobid") && this.requestContext.params.get("jobid")!=null) {
					jobId=this.requestContext.params.get("jobid");
				}
			}
			if(this.requestContext.params!=null && this.requestContext.params.containsKey("rptid")) {
				reportCode=this.requestContext.params.get("rptid");
			}
			
			// An absent or empty rptid falls back to the job id, so saveCache always has a
			// non-null sid.
			if(reportCode==null || reportCode!=null && reportCode.isEmpty()) {
				reportCode=jobId;
			}
			UserSession user=this.userSession;
			// Reuses the handler registered for this job id so status updates reach whoever
			// registered it; a fresh Handler is made only when none is registered.
			if(igcServer.handlers.containsKey(jobId)) {
				handler=igcServer.handlers.get(jobId);
			}else {
				logger.debug("job id {} at execution missing",jobId);
				handler=new Handler(jobId,null,user);
			}
			// Everything about the query itself (pool, SQL spec, offset, limits, flags) comes from
			// the JSON payload, not from the request params map.
			PagingParams paging = ActionRequest.readAs(this.requestContext.payload, PagingParams.class);
			String id = paging.queryId;
			String poolName = paging.poolUid;
			String connectionName = paging.pwd;
			boolean ordered = QueryFlags.parseFlag(paging.flag) == 1;
			int flag = paging.getFetchMode();
			// Paging is bit value 2 of the fetch mode; for example flag 3 gives 3 & 2 = 2 and
			// turns paging on, while flag 1 leaves it off, and the plan's usePaging=false forces
			// it off either way.
			boolean paged = (flag & 2) == 2;
			if(paged && this.attachment!=null && !this.attachment.usePaging)
				paged=false;
			
			int offset = paging.offset;
			// Scheduled runs ignore the client's limit, so pageSize stays 0 and they read without
			// a page cap.
			if (paging.limit > 0 && !scheduled)
				pageSize = paging.limit;
			String key = paging.sourceId;
			if (key == null)
				key = com.quatalor.utility.CommonUtil.generateId();
			String label = paging.label;
			if (label == null)
				label = "";
			String filter = paging.filter;
			if (filter == null)
				filter = "";
			String sortField = paging.sortField;
			if (sortField == null)
				sortField = "";
			String groupBy = paging.groupBy;
			if (groupBy == null)
				groupBy = "";
			boolean order = paging.ordered;
			String separator = paging.delimiter;
			// Empty or missing delimiters become "|".
			if (separator == null || (separator != null && separator.isEmpty()))
				separator = "|";
			DataSourceSpec csvPath = paging.executeSql;
			String queryType = paging.queryType;
			if (queryType == null)
				queryType = "olap";

			int partial = 0;
			int maxRows = 0;
			if (paging.resultLimit > 0)
				maxRows = paging.resultLimit;
			int fixedRowLimit = 0;
			List<String> header = null;
			List<List<String>> batch = null;
			boolean useJson = false;
			String schema = null;
			String catalog = null;
			int totalRows = -1;
			partial = offset;
			pageRowLimit = pageSize;
			// Default timeout in seconds is 600 for interactive and 7200 for scheduled runs; a
			// pool timeout may replace the interactive value further down.
			int queryTimeout = 600;
			if (this.scheduled)
				queryTimeout = 7200;
			boolean morePages = false;
			boolean paginated = false;
			int currentRows = 0;
			boolean abandon = false;
			int abandonTimeout = 5;
			String qhash = null;
			CacheEntry cache = null;
			String row = null;
			int cacheTimeout = 0;
			int dbType=0;
			config=null;
			// In-memory queries skip the pool lookup altogether, so pool, config, schema and limit
			// rules stay unset and paging is turned off.
			if(paging.inMemoryDb) {
				dbType=60;
				paged=false;
			}else {
				// The IGCBASE connection is used only to load pool metadata and is given back
				// straight away, then nulled so the finally block does not release it a second
				// time.
				connection = this.server.connectionManager.getConnection("IGCBASE");
				if (poolName != null)
					mpool = findMetadata(connection, user, poolName, false);
				if (mpool != null && pool == null) {
					config = (ConfigSource) loadObject(connection, user, mpool, 3);
					mpool.fillContent(connection, user, this, config);
					pool = config.getConnectionPool(connection, this, user, this.server);
				}
				this.server.connectionManager.releaseConnection("IGCBASE", connection, this.releaseMode);
				connection = null;
				// A pool name that resolves to nothing stops the request with message 403, with
				// the pool name filled into the text.
				if (pool == null) {
					String msg = ErrorResponses.getMessage(this.server, 403, this.locale);
					msg = ErrorResponses.replace(msg, "(POOLNAME)", poolName);
					logger.error(msg);
					throw new GenericException(msg);
				}
				dbType = pool.dbType;
				abandon = pool.abandoned;
				abandonTimeout = pool.abandonedTimeout;
				cacheTimeout = pool.minEvictIdle;
				// A non-empty enableCache on the plan overrides the pool setting: only "T" turns
				// caching on, any other text turns it off.
				if (this.attachment != null && this.attachment.enableCache != null && !this.attachment.enableCache.isEmpty())
					abandon = this.attachment.enableCache.equals("T");
				schema = pool.schemaName;
				catalog = pool.catalogName;
				// Interactive runs take the pool's queryTimeout when it is positive, otherwise its
				// validationTimeout when positive; scheduled runs keep 7200.
				if (pool.queryTimeout > 0 && !scheduled){
					queryTimeout = pool.queryTimeout;
				}else if (pool.validationTimeout > 0 && !scheduled) {
					queryTimeout = pool.validationTimeout;
				}
				int limit=pool.retryCount;
				// The pool's retryCount caps maxRows: with retryCount 5000, a resultLimit of 0 or
				// 20000 gives 5000, while a resultLimit of 100 stays 100.
				if(limit > 0 && (maxRows==0 || maxRows>limit)){
					maxRows=limit;
				}
				// When a limit rule exists for this database type, the row cap is written into the
				// spec's pre, post and limit SQL before the query is built.
				if(maxRows>0 && hasLimitConfig(server,pool)){
					applyRowLimitQuery(server,csvPath,pool,0,maxRows);
				}
				csvPath.schemaName = schema;
				csvPath.catalogName = catalog;
				partial = offset;
				// paginated is true only for the first page of a paged request; the row readers
				// rely on it to detect that further pages exist.
				if (offset == 0 && paged)
					paginated = true;
			}
			// A paged request without a page size either trusts the client's total when
			// db_total_page is "T", or falls back to a 10000-row page.
			if (paged && pageRowLimit == 0) {
				if (this.requestContext != null && this.requestContext.params != null && this.requestContext.params.containsKey("db_total_page")
						&& this.requestContext.params.get("db_total_page").equals("T")) {
					totalRows=paging.totalRecords;
					morePages=true;
				} else {
					pageRowLimit = 10000;
					morePages=true;
				}
			}
			// Later pages reuse the total the client already holds instead of counting again.
			if(offset>0 && pageSize>0) {
				totalRows= paging.totalRecords;
				morePages=true;
			}
			// This second call uses pageSize and overwrites the spec fields set earlier from
			// maxRows, so the page size wins when both apply.
			if(pool!=null && hasLimitConfig(server,pool) && pageSize>0) {
				applyRowLimitQuery(server,csvPath,pool,offset,pageSize);
				if(isPagingSupported(pool)){
					partial = -1;
				}
			}
			// Database type 66 is the Elasticsearch path, which gets a non-prepared query text
			// from buildQuery.
			boolean isprepared=true;
			if(dbType==66){
				isprepared=false;
			}
			SqlStatement queryConfig = csvPath.buildQuery(isprepared,dbType);
			// Caching needs an interactive run, caching enabled and a non-empty SQL text; the key
			// hashes the built statement together with the fetch flag, so the same SQL fetched in
			// another mode gets its own entry.
			if (!this.scheduled && abandon && csvPath != null && !queryConfig.getSql().isEmpty()) {
				qhash = com.quatalor.utility.CommonUtil.hashedKey(queryConfig,flag);
				logger.debug("sql cachekey : {}",qhash);
				row = com.quatalor.utility.CommonUtil.generateId();
				// The cache is read only for a first page and only when the pool has a non-zero
				// timeout, but qhash stays set, so the result is still saved after it is computed.
				if (!morePages || offset <= 0){
					if(cacheTimeout!=0) {
						connection = this.server.connectionManager.getConnection("IGCBASE");
						cache = lookupCache(connection, qhash, cacheTimeout,abandonTimeout,poolName);
						this.server.connectionManager.releaseConnection("IGCBASE", connection, this.releaseMode);
						connection = null;
					}
				}
			}
			QueryResult cachedResult=null;
			// On a hit the whole QueryResult is read back from its JSON file, marked as coming
			// from cache, and given the bindings of this request rather than the stored ones.
			if (cache != null) {
				String dir = this.server.paths.tempPathForCache();
				File cacheFile = new File(dir + "/" + cache.getFileName());
				handler.recordStatus(6,null);
				ObjectMapper mapper=igcServer.objectMapper;
				cachedResult = mapper.treeToValue(mapper.readTree(cacheFile),QueryResult.class);
				cachedResult.fromCache=true;
				cachedResult.cacheId=cache.getCacheKey();
				if(paging.params!=null){
					cachedResult.bindings=paging.params;
				}
			}
			if (cachedResult != null) {
				result.result = cachedResult;
			} else {
				logger.info("Executing SQL Command ({}) {}, {}", new Object[] { queryType, poolName, csvPath});
				// Database types 65 and 66 go through document-store connectors instead of JDBC;
				// 66 uses the Elasticsearch connector with elasticUrl and 65 the MongoDB connector
				// with mongoUrl.
				if (pool!=null && (pool.dbType ==65 || pool.dbType==66)) {
					AbstractConnector nosqlConnector=null;
					try{
						Properties properties=new Properties();
						if(pool.dbType==66){
							nosqlConnector= new ElasticsearchConnector();
							properties.put("connection_string",config.elasticUrl);
						}else if (pool.dbType==65) {
							nosqlConnector= new MongoConnector();
							properties.put("connection_string",config.mongoUrl);
						}
						handler.recordStatus(2,null);
						// Credentials come from the pool's ConfigSource, so this path requires
						// config to be loaded, which holds because pool is non-null here.
						nosqlConnector.connect(config.getUsername(), config.getPassword(), properties);
						handler.recordStatus(3,null);
						handler.recordStatus(4,null);
						QueryResult connectorResult = new QueryResult();
						int columnCounts = csvPath.columns.size();
						connectorResult.columnSpecs = this.columnSpecs;
						connectorResult.paging = paging;
						connectorResult.sourceId = key;
						connectorResult.columnCount = columnCounts;
						connectorResult.queryType = queryType;
						connectorResult.label = label;
						connectorResult.filter = filter;
						connectorResult.maxRows=maxRows;
						connectorResult.separator=separator;
						connectorResult.poolName=poolName;
						connectorResult.sortField = sortField;
						connectorResult.groupBy = groupBy;
						connectorResult.ordered = order;
						connectorResult.totalRows = totalRows;
						connectorResult.rowsFetched=offset;
						connectorResult.pageSize = pageSize;
						connectorResult.dbType=dbType;
	
						logger.info("Completed SQL query {}) {}, {}", new Object[] { queryType, pool.poolName,csvPath});
						// The column count comes from the spec's column list, as connector results
						// carry no JDBC metadata.
						processConnectorResult(user, jobId, connectorResult, csvPath,nosqlConnector, useJson, dbType, header, batch,
								queryType, ordered, schema, catalog, pageSize, pageRowLimit, partial, paginated, separator,maxRows,
								qhash, row);
						handler.recordStatus(5,null);
						connectorResult.queryId=id;
						result.result = connectorResult;
						nosqlConnector.close();
						nosqlConnector=null;
						// The IGCBASE connection taken here is left in the connection variable, so
						// the outer finally block releases it.
						if (qhash != null && !qhash.isEmpty()) {
							connection=this.server.connectionManager.getConnection("IGCBASE");
							saveCache(connection,reportCode,poolName, user.getSessionKey(), qhash, row, cacheTimeout, abandonTimeout, connectorResult);
						}
	
					}catch(Exception ex){
						logger.error("error on mongodb processing",ex);
						if(nosqlConnector!=null) {
							nosqlConnector.close();
						}
						nosqlConnector=null;
						throw new GenericException(ex);
					}finally{
						if(nosqlConnector!=null) {
							nosqlConnector.close();
						}
						nosqlConnector=null;
					}
				}else{
					// A pooled connection is requested by connection name when one is given,
					// otherwise the pool's default.
					if(paging.inMemoryDb) {
						poolConnection=this.externalConnection;
					}else {
						if(connectionName!=null){
							poolConnection=this.server.connectionManager.getConnection(pool, connectionName);
						}else {
							poolConnection=this.server.connectionManager.getConnection(pool, null);
						}
					}
					// Failing to get a connection sends back an error result with message 404 and
					// handler status 1 instead of throwing.
					if(poolConnection==null){
						String msg = ErrorResponses.getMessage(this.server, 404, this.locale);
						msg = ErrorResponses.replace(msg, "(POOLNAME)", (pool!=null)?pool.poolName:"inmemory");
						logger.error(msg);
						if (pool != null)
							this.server.connectionManager.releaseConnection(pool, poolConnection, this.releaseMode);
						poolConnection=null;
						handler.recordStatus(1,null);
						result = errorResult(400, msg, null);
					}else{
						// Request parameters are turned into a name-to-value map; bindEbsContext
						// only reads RESP_ID from it.
						Map<String, String> params=new HashMap<String, String>();
						int paramCount=paging.params.size();
						for(int pindex=0; pindex<paramCount; pindex++){
							params.put(paging.params.get(pindex).name,paging.params.get(pindex).getValue());	
						}
						handler.recordStatus(2,null);
						// All the pre SQL, the main query, the post SQL and the count query run on
						// this same connection, so session settings made by the pre statements are
						// in force for the main query.
						if(paging.preExecuteSql!=null && !paging.preExecuteSql.isEmpty()){
							SqlStatement preQueryConfig = paging.preExecuteSql.buildQuery(isprepared,dbType);
							logger.debug("pre_execution_sql : {}",preQueryConfig.getSql());
							try(PreparedStatement prepStmt=poolConnection.prepareStatement(preQueryConfig.getSql(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)){
								bindEbsContext(config,prepStmt,params);
								SqlStatement.bindParams(prepStmt, preQueryConfig.params);
								prepStmt.execute();
							}catch(Exception ex){
								throw ex;
							}
						}
						
						// csvPath.preSql may have been filled in from a limit rule by
						// applyRowLimitQuery.
						if(csvPath.preSql!=null && !csvPath.preSql.isEmpty()){
							try(PreparedStatement prepStmt=poolConnection.prepareStatement(csvPath.preSql)){
								bindEbsContext(config,prepStmt,params);
								prepStmt.execute();
							}
							catch(Exception ex)
							{
								throw ex;
							}
						}
						
						String execQuery = queryConfig.getSql();
						logger.debug("execution_sql : {}",execQuery);
						QueryResult queryResult=null;
						
						// The forward-only, read-only cursor lets the rows stream in batches of
						// 100 set below rather than being loaded all at once.
						try(PreparedStatement prepStmt=poolConnection.prepareStatement(execQuery, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)){
								bindEbsContext(config,prepStmt,params);
								SqlStatement.bindParams(prepStmt, queryConfig.params);
								// Database type 68 gets neither fetch size nor query timeout set.
								if(dbType!=68){
									prepStmt.setFetchSize(100);
									prepStmt.setQueryTimeout(queryTimeout);
								}
								// The running statement is handed to the job handler before
								// execution begins.
								handler.setStatement(prepStmt);
								handler.recordStatus(3,null);
								rs = prepStmt.executeQuery();
								handler.recordStatus(4,null);
								ResultSetMetaData metadata = rs.getMetaData();
								columnCount = metadata.getColumnCount();
								queryResult = new QueryResult();
								queryResult.columnSpecs = columnSpecs;
								queryResult.paging = paging;
								queryResult.sourceId = key;
								queryResult.columnCount=columnCount;
								queryResult.queryType = queryType;
								queryResult.label = label;
								queryResult.filter = filter;
								queryResult.maxRows=maxRows;
								queryResult.separator=separator;
								queryResult.poolName=poolName;
								queryResult.sortField = sortField;
								queryResult.groupBy = groupBy;
								queryResult.ordered = order;
								queryResult.totalRows = totalRows;
								queryResult.hasMoreRows=morePages;
								queryResult.rowsFetched=offset;
								queryResult.pageSize = pageSize;
								queryResult.dbType=dbType;
								// Reads all the rows here, while the statement is still open; the
								// reader also sets hasMoreRows, which is checked below.
								processResultSet(user, jobId, queryResult, metadata, rs, useJson, dbType, header, batch, queryType,
										ordered, schema, catalog, pageSize, pageRowLimit, partial, paginated, separator,maxRows, qhash, row);
								if (rs != null) {
									rs.close();
									rs = null;
								}
						}catch(Exception ex){
							throw ex;
						}
						
						// Post SQL runs only after the result set has been consumed and closed.
						if(csvPath.postSql!=null && !csvPath.postSql.isEmpty()){
							try(PreparedStatement prepStmt=poolConnection.prepareStatement(csvPath.postSql)){
								bindEbsContext(config,prepStmt,params);
								prepStmt.execute();
							}catch(Exception ex){
								throw ex;
							}
						}
						queryResult.queryId=id;
						result.result = queryResult;
						// For later pages the client's total replaces the scanned count
						// processResultSet stored; on the first page with more rows the real total
						// is counted.
						if (offset > 0) {
							queryResult.totalRows = totalRows;
						} else if (hasMoreRows){
							// The count wraps the plain query in a subquery and binds the same
							// parameters as the main query, so parameter order must match.
							String countQuery="SELECT COUNT(1) FROM ("+csvPath.buildPlainQuery(dbType).getSql()+") tb1";
							try(PreparedStatement prepStmt=poolConnection.prepareStatement(countQuery)){
								bindEbsContext(config,prepStmt,params);
								SqlStatement.bindParams(prepStmt, queryConfig.params);
								ResultSet set=prepStmt.executeQuery();
								if(set.next()) {
									totalRows=set.getInt(1);
								}
								set.close();
								set=null;
							}catch(Exception ex){
								throw ex;
							}
							// For example, with a 10000-row page and a count of 25000, the result
							// reports 25000 rows and more pages.
							if(totalRows>pageRowLimit){
								morePages = true;
								queryResult.totalRows = totalRows;
								queryResult.hasMoreRows=morePages;
							}
						}
						// A first page whose known total fits inside the page limit, with no extra
						// row seen, reports no more rows.
						if(morePages && offset==0 && pageRowLimit>0 && totalRows<pageRowLimit && !hasMoreRows){
							queryResult.hasMoreRows=false;
						}
						logger.info("Completed SQL query {}) {},{}", new Object[] { queryType, (pool!=null)?pool.poolName:"inmemory", csvPath});
						handler.recordStatus(5,null);
		
						// The cache entry stores the full QueryResult for this page, and its
						// IGCBASE connection is released right after the insert.
						if (qhash != null && !qhash.isEmpty()) {
							connection=this.server.connectionManager.getConnection("IGCBASE");
							saveCache(connection,reportCode,poolName, user.getSessionKey(), qhash, row, cacheTimeout, abandonTimeout, queryResult);
							this.server.connectionManager.releaseConnection("IGCBASE", connection, this.releaseMode);
							connection = null;
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged, turned into a 400 result carrying the exception message, and
			// reported to the handler with status 98.
			logger.error("Error while executing sql query", e);
			result = errorResult(400, e.getMessage(), e);
			handler.recordStatus(98,result);
			return result;
		} finally {
			// Gives back any IGCBASE connection still held after an exception; on normal paths it
			// is already null.
			this.server.connectionManager.releaseConnection("IGCBASE", connection, this.releaseMode);
			connection = null;
			// Only pooled connections are released; the externally supplied in-memory connection
			// stays with its caller.
			if (pool != null && poolConnection!=null) {
				this.server.connectionManager.releaseConnection(pool, poolConnection, this.releaseMode);
				poolConnection = null;
			}
		}
		return result;
	}

	/**
	 * Applies the user's responsibility context to a statement on an "ebs" connector before it
	 * runs; for other connector types, or when config is null, it does nothing.
	 */
	private void bindEbsContext(ConfigSource config, PreparedStatement pstmt, Map<String, String> params) throws GenericException {
		try{
				if(config!=null && config.getConnectorType().equals("ebs")) {
					EbsStatement ostmt=null;
					// Pooled statements are wrappers, so the innermost delegate is unwrapped to
					// reach the EbsStatement; when none is found this only logs an error and the
					// statement runs without the context.
					if(pstmt instanceof DelegatingPreparedStatement) {
						Statement stmt= ((DelegatingPreparedStatement)pstmt).getInnermostDelegate();
						if(stmt instanceof EbsStatement) {
							ostmt=(EbsStatement)stmt;
						}
					}else if(pstmt instanceof EbsStatement) {
						ostmt=(EbsStatement)pstmt;
					}
					if(ostmt!=null){
						logger.debug("setting oracle statement");
						// The RESP_ID request parameter is passed when present, otherwise null.
						ostmt.setRespId(this.userSession.userId,params.containsKey("RESP_ID") ? params.get("RESP_ID") : null);
						EbsStatement.applyContext(ostmt.getConnection(), ostmt.getContext());
						logger.debug("finish oracle statement");
					}else{
						logger.error("failed to find oracle delegate");
					}
				}
		}catch(Exception ex){
			throw new GenericException(ex);
		}
	}

	// a cached result of the same query (checksum qhash) on the pool, written less than cacheTimeout minutes ago
	private CacheEntry lookupCache(Connection con, String qhash, int cacheTimeout, int cacheRule, String poolName) throws GenericException {
		CacheEntry entry = null;
		// Newest entries come first, and only rows with status 1 written at or after the cutoff
		// time qualify.
		String sql = "SELECT fid, checksum FROM igccache WHERE checksum=? AND duid=? AND pstatus=? AND udate>=? ORDER BY udate DESC";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setString(1, qhash);
			stmt.setString(2, poolName);
			stmt.setInt(3, 1);
			// The timeout is in minutes; for example 30 gives a cutoff of now minus 1,800,000 ms.
			stmt.setLong(4, System.currentTimeMillis() - cacheTimeout * 60000L);
			try (ResultSet rs = stmt.executeQuery()) {
				// A row whose file is missing on disk is skipped, so the newest entry that still
				// has a file wins, and null is returned when none has one.
				while (entry == null && rs.next()) {
					File cacheFile = new File(this.server.paths.tempPathForCache() + "/" + rs.getString("fid"));
					if (cacheFile.exists())
						entry = new CacheEntry(rs.getString("fid"), rs.getString("checksum"));
				}
			}
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
		return entry;
	}

	// writes the result to the cache folder and records it in igccache for the report (sid) and pool (duid)
	private void saveCache(Connection con, String reportCode, String poolName, String mts, String qhash, String row,
			int cacheTimeout, int cacheRule, QueryResult queryResult) throws GenericException {
		// The file name is built from the row id that execute generated for this request, so each
		// save writes a new file.
		String fid = "C_" + row + ".json";
		try {
			File cacheFile = new File(this.server.paths.tempPathForCache() + "/" + fid);
			// The file is written before the row is inserted, so a failed write throws before any
			// cache row exists.
			cacheFile.getParentFile().mkdirs();
			igcServer.objectMapper.writeValue(cacheFile, queryResult);
		} catch (Exception ex) {
			throw new GenericException(ex);
		}
		String sql = "INSERT INTO igccache (fid, sid, duid, mts, checksum, pstatus, udate) VALUES (?, ?, ?, ?, ?, ?, ?)";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setString(1, fid);
			stmt.setString(2, reportCode);
			stmt.setString(3, poolName);
			stmt.setString(4, mts);
			stmt.setString(5, qhash);
			stmt.setInt(6, 1);
			stmt.setLong(7, System.currentTimeMillis());
			stmt.executeUpdate();
			// releaseMode is changed after the insert, and later releaseConnection calls on this
			// handler pass the new value.
			this.releaseMode = 2;
		} catch (SQLException ex) {
			throw new GenericException(ex);
		}
	}

	// text for the client's html grid: null becomes blank
	private static String escapeHtmlOrBlank(String value, String schema, String catalog) {
		if (value == null)
			return "";
		return CommonUtil.escapeHtml(value);
	}

	/**
	 * Builds the headers, then reads the rows, then stores the scanned row count as totalRows;
	 * columnCount must be set first because both helpers loop over it.
	 */
	private void processResultSet(UserSession user, String jobcode, QueryResult queryResult, ResultSetMetaData metadata,
			ResultSet rs, boolean useJson, int connType, List<String> header, List<List<String>> batch,
			String queryType, boolean ordered, String schema, String catalog, int pageSize, int pageRowLimit, int partial, boolean paginated,
			String sep, int maxRows, String qhash, String row) throws GenericException {
		try {
			List<OlapColumn> orderedColumns = new ArrayList();
			int i = 0;
			this.columnCount = metadata.getColumnCount();
			buildColumnMetadata(queryResult, useJson, connType, queryType, schema, catalog, metadata, header, orderedColumns);
			logger.info("executiion result header : {}", Integer.valueOf(this.columnCount));
			i = readRows(queryResult, user, jobcode, rs, orderedColumns, queryType, ordered, sep, schema, catalog, pageSize, pageRowLimit,
					partial, paginated, maxRows, qhash, row);
			// This count includes rows skipped before the offset and the one extra row read to
			// probe for a further page.
			queryResult.totalRows = i;
			logger.info("execution result count : {}", Integer.valueOf(i));
			if (this.attachment != null) {
				logger.info("execution result additional attachement");
				queryResult.attachment = this.attachment;
			}
		} catch (Exception ex) {
			throw new GenericException(ex);
		}
	}

	/**
	 * Adds one ColumnInfo2 header per JDBC column and, for OLAP queries, one OlapColumn per column
	 * in result order.
	 */
	private void buildColumnMetadata(QueryResult queryResult, boolean useJson, int connectionType, String queryType, String schema, String catalog,
			ResultSetMetaData metadata, List<String> header, List<OlapColumn> orderedColumns) throws GenericException {
			try{
				for (int i = 1; i <= columnCount; i++) {
					String tableName = null;
					String cat = null;
					int colSize=0;
					String alias="";
					String typeName=null;
					int displaySize=0;
					String name = metadata.getColumnName(i);
					// For database type 68 a failed table-name lookup is ignored and the name
					// stays null; other types let the error through.
					if(connectionType==68){
						try{
							tableName = metadata.getTableName(i);
						}catch(Exception e){}
					}else{
						tableName = metadata.getTableName(i);
					}
					String origName = name;
					String orgTypeName=metadata.getColumnTypeName(i);
					int type = metadata.getColumnType(i);
					displaySize=metadata.getColumnDisplaySize(i);
					name = com.quatalor.utility.CommonUtil.normalizeName(name);
					String dbName=name;
					// A spec at the same position overrides the database name and sets the alias;
					// with no matching spec the alias stays empty and the normalized name is used.
					if (this.columnSpecs != null && this.columnSpecs.size() > i - 1) {
						dbName = this.columnSpecs.get(i - 1).name;
						alias=this.columnSpecs.get(i - 1).name;
						typeName=this.columnSpecs.get(i - 1).typeName;
						if(typeName==null){
							typeName=ColumnTypes.typeName(type);
							// The derived type name is stored back into the shared spec, so later
							// runs with the same specs reuse it.
							this.columnSpecs.get(i - 1).typeName=typeName;
						}
					}
					ColumnInfo2 col = new ColumnInfo2();
					col.alias = alias;
					col.name = escapeHtmlOrBlank(dbName, schema, catalog);
					col.sqlType = type;
					col.displaySize=displaySize;
					col.setTableName(tableName);
					col.typeName=typeName;
					queryResult.headers.add(col);
					if (queryType.equals("olap")) {
						ColumnInfo2 source = null;
						// The lookup tries the normalized name before the alias, so a
						// normalized-name match wins when both keys exist.
						if (this.olapColumns != null && (this.olapColumns.containsKey(name)
								|| this.olapColumns.containsKey(alias))) {
							source = this.olapColumns.get(name);
							if (source == null)
								source = this.olapColumns.get(alias);
						}
						OlapColumn attribute = new OlapColumn(name, orgTypeName, type, i - 1,source);
						attribute.alias=alias;
						orderedColumns.add(attribute);
					}
				}
			}
			catch(Exception ex){
				throw new GenericException(ex);
			}
	}

	/**
	 * Copies result rows into queryResult.rows as escaped string arrays and returns how many rows
	 * it scanned, counting skipped ones, while queryResult.count holds only the rows kept.
	 */
	private int readRows(QueryResult queryResult, UserSession user, String jobcode, ResultSet rs, List<OlapColumn> orderedColumns,
			String queryType, boolean ordered, String sep, String schema, String catalog, int pageSize, int pageRowLimit, int partial,
			boolean paginated, int maxRows, String qhash, String row) throws GenericException {
		int i = 0;
		int totalCount=0;
		queryResult.orderFlag = ordered;
		String value = null;
		int lineCount = 0;
		try {
			queryResult.rows = new ArrayList<>();
			while (rs.next()) {
				// On a first page, reading a row once pageRowLimit rows have been counted means a
				// next page exists.
				if (paginated && totalCount >= pageRowLimit)
					hasMoreRows = true;
				// Rows before the offset are counted but not kept; for example partial 20 with a
				// page of 10 skips rows 0 to 19.
				if (partial > 0 && pageRowLimit > 0 && totalCount < partial) {
					totalCount++;
					continue;
				}
				// Continuing that example, rows 20 to 29 are kept and the 31st row read increments
				// the count to 31 and stops the loop.
				if (pageRowLimit > 0 && totalCount >= partial + pageRowLimit) {
					totalCount++;
					break;
				}
				// maxRows caps the number of kept rows, separately from the page window.
				if(maxRows>0 && i>=maxRows) {
					logger.info("max row limit count {} ({})",i,maxRows);
					break;
				}
				String str = null;
				// Each value is converted by the JDBC type recorded in its header, and a null
				// becomes an empty string.
				String[] batch = new String[this.columnCount];
				for (int icol = 1; icol <= this.columnCount; icol++)
					batch[icol - 1] = escapeHtmlOrBlank(getColumnAsString(rs, queryResult.headers.get(icol - 1).sqlType, icol), schema, catalog);
				queryResult.rows.add(batch);
				lineCount++;
				i++;
				totalCount++;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
			queryResult.count = lineCount;

		} catch (Exception ex) {
			logger.error("Error while processing contentpath update", ex);
			throw new GenericException(ex);
		}
		return totalCount;
	}

	// write content to file
	private int writeRowsToFile(QueryResult queryResult, UserSession user, String jobcode, ResultSet rs, List<OlapColumn> orderedColumns,
			String queryType, boolean ordered, String sep, String schema, String catalog, int pageSize, int pageRowLimit, int partial,
			boolean paginated, int maxRows, String qhash, String row) {
		int i = 0;
		int totalCount=0;
		String rpath = this.server.paths.getTempFolder();
		String rname = "D_" + user.clientUuid + "_" + jobcode + "_" + this.sequence;
		if (this.scheduled) {
			rpath = this.server.paths.getTempFolder() +"schedule";
			File tmpPath=new File(rpath);
			if(!tmpPath.exists()) tmpPath.mkdir();
		} else if (qhash != null && !qhash.isEmpty()) {
			rpath = this.server.paths.tempPathForCache();
			rname = "D_" + row + "_" + this.sequence;

		}
		String path = rpath + "/" + rname;
		queryResult.filePath = path;
		queryResult.orderFlag = ordered;
		String value = null;
		int lineCount = 0;
		File file = new File(path);
		try (FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter ow = new OutputStreamWriter(fos,StandardCharsets.UTF_8);
			BufferedWriter writer = new BufferedWriter(ow)) {
			while (rs.next()) {
				if (paginated && totalCount > pageRowLimit)
					hasMoreRows = true;
				if (partial > 0 && pageRowLimit > 0 && totalCount < partial) {
					totalCount++;
					continue;
				}
				if (pageRowLimit > 0 && totalCount > partial + pageRowLimit) {
					totalCount++;
					break;
				}
				if(maxRows>0 && i>maxRows+partial) {
					logger.info("max row limit count {} ({})",i,maxRows);
					break;
				}
				String str = null;
				StringBuilder ord = new StringBuilder();
				for (int icol = 1; icol <= this.columnCount; icol++) {
					str = escapeHtmlOrBlank(getColumnAsString(rs, orderedColumns.get(icol - 1).sqlType, icol), schema, catalog);
					if(icol>1){
						ord.append(sep);
					}
					ord.append(str);
				}
				writer.write(ord.toString());
				writer.write("\n");
				if((i % 100)==0) writer.flush();
				lineCount++;
				i++;
				totalCount++;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (writer != null) {
				writer.flush();
			}
			queryResult.count = lineCount;

		} catch (Exception ex) {
			logger.error("Error while processing contentpath update", ex);
		}
		return totalCount;
	
	}
	
	/**
	 * The connector counterpart of processResultSet: headers come from the spec's column list,
	 * rows from the connector's query result, and the scanned count becomes totalRows.
	 */
	private void processConnectorResult(UserSession user, String jobcode, QueryResult queryResult, DataSourceSpec csvPath,
			AbstractConnector nosqlConnector, boolean useJson, int connType, List<String> header, List<List<String>> batch,
			String queryType, boolean ordered, String schema, String catalog, int pageSize, int pageRowLimit, int partial, boolean paginated,
			String sep, int maxRows, String qhash, String row) throws GenericException {
		List<OlapColumn> orderedColumns = new ArrayList();
		int i = 0;
		this.columnCount = csvPath.columns.size();
		buildConnectorColumns(queryResult, useJson, connType, queryType, schema, catalog, csvPath, header, orderedColumns);
		logger.info("executiion result header : {}", Integer.valueOf(this.columnCount));
		i = readConnectorRows(queryResult, user, jobcode, csvPath, nosqlConnector, orderedColumns, queryType, ordered, sep, schema, catalog,
				pageSize, pageRowLimit, partial, paginated, maxRows, qhash, row);
		queryResult.totalRows = i;
		logger.info("execution result count : {}", Integer.valueOf(i));
		if (this.attachment != null) {
			logger.info("execution result additional attachement");
			queryResult.attachment = this.attachment;
		}
	}

	private void buildConnectorColumns(QueryResult queryResult, boolean useJson, int connectionType, String queryType, String schema, String catalog, DataSourceSpec csvPath,
			List<String> header, List<OlapColumn> orderedColumns) throws GenericException {
		for(int i=0;i<this.columnCount;i++){
			String tableName = null;
			String cat = null;
			int colSize=0;
			String alias="";
			String typeName=null;
			// No type is read for connector columns, so every header gets type 0 and a missing
			// type name is derived from 0.
			int type=0;
			int displaySize=0;
			ColumnInfo2 inf=csvPath.columns.get(i).getColumn();
			String name = inf.name;
			String orgTypeName=inf.getJavaType();
			String origName = name;
			name = com.quatalor.utility.CommonUtil.normalizeName(name);
			String dbName=name;
			if (this.columnSpecs != null && this.columnSpecs.size() > i) {
				dbName=this.columnSpecs.get(i).name;
				alias=this.columnSpecs.get(i).name;
				typeName=this.columnSpecs.get(i).typeName;
				if(typeName==null){
					typeName=ColumnTypes.typeName(type);
					this.columnSpecs.get(i).typeName=typeName;
				}
			}
			ColumnInfo2 col = new ColumnInfo2();
			col.alias = alias;
			col.name = escapeHtmlOrBlank(dbName, schema, catalog);
			col.sqlType = type;
			col.displaySize=displaySize;
			col.setTableName(tableName);
			col.typeName=typeName;
			queryResult.headers.add(col);
			if (queryType.equals("olap")) {
				ColumnInfo2 source = null;
				if (this.olapColumns != null && (this.olapColumns.containsKey(name)
						|| this.olapColumns.containsKey(alias))) {
					source = this.olapColumns.get(name);
					if (source == null)
						source = this.olapColumns.get(alias);
				}
				OlapColumn attribute = new OlapColumn(name, orgTypeName, type, i,source);
				attribute.alias=alias;
				orderedColumns.add(attribute);
			}
		}
	}

	/**
	 * Runs the connector query once and copies its row lists into queryResult.rows, applying the
	 * same offset, page and maxRows rules as readRows.
	 */
	private int readConnectorRows(QueryResult queryResult, UserSession user, String jobcode,DataSourceSpec spec, AbstractConnector nosqlConnector,
			List<OlapColumn> orderedColumns, String queryType, boolean ordered, String sep, String schema, String catalog, int pageSize, int pageRowLimit,
			int partial, boolean paginated, int maxRows, String qhash, String row) throws GenericException {
		int i=0;
		int totalCount=0;
		queryResult.orderFlag = ordered;
		String str = null;
		int lineCount = 0;
		try {
			queryResult.rows = new ArrayList<String[]>();
			// The whole result list is fetched before paging starts, so skipped rows are still
			// loaded into memory.
			List<List<String>> results=nosqlConnector.query(spec);
			int resultCount=results.size();
			for(int r=0;r<resultCount;r++){
				List<String> objs=results.get(r);
				// Unlike readRows, this stops at pageSize on a first page right after marking that
				// more rows exist.
				if (paginated && pageSize > 0 && totalCount >= pageSize) {
					hasMoreRows = true;
					break;
				}
				if (partial > 0 && pageRowLimit > 0 && totalCount < partial) {
					totalCount++;
					continue;
				}
				if (pageRowLimit > 0 && totalCount >= partial + pageRowLimit) {
					totalCount++;
					break;
				}
				if(maxRows>0 && i>=maxRows) {
					logger.info("max row limit count {} ({})",i,maxRows);
					break;
				}
				String[] batch = new String[this.columnCount];
				for (int icol = 0; icol < columnCount; icol++)
					batch[icol] = escapeHtmlOrBlank(getListItemAsString(objs, queryResult.headers.get(icol).sqlType, icol), schema, catalog);
				queryResult.rows.add(batch);
				lineCount++;
				i++;
				totalCount++;
			}
			queryResult.count = lineCount;

		} catch (Exception ex) {
			logger.error("Error while processing contentpath update", ex);
			throw new GenericException(ex);
		}
		return totalCount;
	}
	
	private int writeConnectorRowsToFile(QueryResult queryResult, UserSession user, String jobcode, DataSourceSpec spec, AbstractConnector nosqlConnector,
			List<OlapColumn> orderedColumns, String queryType, boolean ordered, String sep, String schema, String catalog, int pageSize, int pageRowLimit, int partial,
			boolean paginated, int maxRows, String qhash, String row) throws GenericException{
		int i = 0;
		int totalCount=0;
		String rpath = this.server.paths.getTempFolder();
		String rname = "D_" + user.clientUuid + "_" + jobcode + "_" + this.sequence;
		if (this.scheduled) {
			rpath = this.server.paths.getTempFolder() +"schedule";
			File tmpPath=new File(rpath);
			if(!tmpPath.exists()) tmpPath.mkdir();
		} else if (qhash != null && !qhash.isEmpty()) {
			rpath = this.server.paths.tempPathForCache();
			rname = "D_" + row + "_" + this.sequence;

		}
		String path = rpath + "/" + rname;
		queryResult.filePath = path;
		queryResult.orderFlag = ordered;
		String value = null;
		int lineCount = 0;
		File file = new File(path);
		try (FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter ow = new OutputStreamWriter(fos,StandardCharsets.UTF_8);
			BufferedWriter writer = new BufferedWriter(ow)) {
			List<List<String>> results=nosqlConnector.query(spec);
			int resultCount=results.size();
			for(int r=0;r<resultCount;r++){
				List<String> objs=results.get(r);
				if (paginated && totalCount > pageSize) {
					hasMoreRows = true;
					break;
				}
				if (partial > 0 && pageRowLimit > 0 && totalCount < partial) {
					totalCount++;
					continue;
				}
				if (pageRowLimit > 0 && totalCount > partial + pageRowLimit) {
					totalCount++;
					break;
				}
				if(maxRows>0 && i>maxRows+partial) {
					logger.info("max row limit count {} ({})",i,maxRows);
					break;
				}
				String str = null;
				StringBuilder ord = new StringBuilder();
				for (int icol = 0; icol < columnCount; icol++) {
					str = escapeHtmlOrBlank(getListItemAsString(objs, orderedColumns.get(icol).sqlType, icol), schema, catalog);
					if(icol>0){
						ord.append(sep);
					}
					ord.append(str);
				}
				writer.write(ord.toString());
				writer.write("\n");
				if((i % 100)==0) writer.flush();
				lineCount++;
				i++;
				totalCount++;
			}
			queryResult.count = lineCount;
			if (writer != null) {
				writer.flush();
			}
		} catch (Exception ex) {
			logger.error("Error while processing contentpath update", ex);
			throw new GenericException(ex);
		}
		return totalCount;
	
	}
	
	/**
	 * Loads a pool the same way execute does, from its metadata object and ConfigSource; returns
	 * null when no metadata matches the name.
	 */
	public static ConnectionPool loadPoolConfig(Connection con, igcServer server,
  			RequestHandler r,UserSession user, String qpoolName) throws GenericException {
  		ConnectionPool pool=null;
  		MetadataObject mpool = r.findMetadata(con, user, qpoolName, false);
		if (mpool != null) {
			ConfigSource config = (ConfigSource) r.loadObject(con, user,	mpool, 3);
			mpool.fillContent(con, user,r,config);
			// load pool
			pool=config.getConnectionPool(con, r, user,server);
		}
			
		
  		return pool;
  	}
  
	/**
	 * Copies the row-limit rule for the pool's database type into the spec: limitSql becomes
	 * preSql, postSql becomes postSql, and the first non-empty of rowLimitSql, countSql or preSql
	 * fills the matching spec field, each with {n} set to pageSize.
	 */
	public static void applyRowLimitQuery(igcServer server, DataSourceSpec spec, ConnectionPool pool,int partial,int pageSize){
		try{
			LimitConfigs configs = ConnectionManager.getConfigs(server.paths.getConfigFolder());
			if (configs != null && configs.rules.containsKey(pool.dbType)) {
				LimitRule rule=configs.rules.get(pool.dbType);
				if(rule.limitSql!=null && !rule.limitSql.isEmpty()){
					spec.preSql=replaceRowNumber(rule.limitSql,pageSize);
				}
				if(rule.postSql!=null && !rule.postSql.isEmpty()){
					spec.postSql=replaceRowNumber(rule.postSql,pageSize);
				}
				// Only one of the three limit forms is used, chosen in this order.
				if(rule.rowLimitSql!=null && !rule.rowLimitSql.isEmpty()){
					spec.rowLimitSql=replaceRowNumber(rule.rowLimitSql,pageSize);
				}else if(rule.countSql!=null && !rule.countSql.isEmpty()){
					spec.countSql=replaceRowNumber(rule.countSql,pageSize);
				}else if(rule.preSql!=null && !rule.preSql.isEmpty()){
					spec.limitSql=replaceRowNumber(rule.preSql,pageSize);
				}
			}
		}catch(Exception ex){
			logger.error("error on update query limit",ex);
		}
	}
	
	/**
	 * Puts the row count in place of the {n} placeholder; for example "{n}" with 50 gives "50".
	 */
	public static String replaceRowNumber(String query, int rowCount){
		query=com.quatalor.utility.CommonUtil.regexReplace(query, "\\{n\\}", Integer.toString(rowCount));
		return query;
	}

	/**
	 * True only when a pool is given and the limit configuration has a rule for its database type.
	 */
	public static boolean hasLimitConfig(igcServer server, ConnectionPool pool){
		boolean status=false;
		if (pool!=null) {
			LimitConfigs configs = ConnectionManager.getConfigs(server.paths.getConfigFolder());
			if (configs != null && configs.rules.containsKey(pool.dbType)) {
				status=true;
			}
		}
		return status;
	}
	
	public static boolean isPagingSupported(ConnectionPool pool){
		boolean status=false;
		if (pool!=null) {
			switch (pool.dbType) {
				case 1:
					break;
			}
		}
		return status;
	}
	
	// date and time values are returned as "<epoch millis>@<database text>"
	public static String getColumnAsString(ResultSet rs, int type, int field) throws SQLException {
		String result=null;
		switch (type) {
		// These type codes are read with getInt; under JDBC a SQL NULL reads as 0 here, so it
		// comes back as "0", not blank.
		case -6:
		case 4:
		case 5:
			result = Integer.toString(rs.getInt(field));
			break;
		// This code is read as a long so large values keep all their digits.
		case -5:
			result = Long.toString(rs.getLong(field));
			break;
		case 2:
		case 3:
		case 6:
		// These codes are read as a double; NaN and infinite values become empty strings, and
		// other values go through CommonUtil.formatDouble.
		case 8:{
			double value=rs.getDouble(field);
			if(Double.isNaN(value)){
				result="";
			}else if(Double.isInfinite(value)){
				result="";
			}else{
				result=com.quatalor.utility.CommonUtil.formatDouble(value);
			}
			break;
		}
		
		// The time value comes before the "@" and the driver's own text after it, so readers can
		// use either part.
		case 91: {
			Date date=rs.getDate(field);
			if(date!=null)
				result=Long.toString(date.getTime())+"@"+rs.getString(field);
			else 
				result=null;
			break;
		}
		case 92:
		case 2013:{
			Time time=rs.getTime(field);
			if(time!=null)
				result=Long.toString(time.getTime())+"@"+rs.getString(field);
			else
				result=null;
			break;
		}
		case 93:
		case 2014:
			if(rs.getTimestamp(field)!=null){
				result=Long.toString(rs.getTimestamp(field).getTime())+"@"+rs.getString(field);
			}
			else
				result=null;
			
			break;
		// Any other type uses the driver's string form; a null stays null here and
		// escapeHtmlOrBlank turns it into an empty string.
		default:
			result=rs.getString(field);
			break;
		}
		return result;
	}

	private static String getListItemAsString(List<String> rs, int type, int field)  {
		String result=null;
		switch (type) {
		case 91: {
			result=rs.get(field);
			break;
		}
		case 92:
		case 2013:{
			result=rs.get(field);
			break;
		}
		case 93:
		case 2014:
			result=rs.get(field);
			break;
		default:
			result=rs.get(field);
			break;
		}
		return result;
	}
}
