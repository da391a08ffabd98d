/*
 * Serves the application's HTTP calls through one lazily created instance. initialize prepares
 * igcServer, logging, JNDI data sources and plugins once. handleRequest answers parameter-driven
 * utility calls. handleRpc decodes a posted ActionRequest and routes it by plugin name or numeric
 * request type to login, two-step checks, uploads, logout or ActionDispatcher. Both handlers find
 * a per-tenant token under __token_ plus the tenant code, first in the HttpSession and, in
 * handleRpc, then in a static AttributeStore picked by a session key the client sends. Static maps
 * hold tenant codes and session stores, and ContentHandler's maps hold throttling and lock state.
 */
package com.quatalor.rpc;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import com.quatalor.action.ActionDispatcher;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.exceptions.GenericException;
import com.quatalor.authorization.AuthorizationHandler;
import com.quatalor.authorization.ContentHandler;
import com.quatalor.authorization.ManualDocService;
import com.quatalor.authorization.UserSession;
import com.quatalor.db.pool.ConnectionManager;
import com.quatalor.igc.meta.AuditConfig;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.model.BinaryResource;
import com.quatalor.model.LicenseInfo;
import com.quatalor.plugin.IPlugin;
import com.quatalor.utility.AttributeStore;
import com.quatalor.utility.CommonUtil;
import com.quatalor.utility.ErrorResponses;
import com.quatalor.utility.OSUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Amplics Server Side RPC implementation class
 *
 */
public class QuatalorRpcServlet {

    private static final Logger LOG = LoggerFactory.getLogger(QuatalorRpcServlet.class);

    /**
     * Created on first use by getInstance. The private constructor leaves that method as the only
     * way to obtain the object.
     */
    private static QuatalorRpcServlet instance = null;

    /**
     * Plugins keyed by simple class name. The field is assigned only at the end of initialize, so
     * it keeps its null default when an earlier start-up step throws. Both handlers look plugins
     * up here by the requested plugin name.
     */
    private Map<String, IPlugin> plugins;

    /**
     * Real filesystem path of the web application root. initialize sets it from the servlet
     * context's real path of the file separator.
     */
    public static String contextPath;

    private static final String APP_HOME_PARAM = "APP_HOME";

    /**
     * Returned to clients as buildVersion in the sreq=version answer of handleRequest. BUILD_DATE
     * below is returned there as buildDate.
     */
    public static final String VERSION = "3406-ver5.01-280-gab4163b5";

    public static final String BUILD_DATE = "202407070701";

    /**
     * This header name is used in both directions. handleRpc reads an encrypted token from it on
     * every call and sets a freshly built one after a successful login.
     */
    private final static String CSRF_TOKEN_HEADER = "AMPL_CSRF_TOKEN";

    /**
     * Set at the very start of initialize, before any work is done. A second call therefore
     * returns at once, even when the first call failed part way.
     */
    private boolean initialized = false;

    /**
     * Tenant codes cached by resolveMtu. The key is the code itself for UUID lookups and the
     * stored tenant name for name lookups. Nothing in this class removes entries, and lookups that
     * match no row are not cached.
     */
    public static final Map<String, String> mtuCache = Collections.synchronizedMap(new HashMap<>());

    /**
     * Per-client attribute stores keyed by the upper-cased session key sent in the ActionRequest,
     * or by the HttpSession id when that key is "empty". Each store is tied to the remote address
     * it was created for. Tokens, user internal ids and RSA key material are kept here alongside
     * the HttpSession.
     */
    public static final Map<String, AttributeStore> sessionStores = Collections.synchronizedMap(new HashMap<>());


    /**
     * Creates the instance on the first call, with no locking, and returns the same object
     * afterwards.
     */
    public static QuatalorRpcServlet getInstance() {

        if (instance == null) {
            instance = new QuatalorRpcServlet();
        }

        return instance;
    }


    private QuatalorRpcServlet() {
        super();
    }

    public static void setContextPath(String contextP) {
        contextPath = contextP;
    }

    /**
     * Runs the start-up sequence once. It resolves the application home, registers JNDI
     * DataSources, then sets up igcServer: environment, databases, schema check and temporary
     * area. It then reconfigures logback, applies patches, purges the cache, loads fonts and
     * server init, starts RpcBootstrap and finally loads plugins. Any exception ends the sequence
     * and is only logged, so the remaining steps are skipped.
     */
    public void initialize(ServletContext context) {

        if (initialized) {
            return;
        }
        initialized = true;

        try {

            // APP_HOME is looked up in this order: context init parameter, JVM system property,
            // environment variable. The first non-null value wins, so an empty context parameter
            // still takes precedence over the other two.
            String applicationHome = context.getInitParameter(APP_HOME_PARAM);
            String contextP = context.getRealPath(OSUtil.getFileSeparator());
            QuatalorRpcServlet.setContextPath(contextP);

            Context initialContext = new InitialContext();
            // Fills ConnectionManager.jndiDataSources before igcServer's databases are initialised
            // further down.
            registerDataSources(initialContext);

            if (applicationHome == null) {
                applicationHome = System.getProperty(APP_HOME_PARAM);
            }
            if (applicationHome == null) {
                applicationHome = System.getenv(APP_HOME_PARAM);
            }

            // Thrown inside the try, so the catch at the end only logs it. initialize then returns
            // with plugins still unset.
            if (applicationHome == null) {
                throw new ServletException("APP_HOME not defined! Set system parameter, or context parameter.");
            }

            // A trailing slash is forced after normalising, so "/srv/app" becomes "/srv/app/" and
            // the value passed to setAppHome always ends with a slash.
            applicationHome = CommonUtil.normalizePath(applicationHome);

            if (!applicationHome.endsWith("/")) {
                applicationHome += "/";
            }

            igcServer igcServer = null;

            LOG.info("** creating web application instance!");


            // getInstance is static, so calling it through the still-null local variable does not
            // dereference that variable.
            igcServer = igcServer.getInstance();
            igcServer.setAppHome(applicationHome);

            //regsiter and initialize environment component
            igcServer.InitServletEnvironment();
            igcServer.initDatabases(true);
            // The schema check reads the metadata database from igcServer.environment, so it runs
            // after environment and database set-up.
            igcServer.checkSchemaVersion(igcServer.environment.getMetaDatabase());
            igcServer.createTemporary();

            String logName = null;
            // A missing or empty logLevel in the system config leaves logName null. initLogging
            // turns a null level into INFO.
            if (igcServer.getSystemConfig() != null && igcServer.getSystemConfig().logLevel != null && !igcServer.getSystemConfig().logLevel.isEmpty()) {
                logName = igcServer.getSystemConfig().logLevel;
            }

            // Logback is reset and reconfigured only at this point. Messages logged earlier in
            // initialize go through whatever configuration was active before.
            initLogging(igcServer.paths.getConfigPath(), igcServer.paths.getHomeFolder(), igcServer.paths.getLogFileName(), logName);

            LOG.info("**********************************************");
            LOG.info("**** Starting quatalor WEB Application ********");
            LOG.info("**********************************************");
            LOG.info("**********************************************");
            LOG.info(" application loading from : {}", applicationHome);
            LOG.info(" application context from : {}", contextP);

            try {
                // Resolves the igcRpc class file through its class loader only to log where the
                // core classes come from. A failure here is logged and start-up continues.
                String core_path = igcRpc.class.getClassLoader().getResource("com/quatalor/rpc/igcRpc.class").getPath();
                LOG.info(" application core    from : {}", core_path);
            } catch (Exception e) {
                LOG.error(" ** error on application core finding");
            }

            // Patch failures are caught in their own try, so the cache purge, font loading, server
            // init and plugin loading still run.
            try {
                igcServer.applyPatches();
            } catch (Exception ex) {
                LOG.error("error on initialize servlet", ex);
            }

            igcServer.purgeCache();
            LOG.info("---------------- POI Class Library Checking ----------------");
            igcServer.logPoiLocations();

            igcServer.loadFonts();

            LOG.info("------------------------------------------------------------");

            igcServer.loadServerInit();
            RpcBootstrap.init(igcServer.getAppHome());

            // Plugins load last. When anything above throws, this assignment never happens.
            plugins = loadPlugins();


        } catch (Exception ex) {
            LOG.error("initialization process failed: ", ex);
        }

    }

    /**
     * Registers the DataSources bound under java:comp/env, including those
     * one sub-context deep.
     */
    private void registerDataSources(Context ctx) {
        // DataSources found directly under java:comp/env are keyed by their bare name.
        // Sub-contexts go to registerDataSourcesIn, which keys entries as context/name, for
        // example jdbc/main. Nesting deeper than one level is not walked. Any naming failure stops
        // the scan and is only logged, keeping the entries stored so far.
        try {


            Object initial = ctx.lookup("java:comp/env");
            if (initial != null && initial instanceof Context) {

                // After the type check the env context is looked up a second time. It is then
                // listed with an empty name to enumerate its direct children.
                Context envContext = (Context) ctx.lookup("java:comp/env");
                NamingEnumeration<?> children = envContext.list("");

                while (children != null && children.hasMore()) {
                    NameClassPair child = (NameClassPair) children.next();
                    String name = child.getName();

                    // Each child is looked up and classified by its runtime type. Objects that are
                    // neither a Context nor a DataSource are only logged.
                    Object childObj = envContext.lookup(name);
                    if (childObj instanceof Context) {
                        registerDataSourcesIn(envContext, name);
                    } else if (childObj instanceof javax.sql.DataSource) {
                        ConnectionManager.jndiDataSources.put(name, (DataSource) childObj);
                    }
                    LOG.debug("====> {}", name);
                }

            }
        } catch (Exception ex) {
            LOG.error("error on loading resources", ex);
        }

    }

    /**
     * Walks one sub-context level. Each child is looked up by its joined path and only DataSources
     * are stored. A NamingException propagates to registerDataSources, which logs it and stops the
     * enumeration.
     */
    private void registerDataSourcesIn(Context ctx, String context) throws NamingException {
        NamingEnumeration<?> children = ctx.list(context);
        while (children.hasMore()) {
            NameClassPair child = (NameClassPair) children.next();
            String name = child.getName();
            String path = context + "/" + name;
            Object childObj = ctx.lookup(path);
            if (childObj instanceof javax.sql.DataSource) {
                ConnectionManager.jndiDataSources.put(path, (DataSource) childObj);
            }
            LOG.debug("=====> {}, {}", context, name);
        }
    }

