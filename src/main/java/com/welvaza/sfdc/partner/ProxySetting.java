/*
 * Holds the proxy host and port plus optional credentials. LoginManager.createConfig ignores a
 * proxy whose host is null or empty, so after clear the same object means no proxy.
 */
package com.welvaza.sfdc.partner;

// The HTTP proxy that the Salesforce connections go through.
public class ProxySetting {
	private String host;
	private int port;
	private String userName = null;
	private String password = null;

	public ProxySetting(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public void setAuthenticated(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	public void clear() {
		host = null;
		port = 0;
		userName = null;
		password = null;
	}
}
