package com.quatalor.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A module class compiled at run time is loaded from the user's package folder. */
class PluginClassLoaderTest {

	@TempDir
	Path root;

	@Test
	void loadsTheModuleClassesOfAFolder() throws Exception {
		Path source = Files.createDirectories(root.resolve("src/mods/sales")).resolve("Greeter.java");
		Files.writeString(source, "package mods.sales; public class Greeter { public String toString() { return \"hello\"; } }");
		Path out = Files.createDirectories(root.resolve("classes"));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(), source.toString()));

		PluginClassLoader loader = new PluginClassLoader(PluginClassLoader.class.getClassLoader());
		loader.addPath(out.toString());
		Class<?> greeter = loader.loadModuleClass(out.toString(), "mods.sales", "Greeter");
		assertSame(loader, greeter.getClassLoader());
		assertEquals("hello", greeter.getDeclaredConstructor().newInstance().toString());
		assertNull(loader.loadModuleClass(out.toString(), "mods.sales", "Missing"));
	}
}
