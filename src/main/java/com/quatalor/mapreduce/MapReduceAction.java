/*
 * Runs a stored map-reduce job when the request option is "execute". It first gathers input CSV
 * files, either by exporting a SQL query result into the work folder or by matching file names in
 * a source directory. It then feeds every row of each file through the job's rules, either into
 * MongoDB documents or into one in-memory nested map that is written out as JSON. Each file is
 * renamed with a "_working" suffix before loading and a timestamped "_done" suffix after, so a
 * later directory scan skips it. Rule paths are slash-separated and may hold "{column}"
 * placeholders, which are filled from the current row. The header row's column-to-index map drives
 * every lookup.
 */
package com.quatalor.mapreduce;

import com.quatalor.connector.mongodb.MongoConnector;
import com.quatalor.exceptions.GenericException;
import com.quatalor.query.execution.SqlQueryExecutor;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.ConfigManager;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.MapReduceJob;
import com.quatalor.model.MapReduceRule;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.DelimitedTokenizer;
import com.quatalor.utility.SheetFileLoader;
import com.quatalor.utility.CommonUtil;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.InsertOneResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpSession;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the option from the request params and the job's uid from the request attributes of the
 * inherited request context.
 */
public class MapReduceAction extends RequestHandler
{
	private static final Logger logger = LoggerFactory.getLogger(MapReduceAction.class);
	
	/**
	 * The inherited server, userSession, requestContext and releaseMode fields used below come
	 * from this super call.
	 */
	public MapReduceAction(igcServer handler, UserSession userSession, String actionName, ActionRequest analyzerRequest, boolean auditEnabled,
			HttpSession session, boolean useCSRF)
	{
		super(handler, userSession, actionName, analyzerRequest, auditEnabled, false, session, useCSRF);
	}

	/**
	 * Loads the job definition on the "IGCBASE" connection, hands that connection back, then runs
	 * the job without holding it. Any failure, including an unknown option, becomes an error
	 * result rather than a thrown exception.
	 */
	@Override
	public ActionResult execute()
	{
		Connection dbConnection = null;
		ActionResult ar = null;

		try
		{
			dbConnection = server.connectionManager.getConnection("IGCBASE");		
			String option = requestContext.params.get("option");
			
			if ("execute".equals(option))
			{
				logger.info("execute mapreduce action");
				
				// The final true argument differs from the false passed in runJob for the job's
				// source and target lookups.
				MetadataObject mo = findMetadata(dbConnection, userSession, requestContext.attributes.get("uid"), true);
				if (null == mo)
					throw new GenericException("execute target item not found in meta content!");
				
				MapReduceJob model = (MapReduceJob)loadObject(dbConnection, userSession, mo, 3);			
				// The connection is released before the load, which may run long. The variable is
				// nulled so that the catch and finally blocks have no connection to hand back
				// again.
				server.connectionManager.releaseConnection("IGCBASE", dbConnection, releaseMode);
				dbConnection = null;
				
				ar = runJob(model);
			}
			else throw new GenericException("option not allowed!");
		}
		catch (Exception ex)
		{
			logger.error("error on map reduce controller", ex);
			ar = errorResult(900, ex.getMessage(), ex);
			server.connectionManager.releaseConnection("IGCBASE", dbConnection);
			dbConnection = null;
		}
		finally
		{
			server.connectionManager.releaseConnection("IGCBASE", dbConnection, releaseMode);
			dbConnection = null;
		}

		return ar;
	}	
	
