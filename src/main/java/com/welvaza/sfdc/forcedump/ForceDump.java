/*
 * Runs a command-line tool that copies Salesforce data into a local database or restores it back,
 * choosing one job per run from the switches parsed in execute. execute builds the parser, sets
 * logging, language and a progress monitor, then runs a CopyThread and waits for it to finish. The
 * thread then applies settings, proxy and recovery mode, logs in to Salesforce, and opens the
 * destination through the subclass's getDatabaseBuilder. It then builds include/exclude rules and
 * passes them to a ForceDumpManager for backup or recovery. Settings, proxy and the
 * include-referenced flag live in the outer instance and are shared with the thread.
 */
package com.welvaza.sfdc.forcedump;

import com.welvaza.parser.commandline.CommandLineParser;
import com.welvaza.parser.commandline.CommandLineParser.SwitchDef;
import com.welvaza.sfdc.manager.DummyDumpMonitor;
import com.welvaza.sfdc.manager.ExtractionRuleset;
import com.welvaza.sfdc.manager.ExtractionRuleset.TableRule;
import com.welvaza.sfdc.manager.ForceDumpManager;
import com.welvaza.sfdc.manager.IDatabaseBuilder;
import com.welvaza.sfdc.manager.IDatabaseBuilder.TableItem;
import com.welvaza.sfdc.manager.IDumpMonitor;
import com.welvaza.sfdc.manager.IDumpMonitor.MESSAGE_TYPE;
import com.welvaza.sfdc.manager.IOStreamMonitor;
import com.welvaza.sfdc.manager.LocalizeResource;
import com.welvaza.sfdc.manager.SwingDumpMonitor;
import com.welvaza.sfdc.partner.LoginCredentials;
import com.welvaza.sfdc.partner.LoginCredentialsRegistry;
import com.welvaza.sfdc.partner.LoginManager;
import com.welvaza.sfdc.partner.ProxySetting;
import com.welvaza.sfdc.partner.Session;
import com.sforce.async.AsyncApiException;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.ws.ConnectionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.rpc.ServiceException;

import org.firebirdsql.gds.ISCConstants;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import user.CONSTANTS;
import user.CustomException;
import user.debug;

/**
 * Subclasses supply the destination through getDatabaseBuilder and may extend the switch set with
 * addCmdSwitches; everything else about a run is driven from here.
 */
public abstract class ForceDump {
	protected boolean			bNewDatabase = false;
	/**
	 * Set from the includeref switch at the start of copy, and read whenever an include rule is
	 * built. Because of this, copy must set it before ProcessIncludeExclude runs.
	 */
	protected boolean       	bIncludeReferenced = false;
	/**
	 * Each constant is the switch name used both in the SwitchDef table below and in every parser
	 * lookup, so renaming one changes the command-line syntax.
	 */
	protected static final String SW_SALESFORCE = "salesforce";
	protected static final String SW_LOG = "log";
	protected static final String SW_VERSION = "version";
	protected static final String SW_SCHEMA = "schema";
	protected static final String SW_SILENT = "silent";
	protected static final String SW_CONFIG = "config";
	protected static final String SW_TIMEOUT = "timeout";
	protected static final String SW_BUFFER = "buffer";
	protected static final String SW_GUI = "gui";
	protected static final String SW_INCLUDE = "include";
	protected static final String SW_EXCLUDE = "exclude";
	protected static final String SW_QUERYBATCH = "querybatch";
	protected static final String SW_DESTBATCH = "destbatch";
	protected static final String SW_SINCE = "since";
	protected static final String SW_TESTCONNECTION = "test";
	protected static final String SW_RECOVERY = "recovery";
	protected static final String SW_GETOBJECTS = "getobjects";
	protected static final String SW_PIPE = "pipe";
	protected static final String SW_INPUT = "input";
	protected static final String SW_LOGFILE = "logfile";	
	protected static final String SW_CONNECTRETRY = "retry";
	protected static final String SW_CLEANDB = "create";
	protected static final String SW_LISTTABLE = "list";
	protected static final String SW_PROXY = "proxy";	
	protected static final String SW_LANGUAGE = "lang";
	protected static final String SW_ENCRYPT = "encrypt";	
	protected static final String SW_NOBULK = "no-bulk";
	protected static final String SW_EXTRACTTHREAD = "extractthread";
	protected static final String SW_FIXRELATIONSHIP = "fix";
	protected static final String SW_NAMEBASEDFIX = "byname";
	protected static final String SW_INCLUDEREFERENCE = "includeref";
	protected static final String SW_DETECTDUPLICATE = "detectdup";
	protected static final String SW_RESTORE_RESUME = "resume";
	protected static final String SW_EXCLUDE_SYSTEM = "exclude-sys-tables";
	protected static final String SW_RESTORE_CSV = "csv";
	protected static final String SW_ITEM_RESTORE = "item-restore";
	protected static final String SW_LISTUSERS = "listusers";
	
