/*
 * Defines classes from .class files under a plugin directory by reading their bytes directly.
 * addPath walks the tree, builds dotted package names from subdirectory paths and calls
 * loadModuleClass for every class file found. loadModuleClass returns a class this loader already
 * defined, or else reads the file and passes its bytes to defineClass. During a scan a failure on
 * one class is swallowed so the remaining files are still tried.
 */
package com.quatalor.plugin;

import com.quatalor.exceptions.GenericException;
import com.quatalor.utility.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 플러그인 디렉터리의 클래스 파일을 직접 읽어 정의하는 클래스 로더
 * 
 */
public class PluginClassLoader extends ClassLoader {

	private static final Logger log = LoggerFactory.getLogger(PluginClassLoader.class);

	/** data source names of the module packages (addSource) */
	public final Map<String, String> sources = new HashMap<String, String>();

	/** the directory addPath scans, where findClass looks for a class not defined yet */
	private String root;

	/**
	 * Classes not defined by this loader, such as shared types, are resolved through the parent
	 * loader by the normal delegation; a class of the scanned directory that is not defined yet,
	 * such as the superclass of the class being defined, through findClass.
	 */
	public PluginClassLoader(ClassLoader parentLoader) {
		super(parentLoader);
	}
	
	/**
	 * 지정한 디렉터리 아래의 클래스 파일을 모두 로드하는 메소드
	 */
	public void addPath(String path) throws GenericException {
		File root = new File(path);
		// An unreadable path or a path that is not a directory ends the scan quietly instead of
		// failing.
		if (!root.canRead())
			return;
		if (!root.isDirectory())
			return;
		this.root = path;
		///// search for the package.
		File[] childs = root.listFiles();
		// Top-level entries start with an empty package name, so class files directly under the
		// root get no package prefix.
		for (int i = 0; i < childs.length; i++)
			scanEntry(path, childs[i], "");

	}
	/**
	 * 
	 * 디렉터리를 재귀적으로 탐색하며 패키지 이름을 구성하고, 클래스 파일을 로드하는 scanEntry 메소드
	 * 로드 중 발생한 예외는 무시
	 */
	private void scanEntry(String path, File entry, String packageName) throws GenericException {
		String name;
		if (!entry.exists() || !entry.canRead())
			return;
		if (entry.isDirectory()) {
			name = entry.getName();
			File[] childs = entry.listFiles();
			for (int i = 0; i < childs.length; i++) {
				// Example: directories a then b under the root give package "a.b"; the empty check
				// keeps a top-level directory from getting a leading dot.
				String pname = packageName.isEmpty() ? name : packageName + "." + name;

				scanEntry(path, childs[i], pname);
			}
		} else if (entry.isFile()) {
			name = entry.getName();
			if (name.endsWith(".class")) {
				// Strips only the last extension, so "Foo.class" becomes "Foo" and a nested
				// "Outer$Inner.class" keeps its $ name.
				String className = name.substring(0, name.lastIndexOf("."));
				try {
					this.loadModuleClass(path, packageName, className);
				} catch (Exception e) {
				}

			}
		}
	}
	/**
	 * 
	 * 이미 로드된 클래스가 있으면 반환하고, 없으면 클래스 파일을 읽어 정의
	 * 클래스 파일이 없으면 null 반환
	 * @throws GenericException
	 */
	public Class loadModuleClass(String base, String packageStr, String className) throws GenericException {
		Class cls = null;
		try {
			try {
				// Returns the same Class for a name defined before; without this check a second
				// defineClass on that name would fail.
				cls = this.findLoadedClass(packageStr.isEmpty() ? className : packageStr + "." + className);
            	if (cls != null) {
            		return cls;
				}
			}
			catch (Exception ex) {			
			}
			
			// Turns package dots into path slashes, so base "/p" with package "a.b" looks in
			// "/p/a/b".
			String path = base + "/" + CommonUtil.regexReplace(packageStr, "\\.", "/");
			String url = path + "/" + className + ".class";
			log.debug("loading url {}",url);
			File classFile = new File(url);
			// A missing file yields null rather than an exception, so callers must check the
			// result.
			if (!classFile.exists())
				return null;
			URLConnection connection = classFile.toURI().toURL().openConnection();
			try (InputStream input = connection.getInputStream();
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();) {
				// Copies the file into memory one byte at a time until read returns -1 at end of
				// stream.
				int data = input.read();

				while (data != -1) {
					buffer.write(data);
					data = input.read();
				}

				byte[] classData = buffer.toByteArray();
				// The given name must match the class declared in the bytes, otherwise defineClass
				// throws and the error comes out as GenericException.
				cls = defineClass(packageStr.isEmpty() ? className : packageStr + "." + className, classData, 0, classData.length);
				return cls;
			}

		} catch (Exception e) {
			// Any I/O or definition failure reaches the caller wrapped in GenericException.
			throw new GenericException(e);
		}
		
		

	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		int dot = name.lastIndexOf('.');
		try {
			Class<?> cls = root == null ? null : loadModuleClass(root, dot < 0 ? "" : name.substring(0, dot), name.substring(dot + 1));
			if (cls != null)
				return cls;
		} catch (GenericException e) {
			throw new ClassNotFoundException(name, e);
		}
		throw new ClassNotFoundException(name);
	}

	/**
	 * Notes the item path and the data source of a module package this loader loaded.
	 */
	public void addSource(String modulePath, String packageName, String dataSource) {
		sources.put(packageName, dataSource);
		log.debug("module {} ({}) uses data source {}", modulePath, packageName, dataSource);
	}
}
