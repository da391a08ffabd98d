/*
 * Serves script and plugin requests and picks the work by the "option" request parameter: running
 * a compiled module class, running SQL and returning a delimited map or a temp-file handle,
 * reading such a handle back as a grid, running a controller class by name, and building or
 * compiling Java source. Source is built by renderTemplate, which fills ${KEY} placeholders and
 * repeats ## blocks from a template file and then hands the lines to processSqlBlocks, which turns
 * @SQL_START/@SQL_END sections into JDBC code. Module classes loaded for exec are kept in
 * classCache by item uid, and compile removes that entry.
 */
package com.quatalor.dbmeta;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.ModuleInvoker;
import com.quatalor.authorization.UserSession;
import com.quatalor.exceptions.GenericException;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.ColumnInfo2;
import com.quatalor.model.ControllerSpec;
import com.quatalor.model.DataSourceSpec;
import com.quatalor.model.ExecutionResult;
import com.quatalor.model.GridResult;
import com.quatalor.model.PagingParams;
import com.quatalor.model.ParameterHolder;
import com.quatalor.model.QueryResult;
import com.quatalor.model.ResultRow;
import com.quatalor.model.ScheduleConfig;
import com.quatalor.model.ScriptFragment;
import com.quatalor.model.SourceMetaObject;
import com.quatalor.plugin.IController;
import com.quatalor.plugin.PluginClassLoader;
import com.quatalor.query.execution.SqlQueryExecutor;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.CompileResult;
import com.quatalor.utility.CompilerFacade;
import com.quatalor.utility.ErrorResponses;
import com.quatalor.utility.OSUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Request handler whose whole entry point is execute; the other methods are helpers for its
 * branches, and renderTemplate is also public and static.
 */
public class ScriptActionHandler extends RequestHandler
{

    private static final Logger log = LoggerFactory.getLogger(ScriptActionHandler.class);

    /**
     * Static, so it is shared by every handler instance and every request; it maps a module's
     * itemUid to its loaded class. The exec branch fills it, and the compile branch removes
     * entries before recompiling so that a later exec loads the new class through a fresh
     * PluginClassLoader.
     */
    public static final Map<String, Class> classCache = Collections.synchronizedMap(new HashMap<>());

    public ScriptActionHandler(igcServer svr,
                               UserSession sec,
                               String context,
                               ActionRequest r,
                               boolean bypassAccess,
                               HttpSession session,
                               boolean silent) {
        // Forwards the arguments to RequestHandler unchanged, except that a fixed false is passed
        // in the sixth position.
        super(svr, sec, context, r, bypassAccess, false, session, silent);
    }