	/**
	 * Fills the thread's ExtractionRuleset from the config XML: each include element adds an
	 * include rule, and each exclude element adds an exclude rule, keyed by the element's table
	 * attribute.
	 */
	private class ConfigSaxHandler extends DefaultHandler {
		private ExtractionRuleset ruleSet;
		
		ConfigSaxHandler(ExtractionRuleset ruleSet) {
			this.ruleSet = ruleSet;
		}
		
		/**
		 * A missing attribute and one that is only whitespace both give null; any other value is
		 * returned untrimmed.
		 */
		private String getAttribute(Attributes attributes, String name) {
			String value = attributes.getValue(name);
			if(null == value || 0 == value.trim().length())
				return null;
			return value;
		}
		
		/**
		 * Elements other than include and exclude are ignored. An element whose table attribute is
		 * missing or blank adds no rule.
		 */
		public void startElement(String uri, String localName,
				String qName, Attributes attributes) throws SAXException {
			if("include".equals(qName)) {
				String name = getAttribute(attributes, "table");
				if(null != name) {
					// Include rules inherit the current include-referenced flag; an optional where
					// attribute becomes the rule's predicate.
					TableRule rule = new TableRule(name, bIncludeReferenced, false);
					String predicate = getAttribute(attributes, "where");
					if(null != predicate) {
						rule.setPredicate(predicate);
					}
					ruleSet.includeTable(rule);
					debug.trace("Include table " + name);
				}
			}
			// Exclude rules take no predicate and are built with the one-argument TableRule
			// constructor rather than the referenced flag.
			if("exclude".equals(qName)) {
				String name = attributes.getValue("table");
				if(null != name && name.trim().length() > 0) {
					ruleSet.excludeTable(new TableRule(name));
					debug.trace("Exclude table " + name);
				}
			} 
		}
	}

	/**
	 * Does the whole job off the caller's thread. execute joins it and then reads the exception
	 * field, so every failure inside copy ends up there instead of propagating.
	 */
	private class CopyThread extends Thread {
		private CommandLineParser	parser;
		/**
		 * Stays null on success; run stores the exception from copy here so execute can trace it
		 * after join.
		 */
		private Exception			exception;
		private IDumpMonitor		monitor;
		
		/**
		 * Collects rules from the config file and the include/exclude switches; it is passed
		 * unchanged to every manager extract or recovery call.
		 */
		private ExtractionRuleset	rules = new ExtractionRuleset();
		/**
		 * Stays NOTSET for a backup. The recovery switch sets it to OVERWRITE, CLEAN, APPEND or
		 * UPDATE, or to CSV when the csv switch is also given.
		 */
		private int					recoveryOption = CONSTANTS.RECOVERY_OPTION_NOTSET;
		private Session				session = null;
		private IDatabaseBuilder	builder = null;
		
		CopyThread(CommandLineParser parser, IDumpMonitor monitor) {
			this.parser = parser;
			this.monitor = monitor;
		}
		
		private void addCommandLineIncludeRules(String arg) {
			// Commas with any surrounding whitespace separate entries, so "Account , Contact"
			// yields the rules "Account" and "Contact".
			String[] newRules = arg.split("\\s*,\\s*");
			for(String rule: newRules) {
				debug.trace("Add table rule:" + rule + " with include referenced="+bIncludeReferenced);
				rules.includeTable(new TableRule(rule, bIncludeReferenced, false));
			}
		}
		
		private void addCommandLineExcludeRules(String arg) {
			String[] newRules = arg.split("\\s*,\\s*");
			for(String rule: newRules) {
				rules.excludeTable(new TableRule(rule,false,false));
			}
		}
		
