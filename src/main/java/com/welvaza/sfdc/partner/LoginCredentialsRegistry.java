/*
 * Turns a named profile into LoginCredentials. The properties file is read again on every
 * getCredentials call, so edits to it apply without a restart. The registry is a lazily made
 * singleton that keeps no other state.
 */
package com.welvaza.sfdc.partner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import user.debug;

// Named login profiles, read from the properties file named by -Dforcedump.credentials
// (default ~/.forcedump/credentials.properties); each line profile=TYPE,username,password[,token].
public class LoginCredentialsRegistry {
	private static LoginCredentialsRegistry instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized LoginCredentialsRegistry getInstance() {
		if (instance == null)
			instance = new LoginCredentialsRegistry();
		return instance;
	}

	public LoginCredentials getCredentials(String profile) {
		// A missing or unreadable file gives empty properties, so an unknown profile and an absent
		// file both return null.
		String value = readProfiles().getProperty(profile);
		if (value == null)
			return null;
		// A value with fewer than three comma-separated parts returns null; without a fourth part
		// the token is an empty string. For example, "sandbox, user, secret" gives Sandbox, user,
		// secret and the token "".
		String[] tokens = value.split(",");
		if (tokens.length < 3)
			return null;
		LoginCredentials.ConnectionType type = null;
		// The type name is matched ignoring case and surrounding spaces. An unknown name leaves
		// the type null, and createConfig then uses the production host.
		for (LoginCredentials.ConnectionType t : LoginCredentials.ConnectionType.values()) {
			if (t.name().equalsIgnoreCase(tokens[0].trim()))
				type = t;
		}
		return new LoginCredentials(type, tokens[1].trim(), tokens[2].trim(), tokens.length > 3 ? tokens[3].trim() : "");
	}

	private Properties readProfiles() {
		Properties profiles = new Properties();
		File file = new File(System.getProperty("forcedump.credentials",
				System.getProperty("user.home") + File.separator + ".forcedump" + File.separator + "credentials.properties"));
		if (!file.isFile())
			return profiles;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			profiles.load(in);
		} catch (IOException e) {
			debug.trace(e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				debug.trace(e);
			}
		}
		return profiles;
	}
}
