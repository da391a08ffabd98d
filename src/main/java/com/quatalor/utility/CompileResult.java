/*
 * Outcome of a compile (CompilerFacade.compileSource) or of an external command (OSUtil.runCommand):
 * failed with the compiler's diagnostics, and the command's output.
 */
package com.quatalor.utility;

import com.quatalor.model.ActionResult;
import com.quatalor.model.CompileDiagnostic;
import com.quatalor.model.ExecutionResult;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

public class CompileResult extends ExecutionResult {

	public List<CompileDiagnostic> diagnostics = new ArrayList<CompileDiagnostic>();

	/** what the command wrote */
	public String output;

	/** marks the result failed, before a diagnostic of the failure is added */
	public void reset() {
		failed = true;
	}

	public boolean hasError() {
		return failed;
	}

	/** the answer of the compile: this result as its output */
	@JsonIgnore
	public ActionResult getResult() {
		ActionResult result = new ActionResult();
		result.success = !failed;
		result.output = this;
		return result;
	}
}