		/**
		 * Performs one job, and the order matters: settings, proxy and recovery mode come first,
		 * then login, then the Salesforce-only commands, then the local database, the list
		 * command, the rules, and finally backup or recovery. Each early return ends the job
		 * without an error.
		 */
		private void copy() throws ConnectionException, ServiceException, CustomException, ParserConfigurationException, SAXException, IOException, InterruptedException, SQLException, AsyncApiException {
			salesforceTimeout = parser.getInt(SW_TIMEOUT);			
			salesforceRowBufferMB = parser.getInt(SW_BUFFER);
			salesforceQueryBatch = parser.getInt(SW_QUERYBATCH);
			destRowBatchSize = parser.getInt(SW_DESTBATCH);
			// These overwrite the outer defaults with the parsed switch values;
			// connectToSalesforce reads salesforceTimeout, so this must run before login.
			bIncludeReferenced = parser.isSet(SW_INCLUDEREFERENCE);

			String copyRecordsSince = parser.getString(SW_SINCE);
			String recoveryPath = "";
			boolean bNeedLogin = true;
			// Listing local tables and restoring to CSV files need no Salesforce session, so login
			// is skipped for them and session stays null.
			if(parser.isSet(SW_LISTTABLE)){
				bNeedLogin = false;
			}
			//Check Proxy Settings
			if(parser.isSet(SW_PROXY)){
				String proxyHost = null;
				String proxyPort = null;
				String proxyUser = null;
				String proxyPassword = null;
				// Accepted forms are host, host,port or host,port,user,password. For example
				// "proxy.local" uses port 80, "proxy.local,8080" uses port 8080, and 3 tokens or
				// more than 4 are rejected.
				String[] tokens = parser.getString(SW_PROXY).split(",");
				if(tokens.length < 1 || tokens.length == 3 || tokens.length > 4){
					throw new CustomException("Invalid proxy parameters setting.");
				}
				proxyHost = tokens[0];
				if(1 == tokens.length){
					proxyPort = "80";
				}
				else{
					proxyPort = tokens[1];
				}
				if(tokens.length == 4){
					proxyUser = tokens[2];
					proxyPassword = tokens[3];
				}
				// A port that is not a number makes Integer.valueOf throw NumberFormatException,
				// which run reports as a failure.
				SetProxy(proxyHost,Integer.valueOf(proxyPort),proxyUser,proxyPassword);
			}
			if(parser.isSet(SW_RECOVERY)) {
				String sRecovery = parser.getString(SW_RECOVERY);
				// With csv set, the recovery value is not checked against the named options, and
				// the csv switch's value becomes the output path.
				if(parser.isSet(SW_RESTORE_CSV)){
					recoveryOption = CONSTANTS.RECOVERY_OPTION_CSV;
					recoveryPath = parser.getString(SW_RESTORE_CSV);
					bNeedLogin = false;
				}
				else {
					if(sRecovery.equalsIgnoreCase("OVERWRITE")) {
						recoveryOption = CONSTANTS.RECOVERY_OPTION_OVERWRITE;
					} else if(sRecovery.equalsIgnoreCase("CLEAN")) {
						recoveryOption = CONSTANTS.RECOVERY_OPTION_CLEAN;
					} else if(sRecovery.equalsIgnoreCase("APPEND")) {
						recoveryOption = CONSTANTS.RECOVERY_OPTION_APPEND;
					} else if(sRecovery.equalsIgnoreCase("UPDATE")) {
						recoveryOption = CONSTANTS.RECOVERY_OPTION_UPDATE;
					} else {
						monitor.reportMessage("Invalid recovery option specified: " + sRecovery, MESSAGE_TYPE.error);
						throw new CustomException("Must specified a valid recovery options. (OVERWRITE, APPEND, UPDATE)");
					}
				}
			}
			boolean bLoggedIn = false;
			// For the test switch, the login result is reported as "succeed" or "failed" and the
			// job ends; otherwise a failed login ends the job quietly, because LoginToSalesForce
			// has already reported it.
			if(bNeedLogin){
				bLoggedIn = LoginToSalesForce();
					
				//If this is just a test just report result and bail
				if(parser.isSet(SW_TESTCONNECTION)) {
					debug.trace("Command::TestConnection");
					if(bLoggedIn)
						monitor.reportMessage("succeed", MESSAGE_TYPE.result);
					else
						monitor.reportMessage("failed", MESSAGE_TYPE.result);
					return;
				}
				
				if(!bLoggedIn) {
					return;
				}
				//Set query batch size
				session.setQueryBatchSize(salesforceQueryBatch);
			}
			
			// The monitor can cancel between stages; each check ends the job before the next
			// costly step.
			if(monitor.isCancel())
				return;
			
			//Go get the list result
			if(parser.isSet(SW_GETOBJECTS)) {
				debug.trace("Command::GetObjects");
				GetObjectsFromSalesforce();
				return;
			}
			
			//Go get the list result
			if(parser.isSet(SW_LISTUSERS)) {
				debug.trace("Command::GetUsers");
				GetUsersFromSalesforce();
				return;
			}
			
			debug.trace("Not test, not getobjects, continue to process...");
			// ConnectToLocalDatabase either returns true or throws, so in practice this return is
			// not taken.
			if(!ConnectToLocalDatabase())
				return;

			// Listing needs only the local builder, so it runs after the database connect but
			// before any rules or manager are built.
			if(parser.isSet(SW_LISTTABLE)){
				debug.trace("Command::ListTables");
				ListTablesFromLocalDB();
				return;
			}
			
			if(monitor.isCancel())
				return;
			
			debug.trace("Going to process include and exclude list...");
			// Runs only after copy has read the includeref switch, so every include rule built
			// here carries that flag.
			ProcessIncludeExclude();
			
			//If not tests go and perform the operation
			debug.trace("Initialize forcedump manager...");
			ForceDumpManager mgr = new ForceDumpManager(session, builder);
			
			debug.trace("Set parameters of forcedump manager.");
			// Converts the buffer switch from megabytes to bytes; the default of 20 gives 20 *
			// 1048576 = 20971520 bytes.
			mgr.setMaxBytesToBuffer(salesforceRowBufferMB * 1048576);			// Salesforce source table copy buffer size
			mgr.setMaxRowsToBuffer(destRowBatchSize);							// Number of inserts to bulk copy
			mgr.setCopyRecordsSince(copyRecordsSince);	
			mgr.enableBulkApi(!parser.isSet(SW_NOBULK));
			// A non-positive or missing thread count leaves the manager's own default in place.
			if(parser.isSet(SW_EXTRACTTHREAD)){
				Integer nExtractThreads = parser.getInt(SW_EXTRACTTHREAD);
				if(nExtractThreads != null && nExtractThreads > 0){
					debug.trace("setMaxExtractThread = " + nExtractThreads);
					mgr.setMaxExtractThread(nExtractThreads);
				}
			}
			// The system-table filter is always turned off for CSV restores and otherwise follows
			// the exclude-sys-tables switch.
			mgr.setExcludeSystemTables((recoveryOption == CONSTANTS.RECOVERY_OPTION_CSV)?false:parser.isSet(SW_EXCLUDE_SYSTEM));
			
			if(parser.isSet(SW_RECOVERY)) {
				debug.trace("Command::Recovery");
				mgr.setRecoveryRelationship(parser.isSet(SW_FIXRELATIONSHIP));
				mgr.setNameBasedFix(parser.isSet(SW_NAMEBASEDFIX));
				mgr.setNameDetect(parser.isSet(SW_DETECTDUPLICATE));
				mgr.setResumable(parser.isSet(SW_RESTORE_RESUME));
				// Cache tables are created only when relationships are to be fixed and this is a
				// fresh run, meaning resume was not asked for or the builder reports nothing to
				// resume.
				if(mgr.getRecoveryRelationship() && (!mgr.getResumable() || !builder.getResumableStatus().getResumable())) {
					monitor.reportMessage("Create recovery cache tables...");
					builder.createRecoveryCacheTables();
				}
				// Unless item-restore limits the restore to selected items, createSelectTables
				// runs before BeforeRecovery.
				if(!parser.isSet(SW_ITEM_RESTORE)){
					builder.createSelectTables();
				}
				builder.BeforeRecovery();
				// A CSV restore writes the schema only if the schema switch is set and a non-empty
				// path was given; it returns without initializing table status.
				if(recoveryOption == CONSTANTS.RECOVERY_OPTION_CSV){
					boolean withSchema = false;
					if(parser.isSet(SW_SCHEMA) && !recoveryPath.isEmpty()){
						debug.trace("Schema option setted. Recovering schema to " + recoveryPath);
						withSchema = true;
					}
					mgr.recoveryCSV(rules, monitor, recoveryPath, withSchema);
				}
				else{
					// Restoring the schema to Salesforce also needs a live session, so it is
					// skipped when login did not happen.
					if(parser.isSet(SW_SCHEMA) && bLoggedIn) {
						debug.trace("Schema option setted. Start recovering schema...");
						mgr.recoverySchema(rules, monitor);
					}
					mgr.initializeTableStatus();
					
					if(monitor.isCancel())
						return;
	
					debug.trace("Start recover data to Salesforce");
					mgr.recoveryData(rules, monitor, recoveryOption);
				}
			}
			else {
				debug.trace("Command::Backup");
				builder.createSchemaTable();
				builder.BeforeExtractData();
				
				if(parser.isSet(SW_SCHEMA)) {
					debug.trace("Start creation of Schema in target database");
					mgr.extractSchema(rules, monitor);
				}
				
				if(monitor.isCancel())
					return;
	
				debug.trace("Start copy of data from Salesforce to target database");
				// Backup runs createSchemaTable and BeforeExtractData before any schema or data
				// extraction, and passes the create switch so extraction knows the database is
				// new.
				mgr.extractData(rules, monitor, parser.isSet(SW_CLEANDB));		// The create switch is passed to extractData
			}
			
			debug.trace("Finished");
			monitor.reportMessage(LocalizeResource.getString("copy.completed"));
		}
		
