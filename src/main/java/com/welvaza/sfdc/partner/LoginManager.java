/*
 * Builds the partner API ConnectorConfig from the credentials, timeout and proxy, and leaves the
 * actual login to Session.connect. login returns a session only after connect succeeds; a failed
 * login throws ConnectionException instead.
 */
package com.welvaza.sfdc.partner;

import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import user.CONSTANTS;

// Logs in to Salesforce over the partner SOAP API; -Dforcedump.loginUrl replaces the login address.
public class LoginManager {
	public static Session login(LoginCredentials credentials, int timeoutMillis, ProxySetting proxy) throws ConnectionException {
		Session session = new Session(credentials, timeoutMillis, proxy);
		session.connect();
		return session;
	}

	static ConnectorConfig createConfig(LoginCredentials credentials, int timeoutMillis, ProxySetting proxy) {
		// Sandbox uses test.salesforce.com; Production and a null type use login.salesforce.com.
		String base = credentials.getType() == LoginCredentials.ConnectionType.Sandbox
				? "https://test.salesforce.com" : "https://login.salesforce.com";
		base = System.getProperty("forcedump.loginUrl", base);

		ConnectorConfig config = new ConnectorConfig();
		// The service endpoint starts equal to the auth endpoint; Session.connect replaces it with
		// the server URL returned by the login.
		config.setAuthEndpoint(base + "/services/Soap/u/" + CONSTANTS.API_VERSION);
		config.setServiceEndpoint(config.getAuthEndpoint());
		// With manual login the connector does not log in by itself, and Session.connect calls
		// login explicitly.
		config.setManualLogin(true);
		config.setUsername(credentials.getUsername());
		String token = credentials.getSecurityToken();
		// The security token is appended directly to the password, as Salesforce expects; a null
		// token adds nothing.
		config.setPassword(credentials.getPassword() + (token == null ? "" : token));
		config.setConnectionTimeout(timeoutMillis);
		config.setReadTimeout(timeoutMillis);
		// The proxy is used only when it has a non-empty host, and proxy credentials only when a
		// user name is set.
		if (proxy != null && proxy.getHost() != null && !proxy.getHost().isEmpty()) {
			config.setProxy(proxy.getHost(), proxy.getPort());
			if (proxy.getUserName() != null) {
				config.setProxyUsername(proxy.getUserName());
				config.setProxyPassword(proxy.getPassword());
			}
		}
		return config;
	}
}
