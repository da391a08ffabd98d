/*
 * Outcome of a compile or run that ScriptActionHandler reports a record of: failed when it did not
 * succeed.
 */
package com.quatalor.model;

public class ExecutionResult {

	public boolean failed;
}