		/**
		 * Brackets copy with monitor.start and monitor.end; on failure it reports the message, or
		 * toString when the exception has none, then passes the exception to end.
		 */
		public void run() {
			exception = null;
			
			monitor.start();
			
			try {
				copy();
				
				monitor.end(null);
			} catch (Exception e) {
				debug.trace(e);
			
				String errormsg = e.getMessage();
				if(errormsg == null)
					errormsg = e.toString();
					
				monitor.reportMessage(LocalizeResource.getString("copy.database.failed") + errormsg, MESSAGE_TYPE.failure);
				
				// Kept for execute, which traces it after join.
				exception = e;
				
				monitor.end(e);
			}
		}
	
		/**
		 * Returns false only after every attempt fails; a missing salesforce switch throws
		 * instead. A successful attempt stores the session for the later stages.
		 */
		public boolean LoginToSalesForce() throws CustomException, IOException {
			//Connect to salesforce using username,password,securityKey info from the command line
			if(!parser.isSet(SW_SALESFORCE)) {
				throw new CustomException("Required switch " + SW_SALESFORCE + " was not specified");
			}

			if(parser.isSet(SW_CONNECTRETRY)){
				connectionRetryTimes = parser.getInt(SW_CONNECTRETRY);
			}
			
			String connectString = parser.getString(SW_SALESFORCE);
			// Only values that start with that prefix are decoded, and only when the encrypt
			// switch is given; the decoded bytes are read as UTF-8 into the connect string.
			if(parser.isSet(SW_ENCRYPT) && connectString.startsWith("aes-256-cbc$")){
				byte[] b = KeyDecryptor.decodeKey(connectString);
				connectString = new String(b,"UTF8");
			}
			
			monitor.reportMessage(LocalizeResource.getString("connect.salesforce.start"));

			session = null;
			int connectTimes = 0;
			// Each attempt's CustomException is reported and counted. Because of the do-while,
			// retry 0 (the default) still makes one attempt, and retry 3 makes up to three.
			do{
				debug.trace("Tried times:"+connectTimes);
				try{
					session = connectToSalesforce(connectString);
				}catch(CustomException e){
					debug.trace("Connect to salesforce get Exception.");
					debug.trace(e.toString());
					monitor.reportMessage(e.getMessage(), MESSAGE_TYPE.error);
				}
				if(session != null){
					break;
				}
				++connectTimes;
			}while(connectTimes < connectionRetryTimes);
			
			if(session == null) {
				monitor.reportMessage(LocalizeResource.getString("connect.salesforce.failed"), MESSAGE_TYPE.failure);		
				return false;
			}
			else {
				monitor.reportMessage(LocalizeResource.getString("connect.salesforce.succeed"), MESSAGE_TYPE.information);		
			}
			return true;
		}
		
