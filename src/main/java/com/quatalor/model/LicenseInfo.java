package com.quatalor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The version and licence answer of the servlet (sreq=version): the licence properties as read, and
 * the hosts that used the server today.
 */
public class LicenseInfo {
	public String shortVersion;
	public String version;
	public String licenseId;
	public String expireDate;
	public String customer;
	public String clientAccept;
	public int userLimit;
	public String devLicense;
	public String bigData;
	public String buildDate;
	public String buildVersion;
	public final List<String> hosts = new ArrayList<String>();

	/** counts a host once */
	public void addHost(String host) {
		if (host != null && !hosts.contains(host))
			hosts.add(host);
	}
}