	/**
	 * Resolves the source and target configurations on a short-lived metadata connection, builds
	 * the list of input files, then loads them into the chosen target. Any exception, including a
	 * failed rename, is wrapped in a GenericException, and processing stops at that file. A source
	 * or target type that matches none of the branches below leaves that step out, and an empty
	 * ActionResult is returned.
	 */
	private ActionResult runJob(MapReduceJob model) throws GenericException
	{
		ActionResult ar = new ActionResult();
		Connection dbConnection = null;
		
		try
		{
			String sourceType = model.sourceType;
			String targetType = model.targetType;
			
			List<File> foundFiles = new ArrayList<File>();
			Properties prop = null;
			ConfigSource source = null;
			ConfigSource target = null;
			MetadataObject sourceFileMO = null;
			MetadataObject targetFileMO = null;
			
			dbConnection = server.connectionManager.getConnection("IGCBASE");
			
			// A source config is looked up only for the "sql" type; "file" sources need only the
			// directory and pattern stored on the job.
			if (sourceType.equals("sql") && null != model.sourceRef)
				sourceFileMO = findMetadata(dbConnection, userSession, model.sourceRef.uid, false);
			
			// Only a MongoDB target needs a stored config; a "file" target writes to
			// model.outputFile, so target stays null in that case.
			if (targetType.equals("mongodb"))
				targetFileMO = findMetadata(dbConnection, userSession, model.targetRef.uid, false);
			
			ConnectionPool sourcePool = null;
			
			if (null != sourceFileMO)
			{
				source = (ConfigSource)loadObject(dbConnection, userSession, sourceFileMO, 3);
				sourceFileMO.fillContent(dbConnection, userSession, this, source);			
				sourcePool = source.getConnectionPool(dbConnection, this, userSession, server);
			}

			if (null != targetFileMO)
			{
				target = (ConfigSource)loadObject(dbConnection, userSession, targetFileMO, 3);
				targetFileMO.fillContent(dbConnection, userSession, this, target);
				target.getConnectionPool(dbConnection, this, userSession, server);
			}
			
			// Everything needed from the metadata store has now been loaded, so the connection is
			// handed back before any query or file work begins.
			server.connectionManager.releaseConnection("IGCBASE", dbConnection, releaseMode);
			dbConnection = null;
			
			if (sourceType.equals("sql"))
			{				
				// execute the sql query and save its result to a csv file
				File sqlFile = exportSqlToCsv(source, sourcePool, model);				
				foundFiles.add(sqlFile);
			}
			else if (sourceType.equals("file"))
			{
				// collect files matching the pattern from the source directory
				File workDir = new File(model.sourceDir);
				String pattern = model.filePattern;
				// The JDK requires a "syntax:pattern" string here, for example "glob:*.csv"; a
				// pattern without the syntax prefix throws IllegalArgumentException.
				final PathMatcher pathMatcher = FileSystems.getDefault().getPathMatcher(pattern);
				
				if (workDir.exists() && workDir.isDirectory())
				{
					File [] children = workDir.listFiles();
					
					for (int i = 0; i < children.length; i++)
					{
						File curFile = children[i];
						
						if (curFile.isFile())
						{
							// Only the bare file name is matched, so the pattern must not include
							// directory parts.
							Path filePath = Paths.get(curFile.getName());
							
							if (pathMatcher.matches(filePath))
							{
								// Files already moved to working or done status are skipped. For
								// example, "a.csv_<yyyyMMddHHmmss>_done" still ends with "_done",
								// even if the glob would accept it.
								if (!filePath.toString().endsWith("_working") && !filePath.toString().endsWith("_done"))
								{
									foundFiles.add(curFile);
								}
							}
						}
					}
				}
			}
			
			if (targetType.equals("mongodb"))
			{
				// save loaded files to mongodb
				MongoConnector mongo = new MongoConnector();
				prop = new Properties();
				prop.put("connection_string", target.mongoUrl);			
				mongo.open(target.getHost(), target.getDatabaseName(), prop);
				try
				{
				mongo.connect();
				
				// Delete rules run once per job, before any file is loaded, even when no input
				// files were found.
				applyDeletes(mongo, model);
				
				for (int s = 0; s < foundFiles.size(); s++)
				{
					File currentCsvFile = foundFiles.get(s);
					
					// move to processing status
					String workingFileName = currentCsvFile.getParentFile().getAbsolutePath() + "/" + currentCsvFile.getName() + "_working";
					File workingFile = new File(workingFileName);
					
					if (!currentCsvFile.renameTo(workingFile))
					{
						throw new GenericException("file working status change failed");
					}
					
					// The file is read under its working name, because the original name no longer
					// exists after the rename.
					loadCsvToMongo(mongo, workingFile, model);
					
					// move to done status
					String doneDate = CommonUtil.formatNow("yyyyMMddHHmmss");
					// The done name keeps the original name and adds the current time. For
					// example, "data.csv" becomes "data.csv_<yyyyMMddHHmmss>_done", which is never
					// picked up again.
					String doneFileName = currentCsvFile.getParentFile().getAbsolutePath() + "/" + currentCsvFile.getName() + "_" + doneDate + "_done";
					File doneFile = new File(doneFileName);
					
					if (!workingFile.renameTo(doneFile))
					{
						throw new GenericException("file done status change failed");
					}
				}
				
				}
				finally
				{
					// The Mongo client is closed even when a rule or rename fails partway through
					// the file list.
					mongo.close();
					mongo = null;
				}
			}
			else if (targetType.equals("file"))
			{
				// save loaded files to file
				Map<String, Object> jsonMap = new HashMap<String, Object>();
				
				for (int s = 0; s < foundFiles.size(); s++)
				{
					File currentCsvFile = foundFiles.get(s);
					
					// move to processing status
					String workingFileName = currentCsvFile.getParentFile().getAbsolutePath() + "/" + currentCsvFile.getName() + "_working";
					File workingFile = new File(workingFileName);
					
					if (!currentCsvFile.renameTo(workingFile))
					{
						throw new GenericException("file working status change failed");
					}
					
					loadCsvToJson(jsonMap, workingFile, model);
					
					// move to done status
					String doneDate = CommonUtil.formatNow("yyyyMMddHHmmss");
					String doneFileName = currentCsvFile.getParentFile().getAbsolutePath() + "/" + currentCsvFile.getName() + "_" + doneDate + "_done";
					File doneFile = new File(doneFileName);
					
					if (!workingFile.renameTo(doneFile))
					{
						throw new GenericException("file done status change failed");
					}
				}
			}
		}
		catch (Exception ex)
		{
			if (null != dbConnection)
				server.connectionManager.releaseConnection("IGCBASE", dbConnection, releaseMode);
			// The metadata connection is still open only if the failure happened before it was
			// released.
			throw new GenericException(ex);
		}
		
		return ar;
	}
	