    @Override
    public ActionResult execute() throws GenericException {
        ActionResult result = new ActionResult();
        Connection con = null;
        try {
            Map p = requestContext.params;
            String option = (String)p.get("option");
            String objUid = (String)p.get("uid");
            UserSession packageSec = userSession;

            if("exec".equals(option)){

                // Scheduled runs skip the restriction check; any other caller must pass
                // isRestricted or gets an access-denied result.
                if (!scheduled && isRestricted())
                    result = accessDenied(requestContext);
                else {
                    String moduleUid = (String) p.get("jmodule");
                    String methodName = (String) p.get("jmethod");

                        // ---------------------------------------------------------
                        // load the object
                        // ---------------------------------------------------------
                        String moduleRoot = server.paths.getUserRoot() + packageSec.getMtsCode() + "/";
                        String classPackageName;
                        MetadataObject module;
                        SourceMetaObject module_settings;
                        // When no "jmodule" parameter is given, nothing is loaded or run and the
                        // empty result is returned.
                        if(moduleUid!= null) {
                            con = server.connectionManager.getConnection("IGCBASE");
                            module = this.findMetadata(con, packageSec, moduleUid, false);

                            // resolve package name
                            String modulePath = module.resolveNodePath(con).path;

                            // Builds the Java package from the module's node path, which must
                            // match the package that compileObject used when it compiled the same
                            // module.
                            classPackageName = toPackageName(modulePath);

                            // ---------------------------------------------------------
                            // load the settings object
                            // ---------------------------------------------------------
                            module_settings =  this.loadObject(con, packageSec, module, 3);
                            // Returns the connection before the class is loaded and the module
                            // code runs, so the connection is not held while user code executes.
                            server.connectionManager.releaseConnection("IGCBASE", con, 1);con = null;

                            // The data source name comes from the settings' extras under "ds". A
                            // missing value becomes "" so that the configuration and addSource
                            // always receive a non-null string.
                            String ds = module_settings.extras != null ? module_settings.extras.get("ds") : null;
                            if (ds == null)
                                ds = "";

                            // On a cache hit the class is reused as is. On a miss a new
                            // PluginClassLoader rooted at the user's module folder loads the
                            // class, and the class is cached before addSource is called.
                            Class targetClass = classCache.get(module.itemUid);
                            if(targetClass != null) {

                            } else {

                                // ---------------------------------------------------------
                                // load the module class and cache it
                                // ---------------------------------------------------------
                                PluginClassLoader cl = new PluginClassLoader(PluginClassLoader.class.getClassLoader());
                                cl.addPath(moduleRoot);

                                targetClass = cl.loadModuleClass(moduleRoot, classPackageName, module.name);

                                classCache.put(module.itemUid, targetClass);
                                cl.addSource(modulePath, classPackageName, ds);
                            }
                            // Only the class is cached; every request gets a new instance, so no
                            // instance state carries over between calls.
                            IController o = (IController) targetClass.newInstance();

                            // The module reads its context from this map: "svr" is the server,
                            // "ds" the data source name, "sec" the session and "base" this
                            // handler.
                            Map<String, Object> configuration = new HashMap<String, Object>();
                            configuration.put("svr", this.server);
                            configuration.put("ds", ds);
                            configuration.put("sec", packageSec);
                            configuration.put("base", this);

                            o.setConfiguration(configuration);

                            Map<String, String> params = new HashMap<>();
                            // Inputs are read only when the payload is a ParameterHolder. Items
                            // whose value is null are skipped, each value goes through
                            // decryptIfEncoded, and a later item with the same name overwrites an
                            // earlier one.
                            if(requestContext.payload instanceof ParameterHolder) {
                                ParameterHolder holder = (ParameterHolder) requestContext.payload;
                                if (holder.configItems != null) {
                                    int pLen = holder.configItems.size();
                                    for (int i=0; i<pLen; i++) {
                                        if(holder.configItems.get(i).value != null) {
                                            params.put(holder.configItems.get(i).name, CommonUtil.decryptIfEncoded(holder.configItems.get(i).value));
                                        }
                                    }
                                }
                            }

                            // Clears any "__proc_error" sent in by the caller, so that only a
                            // value set by the module during runMethod can mark the call as
                            // failed.
                            params.remove("__proc_error");
                            o.runMethod(methodName, params);

                            // The module reports failure by putting a non-null "__proc_error" into
                            // the params map. That message becomes an error result with code 900;
                            // otherwise the module's out-params become the output.
                            if(params.containsKey("__proc_error") && params.get("__proc_error") != null) {
                                result = errorResult(900, params.get("__proc_error"), null);

                            } else {
                                // ---------------------------------------------------------
                                // fetch the output parameters
                                // ---------------------------------------------------------
                                Map<String, String> outputs = o.getOutParams();
                                result.output = outputs;
                            }
                        }
                }
            } else if("run_sql".equals(option)) {
                // ---------------------------------------------------------
                // run sql
                // ---------------------------------------------------------
		        QueryResult qr;
                DataSourceSpec ds = new DataSourceSpec();

                String qs = (String) p.get("sql");
		        String type = (String) p.get("type");

                // The payload is read as PagingParams and first set as the output. It stays the
                // output unless the "map" or "list" handling below replaces it.
                PagingParams qq = ActionRequest.readAs(requestContext.payload, PagingParams.class);
                result.output = qq;

                ds.sql = qs;
                // Fills in the defaults: "@#%" as the separator used by the "map" output and
                // "olap" as the query type.
                if (qq.delimiter == null)
                    qq.delimiter = "@#%";
                if (qq.queryType == null)
                    qq.queryType = "olap";
                qq.executeSql = ds;

                // Runs the SQL through SqlQueryExecutor with a request built here, whose payload
                // is the PagingParams that now holds the DataSourceSpec with the SQL.
                ActionRequest actionRequest = new ActionRequest("", null);
                actionRequest.actionType = 58;
                actionRequest.payload = qq;

                SqlQueryExecutor executor = new SqlQueryExecutor(server, userSession, requestKey, actionRequest, null, null, null, false, 0, httpSession, flag);
                ActionResult executionResult = executor.process();

                qr = (QueryResult) executionResult.result;

                if("map".equals(type)) {
                    // ---------------------------------------------------------
                    // return result a map(column and its sequences)
                    // ---------------------------------------------------------

                    // ---------------------------------------------------------
                    // create output object map
                    // ---------------------------------------------------------
                    if(qr.headers != null) {
                        // Each column name becomes one key whose value is that column's cells from
                        // all rows, joined by the delimiter. For rows [1,x] and [3,y] under
                        // headers A,B the map holds A="1@#%3" and B="x@#%y".
                        int compareCount = qr.headers.size();
                        Map<String, String> keyValueMap = new HashMap<>();
                        result.output = keyValueMap;
                        String columnName;
                        int duplicatedRolOrder, rCount;
                        for (int i = 0, n = qr.headers.size(); i < n; i++) {
                            columnName = qr.headers.get(i).name;
                            duplicatedRolOrder = -1;

                            // Keeps the last index whose header has the same name. For headers
                            // [A,B,A] both A columns read column 2, so a repeated name yields the
                            // last column's values. The header always matches itself at k == i, so
                            // the index is never left at -1.
                            for (int k = 0; k < compareCount; k++) {
                                if (qr.headers.get(k).name.equals(columnName))
                                    duplicatedRolOrder = k;
                            }

                            if (duplicatedRolOrder > -1) {
                                StringBuilder sb = new StringBuilder();

                                rCount = qr.rows.size();
                                for (int k = 0; k < rCount; k++) {
                                    sb.append(k > 0 ? qq.delimiter : "").append(qr.rows.get(k)[duplicatedRolOrder]);
                                }
                                keyValueMap.put(columnName, sb.toString());
                            }
                        }
                    }
                } else if("list".equals(type)) {
                    // ---------------------------------------------------------
                    // return result as handle
                    // ---------------------------------------------------------
                    String resultId = CommonUtil.newUuidText();

                    // Instead of returning rows, the "list" type writes the whole QueryResult as
                    // JSON to a temp file and returns only its "resultid". A later "gridresult"
                    // request reads the file back using that id.
                    Map<String, Object> uuids = new HashMap<String, Object>();
                    uuids.put("resultid", resultId);
                    result.output = uuids;

                    con = server.connectionManager.getConnection("IGCBASE");
                    writeResultFile(con, packageSec, resultId, qr);
                    server.connectionManager.releaseConnection("IGCBASE", con, 1);con = null;
                }

            } else if("gridresult".equals(option)) {

                // Reads the file written by the "list" branch for this session and resultid and
                // turns it into a grid. The file name includes the session's internalId, so one
                // session's ids cannot reach another session's files.
                String resultId = (String)p.get("resultid");
                String sql = readResultFile(packageSec, resultId);

                con = server.connectionManager.getConnection("IGCBASE");
                result.output =  loadGridResult(con, packageSec, resultId, sql);
                server.connectionManager.releaseConnection("IGCBASE", con, 1);con = null;

            } else if("rpc_run".equals(option)) {
                if (!scheduled && isRestricted())
                    result = accessDenied(requestContext);
                else {

                    String packageName = (String) p.get("package");
                    String className = (String) p.get("class");
                    String methodName = (String) p.get("method");
                    log.info(" * loading class : {}.{}", packageName, className);

                    IController controller = null;
                    // The class is looked up by the "package" and "class" parameters on the system
                    // class loader, with initialization deferred. It must implement IController,
                    // otherwise a GenericException is raised before any instance is created.
                    Class<?> controllerClass = Class.forName(packageName + "." + className, false, ClassLoader.getSystemClassLoader());
                    if (!IController.class.isAssignableFrom(controllerClass))
                        throw new GenericException("class is not a controller");
                    controller = (IController) controllerClass.newInstance();

                    Map<String, String> parameters = new HashMap<>();

                    String value;
                    // Copies every request parameter into a mutable map; runMethod reads its
                    // inputs from this map and writes its outputs back into it.
                    for (String key : requestContext.params.keySet()) {
                        value = requestContext.params.get(key);
                        parameters.put(key, value);
                    }

                    controller.runMethod(methodName, parameters);

                    Map<String, String> output = new HashMap<>();
                    result.output = output;

                    // ---------------------------------------------------------
                    // grid results are not copied into the output map
                    // ---------------------------------------------------------
                    if (!parameters.containsKey("_result_type") || !parameters.get("_result_type").equals("grid")) {
                        // When the controller sets "_result_type" to "grid", the output is left as
                        // an empty map. Otherwise every entry in the map, inputs included, is
                        // returned, with null values turned into "".
                        for (String key : parameters.keySet()) {
                            value = parameters.get(key);
                            output.put(key, value == null ? "" : value);
                        }
                    }
                }
            } else if("source".equals(option)) {

                // Builds the same generated source that compile would produce for this object and
                // returns it under "source" without compiling it.
                con = server.connectionManager.getConnection("IGCBASE");
                MetadataObject o = this.findMetadata(con, packageSec, objUid, false);

                SourceMetaObject sourceMetaObject = (SourceMetaObject) this.loadObject(con, packageSec, o, 3);
                o.fillContent(con, packageSec, this, sourceMetaObject);

                String brokenJavaSource = buildClassSource(con, o, sourceMetaObject);

                server.connectionManager.releaseConnection("IGCBASE", con, 1);con = null;

                Map<String, Object> uuids = new HashMap<String, Object>();
                result.output = uuids;
                uuids.put("source", brokenJavaSource);

            } else if("compile".equals(option)) {

                // Produces one record per compiled unit: "status" is "E" when the ExecutionResult
                // is marked failed, and "S" otherwise, which includes the case where no
                // ExecutionResult was returned.
                List<Map> compileResults = new ArrayList<>();
                result.output = compileResults;

                con = server.connectionManager.getConnection("IGCBASE");

                // A ScheduleConfig payload compiles each of its controllers, using the
                // controller's modType as the template name. Its records always carry the results
                // and are keyed by scriptName.
                if(requestContext.payload instanceof ScheduleConfig) {
                    log.info("compiling schedule config package");
                    ScheduleConfig config = (ScheduleConfig)requestContext.payload;

                    int controllerLen = config.controllers.size();
                    for(int m=0; m < controllerLen; m++) {
                        ActionResult compileResult = this.compileController(con, packageSec, config.controllers.get(m), config.controllers.get(m).modType);

                        ExecutionResult executionResult = (ExecutionResult)compileResult.output;

                        Map<String, Object> record = new HashMap<String, Object>();
                        compileResults.add(record);

                        record.put("name", config.controllers.get(m).scriptName);
                        record.put("results", executionResult);

                        if(executionResult != null && executionResult.failed) {
                            record.put("status", "E");
                        } else {
                            record.put("status", "S");
                        }
                    }

                } else {
                    // Without a ScheduleConfig, each request item's "uid" is compiled as a module.
                    // Its records carry the results only on failure.
                    int qLen = requestContext.items.size();

                    String currentUid;
                    ActionResult compileResult;
                    for (int k=0; k<qLen; k++) {
                        currentUid = requestContext.items.get(k).get("uid");

                        // Removes the cached class before compiling, so the next exec loads the
                        // freshly compiled class instead of the old one.
                        classCache.remove(currentUid);
                        compileResult = this.compileObject(con, packageSec, currentUid);

                        ExecutionResult executionResult = (ExecutionResult) compileResult.output;

                        Map<String, Object> record = new HashMap<String, Object>();
                        compileResults.add(record);

                        record.put("uid", currentUid);

                        if(executionResult != null && executionResult.failed) {
                            record.put("status", "E");
                            record.put("results", executionResult);
                        } else {
                            record.put("status", "S");
                        }
                    }
                }

                // This branch releases with releaseMode where the other branches pass 1; con is
                // then nulled like in the other branches.
                server.connectionManager.releaseConnection("IGCBASE", con, releaseMode);con = null;

            } else if("plugin_exec".equals(option)) {
                result.output = invokeModuleMethod();
            }

        } catch(Exception ex) {
            log.error("error on plugin processing", ex);
            // Every exception, including cast errors from payloads of the wrong type, ends here;
            // the finally block still runs and passes con to releaseConnection whether or not it
            // is null.
            return ErrorResponses.buildError(900, server, ex.getLocalizedMessage(), requestKey, ex);
        } finally {
            server.connectionManager.releaseConnection("IGCBASE", con, releaseMode);
        }

        return result;
    }