		/**
		 * If the first open fails with a Firebird bad-format error (when create was not asked for)
		 * or a corrupt-database error, it reopens with create set, rebuilding the destination;
		 * other SQL errors propagate.
		 */
		private boolean ConnectToLocalDatabase() throws CustomException, SAXException, ParserConfigurationException, IOException, SQLException {
			monitor.reportMessage(LocalizeResource.getString("connect.database.start"));
			
			builder = null;
			try {
				builder = getDatabaseBuilder(parser, parser.isSet(SW_CLEANDB));
			} catch(SQLException e) {
				// For these error codes the destination database is rebuilt
				if((!parser.isSet(SW_CLEANDB) && e.getErrorCode() == ISCConstants.isc_bad_db_format) ||
				   e.getErrorCode() == ISCConstants.isc_db_corrupt)
				{
					monitor.reportMessage(LocalizeResource.getString("connect.database.rebuild"), MESSAGE_TYPE.error);
					debug.trace(e);
					// Only one rebuild is tried; an exception from this second call is not caught
					// here.
					builder = getDatabaseBuilder(parser, true);					
				}
				else {
					throw e;
				}
			}
			
			// A null builder from the subclass is turned into an exception, so callers never see
			// false.
			if(null == builder) {
				debug.trace("getDatabaseBuilder failed.");
				monitor.reportMessage(LocalizeResource.getString("connect.database.failed"), MESSAGE_TYPE.error);		
				throw new CustomException("Cannot access destination database.");
			}
			return true;
		}
		
		/**
		 * Config-file rules load first, then command-line includes, then a catch-all, then
		 * command-line excludes. The catch-all depends on the include count at that point, so this
		 * order matters.
		 */
		private void ProcessIncludeExclude() throws ParserConfigurationException, SAXException, IOException {
			//Check for Include and Exclude rules on the command line
			if(parser.isSet(SW_CONFIG)) {
				debug.trace("Load extraction rules from "+parser.getString(SW_CONFIG));
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// External entities are not resolved in the config file
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser saxParser = factory.newSAXParser();
				ConfigSaxHandler handler = new ConfigSaxHandler(rules);
				saxParser.parse(parser.getFile(SW_CONFIG), handler);
			}

			if(parser.isSet(SW_INCLUDE)) {
				addCommandLineIncludeRules(parser.getString(SW_INCLUDE));
			}

			// With no include rules from either source, "*" is added so every table is included
			// before any excludes apply.
			if(0 == rules.getIncludedTableRules().size()) {
				rules.includeTable(new TableRule("*", bIncludeReferenced, false));
			}

			if(parser.isSet(SW_EXCLUDE)) {
				addCommandLineExcludeRules(parser.getString(SW_EXCLUDE));
			}
		}
		
		/**
		 * Reports all object names joined by semicolons as one result message, e.g. Account and
		 * Contact give "Account;Contact".
		 */
		private void GetObjectsFromSalesforce() throws ParserConfigurationException, SAXException, IOException, ConnectionException {
			ForceDumpManager mgr = new ForceDumpManager(session, null);
			
			List<String> tableNames = mgr.getAllTableNames(parser.isSet(SW_EXCLUDE_SYSTEM));
			String sTables = "";
			for(String tablename: tableNames) {
				if(!sTables.isEmpty())
					sTables += ";";
				sTables += tablename;
			}
			
			monitor.reportMessage(sTables, MESSAGE_TYPE.result);
		}
		