	/**
	 * Runs every rule whose operation is "delete". A path of the form /db/collection/name removes
	 * one document whose "name" field matches. A path of the form /db/collection drops the whole
	 * collection. Placeholders are not resolved here, so braces in these paths stay literal.
	 */
	private void applyDeletes(MongoConnector mongo, MapReduceJob model) throws GenericException
	{
		try
		{
			for (int i = 0; i < model.rules.size(); i++)
			{		
				MapReduceRule rule = model.rules.get(i);
				
				if (rule.operation.equals("delete"))
				{
					// The leading slash yields an empty first element. For example,
					// "/shop/orders/daily" splits into ["", "shop", "orders", "daily"], so the
					// database is at index 1.
					String[] path = rule.path.split("/");
					
					// /database/collection/document
					// /database/collection
					MongoDatabase db = mongo.getClient().getDatabase(path[1]);
					MongoCollection<Document> collection = db.getCollection(path[2]);

					// A trailing slash, as in "/shop/orders/", leaves no third element after
					// split, so it drops the collection as well.
					if (path.length > 3 && null != path[3] && !path[3].isEmpty())
					{
						// drop document
						DeleteResult dr = collection.deleteOne(Filters.eq("name", path[3]));
						logger.debug("document delete count {}", dr.getDeletedCount());
					}
					else
					{
						// drop collection
						collection.drop();
					}
				}
			}
		}
		catch (Exception ex)
		{
			throw new GenericException(ex);
		}
	}
		