    /**
     * Calls a named module method through ModuleInvoker, passing the "params" parameter split on
     * ";" as string arguments. For example, "a;b" gives two arguments and "a;;" gives one, because
     * String.split drops trailing empty parts. A missing "params" throws a NullPointerException,
     * which execute turns into an error result.
     */
    private Object invokeModuleMethod() throws GenericException {
        ModuleInvoker invoker = new ModuleInvoker();
        String moduleName = requestContext.params.get("module");
        String methodName = requestContext.params.get("method");
        String param_str = requestContext.params.get("params");
        String[] params_ = param_str.split(";");
        Object[] params = new Object[params_.length];
        for(int i=0; i<params.length; i++)
            params[i] = params_[i];

        return invoker.invoke(null, null, userSession, server, moduleName, methodName, params, null).result;
    }

    /**
     * Expects JSON in the form writeResultFile writes it; a parse failure is wrapped in a
     * GenericException.
     */
    private GridResult loadGridResult(
            Connection con,
            UserSession packageSec,
            String handleId,
            String sql) throws GenericException {
        // the result file (writeResultFile) as a grid: a header row of the column names, then the rows
        QueryResult qr;
        try {
            qr = igcServer.objectMapper.readValue(sql, QueryResult.class);
        } catch (IOException e) {
            throw new GenericException(e);
        }
        GridResult grid = new GridResult();
        grid.contentId = handleId;
        grid.columnCount = qr.headers.size();
        // Row 0 is the header, so rowCount counts it while the total record count does not. Three
        // data rows give a rowCount of 4 and a total of 3.
        grid.fixedRowCount = 1;
        ResultRow header = new ResultRow(grid.columnCount);
        for (int i = 0; i < grid.columnCount; i++)
            header.rawValues[i] = header.displayValues[i] = qr.headers.get(i).name;
        grid.getTableData().add(header);
        for (String[] values : qr.rows) {
            ResultRow row = new ResultRow(grid.columnCount);
            // The raw and display values share the same array taken from the file, so each cell
            // shows exactly as it was stored.
            row.rawValues = values;
            row.displayValues = values;
            grid.getTableData().add(row);
        }
        grid.rowCount = grid.getTableData().size();
        grid.setTotalRecords(qr.rows.size());
        return grid;
    }

