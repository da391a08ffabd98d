/*
 * Stand-in for OpenMarkov's PluginLoader: finds the plugin classes that a filter accepts among the
 * classes of the class path folders and of the jar or folder the filter's annotation comes from.
 */
package org.openmarkov.plugin;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class PluginLoader {

	public List<Class<?>> loadAllPlugins(Filter filter) throws IOException, URISyntaxException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Set<String> classNames = new LinkedHashSet<String>();
		Set<Path> roots = new LinkedHashSet<Path>();
		for (URL url : Collections.list(loader.getResources(""))) {
			if ("file".equals(url.getProtocol())) {
				roots.add(Paths.get(url.toURI()));
			}
		}
		if (filter.getAnnotation() != null) {
			roots.add(Paths.get(filter.getAnnotation().getProtectionDomain().getCodeSource().getLocation().toURI()));
		}
		for (Path root : roots) {
			if (Files.isDirectory(root)) {
				try (Stream<Path> files = Files.walk(root)) {
					files.map(file -> root.relativize(file).toString()).forEach(name -> addClassName(classNames, name));
				}
			} else if (root.toString().endsWith(".jar")) {
				try (JarFile jar = new JarFile(root.toFile())) {
					for (JarEntry entry : Collections.list(jar.entries())) {
						addClassName(classNames, entry.getName());
					}
				}
			}
		}
		List<Class<?>> plugins = new ArrayList<Class<?>>();
		for (String className : classNames) {
			try {
				Class<?> candidate = Class.forName(className, false, loader);
				if (filter.accepts(candidate)) {
					plugins.add(candidate);
				}
			} catch (Throwable e) {
				// a class that cannot be loaded is no plugin
			}
		}
		return plugins;
	}

	private static void addClassName(Set<String> classNames, String file) {
		if (file.endsWith(".class") && !file.contains("-")) {
			classNames.add(file.substring(0, file.length() - ".class".length()).replace(File.separatorChar, '.')
					.replace('/', '.'));
		}
	}
}
