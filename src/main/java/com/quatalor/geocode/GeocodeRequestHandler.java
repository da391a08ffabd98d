/*
 * Server request handler for geocoding actions, selected by the "action" request parameter. It
 * always takes a connection from the "IGCBASE" pool first and releases it in the outer finally,
 * whatever the outcome. For "geoencode" it loads the class named in "georeqtype" and instantiates
 * it only if that class itself declares GeocodeProvider. For "geoupdate" it resolves the metadata
 * objects named by "uid" and "pool", builds a ConnectionPool from the pool object's ConfigSource,
 * and opens a tenant connection that an inner finally closes. Errors are returned as ActionResult
 * error results, not thrown. updateCoordinates and quote fill placeholders in a SQL template and
 * run it.
 */
package com.quatalor.geocode;

import com.quatalor.external.GeocodeProvider;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.igc.meta.ConfigSource;
import com.quatalor.igc.meta.MetadataObject;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.model.ActionRequest;
import com.quatalor.model.ActionResult;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.ErrorResponses;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeocodeRequestHandler extends RequestHandler {
    private static final Logger log = LoggerFactory.getLogger(GeocodeRequestHandler.class);

    public GeocodeRequestHandler(igcServer server, UserSession userSession, String requestKey,
                                 ActionRequest request, boolean scheduled,
                                 HttpSession httpSession, boolean flag) {
        // Every argument passes straight to RequestHandler, except one boolean that is always
        // false.
        super(server, userSession, requestKey, request, scheduled, false, httpSession, flag);

    }

    @Override
    public ActionResult execute() {
        // Returned unchanged, as an empty result, when the action value matches neither branch.
        ActionResult returnValue = new ActionResult();

        Connection sysdb = null;

        try {
            // Taken before the action is checked, so even an unrecognised action borrows and then
            // releases a connection.
            sysdb = server.connectionManager.getConnection("IGCBASE");


            String gaction = requestContext.parameters.get("action");

            if ("geoencode".equals(gaction)) {
                String georeq_type = requestContext.parameters.get("georeqtype");

                GeocodeProvider provider = null;
                if (georeq_type != null && !georeq_type.isEmpty()) {
                    // Passing false loads the class without running its static initialisers; they
                    // first run when newInstance is called. ClassNotFoundException reaches the
                    // outer catch and becomes a 900 error.
                    Class<?> georeq_class = Class.forName(georeq_type, false,
                            GeocodeRequestHandler.class.getClassLoader());

                    boolean isGeocodeProvider = false;
                    // getInterfaces lists only the interfaces the class declares itself, so a
                    // class that inherits GeocodeProvider only from a superclass is rejected;
                    // SgisGeocoder passes because it names the interface directly.
                    for (Class<?> clazz : georeq_class.getInterfaces()) {
                        if (clazz.equals(GeocodeProvider.class)) {
                            isGeocodeProvider = true;
                            break;
                        }
                    }
                    if (isGeocodeProvider == true) {
                        // Needs an accessible no-argument constructor, which HttpGeocoder and
                        // SgisGeocoder both provide.
                        provider = (GeocodeProvider) georeq_class.newInstance();
                        log.info(">> successful loading : {}", georeq_type);
                    } else {
                        log.info(">> class is not implement plugin");
                    }
                }
                if (provider != null) {
                    ArrayList<String> answers = new ArrayList<>();
                    answers.add(provider.geocode(requestContext.parameters.get("address")));
                    returnValue.data = answers;
                }
            } else if ("geoupdate".equals(gaction)) {
                String source_uid = requestContext.parameters.get("uid");
                String poolName = requestContext.parameters.get("pool");

                MetadataObject source_object = findMetadata(sysdb, userSession,
                        source_uid, false);
                // If the uid matches no object or pool is null or empty, nothing further happens
                // and the empty result is returned.
                if (source_object != null && poolName != null && !poolName.isEmpty()) {
                    ConnectionPool pool_info = null;
                    MetadataObject poolobj = findMetadata(sysdb, userSession,
                            poolName, false);
                    if (poolobj != null) {
                        // The loaded pool object is cast to ConfigSource; any other type throws
                        // ClassCastException, which the outer catch turns into a 900 error.
                        pool_info = ((ConfigSource) loadObject(sysdb, userSession, poolobj,
                                3)).getConnectionPool(sysdb, this, userSession, server);
                    }

                    // Reached both when no pool object is found and when ConfigSource returns no
                    // pool: the text stored under message code 403 has (POOLNAME) replaced and is
                    // returned with status 400.
                    if (pool_info == null) {
                        String message = ErrorResponses.replaceToken(ErrorResponses.getMessage(server, 403, locale), "(POOLNAME)", poolName);
                        log.error(message);
                        returnValue = errorResult(400, message, null);

                    } else {

                        Connection tenantdb = null;

                        try {

                            // A null connection is handled below with message code 404, again
                            // returned as status 400.
                            tenantdb = server.connectionManager.getConnection(pool_info, null);
                            if (tenantdb == null) {
                                String message = ErrorResponses.replaceToken(ErrorResponses.getMessage(server, 404, locale), "(POOLNAME)", pool_info.poolName);
                                log.error(message);
                                server.connectionManager.releaseConnection(pool_info, tenantdb, releaseMode);
                                // Clearing tenantdb stops the finally block below from closing it
                                // a second time.
                                tenantdb = null;

                                returnValue = errorResult(400, message, null);

                            } else {
                                String sql = requestContext.attributes.get("sql");
                                updateCoordinates(tenantdb, sql, requestContext.parameters.get("lat"),
                                        requestContext.parameters.get("lng"), requestContext.parameters.get("address"));
                            }
                        } catch (Exception ex) {
                            // The inner finally still runs after this, so an open tenant
                            // connection is closed even on error.
                            returnValue = errorResult(900, ex.getMessage(), ex);
                            log.error("error on processing geocode", ex);

                        } finally {
                            // Closes only when a pool and an open connection both exist.
                            if (pool_info != null && tenantdb != null) {
                                server.connectionManager.releaseConnection(pool_info, tenantdb, releaseMode);
                                tenantdb = null;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.error("error on processing geocode", ex);
            // The outer finally still releases the system connection before this return takes
            // effect.
            return errorResult(900, ex.getMessage(), ex);
        } finally {
            // releaseMode, a field from the base handler, is handed to the connection manager
            // on release; updateCoordinates sets it to 2.
            server.connectionManager.releaseConnection("IGCBASE", sysdb, releaseMode);
            sysdb = null;
        }
        return returnValue;
    }

    /**
     * Replaces every {LAT}, {LNG} and {ADDRESS} in sql with a quoted literal and runs the result
     * as an update. Example: "UPDATE t SET lat={LAT}" with lat "37.5" becomes "UPDATE t SET
     * lat='37.5'". Failures are logged and rethrown.
     */
    private void updateCoordinates(Connection conn, String sql, String lat, String lng, String address) {
        Statement ps = null;
        try {
            Matcher m = Pattern.compile("\\{(LAT|LNG|ADDRESS)\\}").matcher(sql);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String v = "LAT".equals(m.group(1)) ? lat : "LNG".equals(m.group(1)) ? lng : address;
                m.appendReplacement(sb, Matcher.quoteReplacement(quote(v)));
            }
            m.appendTail(sb);
            sql = sb.toString();

            ps = conn.createStatement();
            ps.executeUpdate(sql);
            ps.close();
            ps = null;
            // Set only after executeUpdate returns, so a failed update leaves releaseMode as
            // it was.
            releaseMode = 2;

        } catch (Exception ex) {
            log.error("error on processing geocode, update sql", ex);
            throw new RuntimeException(ex);
        } finally {
            try {
                // After a normal run ps is already null, so this closes the statement only when
                // execution failed midway.
                if (ps != null) {
                    ps.close();
                }
                ps = null;
            } catch (Exception ex) {
                // ignore close failure
            }
        }
    }

    // SQL string literal with embedded single quotes doubled
    private static String quote(String value) {
        // String.valueOf turns null into "null", so a null value becomes 'null'; "O'Neil" becomes
        // 'O''Neil'.
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }
}
