/*
 * Java sources held in memory for the system compiler (CompilerFacade).
 */
package com.quatalor.utility;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

public class JavaSourceUtil {

	/** the source text of a class, named by its qualified name */
	public static class InMemorySource extends SimpleJavaFileObject {

		private final String code;

		public InMemorySource(String className, String code) {
			super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
			this.code = code;
		}

		@Override
		public CharSequence getCharContent(boolean ignoreEncodingErrors) {
			return code;
		}
	}
}
