package com.quatalor.rpc;

/**
 * Makes the application home known to the parts of the RPC layer that read it from the
 * "approot" system property (igcServer.initServer, igcServer.exportMeta).
 */
public class RpcBootstrap {

	public static void init(String appHome) {
		if (System.getProperty("approot") == null)
			System.setProperty("approot", appHome);
	}
}