		private void GetUsersFromSalesforce() throws ParserConfigurationException, SAXException, IOException, ConnectionException {
			ForceDumpManager mgr = new ForceDumpManager(session, null);
			
			List<String> userNames = mgr.getAllUsers();
			String sUsers = "";
			for(String username: userNames) {
				if(!sUsers.isEmpty())
					sUsers += ";";
				sUsers += username;
			}
			
			monitor.reportMessage(sUsers, MESSAGE_TYPE.result);
		}
		
		/**
		 * Reports name,rows pairs joined by semicolons, e.g. "Account,120;Contact,45", compared by
		 * table name without case.
		 */
		private void ListTablesFromLocalDB() throws SQLException {
			List<TableItem> tableList = builder.getTableList();
			String sTableList = "";
			for(TableItem item:tableList){
				// The tool's own metadata table is left out of the listing.
				if(item.tableName.compareToIgnoreCase("welvaza$metadata") == 0)
					continue;
				if(!sTableList.isEmpty())
					sTableList += ";";
				sTableList += item.tableName + "," + item.rows;	
			}
			monitor.reportMessage(sTableList, MESSAGE_TYPE.result);
		}

	}
	
	/**
	 * Each entry gives the switch type, name, an optional default and a help text; log, timeout,
	 * buffer, querybatch and destbatch carry defaults that match the field initializers below.
	 */
	private static final SwitchDef[] baseCmdSwitches = {
		// Source database switches
		new SwitchDef("string", SW_SALESFORCE, "profileName OR ConnectionType,Username,Password[,SecurityToken]"),
		new SwitchDef("string", SW_SINCE, null, "Copy Salesforce records that have been modified after a specific datetime."),
		new SwitchDef("string", SW_INCLUDE, null, "comma separated list of tables (or regexp) to export from salesforce"), 
		new SwitchDef("string", SW_EXCLUDE, null, "comma separated list of tables (or regexp) to exclude from the export from salesforce"),

		// Diagnostic options
		new SwitchDef("string", SW_LOG, "error", "info,warning,error:Set the default message level written to stderr"),
		new SwitchDef("xfile", SW_CONFIG, "Description what should be transferred from Salesforce"),
		new SwitchDef("none", SW_VERSION, "Print the version number of the program to stderr"),
		// control options
		new SwitchDef("none", SW_SILENT, "If specified then progress is not written to stdout"),
		// general options
		new SwitchDef("none", SW_SCHEMA, "If set schema the system will create the schema before transferring data"),
		new SwitchDef("int", SW_TIMEOUT, "1000000", "Maximum time (milliseconds) for waiting the response from Salesforce"),
		new SwitchDef("int", SW_BUFFER, "20", "Number of megabytes of Salesforce data to buffer before writing to the destination."),
		
		new SwitchDef("none", SW_GUI, "If set then show progress in a GUI"),
		new SwitchDef("int", SW_QUERYBATCH, "100", "Number of rows to read in each batch from Salesforce (1 - 1000)."),
		new SwitchDef("int", SW_DESTBATCH, "100", "Number of rows write to the destination in a single batch.."),
		new SwitchDef("none", SW_TESTCONNECTION, "Just test connection with salesforce.com. No real data copied."),
		new SwitchDef("string", SW_RECOVERY, "Recovery data to salesforce.com website."),
		new SwitchDef("none", SW_GETOBJECTS, "Get an object list from salesforce.com website."),
		new SwitchDef("string", SW_PIPE, "Specify a named pipe as Output device. "),
		new SwitchDef("string", SW_INPUT, "Specify a named pipe as Input device. "),
		new SwitchDef("string", SW_LOGFILE, "Specify a log file name."),
		new SwitchDef("int", SW_CONNECTRETRY, "Retry times when connect to saleforce failed."),
		
		new SwitchDef("none", SW_CLEANDB, "Create a new empty database."),
		new SwitchDef("none", SW_LISTTABLE, "List all tables inside the specified local database."),
		
		new SwitchDef("string", SW_PROXY, "Specify a proxy server to connect to salesforce.com."),
		
		new SwitchDef("string", SW_LANGUAGE, "Select language. Support: en/de."), 
		new SwitchDef("none", SW_ENCRYPT, "Switch for pass salesforce credential in encryption"),
		new SwitchDef("none", SW_NOBULK, "Switch for suppress using BULK API"),
		new SwitchDef("int", SW_EXTRACTTHREAD, "How many extractor thread at same time."),
		// Fix the relationship for values being inserted
		new SwitchDef("none", SW_FIXRELATIONSHIP, "Try to fix the relationships during the recovery processing."),
		new SwitchDef("none", SW_NAMEBASEDFIX, "Perform name based relationship fix."),
		new SwitchDef("none", SW_INCLUDEREFERENCE, "Include all referenced tables automatically."),
		new SwitchDef("none", SW_DETECTDUPLICATE, "Detect duplicate records based on name comparation."),
		// Resume previous unfinished recovery processing.
		new SwitchDef("none", SW_RESTORE_RESUME, "Resume unfinished restore processing."),
		// Exclude Salesforce system-used tables
		new SwitchDef("none", SW_EXCLUDE_SYSTEM, "Exclude all the system tables which are not restorable."),
		// Restore CSV
		new SwitchDef("String", SW_RESTORE_CSV, "Restore all tables as CSV files."),
		// Finer restore
		new SwitchDef("none", SW_ITEM_RESTORE, "Only restore selected items in specifed tables."),
		// List user
		new SwitchDef("none", SW_LISTUSERS, "List all Salesforce user account."),
};
	
