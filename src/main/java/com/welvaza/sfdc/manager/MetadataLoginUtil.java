package com.welvaza.sfdc.manager;

import com.welvaza.sfdc.partner.Session;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.LoginResult;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;

import user.debug;

public class MetadataLoginUtil {
	// Static method for getting a metadata connection from a given session
	public static MetadataConnection getMetadataConnection(Session session) throws ConnectionException {
		return createMetadataConnection(session.getLoginResult());
	}

	// Static method for getting a metadata connection using the login result to the Partner API
	private static MetadataConnection createMetadataConnection(LoginResult loginResult) throws ConnectionException {
		ConnectorConfig config = new ConnectorConfig();

		// The Metadata API uses its own URL but reuses the partner session ID, so no second login
		// is needed.
		config.setServiceEndpoint(loginResult.getMetadataServerUrl());
		config.setSessionId(loginResult.getSessionId());
		setProxy(config);
		return new MetadataConnection(config);
	}

	// Static method for setting the proxy of the http.proxyHost and http.proxyPort settings on a connection
	static void setProxy(ConnectorConfig config) {
		// A proxy is set only when http.proxyHost is non-empty; the port defaults to 80, and a
		// non-numeric port makes parseInt throw NumberFormatException.
		if(System.getProperty("http.proxyHost")!=null && 
				!(System.getProperty("http.proxyHost").isEmpty())){
			String proxyHost=System.getProperty("http.proxyHost");
			String proxyPort=System.getProperty("http.proxyPort");
			if(null==proxyPort||proxyPort.isEmpty())
				proxyPort="80";
			debug.trace("Find proxy setting. Host = "+proxyHost+
					"  Port = "+proxyPort);
			config.setProxy(proxyHost, Integer.parseInt(proxyPort));
		}
	}
}
