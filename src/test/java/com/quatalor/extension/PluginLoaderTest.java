/*
 * Builds an extension at test time. It writes Java source for ext.Audit and compiles it with the
 * system compiler against the test classpath. The class is packed into audit.jar in the server's
 * plugin folder, with a manifest naming it under quatalor-Extension. PluginLoader.load then picks
 * the jar up, and PluginLoader.start calls the class's start method. That method records its class
 * loader's simple name and the session's userId in a system property, which the test reads back.
 */
package com.quatalor.extension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.quatalor.TestServer;
import com.quatalor.action.authorization.RequestHandler;
import com.quatalor.authorization.UserSession;
import com.quatalor.model.ActionRequest;
import com.quatalor.rpc.igcServer;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The extensions of the plugin folder are loaded into igcServer.pluginLoader and started, as the start does after the licence. */
class PluginLoaderTest {

	@TempDir
	Path home;

	@Test
	void extensionJarIsLoadedAndStarted() throws Exception {
		igcServer server = TestServer.start(home, "plugins");
		Path source = Files.createDirectories(home.resolve("src/ext")).resolve("Audit.java");
		Files.writeString(source, "package ext; public class Audit { public void start(com.quatalor.action.authorization.RequestHandler h,"
				+ " com.quatalor.authorization.UserSession s) { System.setProperty(\"ext.started\", getClass().getClassLoader().getClass().getSimpleName() + \" \" + s.userId); } }");
		Path classes = Files.createDirectories(home.resolve("classes"));
		// run returns 0 when compilation succeeds. The current classpath is passed so the source
		// can see RequestHandler and UserSession.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
				"-d", classes.toString(), source.toString()));
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("quatalor-Extension", "ext.Audit");
		// The plugin folder may not exist yet, and createDirectories does nothing if it already
		// does.
		Files.createDirectories(Path.of(server.paths.getPluginPath()));
		try (OutputStream out = Files.newOutputStream(Path.of(server.paths.getPluginPath(), "audit.jar"));
				JarOutputStream jar = new JarOutputStream(out, manifest)) {
			// The entry path must match the package, ext/Audit.class, for the class to be found by
			// its name ext.Audit.
			jar.putNextEntry(new JarEntry("ext/Audit.class"));
			jar.write(Files.readAllBytes(classes.resolve("ext/Audit.class")));
		}

		PluginLoader.load(server.environment, server, "quatalor");
		// The session gets the userId background by hand, and that value must reappear in the
		// property.
		UserSession session = new UserSession(server, null, "", new ActionRequest(), null, false);
		session.userId = "background";
		PluginLoader.start(new RequestHandler(server, session, "", new ActionRequest(), false, null, false), session);
		// The property is set only inside start, so this shows that start ran with the given
		// session. The loader name shows which class loader defined the class.
		assertEquals("PluginClassLoader2 background", System.getProperty("ext.started"));
	}
}
