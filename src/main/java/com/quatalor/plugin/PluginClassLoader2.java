/*
 * The class loader of the server extensions: a URLClassLoader that starts with no URLs under the
 * server's own loader and takes the extension jars one by one as PluginLoader finds them. addURL
 * is opened to PluginLoader; classes are looked up in the parent first, then in the added jars.
 */
package com.quatalor.plugin;

import java.net.URL;
import java.net.URLClassLoader;

public class PluginClassLoader2 extends URLClassLoader {

	public PluginClassLoader2(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}

	@Override
	public void addURL(URL url) {
		super.addURL(url);
	}
}