	/**
	 * Streams one CSV file as UTF-8 and applies every non-delete rule, in list order, to each data
	 * row. Row 0 is the first non-blank line and is read as the header. Each header name maps to
	 * its column index, and a duplicated name keeps the last index.
	 */
	private void loadCsvToMongo(MongoConnector mongo, File file, MapReduceJob model) throws GenericException
	{
		try
		{	
			String charset = "UTF-8";
			
			try (FileInputStream fis = new FileInputStream(file);
				 InputStreamReader isr = null != charset ? new InputStreamReader(fis, charset) : new InputStreamReader(fis);
				 BufferedReader br = new BufferedReader(isr))
			{
				int rowIndex = 0;
				boolean firstLine = true;
				String line = null;
				String sep = ",";
				String[] dsv = null;
				StringBuilder sb = null;
				MapReduceRule rule;
				Map<String,Integer> headers = new HashMap<String,Integer>();
				
				while ((line = br.readLine()) != null)
				{
					if (firstLine)
					{
						// Only the very first physical line can carry a byte-order mark, so only
						// that line is stripped.
						line = SheetFileLoader.stripBom(line);
						firstLine = false;
					}
					
					// Blank lines are skipped before rowIndex is counted, so leading blank lines
					// do not displace the header.
					line = line.trim();
					if (line.isEmpty())			
						continue;
					
					if (null == sep)
					{
						if (line.indexOf("\t") > -1)
							sep = "\t";
						else sep = ",";
					}
					
					dsv = DelimitedTokenizer.parseCSV(line, sep.charAt(0));
					
					// Unlike the JSON loader, the header is used as parsed, without the multi-line
					// join below.
					if (rowIndex == 0)
					{
						// header row (1st line)
						for (int i = 0; i < dsv.length; i++)
							headers.put(dsv[i], i);
					}
					else 
					{
						sb = null;
						// data row
						// multi line support - while the row can't be parsed, append the next line and parse again
						while (null == dsv)
						{
							String nextLine = br.readLine();
								
							if (null != nextLine)
							{
								sb = new StringBuilder(line);
								sb.append('\n');
								sb.append(nextLine);							
								line = sb.toString();
								
								dsv = DelimitedTokenizer.parseCSV(line, sep.charAt(0));
							}
							else break;
						}

						// model rules apply to given csv row values
						for (int i = 0; i < model.rules.size(); i++)
						{
							rule = model.rules.get(i);
							// Delete rules are left out because applyDeletes has already run them
							// once for the whole job.
							if (!rule.operation.equals("delete"))
								applyMongoRule(mongo, headers, dsv, rule);							
						}
					}
					
					rowIndex++;
				}
			}
		}
		catch (Exception ex)
		{
			throw new GenericException(ex);
		}
	}		
				
	/**
	 * Works like loadCsvToMongo, but every rule is applied to the shared nested map, and the map
	 * is written as JSON once the file ends. Here the multi-line join also covers the header row.
	 */
	private void loadCsvToJson(Map<String, Object> jsonMap, File file, MapReduceJob model) throws GenericException
	{
		try
		{	
			String charset = "UTF-8";
			
			try (FileInputStream fis = new FileInputStream(file);
				 InputStreamReader isr = null != charset ? new InputStreamReader(fis, charset) : new InputStreamReader(fis);
				 BufferedReader br = new BufferedReader(isr))
			{
				int rowIndex = 0;
				boolean firstLine = true;
				String line = null;
				String sep = ",";
				String[] dsv = null;
				StringBuilder sb = null;
				MapReduceRule rule;
				Map<String,Integer> headers = new HashMap<String,Integer>();
				
				while ((line = br.readLine()) != null)
				{
					if (firstLine)
					{
						line = SheetFileLoader.stripBom(line);
						firstLine = false;
					}
					
					line = line.trim();
					if (line.isEmpty())			
						continue;
					
					if (null == sep)
					{
						if (line.indexOf("\t") > -1)
							sep = "\t";
						else sep = ",";
					}
					
					dsv = DelimitedTokenizer.parseCSV(line, sep.charAt(0));

					// multi line support - while the row can't be parsed, append the next line and parse again
					while (null == dsv)
					{
						String nextLine = br.readLine();
						
						if (null != nextLine)
						{
							sb = new StringBuilder(line);
							sb.append('\n');
							sb.append(nextLine);
							line = sb.toString();
							
							dsv = DelimitedTokenizer.parseCSV(line, sep.charAt(0));
						}
						else break;
					}
					
					// The header row is taken after the multi-line join, so a quoted header that
					// spans lines is accepted.
					if (rowIndex == 0)
					{
						// header row (1st line)
						for (int i = 0; i < dsv.length; i++)
							headers.put(dsv[i], i);
					}
					else 
					{
						// data row
						
						// model rules apply to given csv row values
						for (int i = 0; i < model.rules.size(); i++)
						{
							rule = model.rules.get(i);
							applyMapRule(jsonMap, headers, dsv, rule);							
						}
					}
					
					rowIndex++;
				}
				
				// write map json - to file
				igcServer.objectMapper.writer().writeValue(resolveOutputFile(model.outputFile), jsonMap);
			}
		}
		catch (Exception ex)
		{
			throw new GenericException(ex);
		}
	}
	
