package com.quatalor.utility;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.CompileDiagnostic;
import com.quatalor.model.ActionResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Files, folders, processes and facts of the machine the server runs on.
 */
public class OSUtil {

	private static final Logger LOG = LoggerFactory.getLogger(OSUtil.class);

	private OSUtil() {
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	public static String getFileSeparator() {
		return File.separator;
	}

	public static String getPathSeparator() {
		return File.pathSeparator;
	}

	/** The name of this machine, "localhost" when it cannot be found. */
	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			LOG.warn("host name unknown", e);
			return "localhost";
		}
	}

	/**
	 * The machine's state in data: operating system, processors, system load average, the JVM's
	 * memory (bytes) and the space of the disk the server runs from (bytes).
	 */
	public static ActionResult getSystemResources() {
		ActionResult result = new ActionResult();
		Runtime runtime = Runtime.getRuntime();
		File disk = new File(".").getAbsoluteFile();
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("host_name", getHostName());
		data.put("os_name", System.getProperty("os.name"));
		data.put("os_version", System.getProperty("os.version"));
		data.put("os_arch", System.getProperty("os.arch"));
		data.put("processors", runtime.availableProcessors());
		data.put("load_average", ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());
		data.put("memory_max", runtime.maxMemory());
		data.put("memory_total", runtime.totalMemory());
		data.put("memory_free", runtime.freeMemory());
		data.put("disk_total", disk.getTotalSpace());
		data.put("disk_free", disk.getUsableSpace());
		result.data = data;
		return result;
	}

	/** Reads the application's config/quatalor.properties (see ApplProperties for the format). */
	public static ApplProperties readProperties(File file) throws GenericException {
		try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			return new ApplProperties(reader);
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	/** The whole file as UTF-8 text. */
	public static String readFile(File file) throws GenericException {
		try {
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	public static String readFile(String path) throws GenericException {
		return readFile(new File(path));
	}

	/** Writes the UTF-8 text to the file, making missing parent folders. */
	public static void writeToFile(File file, String text) throws GenericException {
		try {
			FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	/** Writes the UTF-8 text to the file name in the folder dir, and returns the file. */
	public static File writeFile(String dir, String name, String text) throws GenericException {
		File file = new File(dir, name);
		writeToFile(file, text);
		return file;
	}

	/** Writes the bytes to the file name in the folder dir, and returns the file. */
	public static File writeFile(String dir, String name, byte[] data) throws GenericException {
		File file = new File(dir, name);
		try {
			FileUtils.writeByteArrayToFile(file, data);
		} catch (IOException e) {
			throw new GenericException(e);
		}
		return file;
	}

	/** Deletes the file if it exists; true when it is gone. */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		return !file.exists() || file.delete();
	}

	/** Moves the file, replacing the target. */
	public static void moveFile(String source, String target) throws GenericException {
		moveFile(source, target, true);
	}

	/** Puts the file at target, replacing it; removeSource false copies and leaves the source in place. */
	public static void moveFile(String source, String target, boolean removeSource) throws GenericException {
		try {
			if (removeSource)
				Files.move(new File(source).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
			else
				Files.copy(new File(source).toPath(), new File(target).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new GenericException(e);
		}
	}

	/** The names of the files in the folder that end with "." + extension (any case), sorted; none when the folder is missing. */
	public static List<String> getDirectoryList(String dir, String extension) {
		List<String> names = new ArrayList<String>();
		String[] files = new File(dir).list();
		if (files == null)
			return names;
		String suffix = "." + extension.toLowerCase();
		for (String name : files) {
			if (name.toLowerCase().endsWith(suffix) && new File(dir, name).isFile())
				names.add(name);
		}
		Collections.sort(names);
		return names;
	}

	/** The names of the top level classes in the jar, e.g. "com.acme.Plugin", sorted. */
	public static List<String> loadJarInterface(String jarPath) throws GenericException {
		List<String> classes = new ArrayList<String>();
		try (JarFile jar = new JarFile(jarPath)) {
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (name.endsWith(".class") && name.indexOf('$') < 0 && !name.endsWith("module-info.class"))
					classes.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
			}
		} catch (IOException e) {
			throw new GenericException(e);
		}
		Collections.sort(classes);
		return classes;
	}

	/** Loads the class from the jar, with parent resolving what the jar does not hold. */
	public static Class<?> loadJavaClasses(ClassLoader parent, String jarPath, String className) throws GenericException {
		try {
			URLClassLoader loader = new URLClassLoader(new URL[] { new File(jarPath).toURI().toURL() }, parent);
			try {
				return Class.forName(className, true, loader);
			} catch (ClassNotFoundException | LinkageError e) {
				try {
					loader.close();
				} catch (IOException closeError) {
					e.addSuppressed(closeError);
				}
				throw e;
			}
		} catch (IOException | ClassNotFoundException | LinkageError e) {
			throw new GenericException(e);
		}
	}

	/**
	 * Runs the program with the arguments (or, without arguments, the command line through the
	 * shell) in the folder and waits for it; the result holds its output and fails on an exit code
	 * other than 0.
	 */
	public static CompileResult runCommand(String program, String[] args, File workingDir) throws GenericException {
		List<String> command = new ArrayList<String>();
		if (args == null) {
			command.addAll(isWindows() ? Arrays.asList("cmd", "/c", program) : Arrays.asList("/bin/sh", "-c", program));
		} else {
			command.add(program);
			command.addAll(Arrays.asList(args));
		}
		CompileResult result = new CompileResult();
		try {
			Process process = new ProcessBuilder(command).directory(workingDir).redirectErrorStream(true).start();
			try (InputStream in = process.getInputStream()) {
				result.output = IOUtils.toString(in, StandardCharsets.UTF_8);
			}
			if (process.waitFor() != 0) {
				result.reset();
				CompileDiagnostic diagnostic = new CompileDiagnostic();
				diagnostic.setMessage(result.output);
				result.diagnostics.add(diagnostic);
			}
		} catch (IOException e) {
			throw new GenericException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new GenericException(e);
		}
		return result;
	}

	/**
	 * Runs the program with the arguments in the folder and waits for it; its output goes to the
	 * log. An exit code other than 0 throws.
	 */
	public static void runProcess(String program, String[] args, File workingDir) throws GenericException {
		List<String> command = new ArrayList<String>();
		command.add(program);
		command.addAll(Arrays.asList(args));
		LOG.debug("run {}", command);
		try {
			Process process = new ProcessBuilder(command).directory(workingDir).redirectErrorStream(true).start();
			String output;
			try (InputStream in = process.getInputStream()) {
				output = IOUtils.toString(in, StandardCharsets.UTF_8);
			}
			int exit = process.waitFor();
			LOG.debug("{} output: {}", program, output);
			if (exit != 0)
				throw new GenericException(program + " ended with exit code " + exit + ": " + output);
		} catch (IOException e) {
			throw new GenericException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new GenericException(e);
		}
	}
}