    /**
     * Finds classes directly inside the plugin package on the context class loader, from either a
     * jar/zip URL or a directory URL. Each class that directly implements IPlugin is instantiated
     * through its no-argument constructor and stored under its simple name. Any exception,
     * including a class that fails to load, ends the scan and returns the plugins built up to that
     * point.
     */
    private Map<String, IPlugin> loadPlugins() {

        String packageName = "com.mplix.plugin"; //quatalor plugin package

        // scanPackage keeps the dotted form needed by Class.forName, while packageName is turned
        // into a resource path below.
        String scanPackage = packageName;
        Map<String, IPlugin> lPlugins = new HashMap<>();

        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        List<String> classNames = new ArrayList<>();

        try {

            packageName = packageName.replace(".", "/");
            URL resource = classLoader.getResource(packageName);
            if (resource != null) {

                LOG.info(">>>>>> loading plugin packages: {}", resource);

                String protocol = resource.getProtocol();
                LOG.info("protocol : {}", protocol);

                if (protocol != null && (protocol.equals("jar") || protocol.equals("zip"))) {
                    // For a jar URL the file part looks like file:/path/app.jar!/com/mplix/plugin.
                    // After URL-decoding, substring from 5 up to the '!' removes the
                    // five-character "file:" prefix and leaves /path/app.jar.
                    String jarName = URLDecoder.decode(resource.getFile(), "UTF-8");

                    int indexOf = jarName.indexOf("!");
                    if (indexOf > -1) {
                        jarName = jarName.substring(5, indexOf);
                    }
                    File jf = new File(jarName);
                    if (jf.exists() && jf.canRead()) {
                        try (JarFile jfile = new JarFile(jarName)) {
                            Enumeration<JarEntry> entries = jfile.entries();
                            while (entries.hasMoreElements()) {
                                JarEntry next = entries.nextElement();
                                String entName = next.getName();
                                // Only direct children qualify: the last '/' must sit exactly at
                                // the package path length, a '.' must follow it, and the entry
                                // must be more than five characters longer than the path.
                                // com/mplix/plugin/Foo.class yields /Foo, whose leading slash is
                                // stripped later. Entries in sub-packages fail the slash test.
                                if (entName.startsWith(packageName)) {
                                    if (entName.length() > packageName.length() + 5 && entName.lastIndexOf('/') == packageName.length()
                                            && entName.lastIndexOf('.') > packageName.length()) {
                                        classNames.add(entName.substring(packageName.length(), entName.lastIndexOf('.')));
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Rethrown so that the outer catch logs it and the method returns
                            // whatever was collected.
                            throw ex;
                        }

                    }
                } else {
                    // For a directory URL, every regular file whose last dot is not its first
                    // character contributes the name before that dot. Names are not filtered by
                    // extension here, so each one is passed to Class.forName below.
                    String path = resource.getFile();
                    File directory = new File(path);

                    if (directory.exists() && directory.canRead()) {
                        File[] files = directory.listFiles();
                        for (File f : files) {

                            String fname = f.getName();
                            if (f.isFile() && fname.lastIndexOf('.') > 0) {
                                classNames.add(fname.substring(0, fname.lastIndexOf('.')));
                            }
                        }
                    }
                }

                int csize = classNames.size();
                String className;
                for (int i = 0; i < csize; i++) {
                    String pluginName = classNames.get(i);

                    // Names taken from jar entries keep the leading slash from the substring
                    // above. Names from a directory never have one.
                    if (pluginName.startsWith("/")) {
                        pluginName = pluginName.substring(1);
                    }

                    // Names beginning with "I" are skipped before loading, so no class named that
                    // way is ever registered.
                    if (!pluginName.startsWith("I")) {

                        className = scanPackage + "." + pluginName;
                        LOG.info("*** plugin : {}", className);
                        Class<?> forName = Class.forName(className);

                        boolean isImplementPlugin = false;
                        // getInterfaces lists only interfaces declared on this class itself. A
                        // class that inherits IPlugin only through a superclass is not accepted.
                        Class[] intfArray = forName.getInterfaces();

                        for (Class intf : intfArray) {
                            if (intf.equals(IPlugin.class)) {
                                isImplementPlugin = true;
                                break;
                            }
                        }

                        if (isImplementPlugin) {

                            // Instantiated once here. The same object is reused for every later
                            // request naming this plugin, in both handlers.
                            IPlugin plugin = (IPlugin) forName.getDeclaredConstructor().newInstance();
                            lPlugins.put(pluginName, plugin);

                            LOG.info(">> successful loading : {}", className);
                        } else {
                            LOG.debug(">> class is not implement plugin interface");
                        }

                    }
                }
            } else {
                LOG.info(">>>>>> loading plugin packages : skip for the url missing");
            }
        } catch (Exception ex) {
            LOG.error("plugin class load failed : ", ex);
        }
        return lPlugins;
    }

    /**
     * Maps a host-style server name to a tenant code. Null, empty or five-character-or-shorter
     * names give null. Otherwise the name is split on dots, and only when CommonUtil.toInt of the
     * last part is -1 is the first part looked up as mtname in igcmts. Example: alpha.beta queries
     * alpha if toInt("beta") is -1, and returns null without a query for any other value.
     */
    public static String findMtuByName(String mtuName) throws GenericException {

        String mtu = null;

        // The do/while(false) block lets each rejected case break straight through to the single
        // return.
        do {

            if (mtuName == null || mtuName.isEmpty()) {
                break;
            }

            if (mtuName.length() <= 5) {
                break;
            }

            String[] split = mtuName.split("\\.");
            if (split.length > 0) {
                if (CommonUtil.toInt(split[split.length - 1]) == -1) {
                    mtuName = split[0];
                } else {
                    break;
                }
            } else {
                break;
            }

            igcServer server = igcServer.getInstance();
            String query = "SELECT mtu, mtname, pstatus FROM igcmts WHERE mtname=?";

            // The connection is always released in finally. Query errors are only logged and leave
            // mtu null.
            Connection connection = server.connectionManager.getConnection("IGCBASE");
            try {

                try (PreparedStatement st = connection.prepareStatement(query)) {

                    st.setString(1, mtuName);
                    ResultSet rs = st.executeQuery();

                    if (rs.next()) {
                        mtu = rs.getString("mtu");
                    }

                    rs.close();
                    rs = null;
                }
            } catch (Exception ex) {
                LOG.error("error on multi tenat information", ex);
            } finally {

                server.connectionManager.releaseConnection("IGCBASE", connection, 1);
                connection = null;
            }

        } while (false);
        return mtu;
    }

    /**
     * Returns the tenant code for either a tenant UUID or a tenant name, checking mtuCache first.
     * UUID input is matched against the mtu column, other input against mtname. Returns null when
     * no row matches or the query fails; a failure prints a stack trace and nothing is cached.
     */
    public String resolveMtu(igcServer server, String mtuName) throws GenericException {

        boolean isUid = CommonUtil.isUuid(mtuName);


        // Checked with the argument exactly as given, before any connection is taken. A hit skips
        // the database entirely.
        if (mtuCache.containsKey(mtuName)) {
            return mtuCache.get(mtuName);
        }


        String query = "SELECT mtu, mtname, pstatus FROM igcmts WHERE " + (isUid ? "mtu=?" : "mtname=?");
        String mtu = null;
        Connection connection = server.connectionManager.getConnection("IGCBASE");
        try {

            try (PreparedStatement prepareStatement = connection.prepareStatement(query)) {

                prepareStatement.setString(1, mtuName);
                ResultSet rs = prepareStatement.executeQuery();
                if (rs.next()) {
                    mtu = rs.getString("mtu");
                    mtuName = rs.getString("mtname");
                }
                rs.close();
                rs = null;


                if (mtu != null) {
                    // For a UUID lookup the cache key is the returned mtu. For a name lookup it is
                    // the mtname read from the row, which overwrote the argument above.
                    mtuCache.put(isUid ? mtu : mtuName, mtu);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return mtu;
        } finally {
            server.connectionManager.releaseConnection("IGCBASE", connection, 1);
            connection = null;
        }
        return mtu;
    }


    /**
     * Answers parameter-driven requests. logger=T from a session where hasDuty is true returns the
     * log tail. Otherwise a plugin parameter runs that plugin, or sreq selects version, mts,
     * seq_id, screenshot, resource, encrypt, decrypt or hostinfo. Branches that write their own
     * response set resultData to null; every other path writes the ActionResult as JSON at the
     * end. Returns the HTTP status chosen.
     */
    public int handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        int returnCode = HttpServletResponse.SC_OK;

        String pname = request.getParameter("plugin");

        Map<String, Object> resultData = new HashMap<>();


        HttpSession session = request.getSession(true);
        String token = null;
        // The tenant code comes from the _mts_ parameter. When it is missing this is only logged,
        // and the token lookup then uses the key __token_null.
        String mts = request.getParameter("_mts_");


        if (mts == null || (mts != null && mts.isEmpty())) {
            LOG.info("request without mts info");
        }

        // Unlike handleRpc, this searches only the HttpSession for the token. The static session
        // stores are not consulted here.
        if (session.getAttribute("__token_" + mts) != null) {
            token = session.getAttribute("__token_" + mts).toString();
        }

        igcServer server = igcServer.getInstance();

        UserSession userSession = null;

        ActionResult result = new ActionResult();


        // Without a token the request carries a null UserSession. The duty-guarded branches below
        // treat that as not permitted.
        if (server != null && token != null && !token.isEmpty()) {
            userSession = RequestHandler.getUserSession(server, token, session);
        }

        if (server != null) {

            String serverURL = server.environment.getValue("security", "server_address");
            if (serverURL == null || serverURL != null && serverURL.isEmpty()) {

                int serverPort = request.getServerPort();
                serverURL = request.getScheme() + "://" + request.getServerName();

                if (serverPort != 80 && serverPort != 443) {
                    serverURL += ":" + serverPort;
                }

                String contextPath = request.getContextPath();
                serverURL += contextPath;

                server.environment.setValue("security", "server_address", serverURL);
            }
        }


        // Log-tail branch. The file to read is named by the last FileAppender found across all
        // logback loggers.
        if (userSession != null && userSession.hasDuty() && request.getParameter("logger") != null && request.getParameter("logger").equals("T")) {


            LoggerContext lc = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
            FileAppender fileAppender = null;

            for (ch.qos.logback.classic.Logger logger : lc.getLoggerList()) {
                Iterator<Appender<ILoggingEvent>> appenders = logger.iteratorForAppenders();
                while (appenders.hasNext()) {
                    Appender<ILoggingEvent> appender = appenders.next();
                    // Later matches overwrite earlier ones, so with several file appenders the
                    // last one in logger-list order wins.
                    if (appender instanceof FileAppender) {

                        fileAppender = (FileAppender) appender;
                    }
                }
            }


            File file = null;
            if (fileAppender != null) {
                file = new File(fileAppender.getFile());
            }

            response.setContentType("text/plain");
            PrintWriter out = response.getWriter();

            if (file != null) {

                out.append("log file : " + file.getName());

                // The file is read twice: once to count its lines, then again to print only the
                // tail.
                int lineCount = 0;
                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    // Read each line of the file
                    String line;
                    while ((line = br.readLine()) != null) {
                        lineCount++;
                    }
                } catch (Exception ex) {
                    throw ex;
                }

                try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                    // Read each line of the file
                    String line;
                    int linex = 0;
                    // Prints lines whose zero-based index is greater than lineCount - 500. For
                    // 1200 lines startIndex is 700, so indexes 701 to 1199 are written. Shorter
                    // files give a negative start and are printed whole.
                    int startIndex = lineCount - 500;
                    while ((line = br.readLine()) != null) {

                        if (linex > startIndex) {
                            out.append(line + "\n");
                        }
                        linex++;
                    }
                } catch (Exception ex) {
                    throw ex;
                }

            } else {
                out.append("log file not found");
            }

            // The writer is closed here. This branch lies outside the JSON block at the end, so
            // nothing else is written.
            out.flush();

            out.close();
            out = null;

        } else {

            String sreq = request.getParameter("sreq");

            // Plugin branch. An unknown plugin name yields error 450 and a plugin exception yields
            // 451. mtu comes from the user session and stays null for anonymous calls.
            if (pname != null && !pname.isEmpty() && server != null) {
                String defaultLocale = Locale.getDefault().toString();

                if (plugins.containsKey(pname)) {

                    IPlugin plugin = plugins.get(pname);

                    Connection connection = null;

                    try {

                        String mtu = null;
                        if (userSession != null) {
                            mtu = userSession.mtsCode;
                        }

                        plugin = plugins.get(pname);
                        connection = server.connectionManager.getConnection("IGCBASE");

                        // init runs before processRequest. This handler passes null where
                        // handleRpc passes the decoded ActionRequest.
                        plugin.init(request, response, server, token);
                        result = plugin.processRequest(connection, mtu, null);


                    } catch (Exception e) {
                        LOG.error("plugin manual load : ", e);
                        result = ErrorResponses.build(451, server, null, false, defaultLocale, e);

                    } finally {

                        // Released in finally. If getConnection threw, the value passed here is
                        // still null.
                        server.connectionManager.releaseConnection("IGCBASE", connection, 2);
                        connection = null;
                    }


                } else {
                    result = ErrorResponses.build(450, server, null, false, defaultLocale, null);
                }


            } else if (server != null && sreq != null && sreq.equals("version")) {

                Connection conn = null;

                // shortVersion drops everything from the last dot, so 5.1.2 becomes 5.1. A version
                // without a dot gives an empty string.
                String ver = igcServer.version;
                String shrtVersion = "";

                if (ver != null && !ver.isEmpty() && ver.indexOf(".") > -1) {
                    shrtVersion = ver.substring(0, ver.lastIndexOf("."));
                }

                // License properties fill the LicenseInfo. Host counting below runs only when
                // CLIENT-USER-LIMIT parses to a value above zero.
                int userLimit = CommonUtil.toInt(server.licenseProps.getProperty("CLIENT-USER-LIMIT"));

                response.setContentType("application/json");
                result = new ActionResult();

                LicenseInfo obj = new LicenseInfo();

                result.data = obj;


                obj.shortVersion = shrtVersion;
                obj.version = igcServer.version;
                obj.licenseId = server.licenseId;
                obj.expireDate = server.licenseProps.getProperty("EXPIRE-DATE");
                obj.customer = server.licenseProps.getProperty("CUSTOMER");
                obj.clientAccept = server.licenseProps.getProperty("CLIENT-ACCEPT");
                obj.userLimit = userLimit;
                obj.devLicense = server.licenseProps.getProperty("L_DEV");
                obj.bigData = server.licenseProps.getProperty("A_BIGDATA");

                obj.buildDate = BUILD_DATE;
                obj.buildVersion = VERSION;


                try {

                    // Hosts are added from the in-memory access log, then from today's igcacclog
                    // rows with status S. addHost is called for every host from both sources.
                    if (userLimit > 0 && server != null) {
                        //calculate users
                        int ssize = server.accessLog.size();
                        for (int i = 0; i < ssize; i++) {
                            obj.addHost(server.accessLog.get(i).key);
                        }

                        //connect to database to get more users
                        final String exceptUsers = server.licenseProps.getProperty("USER-EXCEPT");

                        conn = server.connectionManager.getConnection("IGCBASE");
                        String userExcept[] = null;
                        if (exceptUsers != null && !exceptUsers.isEmpty()) {
                            userExcept = exceptUsers.split(";");
                        }

                        // USER-EXCEPT is split on ';' and each part gets a placeholder. "a;b" adds
                        // AND userid NOT IN (?,?), bound at indexes 3 and 4 after the day start
                        // (1) and status S (2).
                        String query = "SELECT DISTINCT lhostip FROM igcacclog WHERE cdate > ? AND lstat=?";
                        if (userExcept != null) {
                            query += " AND userid NOT IN (";
                            for (int i = 0; i < userExcept.length; i++) {
                                query += (i > 0 ? "," : "") + "?";
                            }
                            query += ")";
                        }

                        // Start of today in the JVM default zone. Only hour, minute and second are
                        // zeroed, so the milliseconds of the current second remain in the bound
                        // value.
                        DateTime now = new DateTime();
                        long startDate = now
                                .withHourOfDay(0)
                                .withMinuteOfHour(0)
                                .withSecondOfMinute(0).getMillis();

                        try (PreparedStatement preparedStatement = conn.prepareStatement(query)) {
                            preparedStatement.setLong(1, startDate);
                            preparedStatement.setString(2, "S");

                            if (userExcept != null) {
                                for (int i = 0; i < userExcept.length; i++) {
                                    preparedStatement.setString(3 + i, userExcept[i]);
                                }
                            }
                            ResultSet rs = preparedStatement.executeQuery();
                            while (rs.next()) {
                                obj.addHost(rs.getString(1));
                            }
                            rs.close();
                            rs = null;
                        } catch (SQLException ex) {
                            // Wrapped so the outer catch logs it. The partially filled LicenseInfo
                            // is still written out.
                            throw new GenericException(ex);
                        }
                    }
                } catch (Exception exx) {
                    LOG.error("error on license information", exx);
                } finally {

                    server.connectionManager.releaseConnection("IGCBASE", conn, 2);
                    conn = null;
                }


                // Written directly, and resultData is set to null so the shared JSON block at the
                // end is skipped.
                PrintWriter out = response.getWriter();
                igcServer.objectMapper.writeValue(out, result);

                out.flush();
                out.close();
                out = null;

                resultData = null;
            } else if (sreq != null && sreq.equals("mts")) {
                // servername is reduced to a tenant code by findMtuByName. If that throws,
                // result.data stays unset and the empty result is still written as JSON.
                String mtuName = request.getParameter("servername");

                LOG.info("request mts {}", mtuName);

                try {

                    String mtuByName = findMtuByName(mtuName);
                    if (mtuByName != null) {
                        result.data = mtuByName;
                    } else {
                        result.data = null;
                    }
                } catch (Exception ex) {
                    LOG.error("error on mts information {}", mtuName, ex);
                }

            } else if (sreq != null && sreq.equals("seq_id")) {

                // Returns a fresh UUID text inside a small XML element. No session or tenant is
                // checked.
                String seqId = CommonUtil.newUuidTextValue();

                response.setContentType("text/xml");

                PrintWriter out = response.getWriter();
                out.println("<smsg seq_id='" + seqId + "'></smsg>");

                out.flush();
                out.close();
                out = null;

                resultData = null;
            } else if (sreq != null && sreq.equals("screenshot")) {

                // The file name is sc_ plus the uid parameter, so a missing uid gives sc_null.
                // Names containing '.', '/' or a double backslash are refused with an error flag
                // instead of reading any file.
                String imgId = "sc_" + request.getParameter("uid");

                if (imgId.indexOf(".") <= -1 && imgId.indexOf("/") <= -1 && imgId.indexOf("\\\\") <= -1) {
                    imgId += ".png";

                    String appHome = server.paths.getDataFolder();
                    String imgPath = appHome + "screenshot/";

                    File image = new File(imgPath + imgId);

                    // A missing or unreadable screenshot falls back to default_image.png in the
                    // same screenshot folder under the data folder.
                    if (!image.exists() || !image.canRead()) {
                        image = new File(imgPath + "default_image.png");
                    }

                    response.setContentType("image/gif");
                    FileInputStream is = null;
                    BufferedInputStream bis = null;
                    ServletOutputStream os = null;

                    is = new FileInputStream(image);

                    bis = new BufferedInputStream(is, 16 * 1024);

                    int read;
                    os = response.getOutputStream();


                    // Copied one byte at a time through a 16 KB buffered stream. The output is
                    // flushed and closed before the input streams.
                    while ((read = bis.read()) != -1) {
                        os.write(read);
                    }
                    os.flush();

                    os.close();

                    bis.close();
                    bis = null;


                    is.close();
                    is = null;

                    resultData = null;
                } else {
                    resultData = new HashMap<>();
                    resultData.put("error", "true");
                }
            } else if (sreq != null && sreq.equals("resource")) {

                Connection connection = null;
                String defaultLocale = Locale.getDefault().toString();

                // The _rcs_ parameter names the metadata object to serve. userSession may be null
                // for anonymous calls.
                String imgId = request.getParameter("_rcs_");
                try {

                    connection = server.connectionManager.getConnection("IGCBASE");
                    RequestHandler rdr = new RequestHandler(server, userSession, token, null, false, false, session, false);

                    MetadataObject ro = rdr.findMetadata(connection, userSession, imgId, false);

                    if (ro != null) {
                        response.setContentType("image/gif");

                        // Loaded with mode 3 and cast to BinaryResource. The connection is then
                        // released early, so loadContent receives the now-null connection
                        // variable.
                        BinaryResource mdata = (BinaryResource) rdr.loadObject(connection, userSession, ro, 3);

                        server.connectionManager.releaseConnection("IGCBASE", connection, 1);
                        connection = null;

                        ro.loadContent(connection, userSession, rdr, mdata);

                        // The content text is decoded to raw bytes and written in one call.
                        // resultData becomes null only on this path, so an object that is not
                        // found falls through to an empty JSON result.
                        byte[] data = CommonUtil.decodeBytes(mdata.content);
                        ServletOutputStream os = response.getOutputStream();
                        os.write(data, 0, data.length);

                        os.flush();
                        os.close();


                        resultData = null;
                    }
                } catch (Exception e) {
                    LOG.error("resource loading : ", e);

                    result = ErrorResponses.build(451, server, null, false, defaultLocale, e);

                } finally {

                    // This release sees null after the early release above, or the live connection
                    // when an exception came first.
                    server.connectionManager.releaseConnection("IGCBASE", connection, 2);
                    connection = null;

                }


            } else if (sreq != null && sreq.equals("encrypt")) {

                // Encrypt helper for duty holders. With enckey the value is encrypted under that
                // key, otherwise with CommonUtil.encrypt, and either output gets an {ENC} prefix.
                // Problems are reported as text in res rather than as an errorCode, so the status
                // stays 200.
                String encKey = request.getParameter("enckey");
                String value = request.getParameter("value");

                boolean isAdmin = false;
                if (userSession != null) {
                    isAdmin = userSession.hasDuty();
                }

                if (!isAdmin) {
                    resultData.put("res", "ERROR: admin login credentials required!");
                } else {

                    if (value == null || (value != null && value.isEmpty())) {

                        resultData.put("res", "ERROR: value is not specified");
                    } else {
                        try {

                            if (encKey != null && !encKey.isEmpty()) {
                                resultData.put("res", "{ENC}" + CommonUtil.encryptWithKey(value, encKey.toCharArray()) + "");
                            } else {
                                resultData.put("res", "{ENC}" + CommonUtil.encrypt(value) + "");
                            }
                        } catch (Exception ex) {
                            resultData.put("res", "ERROR: " + ex.getMessage());
                        }
                    }
                }

                result.data = resultData;

            } else if (sreq != null && sreq.equals("decrypt")) {


                // Decrypt helper with the same duty check and text-only error reporting. The value
                // goes to CommonUtil.decrypt exactly as received.
                String value = request.getParameter("value");

                boolean isAdmin = false;
                if (userSession != null) {
                    isAdmin = userSession.hasDuty();
                }

                if (!isAdmin) {
                    resultData.put("res", "ERROR: admin login credentials required!");
                } else {

                    if (value == null || (value != null && value.isEmpty())) {

                        resultData.put("res", "ERROR: value is not specified");
                    } else {
                        try {

                            resultData.put("res", CommonUtil.decrypt(value));
                        } catch (Exception ex) {
                            resultData.put("res", "ERROR: " + ex.getMessage());
                        }
                    }
                }

                result.data = resultData;

            } else if (sreq != null && sreq.equals("hostinfo")) {

                boolean isAdmin = false;
                if (userSession != null) {
                    isAdmin = userSession.hasDuty();
                }

                if (!isAdmin) {
                    resultData.put("res", "ERROR: admin login credentials required!");
                } else {


                    try {
                        String result1 = "";

                        Enumeration<NetworkInterface> networkInterfaces = null;

                        networkInterfaces = NetworkInterface.getNetworkInterfaces();

                        while (networkInterfaces.hasMoreElements()) {
                            NetworkInterface networkInterface = networkInterfaces.nextElement();
                            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

                            while (inetAddresses.hasMoreElements()) {
                                InetAddress inetAddress = inetAddresses.nextElement();
                                String inetAddressStr = inetAddress.getHostAddress();

                                if (inetAddress instanceof Inet4Address) {
                                    result1 += "," + inetAddressStr + "[V4]";
                                } else if (inetAddress instanceof Inet6Address) {
                                    result1 += "," + inetAddressStr + "[V6]";
                                }

                            }
                        }
                        resultData.put("hostinfo", result1);

                    } catch (Exception e) {
                        resultData.put("error", "error while get interface information!");
                        LOG.error("error on hostinfo", e);
                    }

                    // Separate try, so a failure here leaves hostinfo in place and adds error_hw.
                    // Each hardware address is written as uppercase hex pairs joined by '-' and
                    // followed by ", ", for example 00-1A-2B-3C-4D-5E, . Interfaces without one
                    // are logged as errors.
                    try {
                        String result1 = "";
                        Enumeration<NetworkInterface> networkInterfaces = null;
                        networkInterfaces = NetworkInterface.getNetworkInterfaces();

                        while (networkInterfaces.hasMoreElements()) {

                            NetworkInterface network = networkInterfaces.nextElement();
                            byte[] mac = network.getHardwareAddress();

                            if (mac != null) {
                                String[] macAddress = new String[mac.length];
                                for (int i = 0; i < mac.length; i++) {
                                    macAddress[i] = String.format("%02X", mac[i]);
                                }
                                result1 += String.join("-", macAddress) + ", ";
                            } else {
                                LOG.error("*** Error on getting hardware information!");
                            }
                        }

                        resultData.put("mac_address", result1);

                    } catch (Exception e) {
                        resultData.put("error_hw", "error while get hardware information!");
                        LOG.error("error on hostinfo", e);
                    }

                }

                result.data = resultData;

            }


            // Reached by every branch that did not write its own response. An errorCode sets
            // status 400, or 401 for 0x1300. sendError is called when the environment enables it,
            // before the JSON body is written.
            if (resultData != null) {

                response.setContentType("application/json");
                if (result != null && result.errorCode != null) {

                    returnCode = HttpServletResponse.SC_BAD_REQUEST;


                    if (result.errorCode.equals("0x1300")) {
                        returnCode = HttpServletResponse.SC_UNAUTHORIZED;
                    }

                    response.setStatus(returnCode);


                    if (server != null && server.environment.isSendError()) {
                        response.sendError(returnCode, result.message);
                    }


                }

                PrintWriter out = response.getWriter();

                // The customer name from the license is added to every JSON result written here.
                result.customer = server.licenseProps.getProperty("CUSTOMER");
                igcServer.objectMapper.writeValue(out, result);

                out.flush();
                out.close();
                out = null;

            }

        }
        return returnCode;
    }

    /**
     * Main JSON RPC entry. It builds an ActionRequest from the body, takes a token from the CSRF
     * header, session attributes or static store, applies per-session rate limiting, then
     * dispatches by plugin name or requestType. Type 35 writes its own response and returns early.
     * Every other path ends in one JSON write whose status comes from result.errorCode. Any
     * exception yields status 500.
     */
    public int handleRpc(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        int returnCode = HttpServletResponse.SC_OK;
        igcServer server = null;
        try {


            long _t1 = System.nanoTime();
            server = igcServer.getInstance();

            // Set before any parameter is read, because the servlet API ignores it after that
            // point.
            request.setCharacterEncoding("UTF-8");

            String token = null;

            HttpSession session = request.getSession(true);
            String clientAccessIp = getClientIp(request);

            ActionRequest ar = null;


            String contentType = request.getHeader("Content-Type");
            boolean isMultipart = contentType != null && contentType.startsWith("multipart/form-data");

            // A multipart body is left unread and only an empty ActionRequest is built. Other
            // bodies are read whole as UTF-8 text and parsed by ActionRequest.
            if (isMultipart) {
                ar = new ActionRequest("", session);
            } else {
                String requestData = readStream(request.getInputStream());
                ar = createActionRequest(requestData, session);
            }


            // A non-empty CSRF header is decrypted into the uid that buildCsrfToken embedded.
            // Several branches below replace it with a token stored for the tenant.
            String csrfi = request.getHeader(CSRF_TOKEN_HEADER);
            if (csrfi != null && !csrfi.isEmpty()) {
                token = parseCsrfToken(csrfi);
            }
            //populate session variables to static cache
            String SKEY = session.getId().toUpperCase(); //default session key

            boolean sessionExist = false;

            // A client-sent session key enables the static store. "empty" keeps the HttpSession
            // id; any other value is trimmed and upper-cased, so " ab12 " becomes AB12. Without a
            // key, sessionExist stays false and only HttpSession attributes are used.
            if (ar.sessionKey != null && !ar.sessionKey.isEmpty()) {
                String sessionKey = ar.sessionKey;
                if (sessionKey.equals("empty")) {
                    SKEY = session.getId().toUpperCase();
                    sessionExist = true;
                } else {
                    SKEY = sessionKey.trim().toUpperCase();
                    sessionExist = true;
                }
                LOG.debug(">> has session key");
            }

            int requesttype = ar.requestType;
            String mts = ar.mts;

            if (sessionExist) {
                LOG.debug("clear session key");

                String storeAddress = request.getRemoteAddr();

                // A store created for a different remote address is dropped and replaced, so a key
                // reused from another address starts empty. This check uses getRemoteAddr, not the
                // header-derived address from getClientIp.
                if (sessionStores.containsKey(SKEY)) {
                    if (!sessionStores.get(SKEY).matchesAddress(storeAddress)) {
                        sessionStores.remove(SKEY);
                    }
                }

                // After this block every request with sessionExist has a store under SKEY.
                // getRsaKeyProperties and the login branch read it without a null check.
                if (!sessionStores.containsKey(SKEY)) {
                    //initialize for key set
                    AttributeStore store = new AttributeStore(SKEY, storeAddress);
                    sessionStores.putIfAbsent(SKEY, store);

                }
            }

            if (sessionExist) {

                if (mts != null && !mts.isEmpty()) {
                    AttributeStore sAttributes = sessionStores.get(SKEY);
                    if (sAttributes != null) {
                        // When the store has no token for this tenant, LoginContext.authenticate
                        // is tried with the session key and client address. Its token and the
                        // user's internal id are stored only if a token came back and the returned
                        // session exists and is not locked.
                        if (sAttributes.get("__token_" + mts) == null) {
                            //get token from mts method
                            LoginContext context = new LoginContext();
                            UserSession authenticate = context.authenticate(server, session, SKEY, clientAccessIp);

                            if (context.getToken() != null) {

                                if (authenticate != null) {
                                    if (!authenticate.locked) {
                                        sAttributes.put("__token_" + mts, context.getToken());
                                        sAttributes.put("__token_uid_" + mts, authenticate.internalId);
                                    }
                                }
                            }
                        }
                    }

                }
            }


            String pname = ar.pluginName;

            // Recorded on every call from the HttpSession's servlet context.
            server.instanceId = session.getServletContext().getRealPath("");

            if (server != null) {
                String serverURL = server.environment.getValue("security", "server_address");
                if (serverURL == null || serverURL != null && serverURL.isEmpty()) {

                    int serverPort = request.getServerPort();
                    String scheme = request.getScheme();
                    serverURL = scheme + "://" + request.getServerName();

                    if (serverPort == 80 && scheme.equals("http")) {
                        LOG.info("skpping url port http");
                    } else if (serverPort == 443 && scheme.equals("https")) {
                        LOG.info("skpping url port https");
                    } else {
                        serverURL += ":" + serverPort;
                    }

                    String contextPath = request.getContextPath();
                    serverURL += contextPath;

                    if (!serverURL.endsWith("/")) {
                        serverURL += "/";
                    }

                    LOG.info("setting server_address to : {}", serverURL);
                    server.environment.setValue("security", "server_address", serverURL);

                }

            }
            ActionResult result = new ActionResult();


            String clientAccessHost = clientAccessIp;

            // Request counting uses the current minute and the lower-cased HttpSession id (sKey),
            // independent of the client-sent SKEY.
            String accessDayHour = CommonUtil.formatNow("yyyyMMddHHmm");
            String sKey = session.getId().toLowerCase();

            // A blocked session is refused until snooze_time minutes (at least 1) after the block
            // started. The refusal is error 440 in the JSON body, while the HTTP status stays 200.
            // Once the window has passed, the block entry is removed and the request continues.
            if (ContentHandler.blockedSessions.containsKey(sKey)) {
                long dTime = ContentHandler.blockedSessions.get(sKey);
                long now = CommonUtil.now();

                int ivalTime = CommonUtil.toInt(server.environment.getValue("post_service", "snooze_time"));
                if (ivalTime < 1) {
                    ivalTime = 1;
                }

                // With snooze_time 3 and a block stored at time t, requests are refused while now
                // is before t + 180000 ms.
                if (dTime + ivalTime * 60 * 1000 > now) {

                    String excMsg = "Service will be closed for 5 minutes --- too manu requests from you!";

                    result = ErrorResponses.build(440, server, excMsg, false, null, null);
                    response.setContentType("application/json; charset=UTF-8");

                    result.sessionTimeout = session.getMaxInactiveInterval();

                    PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8), true);

                    igcServer.objectMapper.writeValue(out, result);
                    out.flush();
                    out.close();
                    out = null;

                    return returnCode;

                } else {
                    ContentHandler.blockedSessions.remove(sKey);
                }
            }


            // Per-minute limit: 1000 by default, 0 when snooze_enable is "false" (which turns
            // counting off), otherwise limit_count when set. Negative values fall back to 1000.
            int sValue = 1000;
            String enSec = server.environment.getValue("post_service", "snooze_enable");

            if ("false".equals(enSec)) {
                sValue = 0;
            } else {

                String mSec = server.environment.getValue("post_service", "limit_count");
                if (mSec != null && !mSec.isEmpty()) {
                    sValue = CommonUtil.toInt(mSec);
                    if (sValue < 0) {
                        sValue = 1000;
                    }
                }
            }


            // Counter values are a yyyyMMddHHmm stamp, '_' and a count. Within the same minute the
            // count increments; a new minute restarts it at 0. With the default 1000, the first
            // request stores 1 and the 1001st in one minute reaches 1001, which stores a block.
            // This request still runs; the block applies from the next call.
            if (ContentHandler.requestCounters.containsKey(sKey) && sValue > 0) {

                String time = ContentHandler.requestCounters.get(sKey);

                String stime = time.substring(0, time.lastIndexOf("_"));
                int itime = Integer.parseInt(time.substring(time.lastIndexOf("_") + 1));

                if (stime.equals(accessDayHour)) {
                    itime++;
                } else {
                    itime = 0;
                }

                ContentHandler.requestCounters.put(sKey, accessDayHour + "_" + itime);

                if (itime > sValue) {
                    ContentHandler.blockedSessions.put(sKey, CommonUtil.now());
                }
            } else {
                // The first request for a session, and every request while counting is off, stores
                // the current minute with a count of 1.
                ContentHandler.requestCounters.put(sKey, accessDayHour + "_1");
            }

            // The tenant from the request is kept for the two-step branch and for
            // ActionDispatcher.dispatchAction.
            String lstMts = ar.mts;


            // Plugin route. The user session is found from the CSRF-derived token first, so
            // defaultLocale follows that user's language. The token handed to the plugin may then
            // be replaced by one stored for the tenant.
            if (pname != null && !pname.isEmpty()) {

                UserSession userSession = RequestHandler.getUserSession(server, token, session);

                String defaultLocale = null;
                if (userSession != null) {
                    defaultLocale = userSession.language;
                }

                if (plugins.containsKey(pname)) {

                    IPlugin plugin = plugins.get(pname);
                    Connection connection = null;

                    if (mts == null || (mts != null && mts.isEmpty())) {
                        LOG.info("request without mts info");
                    }

                    // Token lookup used by most branches. The HttpSession attribute
                    // __token_<tenant> wins. The static store under SKEY is consulted only when no
                    // such attribute exists and the client sent a session key.
                    if (session.getAttribute("__token_" + mts) != null) {
                        token = session.getAttribute("__token_" + mts).toString();
                    } else {
                        if (sessionExist) {
                            if (sessionStores.containsKey(SKEY)) {
                                if (sessionStores.get(SKEY).get("__token_" + mts) != null) {
                                    token = sessionStores.get(SKEY).get("__token_" + mts).toString();
                                }
                            }
                        }
                    }

                    try {
                        String mtu = null;

                        if (userSession != null) {
                            mtu = userSession.mtsCode;
                        }

                        plugin = plugins.get(pname);
                        connection = server.connectionManager.getConnection("IGCBASE");

                        plugin.init(request, response, server, token);

                        result = plugin.processRequest(connection, mtu, ar);

                        // Released right after processing and again in finally, where the variable
                        // is then null.
                        server.connectionManager.releaseConnection("IGCBASE", connection, 2);
                        connection = null;


                    } catch (Exception e) {
                        LOG.error("load plugin class", e);
                        result = ErrorResponses.build(451, server, null, false, defaultLocale, e);
                    } finally {

                        server.connectionManager.releaseConnection("IGCBASE", connection, 2);
                        connection = null;
                    }

                } else {
                    result = ErrorResponses.build(450, server, null, false, defaultLocale, null);
                }
            } else {

                String mtuValue = ar.mts;
                // Type 13 is login. It resolves the tenant from params.mts and reuses an existing
                // token when its session is still known. Unless an SSO module is named, it honours
                // the wrong-password lock. It calls UserSession.login; on success it registers the
                // session, issues a CSRF header and builds a redirect, or starts the e-mail
                // two-step check.
                if (requesttype == 13) {

                    String theme = "";

                    if (ar.params.containsKey("theme")) {
                        theme = ar.params.get("theme");
                    }
                    String lang = ar.params.get("lang");

                    String mtuString = ar.params.get("mts");
                    String mtu = resolveMtu(server, mtuString);
                    String sessExpire = ar.params.get("session_expire");

                    boolean isOldSession = false;
                    UserSession authenticate = null;

                    // A fresh UUID serves as the new session token, unless an existing session is
                    // found below and its token is kept instead.
                    String uid = CommonUtil.newUuidTextValue();

                    if (mtu == null || (mtu != null && mtu.isEmpty())) {
                        LOG.error("request without mts info");
                    }

                    // The session attribute is read with the resolved mtu. The store fallback is
                    // keyed by the request's mts.
                    if (mtu != null && !mtu.isEmpty() && session.getAttribute("__token_" + mtu) != null) {
                        token = session.getAttribute("__token_" + mtu).toString(); //old session exist
                    } else {
                        if (mtu != null && !mtu.isEmpty() && sessionExist) {
                            if (sessionStores.containsKey(SKEY)) {
                                if (sessionStores.get(SKEY).get("__token_" + mts) != null) {
                                    token = sessionStores.get(SKEY).get("__token_" + mts).toString();
                                }
                            }
                        }
                    }

                    if (token != null && !token.isEmpty()) {

                        authenticate = RequestHandler.getUserSession(server, token, session);
                        if (authenticate != null) {
                            authenticate.bindRequest(server, ar, session);

                            isOldSession = true;
                            uid = authenticate.token;
                        }
                    }

                    // A non-blank sso_module in the request data skips both the lock check below
                    // and the failed-login counting further down.
                    String ssoModule = null;
                    if (ar.data.containsKey("sso_module")) {
                        if (!ar.data.get("sso_module").trim().isEmpty()) {
                            ssoModule = ar.data.get("sso_module");
                        }
                    }

                    if (ContentHandler.lockedSessions.containsKey(sKey) && ssoModule == null) {
                        long dTime = ContentHandler.lockedSessions.get(sKey);
                        long now = CommonUtil.now();

                        int secureValue = 5; // 5 min
                        String securitySnooze = server.environment.getValue("security", "wrong_passwd_action");

                        // wrong_passwd_action of the form snooze<N>m sets the lock length.
                        // snooze10m gives snoozeString 10m, suffix m and 10 minutes. Any other
                        // suffix or a non-positive number keeps the default of 5 minutes.
                        if (securitySnooze != null && securitySnooze.startsWith("snooze")) {
                            String snoozeString = securitySnooze.substring("snooze".length());
                            String sNoozeSuffix = snoozeString.substring(snoozeString.length() - 1);
                            int sNoozeValue = CommonUtil.toInt(snoozeString.substring(0, snoozeString.length() - 1));

                            if (sNoozeValue > 0 && sNoozeSuffix != null && sNoozeSuffix.equals("m")) {
                                secureValue = sNoozeValue;
                            }
                        }
                        //check whether the lock is still active
                        if (now < dTime + secureValue * 60 * 1000) {
                            // While locked, login is not attempted and error 141 is returned with
                            // the lock length in minutes formatted into its message.
                            LOG.info("security protecting user login --------- too many wrong password on session ---- {} second left", Math.floor((now - dTime) / 1000.0));
                            result = ErrorResponses.build(141, server, "", false, lang, null);

                            result.message = String.format(result.message, Integer.toString(secureValue));
                        } else {
                            // After the window, the lock and the failure count are both cleared,
                            // so counting starts again from zero.
                            LOG.info("security unlock user login from session (5 minutes)");
                            ContentHandler.lockedSessions.remove(sKey);
                            ContentHandler.failedLogins.remove(sKey);
                        }
                    }


                    // At this point only the lock check can have set errorCode, so requests that
                    // are not locked go on to login.
                    if (result.errorCode == null) {

                        if (authenticate == null) {
                            // Without a reusable session a new UserSession is built. The client
                            // address fields are set before login and come from getClientIp, which
                            // may read forwarding headers.
                            authenticate = new UserSession(server, null, "", ar, session, false);
                        }

                        authenticate.clientIp = clientAccessIp;
                        authenticate.clientHost = clientAccessHost;
                        authenticate.loginDate = new Date();
                        authenticate.httpSession = session;
                        authenticate.remoteAddr = getClientIp(request);
                        authenticate.localHost = authenticate.remoteAddr;
                        authenticate.loginStatus = 0;
                        // The session key is passed only when the client sent one, otherwise null.
                        authenticate.login(mtu, request, response, uid, sessionExist ? SKEY : null);

                        if (authenticate.isAuthenticated()) {

                            boolean isTwoWayAuth = false;
                            authenticate.loginDate = new Date();

                            String twoWayAuth = server.environment.getValue("security", "twoway_auth");
                            if (twoWayAuth != null && twoWayAuth.equals("true")) {
                                isTwoWayAuth = true;
                            }

                            String smtu = authenticate.getMtsCode();


                            // Only a new session takes the generated uid as its token. It must
                            // come back with a tenant code, else AMPERR_210 reaches the outer
                            // catch and gives status 500. If login switched tenant, mtu follows
                            // it. With two-way auth on, the token is not stored yet; type 83 does
                            // that after the code is confirmed.
                            if (!isOldSession) {
                                authenticate.token = uid;
                                if (smtu == null || (smtu != null && smtu.isEmpty())) {
                                    throw new GenericException("AMPERR_210");
                                }

                                if (!smtu.equals(mtu)) {
                                    mtu = smtu;
                                }

                                if (!isTwoWayAuth) {
                                    session.setAttribute("__token_" + smtu, uid);
                                    session.setAttribute("__token_uid_" + smtu, authenticate.internalId);

                                    if (sessionExist) {
                                        AttributeStore attributeStore = sessionStores.get(SKEY);
                                        attributeStore.put("__token_" + smtu, uid);
                                        attributeStore.put("__token_uid_" + smtu, authenticate.internalId);

                                    }
                                }

                            }


                            if (lang == null || (lang != null && lang.isEmpty())) {
                                lang = Locale.getDefault().toString();
                            }

                            // session_expire, when present, always goes to setTimeoutMinutes, even
                            // when it does not parse to a positive number. Only positive values
                            // are logged.
                            if (sessExpire != null) {

                                int iExp = CommonUtil.toInt(sessExpire);
                                if (iExp > 0) {
                                    LOG.info(">> session timeout initialized : {} sec", iExp);
                                }

                                authenticate.setTimeoutMinutes(iExp);
                            }


                            authenticate.language = lang;


                            // Service sessions go to server.userSessions. Other sessions record
                            // login info and go to server.sessions. Both maps are keyed by the
                            // lower-cased uid.
                            if (authenticate.serviceSession) {
                                server.userSessions.put(uid.toLowerCase(), authenticate);
                            } else {
                                authenticate.recordLoginInfo(false);
                                server.sessions.put(uid.toLowerCase(), authenticate);
                                authenticate.httpSession = session;
                            }

                            // The lower-cased uid is embedded in the CSRF header value, so later
                            // calls can recover the token via parseCsrfToken.
                            String csfi = buildCsrfToken(uid.toLowerCase());

                            response.setHeader(CSRF_TOKEN_HEADER, csfi);


                            //response all information
                            String lprouteApp = null;

                            // The app parameter (default mdi) is matched by name against the
                            // configured applications. That application's URL gets lang, mts,
                            // theme and _d (the version without dots). URLs ending in htm or html
                            // use '#' instead of '?'; for version 5.1.2 that gives
                            // index.html#lang=en_US&mts=...&theme=&_d=512. A null mtu is replaced
                            // by the user's default tenant.
                            if (server.environment.getApplications() != null
                                    && !server.environment.getApplications().isEmpty()) {

                                String lprouteApp2 = ar.params.get("app");
                                if (lprouteApp2 == null || (lprouteApp2 != null && lprouteApp2.isEmpty())) {
                                    lprouteApp2 = "mdi";
                                }

                                int s = server.environment.getApplications().size();
                                String param = "?";
                                String ver = null;

                                for (int i = 0; i < s; i++) {
                                    if (server.environment.getApplications().get(i).getProperty("name").equals(lprouteApp2)) {
                                        lprouteApp2 = server.environment.getApplications().get(i).getProperty("url");

                                        ver = CommonUtil.replaceAll(igcServer.version, "\\.", "");
                                        if (mtu == null) {
                                            mtu = authenticate.getDefaultMtu();
                                        }

                                        if (lprouteApp2.endsWith("html") || lprouteApp2.endsWith("htm")) {
                                            param = "#";
                                        }

                                        lprouteApp = lprouteApp2 + param + "lang=" + lang + "&mts=" + mtu + "&theme=" + theme + "&_d=" + ver;
                                        break;
                                    }
                                }
                            }

                            String user_login = authenticate.userId;

                            Map<String, String> resultData = new HashMap<>();


                            // The code comes from CommonUtil.randomCode, or a random UUID when
                            // that is null, upper-cased. It is mailed with the template
                            // two_way_auth_ plus the language before '_', so en_US uses
                            // two_way_auth_en. Token, internal id, code and redirect are parked in
                            // __twoauth_* attributes for type 83. Only the flag and a masked
                            // address are returned.
                            if (isTwoWayAuth) {
                                resultData.put("twoway_auth", "T");
                                String useremailaddress = authenticate.email;

                                // Keeps up to three leading word characters and everything from
                                // the '@'. abcdefg@host becomes abc****@host.
                                final String maskedEmail = CommonUtil.replaceAll(useremailaddress, "(\\w{1,3})(\\w+)(@.*)", "$1****$3");
                                resultData.put("twoay_email", maskedEmail);

                                String pass = CommonUtil.randomCode();
                                if (pass == null) {
                                    pass = UUID.randomUUID().toString();
                                }

                                pass = pass.toUpperCase();
                                lang = lang.substring(0, lang.indexOf("_")).toLowerCase();


                                Map<String, String> hash = new HashMap<>();
                                hash.put("USERNAME", authenticate.userName);
                                hash.put("VALIDATE_CODE", pass);
                                new RequestHandler(server, authenticate, uid, ar, false, session, false).sendMail(null, authenticate, "two_way_auth_" + lang, useremailaddress, hash);

                                session.setAttribute("__twoauth_" + smtu, uid);
                                session.setAttribute("__twoauth_uid_" + smtu, authenticate.internalId);
                                session.setAttribute("__twoauth_key_" + smtu, pass);
                                session.setAttribute("__twoauth_redirect_" + smtu, lprouteApp);

                                LOG.info("<< LOGIN >> sent two way authentication information to {}", useremailaddress);

                            } else {

                                // One-step login returns the token, user id, tenant, redirect, and
                                // the previous and current access details, with empty strings in
                                // place of nulls.
                                resultData.put("address", authenticate.address == null ? "" : authenticate.address);
                                resultData.put("token", uid);
                                resultData.put("uid", user_login);

                                resultData.put("mts", authenticate.getMtsCode());
                                resultData.put("redirect", lprouteApp);


                                resultData.put("lastaccesstime", authenticate.lastLoginTime != null ? authenticate.lastLoginTime : "");
                                resultData.put("lastaccesshost", authenticate.lastHost != null ? authenticate.lastHost : "");
                                resultData.put("lastaccessaddr", authenticate.lastIp != null ? authenticate.lastIp : "");
                                resultData.put("accesshost", clientAccessHost != null ? clientAccessHost : "");
                                resultData.put("accessaddr", clientAccessIp != null ? clientAccessIp : "");
                                resultData.put("accesstime", authenticate.accessTime != null ? authenticate.accessTime : "");
                            }

                            result.data = resultData;

                            // A successful login clears the failure count and any lock for this
                            // HTTP session.
                            ContentHandler.failedLogins.remove(sKey);
                            ContentHandler.lockedSessions.remove(sKey);

                            LOG.info("<< LOGIN >> user loginned to server ({}: {})", authenticate.mtsCode, authenticate.userName);


                        } else {

                            // On failure, the error code is loginStatus, or 102 when that is zero
                            // or negative. A non-negative subErrorCode becomes the sub message.
                            // Code 141 gets waitMinutes formatted into its text.
                            int subError = -1;
                            int lastErrorCode = authenticate.loginStatus;
                            int lastErrorCode2 = authenticate.subErrorCode;
                            if (lastErrorCode2 > -1) {
                                subError = lastErrorCode2;
                            }

                            String subMsg = null;
                            if (subError > -1) {
                                subMsg = Integer.toString(subError);
                            }

                            if (lastErrorCode <= 0) {
                                lastErrorCode = 102;
                            }

                            result = ErrorResponses.build(lastErrorCode, server, subMsg, false, lang, null);

                            if (lastErrorCode == 141) {
                                result.message = String.format(result.message, Integer.toString(authenticate.waitMinutes));
                            }

                            // Codes 108 and 109 count as wrong-password failures when wrong_passwd
                            // is above zero and no SSO module was named. With wrong_passwd 3, the
                            // third consecutive failure in this HTTP session stores a lock time in
                            // lockedSessions. The check above then enforces that lock on later
                            // logins.
                            if ((lastErrorCode == 109) || (lastErrorCode == 108)) {
                                int invParam = CommonUtil.toInt(server.environment.getValue("security", "wrong_passwd"));

                                if (invParam > 0 && ssoModule == null) {
                                    //strict login security
                                    int value = 0;
                                    if (ContentHandler.failedLogins.containsKey(sKey)) {
                                        value = ContentHandler.failedLogins.get(sKey);
                                    }

                                    ContentHandler.failedLogins.put(sKey, value + 1);

                                    if (value + 1 >= invParam) {
                                        LOG.info("!!!!!!!!! too many password errors on user {}", value + 1);
                                        long dTime = CommonUtil.now();

                                        ContentHandler.lockedSessions.put(sKey, dTime);
                                        LOG.info("!!!!!!!!! security lock down procedure started");

                                    }

                                    // Message 140 is formatted with the failure count, the text of
                                    // message 142 and the limit, with a built-in template when 140
                                    // is missing. A formatting error is only logged and the
                                    // unformatted text is appended.
                                    String onErrorMessage = ErrorResponses.getMessage(server, 140, lang);
                                    if (onErrorMessage == null) {
                                        onErrorMessage = "Login failed %s and will be %s with %s consecutive failure!";
                                    }
                                    try {
                                        String string = ErrorResponses.getMessage(server, 142, lang);

                                        onErrorMessage = String.format(onErrorMessage, Integer.toString(value + 1), string, Integer.toString(invParam));

                                    } catch (Exception e) {
                                        LOG.error("error on string format", e);
                                    }

                                    result.message = result.message + "\n" + onErrorMessage;

                                }
                            }

                            if (mtu == null || (mtu != null && mtu.isEmpty())) {
                                LOG.error("request without mts info");
                            }

                            // Removes any stored token for this tenant. A null mtu makes the key
                            // __token_null.
                            if (session.getAttribute("__token_" + mtu) != null) {
                                session.removeAttribute("__token_" + mtu);
                            }
                            LOG.info("<< LOGIN >> security error errorcode({})", lastErrorCode);
                        }
                    }

                } else if (requesttype == 83) {
                    //two factor authenticator  2way_auth
                    LOG.info("<< LOGIN >> two way auth validation");

                    // Type 83 validates the two-step code. The submitted vkey is trimmed and
                    // upper-cased and compared with the code parked by login for the request's
                    // tenant. A blank or different code throws AMPERR_270, which the outer catch
                    // turns into status 500, as it does when no code is parked.
                    String vkey = ar.data.get("vkey");
                    if (vkey == null || vkey.isEmpty()) {
                        throw new GenericException("AMPERR_270");
                    }
                    vkey = vkey.trim().toUpperCase();

                    String pass = session.getAttribute("__twoauth_key_" + lstMts).toString();
                    if (!pass.equals(vkey)) {
                        throw new GenericException("AMPERR_270");
                    }

                    // On success, the parked token and internal id become the normal __token_
                    // attributes. The returned fields mirror a one-step login.
                    session.setAttribute("__token_" + lstMts, session.getAttribute("__twoauth_" + lstMts));
                    session.setAttribute("__token_uid_" + lstMts, session.getAttribute("__twoauth_uid_" + lstMts));
                    String redirectUrl = session.getAttribute("__twoauth_redirect_" + lstMts).toString();

                    session.removeAttribute("__twoauth_" + lstMts);
                    session.removeAttribute("__twoauth_uid_" + lstMts);
                    session.removeAttribute("__twoauth_key_" + lstMts);

                    token = session.getAttribute("__token_" + lstMts).toString();

                    UserSession userSession = RequestHandler.getUserSession(server, token, session);
                    Map<String, String> data = new HashMap<>();

                    data.put("address", userSession.address == null ? "" : userSession.address);
                    data.put("token", token);
                    data.put("uid", userSession.userId);
                    data.put("mts", userSession.getMtsCode());
                    data.put("redirect", redirectUrl);
                    data.put("lastaccesstime", userSession.lastLoginTime != null ? userSession.lastLoginTime : "");
                    data.put("lastaccesshost", userSession.lastHost != null ? userSession.lastHost : "");
                    data.put("lastaccessaddr", userSession.lastIp != null ? userSession.lastIp : "");
                    data.put("accesshost", clientAccessHost != null ? clientAccessHost : "");
                    data.put("accessaddr", clientAccessIp != null ? clientAccessIp : "");
                    data.put("accesstime", userSession.accessTime != null ? userSession.accessTime : "");

                    result.data = data;


                } else if (requesttype == 32) {

                    // Type 32 goes straight to ActionDispatcher.processOption without any token
                    // lookup.
                    result = ActionDispatcher.processOption(server, ar, session);

                } else if (requesttype == 33 || requesttype == 75) {

                    // Types 33 and 75 run ContentHandler with no token or user session.
                    result = new ContentHandler(server, null, null, ar, false, session, false).execute();

                } else if (requesttype == 34 || requesttype == 23 || requesttype == 14) {

                    if (mts == null || (mts != null && mts.isEmpty())) {
                        LOG.info("request without mts info");
                    }

                    if (mts != null && !mts.isEmpty() && session.getAttribute("__token_" + mts) != null) {
                        token = session.getAttribute("__token_" + mts).toString();
                    } else {
                        if (mts != null && !mts.isEmpty() && sessionExist) {
                            if (sessionStores.containsKey(SKEY)) {
                                if (sessionStores.get(SKEY).get("__token_" + mts) != null) {
                                    token = sessionStores.get(SKEY).get("__token_" + mts).toString();
                                }
                            }
                        }
                    }

                    // Type 23 returns this session's RSA public modulus and exponent as hex in p1
                    // and p2, creating the key pair on first use. It also returns the resolved
                    // tenant code, or an empty string when none is found.
                    if (requesttype == 23) {

                        Properties keyProps = getRsaKeyProperties(session, sessionExist ? SKEY : null);
                        String modulus = keyProps.getProperty("publicKeyModulus");
                        String exponent = keyProps.getProperty("publicKeyExponent");

                        String resolvedMtu = "";
                        String mtsParam = ar.data.get("mts");
                        if (mtsParam != null && !mtsParam.isEmpty()) {
                            String found = resolveMtu(server, mtsParam);
                            resolvedMtu = found == null ? "" : found;
                        }

                        Map<String, String> data = new HashMap<>();
                        data.put("mts", resolvedMtu);
                        data.put("p1", modulus);
                        data.put("p2", exponent);

                        result.data = data;

                    } else if (token != null && !token.isEmpty()) {

                        // Types 34 and 14 confirm that the token's session is still known. They
                        // return its token, user id and address, plus an optional redirect; an
                        // unknown or missing token gives error 304.
                        UserSession userSession = RequestHandler.getUserSession(server, token, session);

                        if (userSession == null) {
                            String excMsg = "UnAuthorized Access (Session Invalid)";
                            result = ErrorResponses.create(304, server, excMsg, null, null);
                        } else {

                            String routeUrl = null;
                            String lang = null;

                            // The redirect takes lang and the dotless version but not mts or
                            // theme, and uses '#' for htm/html URLs as in login.
                            if (server.environment.getApplications() != null
                                    && !server.environment.getApplications().isEmpty()) {

                                lang = ar.params.get("lang");
                                String app = ar.params.get("app");

                                if (app != null && !app.isEmpty()) {
                                    int s = server.environment.getApplications().size();

                                    for (int i = 0; i < s; i++) {
                                        if (server.environment.getApplications().get(i).getProperty("name").equals(app)) {
                                            String url = server.environment.getApplications().get(i).getProperty("url");
                                            String param = "?";
                                            String ver = CommonUtil.replaceAll(igcServer.version, "\\.", "");

                                            if (url.endsWith("html") || url.endsWith("htm")) {
                                                param = "#";
                                            }

                                            routeUrl = url + param + "lang=" + lang + "&_d=" + ver;
                                            break;
                                        }
                                    }
                                }
                            }

                            // The default locale fills the session's language only when it has
                            // none yet.
                            if (lang == null) {
                                lang = Locale.getDefault().toString();
                            }

                            if (userSession.language == null) {
                                userSession.language = lang;
                            }

                            String user_login = userSession.userId;

                            Map<String, String> data = new HashMap<>();
                            data.put("address", userSession.address != null ? userSession.address : "");
                            data.put("token", userSession.token);
                            data.put("uid", user_login);
                            data.put("redirect", routeUrl);

                            result.data = data;
                        }

                    } else {
                        String excMsg = "UnAuthorized Access (No Session)";
                        result = ErrorResponses.create(304, server, excMsg, null, null);
                    }

                } else if (requesttype == 35) {

                    // Type 35 needs a tenant code; without one, AMPERR_210 gives status 500.
                    if (mts == null || (mts != null && mts.isEmpty())) {
                        throw new GenericException("AMPERR_210");
                    }

                    if (session.getAttribute("__token_" + mts) != null) {
                        token = session.getAttribute("__token_" + mts).toString();
                    } else {
                        if (mts != null && !mts.isEmpty() && sessionExist) {
                            if (sessionStores.containsKey(SKEY)) {
                                if (sessionStores.get(SKEY).get("__token_" + mts) != null) {
                                    token = sessionStores.get(SKEY).get("__token_" + mts).toString();
                                }
                            }
                        }
                    }

                    // ActionDispatcher.handleRequest writes the whole response, so the method
                    // returns at once. The common JSON output and status mapping below are
                    // skipped.
                    ActionDispatcher.handleRequest(server, token, clientAccessIp, clientAccessHost, request, response, ar);

                    return returnCode;

                } else if (requesttype == 36 || isMultipart) {

                    // Multipart requests and type 36 are uploads. A multipart request reaches this
                    // branch only if its request type matched none of the branches above, and it
                    // is passed on with the token taken from the CSRF header. Type 36 needs a
                    // tenant and a stored token; without a token the result stays the empty
                    // ActionResult.
                    if (isMultipart) {
                        clientAccessIp = request.getRemoteAddr();
                        String userHost = clientAccessIp;

                        if (!isMultipart) {
                            if (mts == null || (mts != null && mts.isEmpty())) {
                                throw new GenericException("AMPERR_210");
                            }

                            if (session.getAttribute("__token_" + mts) != null) {
                                token = session.getAttribute("__token_" + mts).toString();
                            } else {
                                if (mts != null && !mts.isEmpty() && sessionExist) {
                                    if (sessionStores.containsKey(SKEY)) {
                                        if (sessionStores.get(SKEY).get("__token_" + mts) != null) {
                                            token = sessionStores.get(SKEY).get("__token_" + mts).toString();
                                        }
                                    }
                                }
                            }
                        }


                        result = ActionDispatcher.processUpload(server, token, clientAccessIp, userHost, request, response, ar);
                    } else {

                        if (mts == null || (mts != null && mts.isEmpty())) {
                            throw new GenericException("AMPERR_210");
                        }

                        if (session.getAttribute("__token_" + mts) != null) {
                            token = session.getAttribute("__token_" + mts).toString();
                        } else {
                            if (mts != null && !mts.isEmpty() && sessionExist) {
                                if (sessionStores.containsKey(SKEY)) {
                                    if (sessionStores.get(SKEY).get("__token_" + mts) != null) {
                                        token = sessionStores.get(SKEY).get("__token_" + mts).toString();
                                    }
                                }
                            }
                        }


                        if (token != null && !token.isEmpty()) {

                            clientAccessIp = request.getRemoteAddr();

                            result = ActionDispatcher.processUpload(server, token, clientAccessIp, clientAccessIp, request, response, ar);

                        }

                    }

                } else if (requesttype == 16) {


                    if (mts == null || (mts != null && mts.isEmpty())) {
                        throw new GenericException("AMPERR_210");
                    }

                    if (session.getAttribute("__token_" + mts) != null) {
                        token = session.getAttribute("__token_" + mts).toString();
                    } else {
                        if (mts != null && !mts.isEmpty() && sessionExist) {
                            if (sessionStores.containsKey(SKEY)) {
                                if (sessionStores.get(SKEY).get("__token_" + mts) != null) {
                                    token = sessionStores.get(SKEY).get("__token_" + mts).toString();
                                }
                            }
                        }
                    }

                    // Type 16 runs ManualDocService with the stored tenant token after the same
                    // tenant check as type 35.
                    result = new ManualDocService(server, null, token, ar, false, session, false).execute();

                } else if (requesttype != 0) {

                    // Every other nonzero type is handled here. For type 11 with option
                    // loginstatus, the tenant comes from params.mts through resolveMtu; otherwise
                    // the request's mts is used. The token is then looked up for that tenant.
                    if (requesttype == 11) {

                        Map<String, String> x = ar.params;
                        if (x != null && x.containsKey("option")) {

                            String x2 = x.get("option");
                            if (x2.equals("loginstatus")) {
                                if (x.containsKey("mts") && !x.get("mts").isEmpty()) {
                                    mtuValue = resolveMtu(server, x.get("mts"));
                                } else {
                                    LOG.error("request without mts info");
                                }

                            }
                        }

                    }

                    if (session.getAttribute("__token_" + mtuValue) != null) {
                        token = session.getAttribute("__token_" + mtuValue).toString();
                    } else {
                        if (mtuValue != null && !mtuValue.isEmpty() && sessionExist) {
                            if (sessionStores.containsKey(SKEY)) {
                                if (sessionStores.get(SKEY).get("__token_" + mtuValue) != null) {
                                    token = sessionStores.get(SKEY).get("__token_" + mtuValue).toString();
                                }
                            }
                        }
                    }


                    // Type 5 reads of /SYS_Config/locale/ or /SYS_Config/ui_config paths, and all
                    // type 80 calls, are dispatched even without a token. The user session may
                    // then be null.
                    boolean nullToken = false;
                    if (requesttype == 5) {

                        String contentUid = ar.data.get("uid");

                        if (contentUid != null && contentUid.startsWith("/SYS_Config/locale/")) {
                            nullToken = true;

                        } else if (contentUid != null && contentUid.startsWith("/SYS_Config/ui_config")) {
                            nullToken = true;

                        }
                    } else if (requesttype == 80) {

                        nullToken = true;
                    }

                    // Type 15 is logout. With a token it logs the user out and drops the session
                    // from server.sessions. It then removes the store and the tenant token and
                    // invalidates the HttpSession. An empty result is returned.
                    if (requesttype == 15) {

                        if (token != null && !token.isEmpty()) {
                            Connection connection = server.connectionManager.getConnection("IGCBASE");
                            new AuthorizationHandler(server, null, token, ar, false, session, false).logout(connection);
                            server.sessions.remove(token.toLowerCase());

                            server.connectionManager.releaseConnection("IGCBASE", connection, 2);
                            connection = null;
                        }

                        if (SKEY != null) {
                            sessionStores.remove(SKEY);
                        }

                        if (session != null) {
                            if (mtuValue != null) {
                                session.removeAttribute("__token_" + mtuValue);
                            }
                            LOG.info("********** session expire request by user logout action");

                            try {
                                session.invalidate();
                            } catch (IllegalStateException ex) {
                                LOG.error("error on session invalidate", ex);
                            }
                        }

                        result = new ActionResult();
                    }

                    // Type 15 is excluded so that a logout is never followed by a dispatch.
                    // Everything else needs a token or the nullToken exemption.
                    if (requesttype != 15 && (token != null && !token.isEmpty() || nullToken)) {

                        UserSession userSession = null;

                        if (token != null && !token.isEmpty()) {
                            userSession = RequestHandler.getUserSession(server, token, session);
                        }

                        if (userSession == null && !nullToken) {
                            //session is invalid

                            String excMsg = "UnAuthorized Access (No security information)";
                            result = ErrorResponses.create(304, server, excMsg, null, null);

                        } else {
                            // An expired session is logged out, its HttpSession invalidated, and
                            // error 304 returned instead of dispatching.
                            if (userSession != null && userSession.isExpired()) {
                                //time out proparly

                                Connection connection = server.connectionManager.getConnection("IGCBASE");
                                new AuthorizationHandler(server, userSession, token, ar, false, session, false).logout(connection);

                                server.connectionManager.releaseConnection("IGCBASE", connection, 2);
                                connection = null;

                                if (session != null) {

                                    try {
                                        session.invalidate();
                                    } catch (IllegalStateException ex) {
                                        LOG.error("error on session invalidate", ex);
                                    }
                                }
                                String excMsg = "UnAuthorized Access (Session timeout)";
                                result = ErrorResponses.create(304, server, excMsg, null, null);

                            } else {
                                // A type 11 call with option rsn does not refresh the session's
                                // activity time. Every other call with a session does.
                                boolean bypassLastAction = false;

                                if (requesttype == 11) {
                                    if ("rsn".equals(ar.params != null ? ar.params.get("option") : null)) {
                                        bypassLastAction = true;
                                    }
                                }

                                if (!bypassLastAction && userSession != null) {

                                    userSession.touchActivity();
                                }

                                // Address fields missing on a session are filled from this
                                // request, and existing values are kept.
                                if (userSession != null) {
                                    if (userSession.localHost == null) {
                                        userSession.localHost = clientAccessHost;
                                    }
                                    if (userSession.remoteAddr == null) {
                                        userSession.remoteAddr = clientAccessIp;
                                    }
                                }

                                // Dispatch receives the request's tenant (lstMts), not the tenant
                                // resolved for loginstatus.
                                result = ActionDispatcher.dispatchAction(userSession, server, token, lstMts, clientAccessIp, clientAccessHost, request, response, ar, false, false, null);

                            }
                        }

                    } else {
                        String excMsg = "UnAuthorized Access (No Session)";
                        result = ErrorResponses.create(304, server, excMsg, null, null);
                    }
                }
            }

            // A null result becomes error 200 so that a JSON body is always written.
            if (result == null) {
                String excMsg = "Result is not build for this request";
                result = ErrorResponses.create(200, server, excMsg, null, null);
            }
            response.setContentType("application/json; charset=UTF-8");
            result.sessionTimeout = session.getMaxInactiveInterval();
            result.customer = server.licenseProps.getProperty("CUSTOMER");

            // The effective session key is echoed back only when the client sent one.
            if (sessionExist) {
                result.sessionKey = SKEY;
            }

            long _t2 = System.nanoTime();
            long millis = TimeUnit.MILLISECONDS.convert(_t2 - _t1, TimeUnit.NANOSECONDS);

            // Any errorCode gives status 400, or 401 for 0x1300. When audit is enabled with a
            // target, the failed request and its result are written to the audit log.
            if (result.errorCode != null && !result.errorCode.isEmpty()) {
                returnCode = HttpServletResponse.SC_BAD_REQUEST;

                if (result.errorCode.equals("0x1300")) {
                    returnCode = HttpServletResponse.SC_UNAUTHORIZED;
                }

                response.setStatus(returnCode);

                if (server.environment.isSendError()) {
                    response.sendError(returnCode, result.message);
                }

                AuditConfig sc = server.environment.getAuditConfig();
                if (sc != null && sc.isEnabled() && sc.target != null && !sc.target.isEmpty()) {

                    RequestHandler r = new RequestHandler(server, null, token, null, false, false, null, false);

                    r.writeLog(null, 1, ar, result, null, -1);
                }
            }

            // Writes through an auto-flushing UTF-8 writer over the raw output stream, so the body
            // encoding does not depend on the response's character encoding.
            PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8), true);
            igcServer.objectMapper.writeValue(out, result);

