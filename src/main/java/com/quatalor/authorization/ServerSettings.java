/*
 * Holds the name, host, port and server name of one server entry, read once from an
 * ApplPropertyGroup and exposed through getters. A null group leaves all four strings null, and
 * nothing in this class sets enabled to false.
 */
package com.quatalor.authorization;

import com.quatalor.utility.ApplPropertyGroup;

public class ServerSettings {

	public String getName() {
		return name;
	}

	public String getServerHost() {
		return serverHost;
	}

	public String getPort() {
		return port;
	}

	public String getServerName() {
		return serverName;
	}

	public boolean isEnabled() {
		return enabled;
	}


	private String name;
	private String serverHost;
	private String port;
	private String serverName;
	private boolean enabled = true;
	
	public ServerSettings(ApplPropertyGroup group) {
		if ( group != null ) {
			this.name = 	group.getProperty("name");
			this.serverHost = group.getProperty("serverhost");
			this.port =group.getProperty("port");
			this.serverName =group.getProperty("servername");
		
		}
	
	}
}
