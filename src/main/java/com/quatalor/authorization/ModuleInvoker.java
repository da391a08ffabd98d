package com.quatalor.authorization;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.igc.meta.PostProcessResult;
import com.quatalor.rpc.igcServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.reflect.MethodUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calls a method of a module named in the settings (the authorization class of a single sign-on
 * module, the tenant post processor, a plugin method): a class of the server or of one of its
 * extensions (igcServer.pluginLoader). The method is found by its name and the arguments; a
 * method that is not static is called on a new object of the class (no-argument constructor).
 */
public class ModuleInvoker {
	private static final Logger LOG = LoggerFactory.getLogger(ModuleInvoker.class);

	/**
	 * Calls the method and gives its answer in result; success is false and message tells why
	 * when the module or the method is not found or the method fails.
	 *
	 * @param conn           base repository connection of the caller (modules that need it get it in args)
	 * @param handler        the handler the call is made for (may be null)
	 * @param session        the session the call is made for
	 * @param server         the server
	 * @param parameterTypes the parameter types of the method; null: the method whose parameters take args
	 */
	public PostProcessResult invoke(Connection conn, RequestHandler handler, UserSession session, igcServer server,
			String className, String methodName, Object[] args, Class<?>[] parameterTypes) {
		PostProcessResult result = new PostProcessResult();
		if (className == null || className.isEmpty()) {
			result.message = "no module class given";
			return result;
		}
		Object[] arguments = args != null ? args : new Object[0];
		try {
			Class<?> moduleClass = Class.forName(className, true, igcServer.pluginLoader);
			Class<?>[] types = parameterTypes != null ? parameterTypes : ClassUtils.toClass(arguments);
			Method method = MethodUtils.getMatchingAccessibleMethod(moduleClass, methodName, types);
			if (method == null) {
				result.message = "method " + methodName + " not found in " + className;
				return result;
			}
			Object target = Modifier.isStatic(method.getModifiers()) ? null : moduleClass.getDeclaredConstructor().newInstance();
			result.result = method.invoke(target, arguments);
			result.success = true;
		} catch (InvocationTargetException e) {
			LOG.error("error in module {}.{}", className, methodName, e.getCause());
			result.message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
		} catch (ClassNotFoundException e) {
			LOG.error("module {} not found", className);
			result.message = "module " + className + " not found";
		} catch (Exception e) {
			LOG.error("error on calling module {}.{}", className, methodName, e);
			result.message = e.getMessage();
		}
		return result;
	}
}