    private String readResultFile(UserSession packageSec, String resultId) throws GenericException {
        // The path is built by plain concatenation of the temp folder, the session's internalId,
        // "_" and the result id, and must match writeResultFile.
        String queryFileName = server.paths.getTempFolder() + packageSec.internalId + "_" + resultId;
        return OSUtil.readFile(new File(queryFileName));
    }

    /**
     * Any failure during serialization is rethrown as an IllegalStateException, which ends the
     * run_sql request with an error result.
     */
    private void writeResultFile(Connection con, UserSession packageSec, String resultId, QueryResult queryResult){
        try{

            String queryFileName = server.paths.getTempFolder() + packageSec.internalId + "_" + resultId;
            File queryFile = new File(queryFileName);
            igcServer.objectMapper.writeValue(queryFile, queryResult);

        }catch (Exception e){
            log.error("Error while create instance information.", e);
            throw new IllegalStateException("result file could not be written", e);
        }

    }

    /**
     * Drops the first two path segments and the last one and joins the rest with dots.
     * "/root/pkg/util/Mod" splits to ["", "root", "pkg", "util", "Mod"], and indices 2 and 3 give
     * "pkg.util". A path with fewer than four segments gives "".
     */
    private static String toPackageName(String path)
    {
        String packageName = "";
        String[] pathElements = path.split("/");
        for(int i = 2, n = pathElements.length - 1; i < n; i++)
            packageName += i > 2 ? "." + pathElements[i] : pathElements[i];
        return packageName;
    }