	/**
	 * Resolves outputFile against the application home and accepts the result only if it stays
	 * inside that home. For example, with home "/opt/app", "out/r.json" becomes
	 * "/opt/app/out/r.json" and is accepted. "../etc/x" normalizes to "/opt/etc/x" and is
	 * rejected.
	 */
	private File resolveOutputFile(String outputFile) throws GenericException
	{
		String appHome = server.getAppHome();
		Path base = Paths.get(appHome + "/").toAbsolutePath().normalize();
		Path target = Paths.get(appHome + "/" + outputFile).toAbsolutePath().normalize();
		
		// Path.startsWith compares whole name elements, so "/opt/app2/x" does not count as inside
		// "/opt/app". The home itself is rejected because it is not a file to write.
		if (!target.startsWith(base) || target.equals(base))
			throw new GenericException("output file must be located inside the application home");
		
		return target.toFile();
	}
	
	/**
	 * Applies one rule to a MongoDB document. After placeholders are filled, the path reads
	 * /database/collection/documentName/property. The document is found by its "name" field, or
	 * inserted first if it is missing. Each update also sets "lastUpdated" to the server's current
	 * time.
	 */
	private void applyMongoRule(MongoConnector mongo, Map<String,Integer> headers, String[] dsv, MapReduceRule rule) throws GenericException
	{
		// path = /databaseName/collectionName/documentName/propertyName		
		String[] path = rule.path.split("/");
		// Placeholders are filled per row, so one rule can address a different document or
		// property for each row.
		resolvePlaceholders(headers, dsv, path);
		
		MongoDatabase db = mongo.getClient().getDatabase(path[1]);
		MongoCollection<Document> collection = db.getCollection(path[2]);
		// The document read here is later passed as the update filter, so the update matches on
		// every field it had when it was read. The driver adds the generated _id to a newly
		// inserted document.
		Document schedule = collection.find(Filters.eq("name", path[3])).first();
		
		if (null == schedule)
		{
			schedule = new Document().append("name", path[3]);
			InsertOneResult ir = collection.insertOne(schedule);
			logger.debug("document inserted {}", ir.getInsertedId());
		}
		
		// "increment" ignores the CSV values; each row adds one. For example, a stored count of 4
		// becomes 5.
		if (rule.operation.equals("increment"))
		{			
			// path = /databaseName/collectionName/documentName/countProperty
			String propertyName = path[4];
			long increment = 0L;
			
			if (schedule.containsKey(propertyName))
				increment = schedule.getLong(propertyName);
			
			increment++;
			
			// update document
			collection.updateOne(
				schedule,
				Updates.combine(
					Updates.set(propertyName, increment),
					Updates.currentTimestamp("lastUpdated")
				),
				new UpdateOptions().upsert(true)
			);							
		}
		else if (rule.operation.equals("set"))
		{	
			// path = /databaseName/collectionName/documentName/stringProperty OR
			// path = /databaseName/collectionName/documentName/stringProperty:csvColumnProperty
			String propertyName = path[4];
			String valueProperty = propertyName;
			
			// A colon after the first character splits the segment into a property name and a
			// source column. For example, "owner:emp_name" writes the emp_name value into "owner".
			// Without a colon, the column name equals the property name.
			if (propertyName.indexOf(":") > 0)
			{
				valueProperty = propertyName.substring(propertyName.indexOf(":") + 1);
				propertyName = propertyName.substring(0, propertyName.indexOf(":"));
			}
			
			String csvValue = null;
					
			// An unknown column leaves the value null, and null is still written.
			if (headers.containsKey(valueProperty))
			{
				int iValue = headers.get(valueProperty); 
				csvValue = dsv[iValue];
			}
			
			// update document
			collection.updateOne(
				schedule,
				Updates.combine(
					Updates.set(propertyName, csvValue),
					Updates.currentTimestamp("lastUpdated")
				),
				new UpdateOptions().upsert(true)
			);			
		}
		else if (rule.operation.equals("push"))
		{	
			// path = /databaseName/collectionName/documentName/stringProperty OR
			// path = /databaseName/collectionName/documentName/stringProperty:csvColumnProperty
			String propertyName = path[4];
			String valueProperty = propertyName;
			
			if (propertyName.indexOf(":") > 0)
			{
				valueProperty = propertyName.substring(propertyName.indexOf(":") + 1);
				propertyName = propertyName.substring(0, propertyName.indexOf(":"));
			}
			
			String csvValue = null;
					
			if (headers.containsKey(valueProperty))
			{
				int iValue = headers.get(valueProperty); 
				csvValue = dsv[iValue];
			}
			
			// update document
			collection.updateOne(
				schedule,
				Updates.combine(
					Updates.addToSet(propertyName, csvValue),
					Updates.currentTimestamp("lastUpdated")
				),
				new UpdateOptions().upsert(true)
			);
		}
		else if (rule.operation.equals("add"))
		{	
			// path = /databaseName/collectionName/documentName/numberProperty OR
			// path = /databaseName/collectionName/documentName/numberProperty:csvColumnProperty
			String propertyName = path[4];
			String valueProperty = propertyName;
			
			if (propertyName.indexOf(":") > 0)
			{
				valueProperty = propertyName.substring(propertyName.indexOf(":") + 1);
				propertyName = propertyName.substring(0, propertyName.indexOf(":"));
			}
			
			String numberValue = null;
					
			if (headers.containsKey(valueProperty))
			{
				int iValue = headers.get(valueProperty); 
				numberValue = dsv[iValue];
			}
			
			// A value that cannot be parsed, or a missing column, yields NaN. In that case the
			// whole update is skipped and the lastUpdated field is left alone.
			double dvalue = CommonUtil.parseDoubleOrNaN(numberValue);
			
			if (!Double.isNaN(dvalue))
			{
				if (schedule.containsKey(propertyName))
				{
					// The stored sum is added to the row value. For example, a stored 2.5 plus a
					// CSV value of "1.5" is written as 4.0.
					double dbValue = schedule.getDouble(propertyName);
					if (!Double.isNaN(dbValue))
						dvalue = dvalue + dbValue;
				}
				
				collection.updateOne(
					schedule,
					Updates.combine(
						Updates.set(propertyName, dvalue),
						Updates.currentTimestamp("lastUpdated")
					),
					new UpdateOptions().upsert(true)
				);				
			}			
		}
	}
	
