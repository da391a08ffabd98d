/*
 * Compiles one generated Java source into an output directory and reports errors as a
 * CompileResult. compile writes the source under the package folders, builds a classpath from
 * server settings, the system class loader, web context folders and the app's lib folder, then
 * runs the in-process JavaCompiler. When no system compiler exists it falls back to
 * compileWithJavac, which runs the JDK's javac as an external command. Both paths share
 * addClasspathEntry, which drops repeated entries and repeated jar file names. The remaining
 * methods are standalone helpers for folders, jar listings, reflective method calls and reading
 * text files.
 */
package com.quatalor.utility;

import com.quatalor.exceptions.GenericException;
import com.quatalor.model.CompileDiagnostic;
import com.quatalor.rpc.QuatalorRpcServlet;
import com.quatalor.rpc.igcServer;
import com.quatalor.utility.JavaSourceUtil.InMemorySource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompilerFacade {

	private static final Logger logger = LoggerFactory.getLogger(CompilerFacade.class);
	/**
	 * Static and shared by all callers; compile writes it once the classpath is built.
	 */
	private static String cachedClasspath = null; 
	
	private CompilerFacade() {
	}

	/**
	 * Adds "userlib" with a slash only when missing, then "/classes", so "/p/" and "/p" both give
	 * "/p/userlib/classes"; mkdir creates one level each, so projectDir itself must already exist.
	 */
	public static String createUserLibDir(String projectDir) {
		String userlibPath = projectDir ;

		if (userlibPath.endsWith("/"))
			userlibPath += "userlib";
		else
			userlibPath += "/userlib";
		File file = new File(userlibPath);
		if (!file.exists())
			file.mkdir();
		userlibPath += "/classes";
		file = new File(userlibPath);
		if (!file.exists())
			file.mkdir();

		return userlibPath;
	}
	
	/**
	 * mkdirs creates any missing parents; the joined path is returned whether or not creation
	 * succeeded.
	 */
	public static String prepareDirectory(String root, String folder) {
		String curFile = root ;
		if(curFile.endsWith("/"))
			curFile += folder;
		else 
			curFile += "/" + folder;
		
		File file = new File(curFile);
		if (!file.exists())
			file.mkdirs();
		return curFile;

	}

	
	
	/**
	 * Writes the source under out, builds a javac command line with a classpath and runs it
	 * through OSUtil.runCommand; throws GenericException when neither JDK_HOME nor JAVA_HOME
	 * is set.
	 */
	public static CompileResult compileWithJavac(igcServer server, String out, String pkg, String classname, String txt)  throws GenericException{
		
		String[] packageName = pkg.split("\\.");
		String path = out;
		// Package "a.b" with out "/o" creates "/o/a" and then "/o/a/b"; the order matters because
		// mkdir makes only one level.
		for(int i=0; i< packageName.length; i++ ) {
			path += "/" + packageName[i];
			File dir = new File(path);
			if(!dir.exists()) {
				dir.mkdir();
			}
		}
		File file = OSUtil.writeFile(path, classname +".java", txt);
		String jdkHome = System.getenv("JDK_HOME");
		if(jdkHome == null)
			jdkHome = System.getenv("JAVA_HOME");
		if (jdkHome == null)
			throw new GenericException("JAVA_HOME does not defined!");
		StringBuilder cmdBuilder = new StringBuilder();
		
		String exe = ".exe";
		if(OSUtil.isWindows())
			exe = ".exe";
		else 
			exe =""; 
		
		// The executable path is quoted so a JDK home containing spaces stays one token.
		cmdBuilder.append("\"" + jdkHome + OSUtil.getFileSeparator() +"bin" + OSUtil.getFileSeparator() +  "javac" + exe +"\"" );
		cmdBuilder.append(" -d " + out);
		
		cmdBuilder.append(" -cp ");
		// jarSet holds the entries that reach the command; jarFileName holds bare jar names for
		// deduplication. HashSet order means the classpath order is not fixed.
		Set<String> jarSet =  new HashSet<>();
		Set<String> jarFileName =  new HashSet<>();
		ClassLoader sysLoader = ClassLoader.getSystemClassLoader();
		URL[] urls = ((URLClassLoader) sysLoader).getURLs();
		
		for (int i = 0; i < urls.length; i++) {
			String current = jarClasspath(urls[i].getFile());
			if(current.indexOf(" " ) > -1)
				current = "\"" + current + "\"";

			addClasspathEntry(jarSet, jarFileName, current );
		}
		
		// contextPath may list several roots; each readable root becomes workingFolder, so the
		// last readable one wins and later jar paths are made relative to it.
		String path1 = QuatalorRpcServlet.contextPath;
		File workingFolder = new File(server.getAppHome());
		if(path1 != null && !path1.isEmpty()) {
			String[] paths = path1.split(OSUtil.getPathSeparator());
			for(int i=0; i< paths.length; i++) {
				if(paths[i].trim().isEmpty())
					continue;
				String currentPath = paths[i].trim();
				File webSource = new File(currentPath);
				if(!webSource.exists() || !webSource.canRead())
					continue;
			 
				workingFolder = webSource;
				addJarsFromDir(jarSet, jarFileName, currentPath+ OSUtil.getFileSeparator() +  "WEB-INF" + OSUtil.getFileSeparator() +  "lib" , workingFolder);
				String webClassPath =  currentPath +OSUtil.getFileSeparator() + "WEB-INF" + OSUtil.getFileSeparator() + "classes" ;
				if(webClassPath.indexOf(" " ) > -1)
					webClassPath = "\"" +webClassPath + "\"";
				addClasspathEntry(jarSet, jarFileName, webClassPath  );
			}
			
		}
		 // Jars from appHome/lib are also made relative to workingFolder, which is either the last
		 // readable context root or appHome.
		 File file2 = new File(server.getAppHome() +OSUtil.getFileSeparator() + "lib" );
		 if(file2.exists() && file2.canRead()) {
			 addJarsFromDir(jarSet, jarFileName, server.getAppHome() + OSUtil.getFileSeparator() + "lib"  , workingFolder);
		 }
		 
		 int loop = 0;
		 // The counter keeps a separator from leading the list: entries x and y give "x" +
		 // separator + "y".
		 for(String jar: jarSet) {
			 if(loop++ >0)
				 cmdBuilder.append(OSUtil.getPathSeparator() + jar);
			 else
				 cmdBuilder.append(jar);
		 }
		 cmdBuilder.append(" " + file.getAbsolutePath());
		// javac runs inside workingFolder so the relative jar paths resolve.
		return OSUtil.runCommand(cmdBuilder.toString(), null, workingFolder);
	}
	

	/**
	 * Adds only files whose extension after the last dot is exactly "jar", so "a.JAR" is skipped;
	 * paths are relativized against webSource when given, otherwise the absolute URI path is used.
	 */
	private static void addJarsFromDir(Set<String> jarSet, Set<String> jarFileName , String path, File webSource) {
		File dir = new File(path);
		if(!dir.exists() || !dir.isDirectory() || !dir.canRead())
			return;
		File[] files = dir.listFiles();
		if(files == null)
			return;
		for(int i=0; i< files.length; i++) {
			String filename = files[i].getName();
			String filePath = null;
			
			if(filename.indexOf(".") > -1) {
				String extension = filename.substring(filename.lastIndexOf(".") + 1);
				if(!extension.equals("jar"))
					continue;
				
				if(webSource != null)
					filePath =  webSource.toURI().relativize(files[i].toURI()).getPath();
				else 
					filePath =  files[i].toURI().getPath();
					
				String current = jarClasspath(filePath);
				if(current.indexOf(" " ) > -1)
					current = "\"" + current + "\"";

				addClasspathEntry(jarSet, jarFileName, current );
				
				
				
			}
		}

	}


	/**
	 * Every classpath path read from a URL or file URI passes through CodecUtil.decodeUrlBase64
	 * before use.
	 */
	private static String jarClasspath(String filePath) {
		return CodecUtil.decodeUrlBase64(filePath);
	}

	
	/**
	 * Main entry: it builds the classpath, writes the source to disk and compiles the in-memory
	 * source, returning the CompileResult with one diagnostic per compiler message on failure.
	 */
	public static CompileResult compileSource(igcServer server, String out, String pkg, String classname, String txt) throws GenericException{
		logger.info(">> Java Business Object Compile : {}/{}::{}", out,pkg, classname);
		
		CompileResult compileResult = new CompileResult();
		InMemorySource source = new InMemorySource(pkg + "." + classname, txt);
	    JavaFileObject[] javaFiles = {source};
	    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
	    // ToolProvider returns null when the runtime has no compiler, so the external javac route
	    // is used instead.
	    if(compiler == null)
	    	return compileWithJavac(server, out, pkg, classname , txt);
	    	
	    Set<String> jarSet =  new HashSet<>();
	    Set<String> jarFileName =  new HashSet<>();
	    
	    StandardJavaFileManager fileManager = compiler.getStandardFileManager(
	      null, Locale.getDefault(), null);
	    Iterable<? extends JavaFileObject> sources = Arrays
	      .asList(javaFiles);
	    
	    String cpath = null;

	    // the cached classpath is reset, so it is rebuilt on every compile
	    cachedClasspath = null;
	    if(cachedClasspath  != null)
	    	cpath = cachedClasspath;
	    else {
	    
		    String base = System.getProperty("user.dir");
		    logger.info("current working folder: {}", base);
		    if( server  != null && server.classPath != null && !server.classPath.isEmpty()) {
			    // server.classPath is added as a single entry exactly as given.
			    addClasspathEntry(jarSet, jarFileName, server.classPath );		    
		    }

			if( server != null && server.environment.sections.containsKey("classpath")) {
				String classpath = server.environment.sections.get("classpath").get("path");
				if(classpath!=null && !classpath.trim().isEmpty()) {
					// The "path" value is split on File.pathSeparator and blank parts are skipped.
					String[] classpathArray = classpath.split(File.pathSeparator);
					for(int i=0; i<classpathArray.length; i++) {
						if(classpathArray[i].trim().isEmpty())
							continue;
						addClasspathEntry(jarSet, jarFileName, classpathArray[i].trim());
					}
				}
			}
	    	    
		    
			String jVersion = System.getProperty("java.version");
			logger.info(">> java system version : {}" , jVersion);
			int version = 8;
			
			// Takes the digits before the first dot: "1.8.0_292" gives 1 and "11.0.2" gives 11,
			// while a value with no dot keeps the default 8.
			if(jVersion != null && jVersion.length() > 0 && jVersion.indexOf(".") > 0) {
				version  =Integer.parseInt( jVersion.substring(0, jVersion.indexOf(".")));
			}
	    	ClassLoader sysLoader = ClassLoader.getSystemClassLoader();
	    	// Any failure here, such as the system loader not being a URLClassLoader, is logged
	    	// and the classpath is built without those URLs.
	    	try {
	    		if(version < 9) {
	    		URL[] urls = ((URLClassLoader) sysLoader).getURLs();
	    		
	   		 	for (int i = 0; i < urls.length; i++) {
	   		 		String current = jarClasspath(urls[i].getFile());
	    			if(current.indexOf(" " ) > -1)
	    				current = "\"" + current + "\"";
	    			
	    				addClasspathEntry(jarSet, jarFileName, current );
	    			}
	    		}
	   		}catch(Exception ex) {
	   			logger.error("error on classloader path import", ex);
	   		}
	    	
	    	String path = QuatalorRpcServlet.contextPath;
	    	// Unlike compileWithJavac, workingFolder stays at user.dir here, so WEB-INF/lib jars
	    	// are relativized against it.
	    	File workingFolder = new File(base);
			if(path != null && !path.isEmpty()) {
				String[] paths = path.split(OSUtil.getPathSeparator());
				for(int i=0; i< paths.length; i++) {
					if(paths[i].trim().isEmpty())
						continue;
					String currentPath = paths[i].trim();
					File webSource = new File(currentPath);
					if(!webSource.exists() || !webSource.canRead())
						continue;
				 
					addJarsFromDir(jarSet, jarFileName, currentPath+ OSUtil.getFileSeparator() +  "WEB-INF" + OSUtil.getFileSeparator() +  "lib" , workingFolder);
					String webClassPath =  currentPath +OSUtil.getFileSeparator() + "WEB-INF" + OSUtil.getFileSeparator() + "classes" ;
					if(webClassPath.indexOf(" " ) > -1)
						webClassPath = "\"" +webClassPath + "\"";
					addClasspathEntry(jarSet, jarFileName, webClassPath );
				}
				
			}
			 File file2 = new File(server.getAppHome() +OSUtil.getFileSeparator() + "lib" );
			 if(file2.exists() && file2.canRead()) {
				 addJarsFromDir(jarSet, jarFileName, server.getAppHome() + OSUtil.getFileSeparator() + "lib"  , workingFolder);
			 }
			 
			 StringBuilder buffer = new StringBuilder();
			 int loop = 0;
			 for(String jar: jarSet) {
				 if(loop++ >0)
					 buffer.append(OSUtil.getPathSeparator() + jar);
				 else
					 buffer.append(jar);
			 }

		    // Collected entries come first, then the JVM's own java.class.path, then out, so
		    // classes compiled earlier into out can be referenced.
		    cpath = buffer.toString() + File.pathSeparator + System.getProperty("java.class.path");
		    cpath += File.pathSeparator + out;
		    
		    cachedClasspath = cpath;
	    }
	    
        logger.debug("classpath : {}", cpath);
	    
	    String path = out;
	    String[] packageName = pkg.split("\\.");
		for(int i=0; i< packageName.length; i++ ) {
			path += "/" + packageName[i];
			File dir = new File(path);
			if(!dir.exists()) {
				dir.mkdir();
			}
		}
		 
		// The file on disk mirrors the source, but the compiler reads the in-memory
		// InMemorySource.
		OSUtil.writeFile(path, classname +".java", txt);

		
	    // "-d out" places class files under out in their package folders.
	    List<String> options = Arrays.asList(new String[] { "-d", out,
	    		"-classpath", cpath });
	    DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
	    JavaCompiler.CompilationTask ctask = compiler.getTask(null, fileManager,
	        diagnostics, options, null, sources);
	    boolean res =  ctask.call();
	    
	    
		if (!res) {

			// All diagnostics are copied on failure, warnings included; on success the result is
			// returned without any.
			for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics
					.getDiagnostics()) {
				String des = String.format("Error on line %d in %s",
						diagnostic.getLineNumber(), diagnostic);
				logger.info(des);
				compileResult.reset();
				CompileDiagnostic compileDiagnostic = new CompileDiagnostic();
				compileDiagnostic.setMessage(diagnostic.toString());
				compileDiagnostic.lineNumber = diagnostic.getLineNumber();
				compileResult.diagnostics.add(compileDiagnostic);

			}
		}
	    try {
			// A failure to close is only logged and does not change the result.
			fileManager.close();
		} catch (IOException e) {
			logger.error("error on doc compile",e);
		}
	    return compileResult;
	  }

	/**
	 * Skips an exact repeat, and for entries ending in ".jar" also skips a repeat file name:
	 * "/a/x.jar" then "/b/x.jar" keeps only the first. A separator at index 0 gives no name, and a
	 * quoted path ends with a quote, so both are checked only for exact repeats.
	 */
	private static void addClasspathEntry(Set<String> jarSet, Set<String> jarFileName, String string) {
		if(jarSet.contains(string))
			return ;

		String nm = null;

		if (string.endsWith(".jar")) {
			int sepIdx = Math.max(string.lastIndexOf(OSUtil.getFileSeparator()), string.lastIndexOf("/"));
			if (sepIdx > 0) {
				nm = string.substring(sepIdx + 1);
				if (nm.isEmpty()) {
					nm = null;
				}
			}
		}
		
		if (nm != null && jarFileName.contains(nm)) {
			return;
		}
		
		if (nm != null) {
			jarFileName.add(nm);
		}
		jarSet.add(string);
		
	}

	/**
	 * Joins the jars of bin and then lib; an empty bin leaves a leading separator.
	 */
	public static String buildClasspath(String homeDir)
	  {
	    String cp = "";

	    cp = cp + listJarPaths(homeDir + "/bin");
	    cp = cp + File.pathSeparator + listJarPaths(homeDir + "/lib");

	    return cp;
	  }

	/**
	 * Collects .jar and .zip files as absolute paths; the dot must sit after the first character,
	 * so a name like ".jar" is skipped. A missing or unreadable folder gives "".
	 */
	public static String listJarPaths(String jarDir)
	  {
	    String jarStr = "";

	    java.io.File libDir = new java.io.File(jarDir);
	    if ((libDir != null) && (libDir.exists()) && (libDir.canRead())) {
	      for (java.io.File jarFile : libDir.listFiles()) {
	        String jarName = jarFile.getName();
	        String jarPath = jarFile.getAbsolutePath();
	        String jarExt = null;

	        if (jarName.lastIndexOf(".") > 0) {
	          jarExt = jarName.substring(jarName.lastIndexOf(".") + 1);
	        }
	        if ((jarExt != null) && ((jarExt.equals("jar")) || (jarExt.equals("zip"))))
	        {
	          if (jarStr.isEmpty())
	            jarStr = jarPath;
	          else
	            jarStr = jarStr + File.pathSeparator + jarPath;
	        }
	      }
	    }

	    return jarStr;
	  }


	/**
	 * Loads the class from a "bin" folder relative to the working directory, creates it with its
	 * no-argument constructor and calls the named no-argument method; every exception is logged
	 * and nothing is returned.
	 */
	public static void runClassMethod(String packageName, String className, String methodeName) {
			File classBase = new File("bin");
	 
			try {
				ClassLoader loader = new URLClassLoader(new URL[] {classBase.toURL()});
				Class<?> loadedClass = loader.loadClass(packageName + "." + className);					
				Class[] intArgsClass = new Class[] {  };				
				Object[] intArgs = new Object[] {  };
	
				// Creates a new instance of the loaded class
				Object obj = loadedClass.newInstance();
	 
				// Obtains the no-argument method to run
				Method add = loadedClass.getDeclaredMethod(methodeName, intArgsClass);				
	 
				// Invokes the method on the new instance, even if it is not public
				add.setAccessible(true);
				add.invoke(obj, intArgs);
				
			} catch (MalformedURLException e) {
				logger.error("error run java",e);
			} catch (ClassNotFoundException e) {
				logger.error("error run java",e);
			} catch (Exception ex){
				logger.error("error run java",ex);
			}
	}

	/**
	 * Reads as UTF-8 and appends "\n" after every line, the last included, so "a\r\nb" becomes
	 * "a\nb\n"; returns null if opening or reading fails.
	 */
	public static String readFileText(File f) {
		String content = null;
		try (FileInputStream fis = new FileInputStream(f)) {
			try (InputStreamReader isr = new InputStreamReader(fis,
					StandardCharsets.UTF_8)) {
				try (BufferedReader br = new BufferedReader(isr)) {
					String line;
					StringBuilder builder = new StringBuilder();
					while ((line = br.readLine()) != null) {
						builder.append(line + "\n");
					}
					content = builder.toString();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return content;
	}

	
}