    /**
     * When no metadata object is found, the result is an empty ActionResult with no
     * ExecutionResult, which the compile branch records as status "S".
     */
    private ActionResult compileObject(Connection con, UserSession packageSec, String objUid) throws GenericException {
        ActionResult result = new ActionResult();

        MetadataObject o = this.findMetadata(con, packageSec, objUid, false);
        log.info(">> search meta object ");
        if(o != null) {
            log.info(">> search meta object successful");
            // ---------------------------------------------------------
            // compute package path
            // ---------------------------------------------------------
            String nodePath = o.resolveNodePath(con).path;
            String packageName = toPackageName(nodePath);

            // ---------------------------------------------------------
            // load the settings object
            // ---------------------------------------------------------
            SourceMetaObject sourceMetaObject = (SourceMetaObject) this.loadObject(con, packageSec, o, 3);
            o.fillContent(con, packageSec, this, sourceMetaObject);

            // Renders the module's source from the "class_module" template. The class is then
            // compiled into the package given by its node path, with the object's name as the
            // class name.
            String brokenJavaSource = buildClassSource(con, o, sourceMetaObject);

            log.info(">> end of make source content");

            // ---------------------------------------------------------
            // and let's compile
            // ---------------------------------------------------------
            String userPackageRoot = CompilerFacade.prepareDirectory(server.paths.getUserRoot(), packageSec.getMtsCode());
            log.info(">> successfully prepared package directory");
            CompileResult compileResult = CompilerFacade.compileSource(server, userPackageRoot, packageName, o.name, brokenJavaSource);
            log.info(">> compilation done!");

            result = compileResult.getResult();
        }
        return result;
    }

    /**
     * Fills the "class_module" template. PACKAGE_NAME, CLASS_NAME, DBCON and IMPORT_CLASSES are
     * plain placeholders, with null settings becoming "". Each script fragment adds one
     * NAME/SCRIPT entry to both the MODULE and MODULE_FUNC blocks, so each of those blocks is
     * repeated once per fragment.
     */
    private String buildClassSource(Connection con, MetadataObject o, SourceMetaObject settings) throws GenericException {

        String nodePath = o.resolveNodePath(con).path;
        String packageName = toPackageName(nodePath);

        String template = "class_module";
        Map<String, String> mapping = new HashMap<>();
        Map<String, List<Map<String, String>>> blocks = new HashMap<>();
        List<Map<String, String>> moduleList = new ArrayList<>();
        List<Map<String, String>> moduleFuncList = new ArrayList<>();
        blocks.put("MODULE", moduleList);
        blocks.put("MODULE_FUNC", moduleFuncList);

        mapping.put("PACKAGE_NAME", packageName);
        mapping.put("CLASS_NAME", o.name);
        mapping.put("DBCON", settings.dbCon != null ? settings.dbCon : "");
        mapping.put("IMPORT_CLASSES", settings.importClasses != null ? settings.importClasses : "");

        if(settings.fragments != null) {
            int fLen = settings.fragments.size();
            for(int m = 0; m < fLen; m++) {
                ScriptFragment fragment = settings.fragments.get(m);

                // ---------------------------------------------------------
                // 1. prepare module
                // ---------------------------------------------------------
                Map<String, String> modules_ = new HashMap<>();
                // Separate maps for the two blocks keep their entries independent, although they
                // hold the same values.
                Map<String, String> modulesFunc_ = new HashMap<>();
                modules_.put("NAME", fragment.name);
                modules_.put("SCRIPT", fragment.script);

                modulesFunc_.put("NAME", fragment.name);
                modulesFunc_.put("SCRIPT", fragment.script);

                moduleList.add(modules_);
                moduleFuncList.add(modulesFunc_);
            }
        }

        log.info(">> make source content");
        String templateFile = server.paths.getTemplateFolder() + "java_templates/" + template + ".template";
        log.info(">> make source content");
        return renderTemplate(OSUtil.readFile(new File(templateFile)), mapping, blocks);
    }

    private ActionResult compileController(Connection con,
                                           UserSession session,
                                           ControllerSpec controller,
                                           String subType) throws GenericException {

        ActionResult result = new ActionResult();
        log.info(">> compile controller");

        // The class name must contain a dot. "com.x.Ctl" splits into the package "com.x" and the
        // class "Ctl"; a name with no dot makes substring(0, -1) throw.
        String fullClassName = controller.getJavaClass();
        String pkgName = fullClassName.substring(0, fullClassName.lastIndexOf("."));
        String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);

        Map<String, String> mapping = new HashMap<String, String>();
        mapping.put("PACKAGE_NAME", pkgName);
        mapping.put("CLASS_NAME", className);
        StringBuilder importLines = new StringBuilder();
        StringBuilder javaLines = new StringBuilder();
        StringBuilder extraJava = new StringBuilder();

        // The source, import and extra lists are each joined with "\n" line endings, and each
        // joined text goes through decryptIfEncoded as a whole.
        if(controller.getJavaSource() != null) {
            for(int m = 0, l = controller.getJavaSource().size(); m<l; m++) {
                String line = controller.getJavaSource().get(m);
                javaLines.append(line + "\n");
            }
        }

        if(controller.getJavaImport() != null) {
            for(int m = 0, l = controller.getJavaImport().size(); m<l; m++) {
                String line = controller.getJavaImport().get(m);
                importLines.append(line + "\n");
            }
        }

        if(controller.getJavaExtra() != null) {
            for(int m = 0, l = controller.getJavaExtra().size(); m<l; m++) {
                String line = controller.getJavaExtra().get(m);
                extraJava.append(line + "\n");
            }
        }

        mapping.put("IMPORT_CLASSES", CommonUtil.decryptIfEncoded(importLines.toString()));
        mapping.put("JAVA_SOURCE", CommonUtil.decryptIfEncoded(javaLines.toString()));
        mapping.put("JAVA_EXTRA", CommonUtil.decryptIfEncoded(extraJava.toString()));