	/*
	 * Get the database builder object for the destination database
	 * To build a new database implement this abstract methods
	 */
	protected abstract IDatabaseBuilder getDatabaseBuilder(CommandLineParser parser, boolean bCreate) throws CustomException, SQLException, SAXException, ParserConfigurationException, IOException;
	
	/*
	 * List dynamically as they are addedthe command line switches associated with this commandline
	 */
	private List<SwitchDef> cmdSwitches = new ArrayList<SwitchDef>();
	
	/**
	 * Seeds the switch list with the base table; subclasses append theirs afterwards through
	 * addCmdSwitches.
	 */
	protected ForceDump() {
		cmdSwitches.addAll(Arrays.asList(baseCmdSwitches));
	}
	
	/**
	 * One token is a profile name looked up in the credentials registry. Three or four tokens give
	 * type,user,password[,token], for example "SANDBOX,user,pw" with an empty security token. Two
	 * tokens or more than four are rejected.
	 */
	public Session connectToSalesforce(String connectionString) throws CustomException {
		String[] tokens = connectionString.split(",");
		LoginCredentials credentials = null;
		if(1 == tokens.length) {
			String profile = tokens[0].trim();
			credentials = LoginCredentialsRegistry.getInstance().getCredentials(profile);
			if(null == credentials) {
				throw new CustomException("A Profile with the name '" + profile + "' was not found in the credentials registry");
			}
		} else if(tokens.length < 3 || tokens.length > 4) {
			throw new CustomException("Unrecognize format for the Salesforce connect string: " + connectionString);
		} else {
			String connectionType = tokens[0].trim();
			String username = tokens[1].trim();
			String password = tokens[2].trim();
			// Leading and trailing spaces are trimmed from each token, and the token defaults to
			// the empty string when only three tokens are given.
			String securityKey = tokens.length == 4 ? tokens[3].trim() : "";
		
			LoginCredentials.ConnectionType cType = null;
			if("PRODUCTION".equalsIgnoreCase(connectionType)) {
				cType = LoginCredentials.ConnectionType.Production;
			} else if ("SANDBOX".equalsIgnoreCase(connectionType)) {
				cType = LoginCredentials.ConnectionType.Sandbox;
			} 
		
			credentials = new LoginCredentials(cType, username, password, securityKey);
		}
		
		try {
			// Any Throwable from login becomes a CustomException; an ApiFault's exception message
			// is preferred, then getMessage, then toString. LoginToSalesForce counts this as a
			// failed attempt.
			return LoginManager.login(credentials, salesforceTimeout, proxy);
		} catch (Throwable e) {
			debug.trace(e.toString());
			String message = e instanceof ApiFault ? ((ApiFault)e).getExceptionMessage() : e.getMessage();
			throw new CustomException(null != message ? message : e.toString());
		}
	}
	
	/**
	 * Must be called before execute, because execute builds its parser from the list as it stands
	 * at that moment.
	 */
	protected void addCmdSwitches(SwitchDef[] switchList) {
		cmdSwitches.addAll(Arrays.asList(switchList));
	}
	