	/**
	 * Walks the rule path through the nested map, creating maps on the way, and applies the
	 * operation at the end. For example, add with "/sales/{region}/total:amount" on a row where
	 * region is EU and amount is 10 gives {"sales":{"EU":10.0}}. Here the last segment only names
	 * the column, and the number is stored under the second-to-last key. For "set" and "push", the
	 * last segment is the key, as in {"depts":{"Sales":{"members":[...]}}}.
	 */
	private void applyMapRule(Map<String, Object> jsonMap, Map<String,Integer> headers, String[] dsv, MapReduceRule rule) throws GenericException
	{
		// path = /jsonPer1stPropertyName/resolvedCsvPropertyMap1/{someResolvedProp}/{countProperty}
		String[] path = rule.path.split("/");		
		resolvePlaceholders(headers, dsv, path);
		
		// iterate path in json map, 1st is single root
		Object lastMapped = null;
		Object current = null;
		Object parent = null;
		
		String lastName = null;
		
		String ud;
		String newPropName;
		Map cur = null;
		Map par = null;
		
		// Index 0 is the empty string before the leading slash, so the walk starts at 1 with the
		// root map.
		for (int j = 1; j < path.length; j++)
		{
			// load json map and current prop name
			String curPropName = path[j];
			ud = curPropName;
			
			if (curPropName.indexOf(":") > 0)
			{
				ud = curPropName.substring(curPropName.indexOf(":") + 1);
				curPropName = curPropName.substring(0, curPropName.indexOf(":"));
			}
			
			if (j == 1)
				current = jsonMap;
			
			cur = (current instanceof Map) ? (Map)current : null;
			par = (null != parent && parent instanceof Map) ? (Map)parent : null;
			
			// The last segment is where the value is read, initialized if missing, updated and
			// stored back.
			if (j == path.length - 1)
			{
				// last element, set from csv to json property value
				newPropName = curPropName;
				
				// When the walk reached a number rather than a map, that number itself is the
				// value to update.
				if (!(current instanceof Map))
					lastMapped = current;					
				else if (cur.containsKey(newPropName))
					lastMapped = cur.get(newPropName);
				else
				{
					// init current prop name
					if (rule.operation.equals("increment"))
						lastMapped = new Long(0);
					else if (rule.operation.equals("set"))
						lastMapped = new String();
					else if (rule.operation.equals("push"))
						lastMapped = new HashSet<String>();
					else if (rule.operation.equals("add"))
						lastMapped = new Double(0);
					
					cur.put(newPropName, lastMapped);
				}
				
				if (rule.operation.equals("increment"))
				{
					lastMapped = ((long)lastMapped) + 1;
				}
				else if (rule.operation.equals("set"))
				{
					String csvValue = null;
					
					if (headers.containsKey(ud))
					{
						int iValue = headers.get(ud); 
						csvValue = dsv[iValue];
					}
					
					lastMapped = csvValue;
				}
				else if (rule.operation.equals("push"))
				{
					String csvValue = null;
					
					if (headers.containsKey(ud))
					{
						int iValue = headers.get(ud); 
						csvValue = dsv[iValue];
					}
					
					((HashSet<String>)lastMapped).add(csvValue);
				}
				else if (rule.operation.equals("add"))
				{
					String csvValue = null;
					
					if (headers.containsKey(ud))
					{
						int iValue = headers.get(ud); 
						csvValue = dsv[iValue];
					}
					
					double dvalue = CommonUtil.parseDoubleOrNaN(csvValue);
					
					if (!Double.isNaN(dvalue))
					{
						dvalue = dvalue + ((Double)lastMapped).doubleValue();						
						lastMapped = dvalue;
					}
				}
				
				// assign json map property name with property value
				if (null != par && null != lastName)
					par.put(lastName, lastMapped);
				else cur.put(newPropName, lastMapped);				
			}
			else
			{
				// not last element, navigate via csv to json path elements
				if (null != ud && headers.containsKey(ud))
				{
					// path element is mapped to csv column - resolve access to json property from there 
					Integer index = headers.get(ud);
					if (dsv.length > index.intValue())
						curPropName = dsv[index.intValue()];					
					else curPropName = "";					
				}
				
				// if next element is not found in json map, create it (a counter for the second to last element of increment and add, otherwise a new map)				
				if (cur.containsKey(curPropName))
				{
					Object pom = cur.get(curPropName);
					// Remembers the key of an existing number, so the final step can write the
					// updated value back under it.
					if (!(pom instanceof Map))
						lastName = curPropName;
					
					if (null != current)
						parent = current;
					
					current = pom;						
				}
				else 
				{
					// For increment and add, the second-to-last key is created as a number rather
					// than a map, so the counter or sum lives directly under that key.
					if (path.length > 2 && j == path.length - 2)
					{
						if (rule.operation.equals("increment"))
						{
							lastName = curPropName;
							parent = current;
							current = new Long(0);
						}
						else if (rule.operation.equals("add"))
						{
							lastName = curPropName;
							parent = current;
							current = new Double(0);
						}
						else
						{
							parent = current;
							current = new HashMap<String,Object>();
						}
					}
					else
					{
						parent = current;
						current = new HashMap<String,Object>();
					}
					
					cur.put(curPropName, current);					
				}	
			}
		}
	}	

