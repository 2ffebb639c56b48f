/*
 * Holds the account type, user name, password and security token, with no setters.
 * LoginManager.createConfig turns these into a login, and the type chooses between the production
 * and sandbox login hosts.
 */
package com.welvaza.sfdc.partner;

// The Salesforce account that a session logs in with.
public class LoginCredentials {
	public enum ConnectionType { Production, Sandbox }

	private ConnectionType type;
	private String username;
	private String password;
	private String securityToken;

	public LoginCredentials(ConnectionType type, String username, String password, String securityToken) {
		this.type = type;
		this.username = username;
		this.password = password;
		this.securityToken = securityToken;
	}

	public ConnectionType getType() {
		return type;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getSecurityToken() {
		return securityToken;
	}
}