	//Wrapper method that provide the interface for the others including chain-call within the module 
	public void execute(String[] args, IDumpMonitor monitor) throws IOException, InterruptedException, FileNotFoundException, CustomException {
		// A null args array is treated as empty. The version switch prints and returns before any
		// monitor or thread is created.
		CommandLineParser parser = new CommandLineParser(cmdSwitches.toArray(new SwitchDef[0]));
		args = null == args ? new String[0] : args;
		parser.parse(args);

		if(parser.isSet(SW_VERSION)) {
			System.err.println(CONSTANTS.PROGRAM_VERSION);
			return;
		}
		String logLevel = parser.getString(SW_LOG);
		for(Handler handler : Logger.getLogger("").getHandlers()) {
			// Only console handlers change level: "info" gives INFO, "warning" gives WARNING, and
			// any other value, including the default "error", gives SEVERE.
			if(handler instanceof ConsoleHandler)
				handler.setLevel("info".equalsIgnoreCase(logLevel) ? Level.INFO : "warning".equalsIgnoreCase(logLevel) ? Level.WARNING : Level.SEVERE);
		}

		// The log file handler is added only in trace mode.
		if(debug.isTraceMode() && parser.isSet(SW_LOGFILE)){
			Handler handler = new FileHandler(parser.getString(SW_LOGFILE));
			handler.setFormatter(new SimpleFormatter());
			Logger.getLogger("").addHandler(handler);
		}
		
		if(debug.isTraceMode())
		{
			StringBuilder cmd = new StringBuilder();
			boolean bHideNext = false;
			for(String arg : args) {
				// Credentials given to the salesforce and proxy switches are not logged
				cmd.append(bHideNext ? "******" : arg).append(" ");
				// The argument after any switch ending in the salesforce or proxy name is masked,
				// so "-salesforce PRODUCTION,u,p" is traced as "-salesforce ******".
				bHideNext = arg != null && (arg.endsWith(SW_SALESFORCE) || arg.endsWith(SW_PROXY));
			}
			debug.trace("Command line parameters: " + cmd.toString());
		}

		boolean isGUI = parser.isSet(SW_GUI);
		boolean isSilent = parser.isSet(SW_SILENT);
		boolean isPipeOut = parser.isSet(SW_PIPE);
		boolean isPipeIn = parser.isSet(SW_INPUT);
		// A caller-supplied monitor is used as is. Otherwise silent takes precedence over gui, gui
		// over pipe, and without any of them an IOStreamMonitor on the standard streams is used.
		if(null == monitor) {
			if(isSilent) {
				monitor = new DummyDumpMonitor();
			} else if(isGUI) {
				monitor = new SwingDumpMonitor();
			} else if(isPipeOut){
				String pipename = parser.getString(SW_PIPE);
				// Get output file name
				File outfile = new File(pipename);
				if(isPipeIn){
					monitor = new IOStreamMonitor(outfile,new File(parser.getString(SW_INPUT)));
				}
				else{
					monitor = new IOStreamMonitor(outfile);
				}
			}
			else {
				monitor = new IOStreamMonitor();
			}
		}
		// Without the lang switch the language is "en"; the code is set before the resource bundle
		// is loaded.
		String sLang;
		if(parser.isSet(SW_LANGUAGE)){
			sLang = parser.getString(SW_LANGUAGE);
		}
		else{
			sLang = "en";							
		}
		debug.trace("Set language to: " + sLang);
		LocalizeResource.setLanguageCode(sLang);
		LocalizeResource.setResourceBundle("com/welvaza/sfdc/manager/Messages");
		
		// The copy runs on a separate thread, but execute blocks on join, so the call stays
		// synchronous.
		CopyThread threadCopy = new CopyThread(parser, monitor);
		threadCopy.start();
		threadCopy.join();
		
		if(null != threadCopy.exception)
			debug.trace(threadCopy.exception);
		debug.trace("Done. Sending over signal...");
		if(monitor != null)
			monitor.reportMessage("over", MESSAGE_TYPE.signal);
		debug.trace("Waiting for confirm signal");
		// After the "over" signal, execute polls every 100 ms and returns only once the monitor
		// reports cancel, so any monitor passed in must eventually do so.
		while(!monitor.isCancel()){
			Thread.sleep(100);
		}
		debug.trace("Signal confirmed.");
	}
	
	//Wrapper method that provide the interface for the others including chain-call within the module 
	public void execute(String[] args) throws IOException, InterruptedException, CustomException {
		// Lets execute pick its own monitor from the switches.
		execute(args, null);
	}
	
	/**
	 * Defaults used only until copy reads the parsed switches; salesforceTimeout is read at login.
	 */
	private int salesforceTimeout = 1000000;
	private int salesforceRowBufferMB = 20;
	private int salesforceQueryBatch = 100;
	private int destRowBatchSize = 100;
	/**
	 * Number of login attempts, set from the retry switch; even 0 still allows one attempt.
	 */
	private int connectionRetryTimes = 0;
	private ProxySetting proxy = null;
	
	/**
	 * Removes the http proxy host and port properties and clears the stored ProxySetting, if any.
	 */
	private void ClearProxy(){
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		if(proxy != null)
			proxy.clear();
	}
	//Set proxy if proxy setting exists
	public void SetProxy(ProxySetting proxy){
		if(proxy != null){
			SetProxy(proxy.getHost(), proxy.getPort(), proxy.getUserName(), proxy.getPassword());	
		}
		else{
			ClearProxy();
		}
	}
	//Set proxy if proxy setting exists
	public void SetProxy(String proxyHost, int proxyPort, final String proxyUser, final String proxyPassword){
		if(proxyHost != null && !proxyHost.isEmpty()){
			proxy = new ProxySetting(proxyHost,proxyPort);
			System.setProperty("http.proxyHost", proxyHost);
			System.setProperty("http.proxyPort", Integer.toString(proxyPort));
			System.setProperty("https.proxyHost", proxyHost);
			System.setProperty("https.proxyPort", Integer.toString(proxyPort));
			debug.trace("Use proxy, Host = " + proxyHost + ", Port =" + proxyPort);
			// With a user, the credentials are stored in the ProxySetting and in system
			// properties.
			if(proxyUser != null){
				proxy.setAuthenticated(proxyUser, proxyPassword);
				System.setProperty("http.proxyUser", proxyUser);
				System.setProperty("http.proxyPassword", proxyPassword);
				// The default Authenticator is replaced JVM-wide and answers every authentication
				// request with these proxy credentials.
				Authenticator.setDefault(new Authenticator() {
					public PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
				}});
			}
		}
		else{
			ClearProxy();
		}
	}
}