            out.flush();
            out.close();
            out = null;

            LOG.debug(">> rpc call : {} ({}:{}) {}", clientAccessIp, ar.requestType, ar.action, millis);

        } catch (Exception ex) {

            // Any exception, including GenericException from the checks above, ends as status 500
            // with the message sent only when sendError is enabled.
            returnCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            response.setStatus(returnCode);
            if (server != null && server.environment.isSendError()) {
                response.sendError(returnCode, ex.getMessage());
            }
            LOG.error("method call ended with failure:", ex);
        }

        return returnCode;
    }


    /**
     * Returns the RSA public key for this client as hex modulus and exponent, plus keyvar, reusing
     * stored values when present. The private key is kept in the static store when SKEY is given,
     * otherwise in the HttpSession. Failures are logged and an empty Properties is returned.
     */
    private Properties getRsaKeyProperties(HttpSession session, String SKEY) {

        Properties prop = new Properties();
        try {


            Object modAttribute = null;
            Object expAttribute = null;
            Object privateKeyAttribute = null;
            Object vrAttribute = null;

            AttributeStore attributeStore = null;
            // A non-null SKEY relies on handleRpc having created the store for it; there is no
            // null check here.
            if (SKEY != null) {
                attributeStore = sessionStores.get(SKEY);

                modAttribute = attributeStore.get("__rsa_key_module");
                expAttribute = attributeStore.get("__rsa_key_exp");
                privateKeyAttribute = attributeStore.get("__rsaPrivateKey__");
                vrAttribute = attributeStore.get("__rsa_key_var");
            } else {
                modAttribute = session.getAttribute("__rsa_key_module");
                expAttribute = session.getAttribute("__rsa_key_exp");
                privateKeyAttribute = session.getAttribute("__rsaPrivateKey__");
                vrAttribute = session.getAttribute("__rsa_key_var");
            }

            // Stored values are reused only when all four attributes exist. This branch returns no
            // keyinfo property; only fresh generation sets it.
            if (modAttribute != null && expAttribute != null && privateKeyAttribute != null && vrAttribute != null) {

                prop.setProperty("publicKeyModulus", modAttribute.toString());
                prop.setProperty("publicKeyExponent", expAttribute.toString());
                prop.setProperty("keyvar", vrAttribute.toString());

            } else {

                PrivateKey privateKey = null;
                PublicKey publicKey = null;

                // Generates a 1024-bit RSA pair seeded from a SHA1PRNG SecureRandom. A new pair
                // replaces any partial set of stored attributes.
                SecureRandom srand = SecureRandom.getInstance("SHA1PRNG");

                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024, srand);

                KeyPair k = generator.genKeyPair();
                RSAPublicKeySpec pub = null;

                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                publicKey = k.getPublic();
                privateKey = k.getPrivate();

                LOG.debug("---- prv security info {}, {}", privateKey.getFormat(), privateKey.getAlgorithm());
                LOG.debug("---- pub security info {}, {}", publicKey.getFormat(), publicKey.getAlgorithm());


                // The private key's encoded bytes, as text from CommonUtil.encodeBytes, are stored
                // and returned as keyvar. Type 23 sends only p1 and p2 to the client.
                String vrcode = CommonUtil.encodeBytes(privateKey.getEncoded());
                String keyinfo = privateKey.getFormat() + "," + privateKey.getAlgorithm() + ","
                        + publicKey.getFormat() + "," + publicKey.getAlgorithm();

                prop.setProperty("keyinfo", keyinfo);

                if (SKEY != null) {
                    attributeStore.put("__rsaPrivateKey__", privateKey);
                    attributeStore.put("__rsaPrivateKey_data__", vrcode);
                } else {
                    session.setAttribute("__rsaPrivateKey__", privateKey);
                    session.setAttribute("__rsaPrivateKey_data__", vrcode);
                }


                // Modulus and exponent are sent as base-16 strings, so the usual exponent 65537
                // appears as 10001.
                pub = keyFactory.getKeySpec(publicKey, RSAPublicKeySpec.class);
                modAttribute = pub.getModulus().toString(16);
                expAttribute = pub.getPublicExponent().toString(16);

                prop.setProperty("publicKeyModulus", modAttribute.toString());
                prop.setProperty("publicKeyExponent", expAttribute.toString());
                prop.setProperty("keyvar", vrcode);

                if (SKEY != null) {
                    attributeStore.put("__rsa_key_module", modAttribute);
                    attributeStore.put("__rsa_key_exp", expAttribute);
                    attributeStore.put("__rsa_key_var", vrcode);
                } else {
                    session.setAttribute("__rsa_key_module", modAttribute);
                    session.setAttribute("__rsa_key_exp", expAttribute);
                    session.setAttribute("__rsa_key_var", vrcode);
                }

            }

        } catch (Exception ex) {
            LOG.error("generate public key", ex);
        }

        return prop;
    }

    /**
     * Replaces the logback configuration with conflocation plus logback.xml. It exposes app_home,
     * log_filename, LOG_LEVEL (INFO when empty) and hostname as context properties for that file.
     * Errors are logged and printed.
     */
    private void initLogging(String conflocation, String conf, String logLocation, String level) {

        try {

            LoggerContext lc = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();

            JoranConfigurator jc = new JoranConfigurator();
            jc.setContext(lc);
            // The reset drops existing loggers and appenders before the file is read, so nothing
            // configured earlier survives.
            lc.reset();


            String hostname = OSUtil.getHostName();
            LOG.info("**** initializing logback log file {}", hostname);

            lc.putProperty("app_home", conf);
            lc.putProperty("log_filename", logLocation);


            if (level == null || (level != null && level.isEmpty())) {
                level = "INFO";
            }


            lc.putProperty("LOG_LEVEL", level);

            lc.putProperty("hostname", hostname);

            // conflocation must end with a separator, because the file name is appended directly.
            jc.doConfigure(conflocation + "logback.xml");
        } catch (Exception e) {
            LOG.error("**** error while logback log file : ", e);
            e.printStackTrace();
        }

    }

    /**
     * The \A delimiter makes the Scanner return the whole stream as one token. An empty body gives
     * an empty string.
     */
    private String readStream(InputStream is) {
        Scanner s = new Scanner(is, "UTF-8");
        String result = s.hasNext() ? s.useDelimiter("\\A").next() : "";

        s.close();

        return result;
    }

    /**
     * ActionRequest parses the body. A GenericException it throws reaches handleRpc's catch and
     * gives status 500.
     */
    private ActionRequest createActionRequest(String actionContext, HttpSession session) throws GenericException {

        return new ActionRequest(actionContext, session);

    }

    /**
     * Headers checked in this order for the client address before falling back to getRemoteAddr.
     */
    private static final String[] CLIENT_IP_HEADERS = new String[]{
            "X-Forwarded-For",
            "Proxy-Client-IP",
            "WL-Proxy-Client-IP",
            "HTTP_X_FORWARDED_FOR",
            "HTTP_X_FORWARDED",
            "HTTP_X_CLUSTER_CLIENT_IP",
            "HTTP_CLIENT_IP",
            "HTTP_FORWARDED_FOR",
            "HTTP_FORWARDED",
            "HTTP_VIA",
            "REMOTE_ADDR"
    };

    /**
     * Returns the first header value that is neither empty nor "unknown", otherwise the remote
     * address. A null request gives null.
     */
    public static String getClientIp(HttpServletRequest request) {
        String remoteAddr = null;

        if (request != null) {
            for (String header : CLIENT_IP_HEADERS) {
                String ip = request.getHeader(header);
                if (ip != null && ip.length() != 0 && !"unknown".equalsIgnoreCase(ip)) {
                    return ip;
                }

            }
            remoteAddr = request.getRemoteAddr();

        }

        return remoteAddr;
    }

    /**
     * Decrypts the CSRF value and returns the text between its first and second colon. For a
     * plaintext stamp:abc:xyz the result is abc. An empty decryption gives null.
     */
    private String parseCsrfToken(String csrfi) throws Exception {


        String csfi2 = null;
        String decrypt = CommonUtil.decrypt(csrfi);
        if (decrypt != null && !decrypt.isEmpty()) {

            LOG.debug("validating csrf token!");
            decrypt = decrypt.substring(decrypt.indexOf(":") + 1);
            csfi2 = decrypt.substring(0, decrypt.indexOf(":"));
        }

        return csfi2;

    }

    /**
     * Builds yyyyMMdd HHmmss:uid:uuid and encrypts it. The timestamp pattern contains no colon, so
     * parseCsrfToken's first colon always ends the stamp.
     */
    private String buildCsrfToken(String uid) throws Exception {

        String token = CommonUtil.formatNow("yyyyMMdd HHmmss") + ":" + uid + ":" + CommonUtil.newUuidTextValue();
        return CommonUtil.encrypt(token);
    }


}
