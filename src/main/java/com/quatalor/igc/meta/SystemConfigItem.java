/*
 * Wraps a ConfigItem and works out its value when asked. Only type DVAR is resolved. Its
 * value may come from the user session, from the current date, or from the first cell of an SQL
 * query run on a named pool and then kept as a session attribute. Every other type returns its
 * stored value unchanged.
 */
package com.quatalor.igc.meta;

import com.quatalor.exceptions.GenericException;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.db.pool.ConnectionPool;
import com.quatalor.query.execution.DataLoader;
import com.quatalor.query.execution.SqlQueryExecutor;
import com.quatalor.plugin.EvalHelper;
import com.quatalor.utility.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Variable whose value is either static or resolved at runtime
 * (user attributes, dates or an SQL query).
 *
 */
public class SystemConfigItem {

    private static final Logger logger = LoggerFactory.getLogger(SystemConfigItem.class);
    public final String varName;
    public final String varType;
    public final String valueSpec;
    private boolean dynamic = false;
    private final ConfigItem definition;

    public SystemConfigItem(ConfigItem item) {
        varName = item.name;
        varType = item.type;
        // The stored value passes through CommonUtil.decryptIfEncoded once here, and resolveValue
        // works on the result.
        valueSpec = CommonUtil.decryptIfEncoded(item.value);
        definition = item;
        // SVAR is marked dynamic too, though resolveValue treats only DVAR specially.
        if (varType != null && (varType.equals("SVAR") || varType.equals("DVAR"))) {
            dynamic = true;
        }
    }

    public boolean isDynamic() {
        return dynamic;
    }

    /**
     * connection, handler and allVariables are needed only for the SQL case. user must be
     * non-null whenever the spec is not a user or date keyword.
     */
    public String resolveValue(Connection connection, RequestHandler handler, UserSession user, Map<String, SystemConfigItem> allVariables) throws GenericException {
        String expr = valueSpec;
        if (varType.equals("DVAR")) {
            if (valueSpec.equals("USERID") || valueSpec.equals("USERNAME") || valueSpec.equals("GROUPNAME")) {
                // With no user, the spec text itself, such as "USERID", is returned.
                if (user != null) {
                    if (valueSpec.equals("USERID")) {
                        expr = user.userId;
                    } else if (valueSpec.equals("USERNAME")) {
                        expr = user.userName;
                    } else if (valueSpec.equals("GROUPNAME")) {
                        expr = user.deptName;
                    }
                }
            } else if (valueSpec.startsWith("DATE;")) {
                // Example: "DATE;x;yyyyMMdd;2" gives field x, format yyyyMMdd and offset 2. A
                // missing or non-numeric offset becomes -1, and a missing format becomes "".
                String[] parts = valueSpec.split(";");
                String field = parts[1];
                String fmt = parts.length > 2 ? parts[2] : "";
                int offset = parts.length > 3 ? CommonUtil.parseIntOrMinusOne(parts[3]) : -1;
                EvalHelper tmp = new EvalHelper();
                Calendar now = Calendar.getInstance();
                now.clear(Calendar.ZONE_OFFSET);
                expr = tmp.getDate(now, field, fmt, offset);
            } else {
                // A session parameter with the variable's name overrides every other source.
                if (user.getParameter(varName) != null) {
                    expr = user.getParameter(varName);
                } else if (this.definition.sourceType != null && this.definition.sourceType.equals("SQL")) {
                    String poolName = this.definition.poolName;
                    String query = valueSpec;
                    // Both a non-empty pool name and non-empty query text are required; otherwise
                    // the stored value is returned.
                    if (poolName != null && !poolName.isEmpty() && !expr.isEmpty()) {
                        // A value already cached as a user attribute is reused, so the query runs
                        // at most once per user session for this name.
                        if (user.hasAttribute(varName)) {
                            expr = user.getAttribute(varName);
                        } else {
                            ConnectionPool pool = SqlQueryExecutor.loadPoolConfig(connection, handler.server, handler, user, poolName);
                            if (pool != null) {
                                String sql = DataLoader.buildQuery(connection, handler, user, query, allVariables);
                                try {
                                    try (Connection poolConnection = handler.server.connectionManager.getConnection(pool, null)) {
                                        try (PreparedStatement pst = poolConnection.prepareStatement(sql)) {
                                            ResultSet rst = pst.executeQuery();
                                            // Only the first column of the first row is used; no
                                            // rows gives "".
                                            if (rst.next()) {
                                                expr = rst.getString(1);
                                            } else {
                                                expr = "";
                                            }
                                            handler.server.connectionManager.releaseConnection(
                                                    pool, poolConnection, 1);
                                        }
                                    }
                                } catch (Exception ex) {
                                    // Any failure while connecting or querying yields "" and is
                                    // logged.
                                    expr = "";
                                    logger.error("cvaariable get value error", ex);
                                }
                            }
                            // The result is cached even when empty, and also when the pool was not
                            // found, in which case the query text itself is stored.
                            user.setAttribute(varName, expr);
                        }
                    }
                }
            }
        }
        return expr;
    }

    /**
     * Builds a fresh item from the same definition, repeating the decryption, rather than copying
     * fields.
     */
    @Override
    public SystemConfigItem clone() {
        return new SystemConfigItem(definition);
    }
}