	/**
	 * Replaces every "{column}" in each path element with the row's value for that column, or with
	 * the bare name if no such header exists. For example, "{dept_name}" becomes "Sales" when that
	 * row's dept_name column holds Sales, and "{other}" becomes "other". The path is split before
	 * this step, so a value containing "/" stays inside one element.
	 */
	private void resolvePlaceholders(Map<String,Integer> headers, String[] dsv, String[] path)
	{
		// /enterprise/org_unit/{dept_name}/{dept_name}
		
		// place values in json path that are resolved to csv properties under {}
		
		for (int i = 0; i < path.length; i++)
		{
			String element = path[i];
			
			int pos = element.indexOf("{");
			String ud = null;
			String rv = null;
			
			// replace all {column} placeholders in current path element
			while (pos > -1)
			{
				// The search restarts from the start of the updated element, so several
				// placeholders in one element are each replaced in turn.
				pos = element.indexOf("{");
				int pe = element.indexOf("}", pos + 1);
				
				// An opening brace with no closing brace after it ends the loop and leaves the
				// rest of the element as it is.
				if (pe > pos)
				{
					ud = element.substring(pos + 1, pe);
					
					if (headers.containsKey(ud))
					{
						// element present in csv as header column
						// retrieve row value for that column
						rv = dsv[headers.get(ud)];
					}
					else rv = ud;
					
					element = element.substring(0, pos) + rv + element.substring(pe + 1);
				}
				else break;				
			}
			
			// set new path element value from replaced str
			path[i] = element;
		}
	}
	
