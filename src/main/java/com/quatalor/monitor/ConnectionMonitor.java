package com.quatalor.monitor;

import com.quatalor.db.pool.ConnectionPool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;

/**
 * Watches the connections the pools hand out. wrap() returns a proxy whose statements time every
 * execute call: at ConnectionPool.MODE_LOW the times go to the "sql execution" figures of
 * MonitorFactory, at MODE_HIGH the most recent statements are also kept with their SQL text.
 * At MODE_NONE a connection is handed back as it is.
 */
public class ConnectionMonitor {

	private static final int MAX_QUERIES = 100;
	private static final String SQL_LABEL = "sql execution";

	private static volatile int level = ConnectionPool.MODE_HIGH;
	private static final Deque<Object[]> queries = new ArrayDeque<Object[]>();

	public static void setLevel(int monitorLevel) {
		level = monitorLevel;
	}

	public static Connection wrap(Connection connection) {
		if (connection == null || level == ConnectionPool.MODE_NONE) {
			return connection;
		}
		return (Connection) Proxy.newProxyInstance(ConnectionMonitor.class.getClassLoader(),
				new Class<?>[] { Connection.class }, new Watcher(connection, null));
	}

	/**
	 * The kept statements, oldest first: start time, SQL text, elapsed ms, "OK" or the error.
	 */
	public static Object[][] getQueryAnalysis() {
		synchronized (queries) {
			return queries.toArray(new Object[queries.size()][]);
		}
	}

	/**
	 * The timing figures of the data sources (connection requests a pool) and of the SQL
	 * executions, see MonitorFactory.
	 */
	public static Object[][] getDatasourcePerformance() {
		return MonitorFactory.report();
	}

	private static void keep(long startMillis, String sql, long elapsed, String status) {
		if (level != ConnectionPool.MODE_HIGH) {
			return;
		}
		Object[] row = new Object[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(startMillis)),
				sql == null ? "" : sql, elapsed, status == null ? "" : status };
		synchronized (queries) {
			queries.addLast(row);
			while (queries.size() > MAX_QUERIES) {
				queries.removeFirst();
			}
		}
	}

	/**
	 * Handles the calls on a watched connection (sql == null) or on a statement made by it (sql
	 * is the prepared text, or "" for a plain statement).
	 */
	private static class Watcher implements InvocationHandler {

		private final Object target;
		private final String sql;

		Watcher(Object target, String sql) {
			this.target = target;
			this.sql = sql;
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (name.equals("equals") && args != null && args.length == 1) {
				return proxy == args[0];
			}
			if (name.equals("hashCode") && (args == null || args.length == 0)) {
				return System.identityHashCode(proxy);
			}
			if (sql == null && Statement.class.isAssignableFrom(method.getReturnType())
					&& (name.equals("createStatement") || name.equals("prepareStatement") || name.equals("prepareCall"))) {
				Object statement = call(method, args);
				String text = (args != null && args.length > 0 && args[0] instanceof String) ? (String) args[0] : "";
				return Proxy.newProxyInstance(ConnectionMonitor.class.getClassLoader(),
						new Class<?>[] { method.getReturnType() }, new Watcher(statement, text));
			}
			if (sql != null && name.startsWith("execute")) {
				String text = (args != null && args.length > 0 && args[0] instanceof String) ? (String) args[0] : sql;
				long startMillis = System.currentTimeMillis();
				MonitorHandle mon = MonitorFactory.start(SQL_LABEL);
				try {
					Object result = call(method, args);
					keep(startMillis, text, mon.stop(), "OK");
					return result;
				} catch (Throwable t) {
					keep(startMillis, text, mon.stop(), t.getMessage());
					throw t;
				}
			}
			return call(method, args);
		}

		private Object call(Method method, Object[] args) throws Throwable {
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
	}
}
