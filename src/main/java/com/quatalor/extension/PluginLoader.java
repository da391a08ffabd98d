/*
 * Starts the server extensions kept as jar files in the plugin folder (ConfigManager
 * getPluginPath). isEnabled reads the "enabled" entry of the plugin section of the configuration.
 * load adds every jar of the folder to igcServer.pluginLoader and creates, with its no-argument
 * constructor, the class that the jar's manifest names under the attribute <product>-Extension
 * (igcServer loads with product "quatalor", so the attribute is quatalor-Extension); a jar
 * without that attribute only serves classes. start then calls start(RequestHandler, UserSession)
 * of every created extension with the background context and session the server made for them.
 * A jar or an extension that fails is logged and skipped, so the others still load and start.
 */
package com.quatalor.extension;

import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.Environment2;
import com.quatalor.authorization.UserSession;
import com.quatalor.rpc.igcServer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginLoader {
	private static final Logger LOG = LoggerFactory.getLogger(PluginLoader.class);

	private static final List<Object> extensions = new ArrayList<Object>();

	public static boolean isEnabled(igcServer server) {
		String enabled = server.environment.getApplicationProperty("plugin", "enabled");
		return enabled != null && enabled.equalsIgnoreCase("true");
	}

	public static void load(Environment2 environment, igcServer server, String product) {
		File folder = new File(server.paths.getPluginPath());
		File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null)
			return;
		for (File jar : jars) {
			try (JarFile jarFile = new JarFile(jar)) {
				igcServer.pluginLoader.addURL(jar.toURI().toURL());
				Manifest manifest = jarFile.getManifest();
				String className = manifest != null ? manifest.getMainAttributes().getValue(product + "-Extension") : null;
				if (className != null) {
					Class<?> cls = Class.forName(className, true, igcServer.pluginLoader);
					extensions.add(cls.getDeclaredConstructor().newInstance());
					LOG.info("extension {} loaded from {}", className, jar.getName());
				}
			} catch (Exception e) {
				LOG.error("error on loading extension {}", jar.getName(), e);
			}
		}
	}

	public static void start(RequestHandler context, UserSession session) {
		for (Object extension : extensions) {
			try {
				Method method = extension.getClass().getMethod("start", RequestHandler.class, UserSession.class);
				method.invoke(extension, context, session);
				LOG.info("extension {} started", extension.getClass().getName());
			} catch (Exception e) {
				LOG.error("error on starting extension {}", extension.getClass().getName(), e);
			}
		}
	}
}
