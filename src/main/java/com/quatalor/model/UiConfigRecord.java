package com.quatalor.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Content of the client configuration item of a tenant (/SYS_Config/ui_config, type SysUIConfig):
 * the settings the client starts with, besides the fields every system configuration record has.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UiConfigRecord extends ExtraConfigRecord {
	public ClientSettings clientSettings = new ClientSettings();

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ClientSettings {
		/** the address the client reaches the server at ([security] server_address) */
		public String serverAddress;
	}
}
