/*
 * Outcome of a notebook run (NotebookExporter.execute): the kernel session the output comes from
 * (websocket mode), or the converted notebook, encoded (local mode).
 */
package com.quatalor.model;

public class ExecutionResult2 {

	public String sessionId;
	public String output;
}
