/*
 * Runs ForceDump with a Firebird database on the local server as destination. The constructor adds
 * three switches to those of ForceDump, and getDatabaseBuilder turns their parsed values into a
 * builder that connects over JDBC to the given database file, first creating that file when asked.
 * main runs execute and turns any exception into a message on stderr and exit code 1.
 */
package com.welvaza.sfdc.forcedump;

import com.welvaza.parser.commandline.CommandLineParser;
import com.welvaza.parser.commandline.CommandLineParser.SwitchDef;
import com.welvaza.sfdc.manager.IDatabaseBuilder;
import com.welvaza.sfdc.manager.firebird.FireBirdDatabaseBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.firebirdsql.management.FBManager;
import org.xml.sax.SAXException;

import user.CustomException;
import user.debug;

/*
 * The start of the program: ForceDump with a Firebird database on this machine's server as destination.
 */
public class ForceDumpFirebird extends ForceDump {
	protected static final String SW_FIREBIRD = "firebird";
	protected static final String SW_DBUSER = "dbuser";
	protected static final String SW_DBPASSWORD = "dbpassword";

	/**
	 * The user and password switches carry defaults, but the database switch has none, so
	 * getDatabaseBuilder checks for it itself.
	 */
	private static final SwitchDef[] firebirdCmdSwitches = {
		new SwitchDef("string", SW_FIREBIRD, "Firebird database file on the local server (localhost:3050)"),
		new SwitchDef("string", SW_DBUSER, "SYSDBA", "Firebird user name"),
		new SwitchDef("string", SW_DBPASSWORD, "masterkey", "Firebird password"),
	};

	public ForceDumpFirebird() {
		// These switches are added to those that ForceDump already defines.
		addCmdSwitches(firebirdCmdSwitches);
	}

	protected IDatabaseBuilder getDatabaseBuilder(CommandLineParser parser, boolean bCreate) throws CustomException, SQLException, SAXException, ParserConfigurationException, IOException {
		if(!parser.isSet(SW_FIREBIRD)) {
			throw new CustomException("Required switch " + SW_FIREBIRD + " was not specified");
		}
		// A relative path is resolved against the working directory, because the same absolute
		// path goes to both createDatabase and the JDBC URL.
		String path = new File(parser.getString(SW_FIREBIRD)).getAbsolutePath();
		String user = parser.getString(SW_DBUSER);
		String password = parser.getString(SW_DBPASSWORD);
		if(bCreate) {
			debug.trace("Create Firebird database " + path);
			FBManager manager = new FBManager();
			manager.setServer("localhost");
			manager.setDefaultCharacterSet("UTF8");
			// With force create on, FBManager replaces any database file that already exists at
			// the path.
			manager.setForceCreate(true);
			try {
				manager.start();
				manager.createDatabase(path, user, password);
				manager.stop();
			} catch(SQLException e) {
				throw e;
			} catch(Exception e) {
				throw new CustomException(e.getMessage());
			}
		}
		Properties dbinfo = new Properties();
		dbinfo.setProperty("user", user);
		dbinfo.setProperty("password", password);
		dbinfo.setProperty("charSet", "UTF-8");
		return new FireBirdDatabaseBuilder("jdbc:firebirdsql://localhost/" + path, dbinfo);
	}

	public static void main(String[] args) {
		try {
			new ForceDumpFirebird().execute(args);
		} catch(Exception e) {
			debug.trace(e);
			System.err.println(e.getMessage());
			System.exit(1);
		}
		// Exiting explicitly ends the JVM even while non-daemon threads, such as a Swing event
		// thread, are still alive.
		System.exit(0);
	}
}