	/**
	 * Runs the job's SQL query on a connection from the source pool and writes the full result to
	 * "mr_<jobId>.proc" in the work folder. The first line of that file holds the quoted column
	 * names, and each later line holds one row. The connection is closed in all cases, and errors
	 * from closing it are ignored.
	 */
	private File exportSqlToCsv(ConfigSource source, ConnectionPool sourcePool, MapReduceJob model) throws GenericException
	{
		Connection con = null;
		File temporaryCSV = null;
		
		try
		{
			// get connection from source pool
			con = server.connectionManager.getConnection(sourcePool, null);

			String query = model.sqlQuery;
			
			String csvExportPath = server.paths.getWorkFolder();
			String csvFileName = "mr_" + model.jobId + ".proc";

			temporaryCSV = new File(csvExportPath + "/" + csvFileName);
			// An existing file with this name means an earlier run stopped before renaming it, for
			// example after a failed export. The job refuses to run until that file is removed.
			if (temporaryCSV.exists())
				throw new GenericException("file already exists for this job");
			
			// A forward-only, read-only cursor is enough, because rows are streamed once straight
			// into the file.
			try (PreparedStatement pst = con.prepareStatement(query, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY))
			{				
				ResultSet rs = pst.executeQuery();
				ResultSetMetaData rsmd = rs.getMetaData();
				
	            int columnCount = rsmd.getColumnCount();
	            temporaryCSV.createNewFile();
	            
	            int[] types = new int[columnCount];
	                        
	            try (FileOutputStream out = new FileOutputStream(temporaryCSV);
	    		     OutputStreamWriter sw = new OutputStreamWriter(out, StandardCharsets.UTF_8);
	    		     BufferedWriter writer = new BufferedWriter(sw))
				{
					// output headers
					for (int i = 1; i <= columnCount; i++)
					{
						String name = rsmd.getColumnName(i);
						// Column names are HTML-escaped before quoting, so the header keys that
						// rules must match are the escaped forms.
						name = CommonUtil.escapeHtml(name);
						int type = rsmd.getColumnType(i);
						// Types are stored once from the metadata, so each row does not query the
						// metadata again.
						types[i - 1] = type;
						
						if (i > 1)
							writer.write(",");
						
						writer.write("\"" + name + "\"");
					}
					
					writer.write("\n");
					writer.flush();
					
					// output data rows
					while (rs.next())
			        {
						for (int i = 1; i <= columnCount; i++)
						{
							int type = types[i - 1];
							String value = SqlQueryExecutor.getColumnAsString(rs, type, i);
															
							if (i > 1)
								writer.write(",");
							
							// embed value to csv depending on its SQL type
							switch (type)
							{
								// Only these five numeric types are written unquoted; BIGINT,
								// NUMERIC, DECIMAL and all other types take the quoted branch.
								case Types.INTEGER:
								case Types.SMALLINT:
								case Types.FLOAT:
								case Types.REAL:
								case Types.DOUBLE:
									writer.write(value);										
									break;
								default:
									// Embedded quotes are doubled. For example, He said "hi" is
									// written as "He said ""hi""", and a null value is written as
									// the quoted text null.
									writer.write("\"" + String.valueOf(value).replace("\"", "\"\"") + "\"");
									break;
							}							
						}
						
						writer.write("\n");
			        }
					
					writer.flush();						
				}
			}
		}
		catch (Exception ex)
		{
			throw new GenericException(ex);
		}
		finally
		{
			try 
			{
				if (con != null) con.close();
				con = null;
			}
			catch (Exception ex) { }
		}
		
		return temporaryCSV;
	}
}
