/*
 * Wraps one PartnerConnection, which connect builds again for both the first login and reconnect.
 * connect gets a config from LoginManager.createConfig, logs in, and points the connection at the
 * returned server URL and session id. The query batch size is kept in a field, so a reconnect
 * applies it again to the new connection. getBinding returns null until connect has run.
 * isAdministrator and getLastModifiedField make their calls on whichever binding is current.
 */
package com.welvaza.sfdc.partner;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.LoginResult;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import user.CustomException;
import user.debug;

// A logged-in partner API connection that can log in again with the same credentials.
public class Session {
	private LoginCredentials credentials;
	private int timeoutMillis;
	private ProxySetting proxy;
	private PartnerConnection binding = null;
	private LoginResult loginResult = null;
	private int queryBatchSize = 0;

	Session(LoginCredentials credentials, int timeoutMillis, ProxySetting proxy) {
		this.credentials = credentials;
		this.timeoutMillis = timeoutMillis;
		this.proxy = proxy;
	}

	void connect() throws ConnectionException {
		ConnectorConfig config = LoginManager.createConfig(credentials, timeoutMillis, proxy);
		PartnerConnection connection = new PartnerConnection(config);
		LoginResult result = connection.login(config.getUsername(), config.getPassword());
		// The server URL and session id from the login replace the auth endpoint, so later calls
		// go to the org's own server.
		config.setSessionId(result.getSessionId());
		config.setServiceEndpoint(result.getServerUrl());
		connection.setSessionHeader(result.getSessionId());
		// Zero means no size was set, so the server default stays in effect.
		if (queryBatchSize > 0)
			connection.setQueryOptions(queryBatchSize);
		// binding and loginResult are replaced only after a login succeeds, so a failed reconnect
		// keeps the previous connection.
		binding = connection;
		loginResult = result;
	}

	public PartnerConnection getBinding() {
		return binding;
	}

	public LoginResult getLoginResult() {
		return loginResult;
	}

	/**
	 * connect must have run first, because the option is set directly on the current binding.
	 */
	public void setQueryBatchSize(int size) {
		queryBatchSize = size;
		binding.setQueryOptions(size);
	}

	/**
	 * Wraps a ConnectionException in CustomException and uses toString when the exception has no
	 * message.
	 */
	public void reconnect() throws CustomException {
		debug.trace("Reconnect to Salesforce as " + credentials.getUsername());
		try {
			connect();
		} catch (ConnectionException e) {
			debug.trace(e);
			throw new CustomException("Reconnect to Salesforce failed: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
		}
	}

	public boolean isAdministrator() throws ConnectionException {
		String profileId = binding.getUserInfo().getProfileId();
		// An empty result gives false; otherwise the profile name must equal "System
		// Administrator" exactly.
		QueryResult result = binding.query("SELECT Name FROM Profile WHERE Id = '" + profileId + "'");
		if (result.getRecords().length == 0)
			return false;
		return "System Administrator".equals(result.getRecords()[0].getField("Name"));
	}

	/**
	 * LastModifiedDate is returned as soon as it is found; SystemModstamp is used only when there
	 * is no LastModifiedDate, and when neither exists a CustomException is thrown.
	 */
	public Field getLastModifiedField(String table) throws ConnectionException, CustomException {
		DescribeSObjectResult describe = binding.describeSObject(table);
		Field systemModstamp = null;
		for (Field f : describe.getFields()) {
			if ("LastModifiedDate".equalsIgnoreCase(f.getName()))
				return f;
			if ("SystemModstamp".equalsIgnoreCase(f.getName()))
				systemModstamp = f;
		}
		if (systemModstamp == null)
			throw new CustomException("Salesforce object " + table + " has no LastModifiedDate or SystemModstamp field");
		return systemModstamp;
	}
}