        // Each code part becomes a placeholder named by its upper-cased key, so the key "init"
        // fills ${INIT}. A key such as "java_source" replaces the JAVA_SOURCE value set above, and
        // parts whose list is null are skipped.
        if(controller.codeParts != null) {
            for(String key: controller.codeParts.keySet()) {
                List<String> lines = controller.codeParts.get(key);
                if(lines != null) {
                    StringBuilder varBuilder = new StringBuilder();
                    for(int m=0, l=lines.size(); m<l; m++) {
                        varBuilder.append(lines.get(m) + "\n");
                    }

                    mapping.put(key.toUpperCase(), CommonUtil.decryptIfEncoded(varBuilder.toString()));
                }
            }
        }

        // The template is chosen by subType, the controller's modType. It is rendered with no
        // blocks, so any ## line in it is dropped.
        String templateFile = server.paths.getTemplateFolder() + "java_templates/" + subType + ".template";

        log.info(">> make source content");
        String javaSourceCode = renderTemplate(OSUtil.readFile(new File(templateFile)), mapping, null);

        log.info(">> end of make source content");

        // ---------------------------------------------------------
        // and let's compile
        // ---------------------------------------------------------
        String userPackageRoot = CompilerFacade.prepareDirectory(server.paths.getUserRoot(), session.getMtsCode());
        log.info(">> successfully prepared package directory");
        CompileResult compileResult = CompilerFacade.compileSource(server, userPackageRoot, pkgName, className, javaSourceCode);
        log.info(">> compilation done!");

