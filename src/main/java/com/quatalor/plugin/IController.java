package com.quatalor.plugin;

import java.util.Map;

/**
 * A class the server loads from user code and runs (ScriptActionHandler): the classes compiled
 * from the script modules and the controller classes of the server's class path.
 */
public interface IController {

	/**
	 * Hands the class what it runs with: "svr" the server, "ds" the data source of its SQL,
	 * "sec" the user session and "base" the handler that runs it.
	 */
	void setConfiguration(Map<String, Object> configuration);

	/**
	 * Runs the method of that name with the request's parameters; it may add its output values
	 * to the map, and "__proc_error" when it fails.
	 */
	void runMethod(String methodName, Map<String, String> params) throws Exception;

	/** the output values of the last run */
	Map<String, String> getOutParams();
}
