/*
 * One message of the Java compiler on a source that CompilerFacade compiled: its text and line.
 */
package com.quatalor.model;

public class CompileDiagnostic {

	public String message;
	public long lineNumber;

	public void setMessage(String message) {
		this.message = message;
	}
}