        result = compileResult.getResult();
        return result;
    }

    /**
     * Reads the template line by line. A "## NAME" line naming a key of blocks opens a block, and
     * the next ## line naming any block key closes it. Each map in that block's list renders the
     * collected lines once, with that map as the only source of placeholder values. A ## line with
     * an unknown name, or any ## line when blocks is null, is dropped from the output. Lines
     * outside blocks are expanded with mapping, and the whole result goes through processSqlBlocks
     * before being joined with "\n".
     */
    public static String renderTemplate(String content, Map<String, String> mapping, Map<String, List<Map<String, String>>> blocks) throws GenericException {


        List<String> tempLines = new ArrayList<>();

        try(StringReader stringReader = new StringReader(content)) {
            try(BufferedReader reader = new BufferedReader(stringReader)) {
                String line = null;
                List<String> collectedLines = null;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("##")) {
                        // "## module" and "##MODULE" both give the block name "MODULE".
                        String blockName = line.substring(2).trim().toUpperCase();
                        if (blocks != null && blocks.containsKey(blockName))
                            if (collectedLines == null) {
                                collectedLines = new ArrayList<>();
                            } else {
                                // ---------------------------------------------------------
                                // it is closing tag, get the blocks, put them into template
                                // ---------------------------------------------------------
                                List<Map<String, String>> whatToPut = blocks.get(blockName);

                                // A block whose list has two maps is emitted twice, each copy
                                // wrapped in marker comments and with its own @SQL sections
                                // already converted. An empty list removes the block from the
                                // output.
                                for (int j = 0, m1 = whatToPut.size(); j < m1; j++) {
                                    List<String> lines_ = new ArrayList<>();

                                    for (int k = 0, n = collectedLines.size(); k < n; k++)
                                        lines_.addAll(expandTemplateLine(collectedLines.get(k), whatToPut.get(j)));

                                    List<String> tempLines1 = processSqlBlocks(lines_);

                                    tempLines.add("//-------------------- starting block template ------------------//");
                                    for (int m = 0, n = tempLines1.size(); m < n; m++)
                                        tempLines.add(tempLines1.get(m));
                                    tempLines.add("//-------------------- end of block template ------------------//");
                                    tempLines.add("");
                                }
                                collectedLines = null;
                            }

                    } else {
                        if (collectedLines != null) {
                            collectedLines.add(line);
                        } else {
                            // One template line can become several, because a placeholder value
                            // that contains newlines is split into separate lines.
                            tempLines.addAll(expandTemplateLine(line, mapping));
                        }
                    }
                }
            } catch (IOException e){
                // A read error is only logged; rendering goes on with the lines read so far.
                log.error("error while reading template lines", e);
            }
        }

        StringBuilder buffer = new StringBuilder();
        // This final pass converts @SQL sections outside blocks; sections inside blocks were
        // already converted per copy and no longer contain markers.
        List<String> tempLines1 = processSqlBlocks(tempLines);
        for(int i = 0, len = tempLines1.size(); i < len; i++)
            buffer.append(tempLines1.get(i) + "\n");

        return buffer.toString();
    }

    private static final int STEP_0 = 0;
    private static final int STEP_1 = 1;
    private static final int STEP_2 = 2;
    private static final int STEP_3 = 3;
    private static final int STEP_4 = 4;

    private static List<String> processSqlBlocks(List<String> flatLines) {
        List<String> tempLines = new ArrayList<>();
        List<String> collectedLines = null;
        // ------------------------------------------------
        // step 1 : resolve sql tags and extract parameters
        // ------------------------------------------------
        String currentLine;
        String setResultVariable = null;
        int paramCrc = 0;

        int lCount = flatLines.size();
        for(int j = 0; j < lCount; j++) {
            currentLine = flatLines.get(j);

            if(currentLine.trim().startsWith("@SQL_START")) {
                String lineText = currentLine.trim();
                collectedLines = new ArrayList<>();
                setResultVariable = null;
                if(lineText.indexOf("=") > -1)
                    setResultVariable = lineText.substring(lineText.indexOf("=") + 1).trim();

            } else if(currentLine.trim().startsWith("@SQL_END")) {

                // @SQL_END must follow an @SQL_START; otherwise collectedLines is null when
                // appendSqlBlock reads it.
                appendSqlBlock(tempLines, collectedLines, paramCrc++, setResultVariable);

                collectedLines = null;
                setResultVariable = null;
            } else {
                if(collectedLines != null) {
                    collectedLines.add(currentLine);
                } else {
                    tempLines.add(currentLine);
                }
            }
        }

        return tempLines;
    }

    /**
     * The first SQL line decides the statement kind by its leading keyword, in any case: 1 is
     * SELECT, 2 INSERT, 3 DELETE and 4 UPDATE. Any other start leaves 0, which emits only the
     * builder and the parameter list and runs no statement. The section must have at least one
     * line.
     */
    private static void appendSqlBlock(List<String> tempLines, List<String> collectedLines, int paramCrc, String setResultVariable) {
        int step = 0;
        String sql = collectedLines.get(0).trim().toUpperCase();
        if(sql.startsWith("SELECT")) {
            step = 1;
        } else if(sql.startsWith("INSERT")) {
            step = 2;
        } else if(sql.startsWith("DELETE")) {
            step = 3;
        } else if(sql.startsWith("UPDATE")) {
            step = 4;
        }

        List<String> params;

        tempLines.add("//-------------------- starting sql processing block ------------------//");
        String sqlVar = "sql_" + paramCrc;
        String resultVar = "result_" + paramCrc;
        String queryParameterName = "params_" + paramCrc;
        if (setResultVariable != null && !setResultVariable.isEmpty())
            resultVar = setResultVariable;

        tempLines.add("List<String>" + queryParameterName + " = new ArrayList<String>();");

        tempLines.add("StringBuilder " + sqlVar + " = new StringBuilder();");

        int sqlLen = collectedLines.size();
        int codeBlock = 0;
        for(int i = 0; i < sqlLen; i++) {
            String line = collectedLines.get(i);
            // Lines between @CODE_START and @CODE_END are copied as Java code, so generated code
            // can sit between the SQL lines.
            if(line.trim().startsWith("@CODE_START")) {
                codeBlock = 1;
            } else if(line.trim().startsWith("@CODE_END")) {
                codeBlock = 0;
            } else {
                if(codeBlock == 1) {
                    tempLines.add(line);
                } else {
                    params = new ArrayList<>();
                    // Named binds become "?" and their names are collected in order, then the line
                    // is escaped into a Java string literal. For example, "WHERE id = :id" emits
                    // sql_0.append("WHERE id = ?\n"); and params_0.add("id");. The parameter list
                    // holds bind names, not values.
                    line = extractBindParams(params, line);
                    tempLines.add(sqlVar + ".append(\"" + line.replace("\\", "\\\\").replace("\"", "\\\"") + "\\n\");");
                    if(!params.isEmpty()) {
                        for(int j = 0; j < params.size(); j++)
                            tempLines.add(queryParameterName + ".add(\"" + params.get(j) + "\");");
                    }
                }
            }
        }

        // ------------------------------------------------
        // step 2 : bindings and execute statement
        // ------------------------------------------------
        if(step == 1) {

            // A SELECT runs forward-only and read-only with a fetch size of 100. With a result
            // variable, the rows go to setOutputLists under that name; without one, they go to
            // setOutputMap.
            tempLines.add("try (PreparedStatement __pstmt = __con.prepareStatement(" + sqlVar + ".toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);)");
            tempLines.add("{");
            tempLines.add("\t__pstmt.setFetchSize(100);");
            if(setResultVariable != null && !setResultVariable.isEmpty()) {
                tempLines.add("\tList<String> __header_" + paramCrc + "= new ArrayList<String>();");
                tempLines.add("\tList<List<Object>> __data_" + paramCrc + "= new ArrayList<List<Object>>();");
            }
            addProcessCall(tempLines, paramCrc, queryParameterName);

            if(setResultVariable != null && !setResultVariable.isEmpty()) {
                tempLines.add("\tthis.setOutputLists(\"" + resultVar + "\", __pstmt);");
            } else {
                tempLines.add("\tthis.setOutputMap(__pstmt);");
            }

            tempLines.add("}");
            tempLines.add("catch (Exception ex) {");
            tempLines.add("\tthrow ex;");
            tempLines.add("}");

        } else if(step == 4 || step == 2 || step == 3) {
            // 2 -- INSERT
            String keys = "";
            // Generated keys are requested only for an INSERT that names a result variable. The
            // first key column of the first key row is then stored with this.set under that name.
            if(setResultVariable != null && !setResultVariable.isEmpty() && step == 2)
                keys = ", Statement.RETURN_GENERATED_KEYS";

            tempLines.add("try (PreparedStatement __pstmt = __con.prepareStatement(" + sqlVar + ".toString()" + keys + ");)");
            tempLines.add("{");

            addProcessCall(tempLines, paramCrc, queryParameterName);

            tempLines.add("\t__pstmt.executeUpdate();");
            if(setResultVariable != null && !setResultVariable.isEmpty() && step == 2) {
                tempLines.add("\tResultSet rs_key = __pstmt.getGeneratedKeys();");
                tempLines.add("\tif (rs_key != null && rs_key.next())");
                tempLines.add("\t{");
                tempLines.add("\t\tthis.set(\"" + setResultVariable + "\", rs_key.getString(1));");
                tempLines.add("\t}");
            }

            tempLines.add("}");
            tempLines.add("catch (Exception ex) {");
            tempLines.add("\tthrow ex;");
            tempLines.add("}");
        }

        tempLines.add("//-------------------- end sql processing block ------------------//");
        tempLines.add("");
    }

    private static void addProcessCall(List<String> tempLines, int paramCrc, String queryParameterName) {
	    // The generated class or its superclass must supply _process_prepared_statement, which
	    // receives the statement and the list of bind names.
	    tempLines.add("_process_prepared_statement(__pstmt, " + queryParameterName + ");");
    }

    /**
     * Scans one SQL line and replaces named binds with "?", adding each name to params in order.
     * The mode flag marks being inside a single-quoted literal, so colons in strings are kept. For
     * example, "x = :id AND y::text = 'a:b'" becomes "x = ? AND y::text = 'a:b'" with params [id].
     */
    private static String extractBindParams(List<String> params, String s) {
        String out = "";
        char[] chars = s.toCharArray();
        int nLen = chars.length;
        char char_;

        int mode2 = 0, i = 0, j;
        while(i < nLen) {
            char_ = chars[i];
            if(char_ == '\'') {
                if(mode2 == 1) {
                    // A doubled quote inside a literal is an escaped quote: both characters are
                    // copied and the scan stays inside the literal.
                    if(i + 1 < nLen && chars[i + 1] == '\'') {
                        out += char_;
                        i++;
                    } else
                        mode2 = 0;
                } else {
                    mode2 = 1;
                }
                out += char_;
                i++;
            } else if(char_ == ':' && mode2 == 0 && i + 1 < nLen) {
                // "::" is copied as is, so a cast such as ::text is not read as a bind.
                if(chars[i + 1] == ':') {
                    out += "::";
                    i += 2;
                } else if(Character.isAlphabetic(chars[i + 1])) {
                    // A bind name runs over letters, digits and underscores, so ":user_id2,"
                    // yields "user_id2" and leaves the comma.
                    j = 1;
                    String identifier = "";
                    while(i + j < nLen) {
                        char c1 = chars[i + j];

                        if(!Character.isAlphabetic(c1) && !Character.isDigit(c1) && c1 != '_')
                            break;
                        identifier += chars[i + j];
                        j++;
                    }
                    params.add(identifier);
                    out += "?";
                    i += j;
                } else if(chars[i + 1] == '"') {
                    // skip the opening quote
                    j = 2;
                    // A quoted name such as :"my col" takes everything up to the closing double
                    // quote, spaces included. Without a closing quote, it takes the rest of the
                    // line.
                    String identifier = "";
                    while(i + j < nLen) {
                        char c1 = chars[i + j];

                        if(c1 == '"') {
                            j++;
                            break;
                        }

                        identifier += chars[i + j];
                        j++;
                    }
                    params.add(identifier);
                    out += "?";
                    i += j;
                } else {
                    // A colon followed by anything else, or a colon at the end of the line, is
                    // copied unchanged.
                    out += char_;
                    i++;
                }
            } else {
                out += char_;
                i++;
            }
        }

        return out;
    }

    /**
     * Replaces each ${KEY} with its value from context; a key missing from context simply
     * disappears. The scan runs over the original line, so inserted values are never expanded
     * again. "class ${CLASS_NAME} {" with CLASS_NAME=Foo becomes "class Foo {". A "${" with no
     * later "}" throws "tag not ended!".
     */
    private static List<String> expandTemplateLine(String line, Map<String, String> context) throws GenericException {

        StringBuilder buffer = new StringBuilder();

        int i = 0, j, nLen = line.length();
        int foundAt;

        // ---------------------------------------------------------
        // lookup for any potential variable which declares like ${ }
        // ---------------------------------------------------------
        foundAt = line.indexOf("${");
        if(foundAt > -1) {

            while(foundAt > -1) {
                j = line.indexOf("}", foundAt);
                if(j > foundAt) {
                    String key = line.substring(foundAt + 2, j);
                    buffer.append(line.substring(i, foundAt));
                    if(context.containsKey(key))
                        buffer.append(context.get(key));

                    i = j + 1;
                } else {
                    throw new GenericException("tag not ended!");
                }

                foundAt = line.indexOf("${", i);
            }
            if(i < nLen)
                buffer.append(line.substring(i));

        } else {
            buffer.append(line);
        }

        List<String> result = new ArrayList<>();

        // An expanded text holding newlines is split into separate lines. readLine ignores a
        // trailing newline, so "a\nb\n" gives two lines, not three.
        if(buffer.indexOf("\n") > -1) {

            try(StringReader reader = new StringReader(buffer.toString())) {
                try(BufferedReader bufferedReader = new BufferedReader(reader)) {
                    String line2 = null;
                    while ((line2 = bufferedReader.readLine()) != null) {
                        result.add(line2);
                    }
                } catch (Exception ex){

                }
            }
        } else {
            result.add(buffer.toString());
        }
        return result;
    }

}
