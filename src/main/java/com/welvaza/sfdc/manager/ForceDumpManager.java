/*
 * Copies Salesforce schema and records into a local database through an IDatabaseBuilder, and
 * restores them from that database back to the org. Extraction runs one thread per table, up to
 * maxExtractThread at a time. Each thread builds a SOQL query from the table's describe result and
 * streams rows through the Bulk API or SOAP into its own builder. Recovery reads local rows over
 * JDBC and sends them back through a BulkUploader or a SoapUploader. Table order comes from
 * calculateExtractionList or calculateRecoveryList, which put referenced tables before the tables
 * that point at them; deletions walk that order in reverse. Describe results, table names and the
 * no-export list are shared instance state, and the constructor must run first because it loads
 * the no-export list and opens the metadata connection.
 */
package com.welvaza.sfdc.manager;

import au.com.bytecode.opencsv.CSVWriter;

import com.welvaza.sfdc.manager.ansi.JDBCDatabaseBuilder;
import com.welvaza.sfdc.partner.DefaultSObjectQuery2Callback;
import com.welvaza.sfdc.partner.SObjectDeleteHelper;
import com.welvaza.sfdc.partner.SObjectQueryHelper;
import com.welvaza.sfdc.partner.Session;
import com.welvaza.sfdc.partner.record.UserRecord;
import com.sforce.async.AsyncApiException;
import com.sforce.async.BatchInfo;
import com.sforce.async.BulkConnection;
import com.sforce.async.ContentType;
import com.sforce.async.JobInfo;
import com.sforce.async.OperationEnum;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.ListMetadataQuery;
import com.sforce.soap.metadata.MetadataConnection;
import com.sforce.soap.partner.DescribeGlobalResult;
import com.sforce.soap.partner.DescribeGlobalSObjectResult;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.sforce.soap.partner.UpsertResult;
import com.sforce.soap.partner.fault.ApiFault;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.util.Base64;
import com.sforce.ws.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.rpc.ServiceException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import user.CONSTANTS;
import user.CustomException;
import user.FileUtilities;
import user.RecoveryStatus;
import user.Reversed;
import user.debug;

/**
 * Per-run state such as extractors, finishedTables, failedTables and the cached tables list lives
 * in fields. A second extractSchema or extractData call on the same instance reuses the table
 * order the first call computed, because that order is only recalculated while tables is null.
 */
public class ForceDumpManager {
    
    /**
     * Stays null when the constructor gets a null session; listMetadata, extractSchema and
     * recoverySchema pass it on unchecked, so they need a real session.
     */
    private MetadataConnection  metadataConnection = null;
    /**
     * Cap on concurrently running AbstractExtractor threads in extractData; a new extractor is
     * started only after CheckExtractors has removed enough finished ones to bring the pool below
     * this size.
     */
    private int                 maxExtractThread = CONSTANTS.DEFAULT_BULK_JOB_THREAD;
    /**
     * calculateExtractionList drops non-updatable tables when this is set, while
     * calculateRecoveryList drops non-custom tables; getAllTableNames(boolean) ignores this field
     * and takes its own flag.
     */
    private boolean             excludeSysTables = false;
    /**
     * Extraction order computed by calculateExtractionList; once set, extractSchema and
     * extractData skip recalculation, even if they are given a different ruleset.
     */
    List<TableRuleInstance>     tables = null;
    
    /**
     * A reference value that could not be mapped to a new ID during upload, kept only until
     * getReferencedObjectNewId hands it to builder.saveUnresolvedRelations.
     */
    private class PendingRelation
    {
        String table;
        String recordID;
        String columnName;
        String reftable;
        String originalID;
        
        public PendingRelation(String tb, String id, String col, String reftable_arg, String origID) {
            table = tb;
            recordID = id;
            columnName = col;
            reftable = reftable_arg;
            originalID = origID;
        }
    }
    
    public void setMaxExtractThread(int threads) {
        maxExtractThread = threads;
    }
    /**
     * When true, uploaders record original-to-new ID maps, remap reference fields, persist table
     * status for resuming, BulkUploader keeps reference columns, and recoveryData ends with
     * resolveRelationships.
     */
    private boolean bRecoveryRelationship = false;
    public void setRecoveryRelationship(boolean rel) { bRecoveryRelationship = rel; }
    public boolean getRecoveryRelationship() { return bRecoveryRelationship; }

    /**
     * When true, recovery skips tables whose status is UPLOADED or FINISHED, and the overwrite
     * pass empties only tables whose status is still NONE. initializeTableStatus must run first,
     * because both checks read tableStatus entries without a null check.
     */
    private boolean bResumable = false;
    public void setResumable(boolean resume) { bResumable = resume; }
    public boolean getResumable() { return bResumable; }

    /**
     * Lets resolveRelationships fall back to finding the referenced record online by its
     * name-field value when no ID mapping exists.
     */
    private boolean bNameBasedFix = false;
    public void setNameBasedFix(boolean f) { bNameBasedFix = f; }
    public boolean getNameBasedFix() { return bNameBasedFix; }

    /**
     * Lets both uploaders treat an incoming row as an update of an existing online record that has
     * the same name when the row's own Id is not found online.
     */
    private boolean bNameDetect = false;
    public void setNameDetect(boolean f) { bNameDetect = f; }
    public boolean getNameDetect() { return bNameDetect; }
    
    
    /**
     * Drains finished extractors from the pool and reports progress. Each pass removes at most
     * one, then restarts the scan, because removing from the list inside a live for-each would
     * throw ConcurrentModificationException. The method returns once a full pass finds none
     * finished.
     */
    private void CheckExtractors(IDumpMonitor monitor)
    {
        boolean finished = false;
        
        while (!finished) {
            finished = true;
            for (AbstractExtractor extractor : extractors) {
                if (extractor.getStatus() == ExtractorStatus.finished) {
                    debug.trace("CheckExtractors: Find a finished extractor. table = " + extractor.getTable().getTableName());
                    finishedTables.add(extractor.getTable().getTableName());
                    monitor.reportMessage("Tables: " + nTotalTables + ", " + finishedTables.size(), IDumpMonitor.MESSAGE_TYPE.progress);
                    // The break right after remove is what keeps the iterator from being used on a
                    // modified list.
                    extractors.remove(extractor);
                    finished = false;
                    break;
                }
            }
        }
    }
    
    /**
     * Called from extractData's finally block, so a cancel or exception leaves no extractor in the
     * pool. Interrupting a thread only affects code that checks the interrupt flag; a thread that
     * ignores it keeps running after removal.
     */
    private void StopExtractors()
    {
            debug.trace("Force stop all extractors");
            for (AbstractExtractor extractor : extractors) {
                if (extractor.getStatus() != ExtractorStatus.finished)
                    extractor.stop();
            }
            // Empties the pool, so the wait loops in extractData see size zero afterwards.
            extractors.removeAll(extractors);
    }
    
    /**
     * Patches references that could not be mapped during upload, once all tables are in. Each
     * stored unresolved reference is joined to the row ID map to get the referencing record's new
     * ID. Then the referenced record's new ID is looked up, and a one-record update sets the
     * column. Whatever stays unresolved is reported as a warning, and the whole unresolved table
     * is cleared afterwards, so a later run will not see those entries again.
     */
    private void resolveRelationships(IDumpMonitor monitor) throws SQLException, ConnectionException, CustomException, ServiceException 
    {
        // a.recordID holds the referencing record's original ID, and the join swaps it for its new
        // ID. For example, unresolved row (Contact, 003A, AccountId, Account, 001X) with map row
        // (Contact, 003A to 003B) yields recordID 003B, referenceTable Account and originalID
        // 001X.
        String sql = "SELECT a.tableName, m.newID as recordID, a.columnName, a.referenceTable, a.originalID  from WELVAZA$UNRESOLVED a, WELVAZA$ROWS m  " 
                   + "where a.tableName = m.tableName AND a.recordID = m.originalID";
        Statement stmt = null;
        ResultSet result = null;
        // The cast requires a JDBCDatabaseBuilder; any other builder type throws
        // ClassCastException here, before the null check.
        Connection connection = ((JDBCDatabaseBuilder)builder).getConnection();
        if (null == connection) {
            debug.trace("Lost connection with Firebard database.");
            return;
        }
        monitor.reportMessage("Performing additional relationship fixing...");
        try {
            stmt = connection.createStatement();
            debug.trace(sql);
            result = stmt.executeQuery(sql);
            List<SObject> objects = new ArrayList<SObject>(0);
            // A cancel only stops reading; execution still falls through to the DELETE below, so
            // the remaining unresolved entries are discarded too.
            while(result.next() && !monitor.isCancel()) {
                String originalTable = result.getString("tableName");
                String recordID = result.getString("recordID");
                String referenceTable = result.getString("referenceTable");
                String originalID = result.getString("originalID");
                
                // A blank original ID means the source field held no reference, so there is
                // nothing to patch.
                if (originalID.trim().isEmpty())
                    continue;                       // null reference.
                
                String column = result.getString("columnName");
                // The map is keyed by the referenced table and the referenced record's original
                // ID, which is the pair SaveIDMap stored when that record was uploaded.
                String newID = builder.getNewID(referenceTable, originalID);
                if (null != newID && !newID.isEmpty()) {
                    SObject sobj = new SObject();
                    sobj.setType(originalTable);
                    sobj.setId(recordID);
                    sobj.setField(column, newID);
                    objects.add(sobj);
                    // Each fix is sent as its own single-record update; the list is reused as a
                    // one-element array and cleared straight after.
                    session.getBinding().update(objects.toArray(new SObject[0]));
                    objects.clear();
                } else  {
                    if (getNameBasedFix()) {
                        // The name comes from the local copy of the referenced record, because
                        // that record has no mapped online ID to look up.
                        String itemName = findItemName(referenceTable, originalID);
                        if (null != itemName && !itemName.isEmpty()) {
                            newID = matchItemByName(referenceTable, itemName);
                            if (null != newID && !newID.isEmpty()) {
                                SObject sobj = new SObject();
                                sobj.setType(originalTable);
                                sobj.setId(recordID);
                                sobj.setField(column, newID);
                                objects.add(sobj);
                                session.getBinding().update(objects.toArray(new SObject[0]));
                                objects.clear();
                                monitor.reportMessage("Perform name based relationship fix succeed for table "+originalTable+" Record ID="+recordID
                                                        +" Reference to table: "+referenceTable+" Original ID="+originalID
                                                        + "\n Reference to name: "+itemName);
                            } else {
                                monitor.reportMessage("Unresolved relationship find for table "+originalTable+" Record ID="+recordID
                                                        +" Reference to table "+referenceTable+" Original ID="+originalID
                                                        + "\n" + "Failed to find the name:\""+itemName+"\" at online datbase", IDumpMonitor.MESSAGE_TYPE.warning);
                            }
                        } else
                            monitor.reportMessage("Unresolved relationship find for table "+originalTable+" Record ID="+recordID
                                                    +" Reference to table "+referenceTable+" Original ID="+originalID
                                                    + "\n" + "Failed to find the item name in local database.", IDumpMonitor.MESSAGE_TYPE.warning);
                    } else
                        monitor.reportMessage("Unresolved relationship find for table "+originalTable+" Record ID="+recordID
                                                +" Reference to table "+referenceTable+" Original ID="+originalID 
                                                + "\n" + "Try name based fix option may solve the problem.", IDumpMonitor.MESSAGE_TYPE.warning);
                }
            }
            // delete all rows from WELVAZA$UNRESOLVED table.
            sql = "DELETE FROM WELVAZA$UNRESOLVED";
            // Closing the query statement also closes its ResultSet before the same connection
            // runs the DELETE.
            stmt.close();
            stmt = connection.createStatement();
            debug.trace(sql);
            stmt.executeUpdate(sql);            
        } finally {
            if (null != stmt)
                stmt.close();
        }
        monitor.reportMessage("Additional relationship fixing done.");
    }
    
    /**
     * Returns null when the referenced table has no name field; otherwise it returns the locally
     * stored value of that field for the original ID, which may itself be null if the builder has
     * no such row.
     */
    private String findItemName(String referenceTable, String originalID) throws ConnectionException, CustomException
    {
        String nameValue = null;
        String nameField = getNameField(referenceTable);
        if (null != nameField && !nameField.isEmpty())
            nameValue = builder.getFieldValueString(referenceTable, originalID, nameField);
        return nameValue;
    }
    
    /**
     * Scans the cached describe result for the first field flagged isNameField and returns null if
     * there is none. It throws CustomException when the table is not in the describe cache.
     */
    private String getNameField(String table) throws ConnectionException, CustomException
    {
        String nameField = null;
        TableDescriptor tableDesc = getTableDescriptor(table);
        for (Field field : tableDesc.describeResult.getFields()) {
            if (field.isNameField()) {
                nameField = field.getName();
                break;
            }
        }
        return nameField;
    }
    
    /**
     * Returns the name field's position among the non-compound fields in describe order. Example:
     * fields Id, IsDeleted, BillingAddress (compound), Name give Id at 0, IsDeleted at 1, the
     * compound field uncounted, so Name is at 2. This equals the index into columnNames built by
     * initialize when Id is the first described field. A result of 0, which is also returned when
     * there is no name field, makes the uploaders skip name detection, since they test nameColumn
     * > 0.
     */
    private int getNameFieldOrder(String table) throws ConnectionException, CustomException
    {
        int order = 0;
        int col = 0;
        TableDescriptor tableDesc = getTableDescriptor(table);
        for (Field field : tableDesc.describeResult.getFields()) {
            if (field.isNameField()) {
                order = col;
                break;
            }
            if (!SchemaAnalyzer.isCompoundField(field))
                col++;
        }            
        return order;
    }
    
    /**
     * Looks up an online record by exact name and returns the first Id, or null if none matches.
     * ConnectionException triggers a reconnect and the same query again, with no retry limit.
     * Other exceptions propagate.
     */
    private String matchItemByName(String referenceTable, String itemName) throws CustomException, ServiceException, ConnectionException
    {
        List<String[]> result = null;
        String nameField = getNameField(referenceTable);
        // Backslashes are doubled before quotes are escaped. Doing it the other way round would
        // turn the added escape for It's into It\\'s, which ends the SOQL literal early.
        String escapedItemName = itemName.replace("\\", "\\\\").replace("'", "\\'"); 
        String sql = "SELECT Id FROM " + referenceTable + " Where " + nameField + " = '" + escapedItemName + "'";
        debug.trace("MatchItemByName: SQL = " + sql);
        while (true) {
            try {
                result = SObjectQueryHelper.runQuery2(session, sql);
            } catch (ConnectionException e) {
                debug.trace(e);
                session.reconnect();
                continue;
            }
            String itemID = null;
            // Only the first row is used when several online records share the name.
            for (String[] row : result) {
                itemID = row[0];
                break;
            }
            return itemID;
        }
    }
    
    /**
     * The configuration is parsed before anything else, so noExportTables is filled before any
     * extraction or recovery. Its field initializer runs before this constructor body, so the
     * handler can add to it. A null session counts as administrator and skips the metadata
     * connection.
     */
    public ForceDumpManager(Session session, IDatabaseBuilder builder) throws ParserConfigurationException, SAXException, IOException, ConnectionException {
        
        InputStream inStream = null;
        try {
            debug.trace("Try to read configuration from DumpManagerConfig.xml...");
            // getResourceAsStream returns null when DumpManagerConfig.xml is missing beside this
            // class, and SAXParser.parse rejects a null stream with IllegalArgumentException.
            inStream = ForceDumpManager.class.getResourceAsStream("DumpManagerConfig.xml");        
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            ConfigHandler handler = new ConfigHandler(session == null || session.isAdministrator());
            parser.parse(inStream, handler);
        } finally {
            if (null != inStream)
                inStream.close();            
        }
        
        this.session = session;
        this.builder = builder;
        // Built from the constructor's session; recoverySchema replaces it after deploying, so
        // later table lookups see the new objects.
        this.schemaAnalyzer = new SchemaAnalyzer(session);
        if (session != null) {
            metadataConnection = MetadataLoginUtil.getMetadataConnection(session);
        }
    }
    
    /**
     * Adds each NoDataExport entry's name to noExportTables unless the user is an administrator
     * and the entry carries adminOK="true".
     */
    private class ConfigHandler extends DefaultHandler
    {
        private boolean isAdminUser;
        
        ConfigHandler(boolean isAdminUser)
        {
            this.isAdminUser = isAdminUser;
        }
        
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
        {
            if ("NoDataExport".equals(qName)) {
                String name = attributes.getValue("name");
                String adminOK = attributes.getValue("adminOK");
                // The comparison is exact and case-sensitive, so adminOK="TRUE" still blocks
                // export for administrators.
                boolean canAdminExport = this.isAdminUser && null != adminOK && "true".equals(adminOK);
                if (! canAdminExport) {
                    // Names are stored upper-cased because every lookup upper-cases the table name
                    // first, which makes the match case-insensitive.
                    noExportTables.add(name.toUpperCase());
                }
            }
        }
    }
    
    private Session             session;
    private IDatabaseBuilder    builder;
    /**
     * Flush threshold for extractor row buffers, compared against the summed character lengths of
     * the buffered values, not their encoded bytes; the default is 1,048,576.
     */
    private int                 maxBytesToBuffer = 1024*1024;
    /**
     * Row-count flush threshold for extractor buffers and for SoapUploader batches. SoapUploader
     * flushes only when its buffer exceeds this value, so with the default of 100 a SOAP batch
     * carries 101 records.
     */
    private int                 maxRowsToBuffer  = 100;
    /**
     * Appended unquoted after ">=" in the WHERE clause, so it must already be a SOQL datetime
     * literal. Null means no date filter; extractData replaces null with the builder's last backup
     * time when one exists.
     */
    private String              copyRecordsSince =  null;
    public boolean              useBulkApi = true;
    /**
     * Created lazily by deleteFromDB, recoveryData or extractData when the Bulk API is enabled,
     * then shared by every extractor thread and by the BulkUploader.
     */
    private BulkConnection      bulkConnection = null;
    /**
     * Cache filled on first use by getAllTableNames; an empty list means not yet loaded.
     * recoverySchema clears it.
     */
    private List<String>        allTableNames = new ArrayList<String>();
    private SchemaAnalyzer      schemaAnalyzer;
    /**
     * Describe cache keyed by upper-case object name, filled all at once by getTableDescriptor and
     * read by every extractor thread.
     */
    private Map<String,TableDescriptor> tableDescriptionMap = new HashMap<String,TableDescriptor>();
    private Set<String>         noExportTables = new HashSet<String>();
    private List<AbstractExtractor> extractors;
    private List<String> finishedTables;
    private List<String> failedTables;      // tables whose data could not be read or written; their backup time is not saved
    /**
     * Total table count shown in the "Tables: total, done" progress messages from both extraction
     * and recovery.
     */
    private int nTotalTables;
    
    /**
     * Recovery progress per table name, loaded by initializeTableStatus and updated through
     * updateTableStatus, which also persists each change via the builder.
     */
    private Map<String,RecoveryStatus> tableStatus = new HashMap<String,RecoveryStatus>();
    
    /**
     * Both uploaders are created once per recoveryData run and reused for every table; initialize
     * resets their per-table state.
     */
    private BulkUploader bulkUploader;
    private SoapUploader soapUploader;
    
    /**
     * extractTable sets sendRequest just before the query, the first delivered row moves it to
     * processData, and finished marks the extractor for removal by CheckExtractors.
     */
    enum ExtractorStatus
    {
        notStart,
        sendRequest,
        waitForReady,
        processData,
        finished
    }
    
    /**
     * Extracts one table on its own thread. It writes through a separate builder taken from
     * builder.getNewBuilder(), not through the manager's builder. The main thread polls status to
     * learn when the slot is free.
     */
    public class AbstractExtractor
    {
        private TableRuleInstance rule;
        private IDumpMonitor monitor;
        private ExtractorStatus status = ExtractorStatus.notStart;
        private Thread extractThread = null;
        private IDatabaseBuilder db = null;
        
        private AbstractExtractor(TableRuleInstance table, IDumpMonitor monitor) throws SQLException, CustomException, SAXException, ParserConfigurationException, IOException 
        { 
            rule = table;
            this.monitor = monitor;
            status = ExtractorStatus.notStart;
            db = builder.getNewBuilder();
        }
        
        /**
         * Builds a SOQL query covering every non-compound field of the table, adds the incremental
         * and rule filters, and streams the result into a buffering callback that writes to db.
         * The Bulk API is tried first when enabled, and SOAP is the fallback.
         */
        private void extractTable() throws ServiceException, CustomException, ConnectionException
        {
            final String sObjectName = rule.getTableName();

            final TableDescriptor tableDesc = getTableDescriptor(sObjectName);

            // No-export and non-queryable tables still report a start and an end with zero counts,
            // and are marked finished, so the monitor and CheckExtractors treat them as done.
            if(noExportTables.contains(sObjectName.toUpperCase()) || !tableDesc.describeResult.isQueryable())
            {
                monitor.startCopyData(sObjectName);
                monitor.endCopyData(sObjectName, 0, 0, 0);
                status = ExtractorStatus.finished;
                return;
            }

            Field[] allFields = tableDesc.describeResult.getFields();
            // The describe array is copied into an ArrayList because the list returned by
            // Arrays.asList throws UnsupportedOperationException on iterator.remove.
            List<Field> listFields = new ArrayList<Field>(Arrays.asList(allFields));
            Iterator<Field> it=listFields.iterator();
            while(it.hasNext())
            {
                Field f=it.next();
                if(SchemaAnalyzer.isCompoundField(f))
                    it.remove();
            }

            final Field[] fields = listFields.toArray(new Field[0]);

            StringBuilder sql = new StringBuilder();
            sql.append("SELECT ID");
            for(int n=0;n<fields.length;n++)
            {
                // Id is already the first SELECT column, so it is skipped here to avoid listing it
                // twice.
                if("id".equalsIgnoreCase(fields[n].getName()))
                    continue;
                sql.append(",").append(fields[n].getName());
            }
            sql.append(" FROM ").append(tableDesc.describeResult.getName());

            StringBuilder sqlWHERE = new StringBuilder();
            // The date filter applies only when the table has a last-modified field and a since
            // value exists. Tables that extractSchema just created have their field cleared, so
            // they get a full copy.
            Field dateField = rule.getLastModifiedDateField();
            if(null != dateField && null != copyRecordsSince)
            {
                sqlWHERE.append(dateField.getName()).append(" >= ").append(copyRecordsSince);
            }
            if(null != rule.getTableRule().getPredicate())
            {
                if(0 != sqlWHERE.length())
                    sqlWHERE.append(" AND ");
                // The predicate is wrapped in parentheses so an OR inside it cannot bind with the
                // date filter. Example: LastModifiedDate >= X AND (A = 1 OR B = 2).
                sqlWHERE.append("(").append(rule.getTableRule().getPredicate()).append(")");
            }

            if(0 != sqlWHERE.length())
                sql.append(" WHERE ").append(sqlWHERE.toString());

            debug.trace("Retrieve data from salesforce with sql statement:" + sql.toString());
            // Collects rows delivered by the query helper and writes them to db in chunks; its
            // counters feed endCopyData once the query ends.
            class MyCallback extends DefaultSObjectQuery2Callback
            {
                List<String[]> rowBuffer = new ArrayList<String[]>();
                int nWritten = 0;
                int nBytesPending = 0;
                int nRead = 0;
                int nSkipped = 0;

                /**
                 * Writes buffered rows through db.insertData, which returns how many it skipped.
                 * On failure the chunk is dropped, an error is reported, and the table goes into
                 * failedTables so extractData will not save a backup time for it; later chunks are
                 * still attempted.
                 */
                private void flush()
                {
                    if(0 == rowBuffer.size())
                        return;

                    int skippedThisTime = 0;
                    int writtenThisTime = 0;

                    try
                    {
                        skippedThisTime = db.insertData(tableDesc.describeResult,rule.getLastModifiedDateField(),fields,rowBuffer);
                        // Example: 100 buffered rows with 3 skipped count as 97 written.
                        writtenThisTime = rowBuffer.size() - skippedThisTime;
                    }
                    catch(Exception e)
                    {
                        debug.trace(e);
                        String errormsg = e.getMessage();
                        if(errormsg == null)
                            errormsg = e.toString();
                        monitor.reportMessage(LocalizeResource.getString("recover.data.insert.failed",tableDesc.describeResult.getName(),errormsg),IDumpMonitor.MESSAGE_TYPE.error);
                        failedTables.add(sObjectName);
                    }

                    // The buffer is cleared even after a failed insert, so a bad chunk is not
                    // retried with the next one.
                    rowBuffer.clear();
                    nBytesPending = 0;

                    if(writtenThisTime > 0)
                    {
                        nWritten += writtenThisTime;
                        // The monitor receives running totals, not per-chunk counts.
                        monitor.copyData(sObjectName, nWritten);
                    }
                    if(skippedThisTime > 0)
                    {
                        nSkipped += skippedThisTime;
                        monitor.skipData(sObjectName, nSkipped);
                    }

                    System.gc();
                }

                @Override
                public void addRow(int rowNumber, String[] data)
                {
                    if(AbstractExtractor.this.status == ExtractorStatus.sendRequest)
                        AbstractExtractor.this.status = ExtractorStatus.processData;
                    
                    nRead++;

                    rowBuffer.add(data);

                    for(String s: data)
                    {
                        if(null != s)
                            nBytesPending += s.length();
                    }

                    if(nBytesPending >= maxBytesToBuffer || monitor.isCancel() || rowBuffer.size() >= maxRowsToBuffer)
                        flush();

                    if(monitor.isCancel())
                        cancel();
                }

                @Override
                public void finish()
                {
                    flush();
                }
            }
            
            MyCallback callback = new MyCallback();

            monitor.startCopyData(sObjectName);
            status = ExtractorStatus.sendRequest;

            // A local copy, so falling back to SOAP for this table leaves useBulkApi unchanged for
            // other extractors.
            boolean tryBulkApi = useBulkApi;
            while (true) {
                try
                {
                    if(tryBulkApi)
                    {
                        debug.trace("Call Bulk Api to extract table: " + sObjectName);
                        BulkOperations.doBulkQuery(bulkConnection, sObjectName, sql.toString(),callback);
                    }
                    else
                    {
                        debug.trace("Call Soap Api to extract table: " + sObjectName);
                        SObjectQueryHelper.findRows(session, sql.toString(),callback);
                    }
                }
                catch(SocketException e)
                {
                    monitor.reportMessage(LocalizeResource.getString("connect.salesforce.lost",sObjectName,e.getMessage()),IDumpMonitor.MESSAGE_TYPE.error);
                    session.reconnect();
                    continue;
                }
                catch(Exception e)
                {
                    debug.trace(e);
                    if(tryBulkApi)
                    {
                        // fall back to the SOAP API
                        tryBulkApi = false;
                        continue;
                    }
                    String errormsg = e.getMessage();
                    if(errormsg == null)
                    {
                        // ApiFault often carries no getMessage text, so its exception message is
                        // used instead, and toString covers all other cases.
                        if(e instanceof ApiFault)
                        {
                            ApiFault error = (ApiFault) e;
                            errormsg = error.getExceptionMessage();
                        } else {
                            errormsg = e.toString();
                        }
                    }                
                    monitor.reportMessage(LocalizeResource.getString("copy.data.read.failed",sObjectName,errormsg),IDumpMonitor.MESSAGE_TYPE.error);
                    failedTables.add(sObjectName);
                }
                // Reached after a successful query or after a reported final failure; only the
                // continue statements above repeat the loop.
                break;
            }
            // Set even after a failure, so CheckExtractors frees the slot and extractData does not
            // wait for this table.
            status = ExtractorStatus.finished;
            monitor.endCopyData(sObjectName, callback.nRead, callback.nSkipped, callback.nWritten);

            System.gc();
        }
        
        private ExtractorStatus getStatus() { return status; }
        
        /**
         * Runs extractTable on a new thread. Exceptions that escape it, for example an unknown
         * table in getTableDescriptor, are reported and the table is marked failed. Status is set
         * to finished, because otherwise CheckExtractors would never remove the extractor and
         * extractData would keep waiting until a cancel.
         */
        private void start() {
            extractThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        extractTable();
                    } catch (Exception e) {
                        debug.trace(e);
                        String errormsg = e.getMessage();
                        if(errormsg == null)
                        {
                            if(e instanceof ApiFault)
                            {
                                ApiFault error = (ApiFault) e;
                                errormsg = error.getExceptionMessage();
                            } else {
                                errormsg = e.toString();
                            }
                        }                        
                        monitor.reportMessage(LocalizeResource.getString("copy.data.failed", rule.getTableName(),errormsg),IDumpMonitor.MESSAGE_TYPE.error);
                        failedTables.add(rule.getTableName());
                        status = ExtractorStatus.finished;
                    }
                }
            });
            extractThread.start();
        }
        
        private TableRuleInstance getTable() { return rule; }
        /**
         * Interrupts the worker only while it is alive; a finished or never-started extractor is
         * left alone.
         */
        private void stop() { if (null!=extractThread && extractThread.isAlive()) extractThread.interrupt(); }
    }
    
    /**
     * Shared state and row conversion for uploading one table at a time. initialize must run for
     * each table before upload, and close after its last row. initialize resets the counters,
     * column lists and online ID cache, so one instance can serve tables in sequence.
     */
    public abstract class AbstractUploader 
    {
        protected String tableName;
        protected List<String> columnNames;
        protected int nameColumn = 0;
        protected JDBCDatabaseBuilder jdbc;
        protected HashSet<String> sourceColumns;
        protected Field[] fields = null;
        protected IDumpMonitor monitor = null; 
        /**
         * Rows handed to upload, rows the API accepted, and rows it rejected, for the current
         * table.
         */
        protected int readed = 0;
        protected int written = 0;
        protected int nErrors = 0;
        protected List<String> excludeFields;
        
        public int getReaded() { return readed; }
        public int getWritten() { return written; }
        public int getErrors() { return nErrors; }
        public abstract List<String[]> runQuery(String query) throws AsyncApiException, ConnectionException, CustomException, IOException, InterruptedException;
        public abstract boolean add(String id, List<Object> values) throws SQLException, ServiceException, CustomException, IOException, AsyncApiException;
        public abstract void flush() throws SQLException, ServiceException, CustomException, IOException, AsyncApiException;
        
        protected AbstractUploader(IDumpMonitor monitor)
        {
            this.monitor = monitor;
        }
        
        /**
         * Online Id to name-field value, or Id to itself when the table has no name field. It is
         * loaded once per table, because initialize resets it to null.
         */
        protected Map<String, String> tableIdNameMap = null;
        /**
         * Loads every online Id (and name, when the table has one) of the current table, leaving
         * out deleted records when the table has an IsDeleted column. hasIsDeletedField reads
         * columnNames, so initialize must build that list before calling this. ConnectionException
         * triggers a reconnect and the same query again.
         */
        protected void retrieveIdNameList() throws ConnectionException, CustomException, ServiceException {
            if (null == tableIdNameMap) {
                tableIdNameMap = new HashMap<String, String>();
                List<String[]> result = null;
                String sql, nameField = getNameField(tableName);
                if (null != nameField && !nameField.isEmpty())
                    sql = "SELECT Id, " + nameField;
                else
                    sql = "SELECT Id ";
                if (hasIsDeletedField())
                    sql = sql + " FROM " + tableName + " WHERE IsDeleted <> true ORDER BY Id";
                else
                    sql = sql + " FROM " + tableName + " ORDER BY Id";
                while (true) {
                    try {
                        result = SObjectQueryHelper.runQuery2(session, sql);
                    } catch (ConnectionException e) {
                        debug.trace(e);
                        session.reconnect();
                        continue;
                    }
                    for (String[] row : result) {
                        // Without a name field each Id maps to itself, so isNameExist then
                        // compares the incoming name against online IDs.
                        if (null != nameField && !nameField.isEmpty()) 
                            tableIdNameMap.put(row[0], row[1]);
                        else
                            tableIdNameMap.put(row[0], row[0]);
                    }
                    debug.trace("Retrieve ID list. Count = " + tableIdNameMap.size());
                    
                    break;
                }
            }
        }
        
        protected boolean isIdExist(String strID) { return tableIdNameMap.containsKey(strID); }
        /**
         * containsValue scans the whole map, so each call costs time in proportion to the number
         * of online records.
         */
        protected boolean isNameExist(String strName) { return tableIdNameMap.containsValue(strName); }
        /**
         * Returns an online Id whose name equals strName exactly, or null. Because the match is
         * removed, a second incoming row with the same name takes the next online record of that
         * name; once all are used it becomes an insert. Example: online records A and B both named
         * Acme; the first two Acme rows update them, and a third is inserted. HashMap order
         * decides which Id comes first.
         */
        protected String getIDofName(String strName) {
            if (!isNameExist(strName))
                return null;
            String findId = null;
            for (Map.Entry<String, String> entry : tableIdNameMap.entrySet()) {
                if (entry.getValue().compareTo(strName) == 0) {
                    findId = entry.getKey();
                    break;
                }
            }
            if (null != findId)
                tableIdNameMap.remove(findId);       // remove from the map to avoid other records compete same name.                
            return findId; 
        }
        
        /**
         * Checks the described columns of the current table, case-sensitively, for an IsDeleted
         * field.
         */
        protected boolean hasIsDeletedField()
        {
            return columnNames.contains("IsDeleted");
        }
        
        /**
         * For a possibly polymorphic reference, queries each target table for the ID and stops at
         * the first table that returns a row. ConnectionException reconnects and repeats the query
         * for that table.
         */
        protected boolean isReferencedObjectExists(Field field, String searchID) throws ServiceException, CustomException
        {
            List<String[]> result = null;
            boolean bFoundID = false;

            String[] reftables = field.getReferenceTo();
            for (String reftable : reftables) {
                String sql = "SELECT Id FROM " + reftable + " Where Id = '" + searchID +"'";
                debug.trace("Search for referenced object: SQL = " + sql);
                while (true) {
                    try {
                        result = SObjectQueryHelper.runQuery2(session, sql);
                    } catch (ConnectionException e) {
                        debug.trace(e);
                        session.reconnect();
                        continue;
                    }
                    // Both paths break, so the loop only repeats through the continue after a
                    // reconnect.
                    if (!result.isEmpty()) {
                        bFoundID = true;
                        break;
                    }
                    break;
                }
                if (bFoundID)
                    break;
            }
            debug.trace("Try to search referenced object ID ("+ searchID +")online got result:" + bFoundID);
            return bFoundID;
        }
        
        /**
         * Tries the ID map for each target table and takes the first non-empty new ID. When none
         * is found, it saves one pending relation per target table, so resolveRelationships can
         * try again after later tables are uploaded, and returns null. SoapUploader turns that
         * null into a fieldsToNull entry, and BulkUploader writes it as a null cell.
         */
        protected String getReferencedObjectNewId(String recordID, Field field, String lookingForID)
        {
            String value = null; 
            String[] reftables = field.getReferenceTo();
            List<PendingRelation> relations = new ArrayList<PendingRelation>();
            for (String reftable : reftables) {
                String newID = builder.getNewID(reftable, lookingForID);
                if (null != newID && !newID.isEmpty()) {
                    debug.trace("Reference to object: " + reftable + " Original ID = " + lookingForID + ", New ID = " + newID);
                    value = newID;
                    break;
                } else
                    relations.add(new PendingRelation(tableName, recordID, field.getName(), reftable, lookingForID));
            } 
            if (null == value || value.isEmpty()) {
                for (PendingRelation p : relations) 
                    builder.saveUnresolvedRelations(p.table, p.recordID, p.columnName, p.reftable, p.originalID);
            }
            return value;
        }
        
        /**
         * Prepares the uploader for one table, which requires a JDBC builder. It builds
         * columnNames and fields in the same order, Id first and then every other non-compound
         * field, so index n means the same column in both lists and in the list getRowData
         * returns. It also loads the online IDs and names and resets the system-field exclusion
         * list.
         */
        public void initialize(String tablename) throws CustomException, ConnectionException, ServiceException, IOException, AsyncApiException, SQLException 
        {
            tableName = tablename;
            tableIdNameMap = null;
            if (builder instanceof JDBCDatabaseBuilder) {
                jdbc = (JDBCDatabaseBuilder)builder;
                nErrors = 0;
                written = 0;
                readed = 0;
                
                // Computed from describe order; a value of 0 disables name detection in both
                // uploaders.
                nameColumn = getNameFieldOrder(tablename);
                debug.trace("Call getFieldsList to retrieve all fields from source databaase. " + tablename);
                // Local column names, compared in getRowData against builder.getFieldName of each
                // target field, to tell which target fields the local table can supply.
                sourceColumns = new HashSet<String>(builder.getFieldsList(tablename));
                
                columnNames = new ArrayList<String>();
                final TableDescriptor tableDesc = getTableDescriptor(tablename);
                Field[] allFields = tableDesc.describeResult.getFields();
                List<Field> validFields = new ArrayList<Field>();
                columnNames.add("Id");
                for(int n=0;n<allFields.length;n++)
                {
                    debug.trace("Detected field:"+allFields[n].getName()+
                            "  isAutoNumber:"+allFields[n].isAutoNumber()+
                            "  isCalculated:"+allFields[n].isCalculated()+
                            "  isCaseSensitive:"+allFields[n].isCaseSensitive()+
                            "  isCreateable:"+allFields[n].isCreateable()+
                            "  isCustom:"+allFields[n].isCustom()+
                            "  isDefaultedOnCreate:"+allFields[n].isDefaultedOnCreate()+
                            "  isDeprecatedAndHidden:"+allFields[n].isDeprecatedAndHidden()+
                            "  isFilterable:"+allFields[n].isFilterable()+
                            "  isGroupable:"+allFields[n].isGroupable()+
                            "  isIdLookup:"+allFields[n].isIdLookup()+
                            "  isNameField:"+allFields[n].isNameField()+
                            "  isPermissionable:"+allFields[n].isPermissionable()+
                            "  isRestrictedPicklist:"+allFields[n].isRestrictedPicklist()+
                            "  isUnique:"+allFields[n].isUnique()+
                            "  isUpdateable:"+allFields[n].isUpdateable()+
                            "  isNillable:"+allFields[n].isNillable());
                    // Id goes to index 0 of validFields to match the "Id" already placed first in
                    // columnNames, which keeps the two lists aligned whatever Id's describe
                    // position is.
                    if("id".equalsIgnoreCase(allFields[n].getName()))
                        validFields.add(0,allFields[n]);
                    else if (!SchemaAnalyzer.isCompoundField(allFields[n])) {
                        columnNames.add(allFields[n].getName());
                        validFields.add(allFields[n]);
                    }
                }
                fields = validFields.toArray(new Field[0]);
                
                // Runs after columnNames is built, because the IsDeleted filter in
                // retrieveIdNameList depends on it.
                retrieveIdNameList();
                
                // A fresh list for each table; BulkUploader.initialize appends calculated,
                // auto-number and (without relationship recovery) reference columns to it.
                excludeFields = new ArrayList<String>();
                excludeFields.add("LastModifiedDate");
                excludeFields.add("LastModifiedById");
                excludeFields.add("SystemModstamp");
                excludeFields.add("CreatedById");
                excludeFields.add("CreatedDate");
                excludeFields.add("IsDeleted");
                excludeFields.add("LastActivityDate");
                excludeFields.add("OwnerId");
                excludeFields.add("MasterRecordId");                    
            } else {
                throw new CustomException("Current implement of getRowData() only supported by JDBC Database Builder.");
            }
        }
        
        /**
         * Sends whatever is still buffered; BulkUploader extends this to finish its job and
         * collect results.
         */
        public void close() throws SQLException, ServiceException, CustomException, IOException, AsyncApiException 
        {
            flush();
        }
        
        /**
         * Builds one value per entry in fields, in the same order. It finds each column in the
         * local row by its mapped name and reads it with a getter chosen by the target SQL type.
         * Local columns that are missing and values that fail to read become null. Non-nillable
         * targets then get 0, false or an empty string instead.
         */
        protected List<Object> getRowData(ResultSet result) throws SQLException, CustomException
        {
            ResultSetMetaData metadata = result.getMetaData();
            List<Object> data = new ArrayList<Object>();
            Object value = null;
            int sourceType =0, targetType = 0, targetLength = 0;
            String sourceName = null;
            for(int col=0;col<fields.length;col++)
            {
                sourceName = builder.getFieldName(fields[col].getName());
                value = null;
                targetType = jdbc.findSqlType(fields[col]); 
                targetLength = fields[col].getLength();
                
                debug.trace("Field no:"+col+" source field:"+sourceName);

                // verify the field is in the source db
                if (sourceColumns.contains(sourceName)) {
                    debug.trace(":Matched.");
                    // find the source field
                    for (int scol = 1; scol <= metadata.getColumnCount(); scol++) {
                        if(metadata.getColumnName(scol).compareToIgnoreCase(sourceName)==0) {
                            sourceType = metadata.getColumnType(scol);
                            break;
                        }
                    }
                    
                    try {
                        switch(targetType) {
                        case Types.LONGNVARCHAR:
                        case Types.CLOB:
                            value = result.getString(sourceName);
                            // Text longer than the describe length is cut and reported; for
                            // example, a 300-character value bound for a 255-length field keeps
                            // its first 255 characters.
                            if (null != value && targetLength > 0 && ((String)value).length() > targetLength) {
                                value = ((String)value).substring(0, targetLength);
                                monitor.reportMessage(LocalizeResource.getString("recover.data.truncated","",sourceName, (String)value), IDumpMonitor.MESSAGE_TYPE.warning);
                            }
                            break;
                        case Types.BIGINT:
                        case Types.INTEGER:
                            value = result.getInt(sourceName);
                            break;
                        case Types.BINARY:
                        case Types.BLOB:
                            value = result.getBlob(sourceName);
                            break;
                        case Types.DECIMAL:
                            value = result.getDouble(sourceName);
                            break;
                        case Types.BOOLEAN:
                            // A non-boolean source column is read as a number, and any non-zero
                            // value becomes true: 1 gives true and 0 gives false.
                            if (sourceType == Types.BOOLEAN)
                                value = result.getBoolean(sourceName);
                            else
                                value = (result.getInt(sourceName) != 0);
                            break;
                        case Types.DATE:
                            value = result.getDate(sourceName);
                            break;
                        case Types.TIME:
                            value = result.getTime(sourceName);
                            break;
                        case Types.TIMESTAMP:
                            value = result.getTimestamp(sourceName);
                            break;
                        default:
                            value = result.getString(sourceName);
                        }
                        // getInt, getDouble and getBoolean return 0 or false for SQL NULL, so
                        // wasNull is needed to tell a real zero from a missing value.
                        if(result.wasNull())
                            value = null;
                    } catch (Exception e) {
                        debug.trace(e);
                        value = null;
                    }
                } else {
                    debug.trace(":Match failed. Fill with empty value.");                    
                }
                if(value == null)
                {
                    // Nillable fields keep null, which the uploaders send as a cleared or empty
                    // value.
                    if(fields[col].isNillable()) {
                        debug.trace("Applied null value.");
                    } else 
                    {
                        switch(targetType)
                        {
                        case Types.BIGINT:
                        case Types.DECIMAL:
                        case Types.INTEGER:
                            value = 0;
                            break;
                        case Types.BOOLEAN:
                            value = false;
                            break;
                        default:
                            value = "";
                        }
                        debug.trace("Not nillable field. Applied empty value. [" + value + "]");
                    }
                }
                debug.trace("  Source Field:"+sourceName+"  Source type = " + sourceType 
                            + "  Target field:"+fields[col].getName()+"  Target type = " + fields[col].getType().name() 
                            + "  Is nillable? = " + fields[col].isNillable());
                data.add(value);
            }            
            return data;
        }
        
        /**
         * readed counts every row handed over here, whether or not the uploader later accepts it.
         */
        public void upload(String id, ResultSet result) throws SQLException, CustomException, ServiceException, IOException, AsyncApiException
        {            
            add(id, getRowData(result));
            readed++;
        }
    }
    
    /**
     * Buffers SObjects and sends them by SOAP upsert keyed on Id, so rows with an online Id update
     * that record and rows without one are inserted.
     */
    @SuppressWarnings("empty-statement")
    public class SoapUploader extends AbstractUploader
    {
        /**
         * Parallel to sObjList: position i holds the local original Id of the record at position
         * i, which lets flush pair each upsert result with its source row.
         */
        private List<String> originalIDs = new ArrayList<String>();
        private List<SObject> sObjList = new ArrayList<SObject>();
        
        public class Pair<A, B> {
          public final A a;
          public final B b;

          public Pair(A a, B b) {
            this.a = a;
            this.b = b;
          }
        }
        
        private SoapUploader(IDumpMonitor monitor) {
            super(monitor);
        }
        
        public List<String[]> runQuery(String query) throws ConnectionException, CustomException
        {
            return SObjectQueryHelper.runQuery2(session, query);
        }
        
        @Override
        public boolean add(String id, List<Object> fields) throws SQLException, ServiceException, CustomException
        {
            Pair<Boolean, SObject> retObj = makeSObject(tableName, columnNames, fields);
            retObj.b.setType(tableName);
            if (retObj.a) // check if this record has binary field. if yes, upload it directly.
                flush();

            originalIDs.add(id);
            sObjList.add(retObj.b);
            // The test is > rather than >=, so a batch is sent when it holds maxRowsToBuffer + 1
            // records.
            if (sObjList.size() > maxRowsToBuffer)
                flush();
            else if (retObj.a)
                flush();            
            return true;
        }
        
        @Override
        public void flush() throws SQLException, ServiceException, CustomException
        {
            // SoapUploader only need to use one field as external ID for upsert. 
            String externalIDFieldName = "Id";  // For new record, Id will be null or empty. This operation will insert records.
       
            if (sObjList.size() > 0) {
                debug.trace("Soap API flush for table:" + tableName + ", records:" + sObjList.size());
                
                SObject[] sObjectBatch = sObjList.toArray(new SObject[0]);
                UpsertResult[] batchResults = null;
                while (!monitor.isCancel()) {
                    try {                
                        batchResults =  session.getBinding().upsert(externalIDFieldName, sObjectBatch);
                    } catch (ConnectionException e) { 
                        debug.trace("upsert got Connection Exception:");
                        debug.trace(e); 
                        session.reconnect();
                        continue; 
                    }
                    break;
                }
                if (null == batchResults) 
                    return;
                int index = 0;
                // SOAP upsert returns results in the same order as the submitted records, so index
                // also selects the matching original ID.
                for (UpsertResult rr : batchResults ) {              
                    if (rr.isSuccess()) {
                        written++;
                        if (bRecoveryRelationship) {
                            // This original-to-new mapping is what getNewID reads later, in
                            // getReferencedObjectNewId and in resolveRelationships.
                            builder.SaveIDMap(tableName, originalIDs.get(index), rr.getId());
                        }
                    } else {
                        nErrors++;
                        // Only the first error of a failed record is reported.
                        monitor.reportMessage(rr.getId() + ": " + rr.getErrors()[0].getMessage(), IDumpMonitor.MESSAGE_TYPE.error);
                    }
                    index++;
                }
                if (bRecoveryRelationship)
                    updateTableStatus(tableName, RecoveryStatus.RECOVERY_STATUS.PROCESSING, CONSTANTS.SELECT_STATUS_UNSPECFIED, written + nErrors, monitor);
                // Reported after every batch with running totals, so the monitor sees progress
                // while the table is still uploading.
                monitor.endCopyData(tableName, getReaded(), getErrors(), getWritten());
            }
            originalIDs.clear(); 
            sObjList.clear(); 
        }
        
        /**
         * Converts one row into an SObject. The Id column decides whether the row is an insert or
         * an update, which in turn decides which fields are writable. Id is column 0, so that
         * decision is made before any other field is looked at. The returned flag tells add
         * whether the row carries binary data.
         */
        private Pair<Boolean, SObject> makeSObject(String table, List<String> columns, List<Object> values) throws ServiceException, CustomException
        { 
            List<String> fieldsToNull = new ArrayList<String>();
            SObject obj = new SObject();
            obj.setType(table);
            boolean bNewRow = false;
            String detectedID = null;
            Boolean bHasBinary = false;
            for(int n=0;n<columns.size();n++)
            {
                Object value = values.get(n);
                if(null != value && columns.get(n).compareToIgnoreCase("Id")==0) {
                    if (isIdExist((String)value)) {
                        debug.trace("Table:" + table + "  ID:" + value + " already exist. Try to update.");
                        bNewRow = false;
                        obj.setId((String)value);
                        } else if (bNameDetect && nameColumn > 0) {
                            String nameValue = (String)values.get(nameColumn);
                            if (isNameExist(nameValue)) {
                                detectedID = getIDofName(nameValue);
                                debug.trace("Table:" + table + "  Name:" + nameValue + " already exist with ID=" + detectedID + ". Try to update.");
                                obj.setId(detectedID);
                                bNewRow = false;
                            } else
                                bNewRow = true;
                        } else {
                            debug.trace("Table:" + table + "  ID:" + value + " not exist. Insert a new row.");
                            bNewRow = true;
                        // don't set obj.setId(). upsert by API will set it to null for you.
                        }
                } else {
                    // Auto-number and calculated fields are never sent. Otherwise, creatability is
                    // checked for inserts and updatability for updates.
                    if(fields[n].isAutoNumber() || fields[n].isCalculated() || (bNewRow && !fields[n].isCreateable()) || (!bNewRow && !fields[n].isUpdateable()))
                        debug.trace("Not writable, skip field:"+columns.get(n));
                    else {
                        if (excludeFields.contains(columns.get(n))) 
                            debug.trace("Excluded fields, skip field:"+columns.get(n));
                        else {
                            if(value != null && fields[n].getType() == FieldType.base64) {
                                // base64 text from the local database is decoded to raw bytes, and
                                // the flag makes add send this record in a batch of its own.
                                value = Base64.decode(value.toString().getBytes());
                                bHasBinary = true;
                            } else if (value != null && fields[n].getType() == FieldType.reference) {
                                if (!((String)value).trim().isEmpty()) {
                                    if (bRecoveryRelationship) {
                                        if (!isReferencedObjectExists(fields[n], ((String)value).trim())) {
                                            debug.trace("Reference Id field, try to fix the relationship:" + columnNames.get(n));
                                            value = getReferencedObjectNewId((String)values.get(0), fields[n], ((String)value).trim());
                                        }
                                    } else {
                                        if (!bNewRow) {
                                            debug.trace("Update reference field without relationship fix, just skip it."+columns.get(n));
                                            // continue also skips fieldsToNull, so the online
                                            // value stays untouched.
                                            continue;
                                        } else {                                        
                                            if (!isReferencedObjectExists(fields[n], ((String)value).trim())) {
                                                debug.trace("New row with reference Id field, fill with empty. field:"+columns.get(n));
                                                value = "";
                                            }
                                        }
                                    }
                                }
                            } else if (value instanceof Time && fields[n].getType() == FieldType.time) {
                                // Only time values are converted to text here; Date and Timestamp
                                // objects are set as they are.
                                value = JDBCDatabaseBuilder.timeToSfdcDate((Time)value);
                            }
                            // Fields not set on an SObject are left alone by update, so null
                            // values go into fieldsToNull to clear them online.
                            if(null == value)
                            {    
                                debug.trace("Null field:"+columns.get(n));
                                fieldsToNull.add(columns.get(n));           			
                            } else {
                                obj.setField(columns.get(n),value);
                                debug.trace("Add field:"+columns.get(n) + "  value=" + value);
                            }
                        }
                    }
                }
            }
            obj.setFieldsToNull(fieldsToNull.toArray(new String[0]));
            return new Pair<Boolean, SObject>(bHasBinary, obj);
	}
    }
    
    /**
     * Writes rows to a CSV file (with binary files alongside in ZIP mode) and submits a Bulk API
     * batch whenever the next row would pass the byte or row limit. One job exists per table, and
     * all results are read at close.
     */
    public class BulkUploader extends AbstractUploader
    {
        private File bufFile;
        private CSVWriter writer;
        private List<String> originalIDs = new ArrayList<String>();
        /**
         * Column names of the CSV. add skips exactly the non-Id columns listed in excludeFields,
         * which are the ones left out here, so every record lines up with this header.
         */
        private List<String> header;
        /**
         * Estimated size of the current batch, counting each value as its UTF-8 length plus 3,
         * each null as 1, each row as 1 more, plus any binary file sizes.
         */
        private int currentBytes;
        private int currentLines;
        /**
         * Every batch created for the current job, used at close to wait for completion and read
         * results.
         */
        private List<BatchInfo> batchInfoList;
        private boolean hasBinaryData = false;
        /**
         * Holds request.txt and the binary folder that form a ZIP batch; the Bulk API expects the
         * CSV of a zipped batch to be named request.txt.
         */
        private Path cacheDir;
        private File binaryDir;
        /**
         * Staging folder for the current row's binary files. They are moved into binaryDir only
         * after any flush, so purging cacheDir for the previous batch cannot delete them.
         */
        private File tempBinaryDir;
        private JobInfo job;
        
        private BulkUploader(IDumpMonitor monitor) {
            super(monitor);
        }

        @Override
        public void initialize(String tablename) throws CustomException, ConnectionException, ServiceException, IOException, AsyncApiException, SQLException 
        {
            super.initialize(tablename);
            
            batchInfoList = new ArrayList<BatchInfo>();
            hasBinaryData = false;
            
            header = new ArrayList<String>();
            for(int n=0;n<columnNames.size();n++)
            {
                if (excludeFields.contains(columnNames.get(n))) 
                    debug.trace("Excluded fields, skip field:"+columnNames.get(n));
                else {
                    // Calculated and auto-number columns are added to excludeFields so that add
                    // skips them as well.
                    if(fields[n].isAutoNumber() || fields[n].isCalculated())
                    {
                        debug.trace("Not writable, skip field:"+columnNames.get(n));
                        excludeFields.add(columnNames.get(n));
                    } else {
                        // Without relationship recovery, reference columns are left out of the
                        // upload entirely.
                        if (fields[n].getType() == FieldType.reference && !bRecoveryRelationship) 
                            excludeFields.add(columnNames.get(n));
                        else if(fields[n].getType() == FieldType.base64) {
                            hasBinaryData = true;
                            header.add(fields[n].getName());
                        } else
                            header.add(fields[n].getName());
                    }                
                }
            }
            
            if (hasBinaryData) {
                job = BulkOperations.createJob(tableName, OperationEnum.upsert, bulkConnection, ContentType.ZIP_CSV);
                cacheDir = Files.createTempDirectory(tablename);
                tempBinaryDir = Files.createTempDirectory("temp").toFile();
                binaryDir = new File(cacheDir.toFile(), "binary");
                // mkdir returns false rather than throwing, so the failure is turned into an
                // exception here.
                if (!binaryDir.mkdir())
                    throw new CustomException("Failed to create binary directory:" + binaryDir.getAbsolutePath());
                bufFile = new File(cacheDir.toFile(), "request.txt");
            } else {
                job = BulkOperations.createJob(tableName, OperationEnum.upsert, bulkConnection, ContentType.CSV);
                bufFile = File.createTempFile("SFUpload",null);                    
            }

            // The buffer file is written as UTF-8, starting with the header row.
            writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(bufFile),"UTF-8"),',');
            writer.writeNext(header.toArray(new String[0]));

            currentLines = 0;
            currentBytes = 0;
        }
        
        @Override
        public void close() throws SQLException, ServiceException, CustomException, IOException, AsyncApiException 
        {
            super.close();
            writer.close();
            BulkOperations.closeJob(bulkConnection, job.getId());
            BulkOperations.awaitCompletion(bulkConnection, job, batchInfoList);
            List<UploadResult> batchResults = BulkOperations.processResults(bulkConnection, job, batchInfoList);
            int index = 0;
            for (UploadResult rr : batchResults) {
                if (rr.isSuccess()) {
                    written++;
                    if (bRecoveryRelationship)
                        builder.SaveIDMap(tableName, originalIDs.get(index), rr.getId());
                } else {
                    nErrors++;
                    monitor.reportMessage(rr.getId() + ": " + rr.getError(), IDumpMonitor.MESSAGE_TYPE.error);
                }
                index++;
            }
            originalIDs.clear(); 
            try {
                if (null != bufFile)
                    bufFile.delete();
            } catch (Exception e) {   
                debug.trace("Failed to delete file:" + bufFile.getPath());
            }
            try {
                if (null != cacheDir)
                    FileUtil.deleteDir(cacheDir.toFile());
                if (null != tempBinaryDir)
                    FileUtil.deleteDir(tempBinaryDir);
            } catch (Exception e) {   
                debug.trace("Failed to remove cache directory:" + cacheDir.getFileName());
            }            
        }
        
        @Override
        public List<String[]> runQuery(String query) throws AsyncApiException, CustomException, InterruptedException, IOException
        {
            return BulkOperations.runQuery(bulkConnection, tableName, query);
        }
        
        @Override
        public boolean add(String id, List<Object> values) throws SQLException, IOException, AsyncApiException, ServiceException, CustomException {
            List<String> record = new ArrayList<String>();

            boolean bNewRow = true;
            int nBytesIncrease = 0, nBinaryFileSize = 0;
            for(int n=0; n<columnNames.size(); n++)
            {
                Object value = values.get(n);
                if(columnNames.get(n).compareToIgnoreCase("Id")==0) 
                {
                    if (isIdExist((String)value)) {
                        debug.trace("Table:" + tableName + "  ID:" + value + " already exist. Try to update.");
                        bNewRow = false;
                    } else if (bNameDetect && nameColumn > 0) {
                        String nameValue = (String)values.get(nameColumn);
                        if (isNameExist(nameValue)) {
                            String detectedID = getIDofName(nameValue);
                            debug.trace("Table:" + tableName + "  Name:" + nameValue + " already exist with ID=" + detectedID + ". Try to update.");
                            value = detectedID;
                            bNewRow = false;
                        } else
                            bNewRow = true;
                    }

                    if (bNewRow)
                        // new row. just set ID field as null
                        value = null;
                    
                } else {
                    if (excludeFields.contains(columnNames.get(n))) {
                        debug.trace("Excluded field, skip field:"+columnNames.get(n));
                        continue;
                    }
                    // The decoded bytes are written to a file named after the row's original Id,
                    // and the cell holds "#binary/" plus that name; a row 00P1 becomes
                    // #binary/00P1 inside the ZIP.
                    if(fields[n].getType() == FieldType.base64) {
                        if(null != value) {
                            OutputStream outs = null;
                            try {
                                File objectFile = new File(tempBinaryDir, id);
                                outs= new FileOutputStream(objectFile); 
                                byte[] bytes = Base64.decode(value.toString().getBytes());
                                outs.write(bytes);
                                debug.trace("Binary field, write to file:" + objectFile.getAbsolutePath());
                                nBinaryFileSize += bytes.length;
                                value = "#binary/" + objectFile.getName();
                            } catch (Exception e)
                            {
                                monitor.reportMessage(LocalizeResource.getString("recover.data.insert.failed",tableName,e.getMessage()),IDumpMonitor.MESSAGE_TYPE.error);
                                debug.trace("Convert binary field failed with exception:" + e);
                                value = null;
                            } finally {
                                if (null != outs)
                                    outs.close();
                            }                                
                        }
                    } else {
                        // Columns that the operation cannot write are sent as null rather than
                        // dropped, which keeps the record aligned with the header.
                        if (bNewRow && (!fields[n].isCreateable())) {
                                value = null;
                        } else if (!bNewRow && (!fields[n].isUpdateable())) {
                                value = null;
                        } else if (value != null && fields[n].getType() == FieldType.reference) {
                            if (!((String)value).trim().isEmpty()) {
                                if (bRecoveryRelationship) {
                                    if (!isReferencedObjectExists(fields[n], ((String)value).trim())) {
                                        debug.trace("Reference Id field, try to fix the relationship:" + columnNames.get(n));
                                        value = getReferencedObjectNewId((String)values.get(0), fields[n], ((String)value).trim());
                                    }
                                } else {
                                    if (!bNewRow) {
                                        debug.trace("Update reference field without relationship fix, just skip it."+columnNames.get(n));
                                        continue;
                                    } else {                                        
                                        if (!isReferencedObjectExists(fields[n], ((String)value).trim())) {
                                            value = "";
                                        }
                                    }
                                }
                            }
                        } else if (value instanceof Timestamp && fields[n].getType() == FieldType.datetime ) {
                            // The CSV needs text, so date, datetime and time values are turned
                            // into Salesforce string formats.
                            value = JDBCDatabaseBuilder.timestampToSfdcDateTime((Timestamp)value);
                        } else if (value instanceof Date && fields[n].getType() == FieldType.date) {
                            value = JDBCDatabaseBuilder.dateToSfdcDate((Date)value);
                        } else if (value instanceof Time && fields[n].getType() == FieldType.time) {
                            value = JDBCDatabaseBuilder.timeToSfdcDate((Time)value);
                        }
                    }
                }
                if(null == value) {
                    debug.trace("Null field:"+columnNames.get(n));
                    record.add(null);
                    nBytesIncrease += 1;
                } else {
                    debug.trace("Add field:"+columnNames.get(n) + "  value=" + value);
                    record.add(value.toString());
                    // Example: Id 001A and Name abc add (3+4) + (3+3) = 13 bytes, plus 1 for the
                    // line separator below, making 14.
                    nBytesIncrease += 3 + value.toString().getBytes("UTF-8").length;
                }
            }

            nBytesIncrease += nBinaryFileSize;
            nBytesIncrease++;   // add one byte as line seperator.

            // The check runs before this row is written, so a row that would overflow starts the
            // next batch instead of being split from it.
            if(currentBytes + nBytesIncrease > CONSTANTS.BULK_API_MAX_BYTES_PER_BATCH || currentLines + 1 > CONSTANTS.BULK_API_MAX_ROWS_PER_BATCH)
                flush();
            // Binary files move in only after any flush, so they land in the batch that will carry
            // this row.
            if (nBinaryFileSize > 0) {
                debug.trace("Move all binary files from " + tempBinaryDir.getAbsolutePath() + " to " + binaryDir.getAbsolutePath());
                FileUtilities.moveAllFiles(tempBinaryDir, binaryDir);
            }
            
            // Recorded in write order, which is the order Bulk results come back in at close.
            originalIDs.add(id);
            writer.writeNext(record.toArray(new String[0]));                
            currentBytes += nBytesIncrease;
            currentLines++;
            
            return true;
        }
        
        @Override
        public void flush() throws SQLException, IOException, CustomException
        {
            if(currentLines > 0 && !monitor.isCancel())
            {
                debug.trace("Bulk Uploader flush. rows count: " + currentLines);
                writer.close();
                try {
                    if (hasBinaryData)
                        BulkOperations.createBatchWithAttachements(bufFile, cacheDir.toFile(), batchInfoList, bulkConnection, job);
                    else
                        BulkOperations.createBatch(bufFile, batchInfoList, bulkConnection, job);
                } catch (AsyncApiException ex) {
                    debug.trace("Bulk upload flush failed with Exception: ");
                    debug.trace(ex);
                    nErrors += currentLines;
                    // Drops the IDs of the failed batch from the end of the list, for example
                    // keeping the first 100 of 150 when 50 rows failed, so later results still
                    // line up by index.
                    originalIDs.subList(originalIDs.size() - currentLines, originalIDs.size()).clear();
                    monitor.reportMessage(LocalizeResource.getString("recover.data.insert.failed",tableName,ex.getMessage()),IDumpMonitor.MESSAGE_TYPE.error);
                }
                currentLines = 0;
                currentBytes = 0;
                if (monitor.isCancel()) 
                    return;
                if (bRecoveryRelationship) 
                    updateTableStatus(tableName, RecoveryStatus.RECOVERY_STATUS.PROCESSING, readed, -1, monitor);
                // The binary folder is purged with the rest of cacheDir and must be recreated
                // before the next row's files are moved in.
                if (hasBinaryData) {
                    debug.trace("Going to clean binary data in diretory:" + cacheDir.getFileName());
                    FileUtilities.purgeDirectory(cacheDir.toFile());
                    binaryDir = new File(cacheDir.toFile(), "binary");
                    if (!binaryDir.mkdir())
                        throw new CustomException("Failed to create binary directory:" + binaryDir.getAbsolutePath());
                }
                // Opening a FileOutputStream truncates the old batch file, so the next batch
                // starts with just the header.
                writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(bufFile),"UTF-8"),',');
                writer.writeNext(header.toArray(new String[0]));
            }
        }
    }
    
    /**
     * Deletes local rows whose IDs no longer appear online. It reads all online IDs sorted, takes
     * the local IDs from the builder, and passes the local-only ones to builder.deleteRows. Both
     * lists must come sorted in the same order for RemoveExists to work.
     */
    private void deleteFromDB(String table) throws ConnectionException, CustomException, SQLException, IOException, InterruptedException, AsyncApiException
    {
        if(useBulkApi && bulkConnection == null)
            bulkConnection = BulkOperations.getBulkConnection(session);
        
        String sql = "SELECT Id FROM " + table + " ORDER BY Id";
        List<String[]> allRow = null;
        try {
            if(useBulkApi)
                allRow = BulkOperations.runQuery(bulkConnection,table,sql);
            else
                allRow = SObjectQueryHelper.runQuery2(session, sql);
        } catch (AsyncApiException e) {
            debug.trace(e);
            throw e;
        } catch (ConnectionException e) { 
            debug.trace(e); 
            throw e; 
        }
        List<String> sourceID = new ArrayList<String>();
        for (String[] row : allRow ) {
            sourceID.add(row[0]);
        }
        debug.trace("deleteFromDB, source ID list:" + sourceID.toString());
        List<String> destID = builder.getIDList(table);   
        debug.trace("deleteFromDB, destination ID list:" + destID.toString());
        
        List<String> resultList = RemoveExists(destID, sourceID);
        debug.trace("deleteFromDB, the final list:" + resultList.toString());
        if (resultList.size() > 0)        
            builder.deleteRows(table, resultList);
    }

    // Both lists are sorted; returns the IDs of destID that are missing from sourceID.
    private List<String> RemoveExists(List<String> destID, List<String> sourceID)
    {
        List<String> resultList = new ArrayList<String>();

        int i = 0;
        int j = 0;
        
        // A merge walk over the two sorted lists. Example: dest [A,B,D] and source [B,C,D]. A < B
        // is added; B = B advances both; C < D advances source; D = D advances both. The result is
        // [A]. Once source is exhausted, every remaining dest ID is added, and source IDs not
        // found locally are ignored.
        while (i < destID.size()) {
            if (j >= sourceID.size()) {
                resultList.add(destID.get(i));
                i++;
            } else {
                if ((sourceID.get(j)).compareTo(destID.get(i)) > 0 ) {
                    resultList.add(destID.get(i));
                    i++;
                } else if ((sourceID.get(j)).compareTo(destID.get(i)) < 0) {
                    j++;
                } else {
                    i++;
                    j++;
                }
            }
        }
        return resultList;
    }
    
    @Deprecated
    private void extractData(TableRuleInstance rule, IDumpMonitor monitor) throws ConnectionException, CustomException, ServiceException
    {
        String sObjectName = rule.getTableName();
        
        final TableDescriptor tableDesc = getTableDescriptor(sObjectName);

        if(noExportTables.contains(sObjectName.toUpperCase()) || !tableDesc.describeResult.isQueryable())
        {
            monitor.startCopyData(sObjectName);
            monitor.endCopyData(sObjectName, 0, 0, 0);
            return;
        }
        
        Field[] allFields = tableDesc.describeResult.getFields();
        List<Field> listFields = new ArrayList<Field>(Arrays.asList(allFields));
        Iterator<Field> it=listFields.iterator();
        while(it.hasNext())
        {
            Field f=it.next();
            if(SchemaAnalyzer.isCompoundField(f))
                it.remove();
        }
        
        final Field[] fields = listFields.toArray(new Field[0]);
        
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ID");
        
        for(int n=0;n<fields.length;n++)
        {
            if("id".equalsIgnoreCase(fields[n].getName()))
                continue;
            sql.append(",").append(fields[n].getName());
        }        
        sql.append(" FROM ").append(tableDesc.describeResult.getName());
        
        StringBuilder sqlWHERE = new StringBuilder();
        Field dateField = rule.getLastModifiedDateField();
        if(null != dateField && null != copyRecordsSince)
        {
            sqlWHERE.append(dateField.getName()).append(" >= ").append(copyRecordsSince);
        }
        if(null != rule.getTableRule().getPredicate())
        {
            if(0 != sqlWHERE.length())
                sqlWHERE.append(" AND ");
            sqlWHERE.append("(").append(rule.getTableRule().getPredicate()).append(")");
        }
        
        if(0 != sqlWHERE.length())
            sql.append(" WHERE ").append(sqlWHERE.toString());
        
        debug.trace("Retrieve data from salesforce with sql statement:" + sql.toString());
        class MyCallback extends DefaultSObjectQuery2Callback
        {
            List<String[]> rowBuffer = new ArrayList<String[]>();
            int nWritten = 0;
            int nBytesPending = 0;
            int nRead = 0;
            int nSkipped = 0;

            
            private void flush()
            {
                if(0 == rowBuffer.size())
                    return;

                int skippedThisTime = 0;
                int writtenThisTime = 0;

                try
                {
                    skippedThisTime = builder.insertData(tableDesc.describeResult,rule.getLastModifiedDateField(),fields,rowBuffer);
                    writtenThisTime = rowBuffer.size() - skippedThisTime;
                }
                catch(Exception e)
                {
                    debug.trace(e);
                    String errormsg = e.getMessage();
                    if(errormsg == null)
                        errormsg = e.toString();
                    monitor.reportMessage(LocalizeResource.getString("recover.data.insert.failed",tableDesc.describeResult.getName(),e.getMessage()),IDumpMonitor.MESSAGE_TYPE.error);
                }

                rowBuffer.clear();
                nBytesPending = 0;

                if(writtenThisTime > 0)
                {
                    nWritten += writtenThisTime;
                    monitor.copyData(sObjectName, nWritten);
                }
                if(skippedThisTime > 0)
                {
                    nSkipped += skippedThisTime;
                    monitor.skipData(sObjectName, nSkipped);
                }

                System.gc();
            }
            
            @Override
            public void addRow(int rowNumber, String[] data)
            {
                nRead++;

                rowBuffer.add(data);

                for(String s: data)
                {
                    if(null != s)
                        nBytesPending += s.length();
                }

                // Unlike extractTable, this variant sends a read count to the monitor for every
                // row received.
                monitor.readData(sObjectName,nRead);

                if(nBytesPending >= maxBytesToBuffer || monitor.isCancel() || rowBuffer.size() >= maxRowsToBuffer)
                    flush();

                if(monitor.isCancel())
                    cancel();
            }
            
            @Override
            public void finish()
            {
                flush();
            }
        }
        MyCallback callback = new MyCallback();
        
        monitor.startCopyData(sObjectName);
        while (true) {
            try
            {
                if(useBulkApi)
                    BulkOperations.doBulkQuery(bulkConnection,sObjectName,sql.toString(),callback);
                else
                    SObjectQueryHelper.findRows(session, sql.toString(),callback);
            }
            catch(SocketException e)
            {
                monitor.reportMessage(LocalizeResource.getString("connect.salesforce.lost",sObjectName,e.getMessage()),IDumpMonitor.MESSAGE_TYPE.error);
                session.reconnect();
                continue;
            }
            catch(Exception e)
            {
                String errormsg = e.getMessage();
                if(errormsg == null)
                {
                    if(e instanceof ApiFault)
                    {
                        ApiFault error = (ApiFault) e;
                        errormsg = error.getExceptionMessage();
                    } else {
                        errormsg = e.toString();
                    }
                }                
                monitor.reportMessage(LocalizeResource.getString("copy.data.read.failed",sObjectName,errormsg),IDumpMonitor.MESSAGE_TYPE.error);
                debug.trace(e);
            }
            break;
        }
        monitor.endCopyData(sObjectName, callback.nRead, callback.nSkipped, callback.nWritten);

        System.gc();
    }
    public void setMaxBytesToBuffer(int nBytes)
    {
        maxBytesToBuffer = nBytes;
    }

    public void setMaxRowsToBuffer(int nRows) { maxRowsToBuffer = nRows; }
    
    /**
     * Blank input is stored as null, so a value such as "   " means no date filter instead of
     * producing an empty condition.
     */
    public void setCopyRecordsSince(String copySince)
    {
        copyRecordsSince = copySince;
        if(null != copyRecordsSince && 0 == copyRecordsSince.trim().length())
            copyRecordsSince = null;
    }
    
    public void enableBulkApi(boolean enable) {
        useBulkApi = enable;
    }
    
    public void setExcludeSystemTables(boolean bExcl) { excludeSysTables = bExcl; }
    
    /**
     * With the flag off, it returns the cached list object itself, so callers that modify it
     * change the cache. With the flag on, non-updatable tables are dropped. A table whose lookup
     * throws is logged and kept.
     */
    public List<String> getAllTableNames(boolean bExcludeSysTables) throws ConnectionException
    {
        List<String> allTables = getAllTableNames();        
        if (!bExcludeSysTables)
            return allTables;
        else {
            List<String> newTableList = new ArrayList<String>();
            for (String table : allTables) {
                try {
                    if (bExcludeSysTables && !schemaAnalyzer.getTable(table).isUpdatable())
                        continue;
                } catch (ConnectionException ex) {
                    Logger.getLogger(ForceDumpManager.class.getName()).log(Level.SEVERE, null, ex);
                } catch (CustomException ex) {
                    Logger.getLogger(ForceDumpManager.class.getName()).log(Level.SEVERE, null, ex);
                }
                newTableList.add(table);
            } 
            return newTableList;
        }
    }
    
    /**
     * Collects usernames whose company name is present and is not "Salesforce.com", ignoring case.
     * A user whose fields fail to read is left out, and a CustomException is logged, returning
     * whatever was gathered so far.
     */
    public List<String> getAllUsers() throws ConnectionException
    {
        List<String> allUsers = new ArrayList<String>();        
        try {
            List<UserRecord> userRecords = new SObjectQueryHelper().getUserRecords(session);
            for (UserRecord user : userRecords) {
                String sCompany = null, sUser = null;
                try {
                    sCompany = user.getCompanyName();
                    sUser = user.getUsername();
                } catch (Exception e) {
                    debug.trace(e);
                }
                if (null != sUser && !sUser.isEmpty() && null != sCompany && sCompany.compareToIgnoreCase("Salesforce.com") != 0)
                    allUsers.add(sUser);
            }
        } catch (CustomException ex) {
            Logger.getLogger(ForceDumpManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        return allUsers;
    }
    
    /**
     * Calls describeGlobal only while the cache is empty; recoverySchema clears it so newly
     * deployed objects appear.
     */
    public List<String> getAllTableNames() throws ConnectionException
    {
        if(0 == allTableNames.size())
        {                
            DescribeGlobalResult describeGlobalResult = session.getBinding().describeGlobal();
            DescribeGlobalSObjectResult[] resultList = describeGlobalResult.getSobjects();
            for(DescribeGlobalSObjectResult result : resultList)
                allTableNames.add(result.getName());
        }
        return allTableNames;
    }
    
    /**
     * describeSObjects accepts up to 100 names per call, so 250 tables are described in three
     * calls of 100, 100 and 50.
     */
    private final int MAXIMUM_DESCRIPT_OBJECTS = 100;
    
    /**
     * Synchronized because extractor threads call this concurrently, and the first call fills the
     * shared map. The first call describes every table in the org, and later calls only read the
     * map. Lookups ignore case, and an unknown name throws CustomException.
     */
    private synchronized TableDescriptor getTableDescriptor(String name) throws ConnectionException, CustomException
    {        
        // An empty map is the "not loaded" signal, so everything is described on first use and
        // again after recoverySchema clears the map.
        if(tableDescriptionMap.isEmpty())
        {
            List<String> allTables = getAllTableNames();
            List<String> listTables = new ArrayList<String>();            
            for (String table : allTables) {
                listTables.add(table);
                if (listTables.size()>=MAXIMUM_DESCRIPT_OBJECTS) {
                    retrieveTableDescriptions(listTables);
                    listTables.clear();
                }
            }
            if (listTables.size() > 0)
                retrieveTableDescriptions(listTables);
        }

        if(!tableDescriptionMap.containsKey(name.toUpperCase()))
            throw new CustomException("Salesforce object "+name+" was not found");

        return tableDescriptionMap.get(name.toUpperCase());
    }
    
    private void retrieveTableDescriptions(List<String> retrieveTables) throws ConnectionException
    {
        DescribeSObjectResult[] describeSObjectResults = session.getBinding().describeSObjects(retrieveTables.toArray(new String[0]));
        for(DescribeSObjectResult result: describeSObjectResults)
        {
            final TableDescriptor tableDesc = new TableDescriptor(result);
            tableDescriptionMap.put(result.getName().toUpperCase(),tableDesc);
            debug.trace("getTableDescriptor for table:" + result.getName() 
                    + "  isActivatable:" + tableDesc.describeResult.isActivateable()
                    + "  isCreateable:" + tableDesc.describeResult.isCreateable()
                    + "  isCustom:" + tableDesc.describeResult.isCustom()
                    + "  isCustomSetting:" + tableDesc.describeResult.isCustomSetting()
                    + "  isDeprecatedAndHidden:" + tableDesc.describeResult.isDeprecatedAndHidden()
                    + "  isDeletable:" + tableDesc.describeResult.isDeletable()
                    + "  isFeedEnabled:" + tableDesc.describeResult.isFeedEnabled()
                    + "  isLayoutable:" + tableDesc.describeResult.isLayoutable()
                    + "  isMergeable:" + tableDesc.describeResult.isMergeable()
                    + "  isQueryable:" + tableDesc.describeResult.isQueryable()
                    + "  isReplicateable:" + tableDesc.describeResult.isReplicateable()
                    + "  isRetrieveable:" + tableDesc.describeResult.isRetrieveable()
                    + "  isSearchable:" + tableDesc.describeResult.isSearchable()
                    + "  isTriggerable:" + tableDesc.describeResult.isTriggerable()
                    + "  isUndeletable:" + tableDesc.describeResult.isUndeletable()
                    + "  isUpdateable:" + tableDesc.describeResult.isUpdateable()
            );
        }
    }

    /**
     * Pairs a table with the rule that selected it. byReference is true when the table was pulled
     * in as a referenced table rather than matched directly. The last-modified field drives the
     * incremental date filter during extraction.
     */
    public class TableRuleInstance
    {
        private ExtractionRuleset ruleSet;
        private ExtractionRuleset.TableRule tableRule;
        private boolean byReference;
        private Field lastModifiedDateField;
        private SchemaAnalyzer.Table table;

        TableRuleInstance(ExtractionRuleset ruleSet, ExtractionRuleset.TableRule tableRule, SchemaAnalyzer.Table table, boolean byReference)
        {
            this.ruleSet = ruleSet;
            this.tableRule = tableRule;
            this.byReference = byReference;
            this.table = table;
            // Any failure to find the field leaves it null, which turns off the date filter, so
            // the table is copied in full.
            try{
                this.lastModifiedDateField = session.getLastModifiedField(table.getName());
            } catch (Exception e) {
                this.lastModifiedDateField = null;
                debug.trace("No lastModifiedDate filed in table:" + table.getName() );
            }
        }
        
        public ExtractionRuleset getRuleSet() { return this.ruleSet; }
        public ExtractionRuleset.TableRule getTableRule() { return this.tableRule; }
        public String getTableName() { return table.getName(); }
        public boolean isByReference() { return this.byReference; }
        public Field getLastModifiedDateField() {return this.lastModifiedDateField; }
        public void setLastModifiedDateField(Field f) { this.lastModifiedDateField = f; }
        public SchemaAnalyzer.Table getTable() { return this.table; }
    }
    
    public class TableDescriptor
    {
        private DescribeSObjectResult describeResult;

        TableDescriptor(DescribeSObjectResult describeResult)
        {
            this.describeResult = describeResult;
        }
    }
    
    private boolean unreadable(String name)
    {
        // The match is exact and case-sensitive, unlike isUnWritable.
        return UnReadableTables.contains(name);
    }
    
    /**
     * Objects left out of extraction by calculateExtractionList.
     */
    private final List<String> UnReadableTables = Arrays.asList(
            "ContentDocumentLink",
            "UserRecordAccess",
            "IdeaComment",
            "ContentFolderMember",
            "CollaborationGroupRecord",
            "Vote"
            );
    
    /**
     * Objects left out of recovery by calculateRecoveryList, compared ignoring case.
     */
    private final List<String> UnWriteableTables = Arrays.asList(
            "ContentDocumentLink",
            "UserRecordAccess",
            "User",
            "UserRole",
            "Profile",
            "Organization",
            "Group",
            "Folder",
            "BusinessHours",
            "ApexClass",
            "ApexPage",
            "ApexComponent",
            "WebLink",
            "EmailTemplate",
            "OpportunityShare",
            "PermissionSet",
            "ObjectPermissions",
            "FieldPermissions",
            "IdeaComment",
            "ContentFolderMember",
            "CollaborationGroupRecord",
            "Vote"
            );

    
    /**
     * Walks the list from its end and returns the first table whose rule includes referenced
     * tables and which is not yet in scannedTables, marking it scanned. It returns null once all
     * such tables are scanned. recoveryData removes a table from scannedTables so that a later
     * call returns it again.
     */
    private TableRuleInstance findMarkedTable(List<TableRuleInstance> allTables)
    {
        TableRuleInstance findTable = null;
        for (ForceDumpManager.TableRuleInstance table : Reversed.reversed(allTables)) {
            if (table.getTableRule().isIncludeReferencedTables()) {
                if (scannedTables.contains(table))
                    continue;            
                scannedTables.add(table);
                findTable = table;
                break;
            }
        }
        return findTable;
    }
    
    
    private boolean isUnWritable(String name)
    {
        boolean result = false;
        for (String table : UnWriteableTables) {
            if (table.compareToIgnoreCase(name) == 0) {
                result = true;
                break;
            }
        }
        return result;
    }
    
    /**
     * Shared by findMarkedTable and recoveryData and never cleared here, so tables scanned in one
     * recovery run stay scanned in the next run on the same instance.
     */
    private List<TableRuleInstance> scannedTables = new ArrayList<TableRuleInstance>();

    /**
     * Depth-first walk over the tables that rootTable references. Each table is put at the front
     * while its own references are explored, then moved to the end, so it lands after everything
     * it references. Example with A to B and B to C: [B], then [C,B], then C moves to the end
     * giving [B,C], then B moves to the end giving [C,B]. Non-updatable tables are added to
     * excludedTables and are skipped from then on.
     */
    private void calculateTableReferences(SchemaAnalyzer.Table rootTable, List<SchemaAnalyzer.Table> refList, Set<String> excludedTables, IDumpMonitor monitor)
                    throws CustomException, ConnectionException
    {
        for(SchemaAnalyzer.Table refTable: rootTable.getTableReferences())
        {
            if (monitor.isCancel())
                break;
            else if (refList.contains(refTable) || excludedTables.contains(refTable.getName()))
                continue;
            else if (!schemaAnalyzer.getTable(refTable.getName()).isUpdatable()) {
                excludedTables.add(refTable.getName());
                continue;
            } else {
                // The table is already in refList during its own recursion, so a reference cycle
                // back to it hits the contains check instead of recursing forever.
                refList.add(0,refTable);
                calculateTableReferences(refTable,refList,excludedTables,monitor);
                refList.remove(refTable);
                refList.add(refTable);
            }
        }
    }

    /**
     * First gathers excluded tables: excluded by rule, unreadable, and non-updatable when
     * excludeSysTables is set. Then, for each included rule in order, every matching table is
     * added once. When the rule includes referenced tables, those come first in the order from
     * calculateTableReferences. The first rule to match a table is the one attached to it.
     */
    private List<TableRuleInstance> calculateExtractionList(ExtractionRuleset ruleSet, IDumpMonitor monitor) throws ConnectionException, CustomException
    {
        List<String> tableNames = getAllTableNames();
        Set<String> extractedTables = new HashSet<String>();
        List<TableRuleInstance> tableList = new ArrayList<TableRuleInstance>();
        Set<String> excludedTables = new HashSet<String>();
        
        for(String name: tableNames)
        {
            if(ruleSet.isTableExcluded(name))
                excludedTables.add(name);
            else if (excludeSysTables && !schemaAnalyzer.getTable(name).isUpdatable())
                excludedTables.add(name);
            else if (unreadable(name))
                excludedTables.add(name);
        }

        for(ExtractionRuleset.TableRule rule: ruleSet.getIncludedTableRules())
        {
            if (monitor.isCancel())
                break;
            debug.trace("Processing rule:"+rule.getRegexp()+" with include referenced="+rule.isIncludeReferencedTables());
            for(String name: tableNames)
            {
                debug.trace("Test table include or not:"+name);                
                final SchemaAnalyzer.Table table = schemaAnalyzer.getTable(name);
                if (monitor.isCancel())
                    break;
                else if (extractedTables.contains(name) || excludedTables.contains(name))
                    continue;
                else if(!rule.isMatch(name))
                    continue;
                
                if(!rule.isIncludeReferencedTables())
                {
                    tableList.add(new TableRuleInstance(ruleSet,rule,table,false));
                    debug.trace("Add table:"+name);
                    extractedTables.add(name);
                }
                else if(rule.isIncludeReferencedTables())
                {
                    List<SchemaAnalyzer.Table> refTables = new ArrayList<SchemaAnalyzer.Table>();
                    calculateTableReferences(table,refTables,excludedTables,monitor);
                    debug.trace("Going to add all referenced tables of table:"+name);
                    for(SchemaAnalyzer.Table refTable: refTables)
                    {
                        if(extractedTables.contains(refTable.getName())  || excludedTables.contains(name))
                            continue;
                        else {                            
                            tableList.add(new TableRuleInstance(ruleSet,rule,refTable,true));
                            debug.trace("Add table:"+refTable.getName());
                            extractedTables.add(refTable.getName());
                        }
                    }
                    if(!extractedTables.contains(name))
                    {
                        tableList.add(new TableRuleInstance(ruleSet,rule,table,false));
                        debug.trace("Add table:"+name);
                        extractedTables.add(name);
                    }
                }
            }
        }
        return tableList;
    }
                         
    /**
     * Builds the upload order with stricter exclusions than extraction: non-updatable tables, the
     * UnWriteableTables list, and, with excludeSysTables, non-custom tables. For each matching
     * table, its referenced tables come first. All of them are added when the rule includes
     * referenced tables. Otherwise only those selected by another rule are added, with that rule
     * attached. The matching table follows its references.
     */
    private List<TableRuleInstance> calculateRecoveryList(ExtractionRuleset ruleSet, IDumpMonitor monitor) throws ConnectionException, CustomException
    {
        List<String> tableNames = getAllTableNames();
        Set<String> addedTables = new HashSet<String>();
        List<TableRuleInstance> tableList = new ArrayList<TableRuleInstance>();
        Set<String> excludedTables = new HashSet<String>();
        
        // Tables some rule selects directly; when the matching rule does not include referenced
        // tables, only referenced tables in this set are added ahead of their parent.
        Set<String> includedTables = new HashSet<String>();
        
        for(String name: tableNames)
        {
            if(ruleSet.isTableExcluded(name))
                excludedTables.add(name);
            else if (!schemaAnalyzer.getTable(name).isUpdatable())
                excludedTables.add(name);
            else if (isUnWritable(name))
                excludedTables.add(name);
            else if (excludeSysTables && !schemaAnalyzer.getTable(name).isCustomTable())
                excludedTables.add(name);
            else if(ruleSet.isTableIncluded(name))
                includedTables.add(name);
        }
        
        if (debug.isTraceMode()) {
            debug.trace("Exclude table list:" + excludedTables.toString());
            debug.trace("Include table list:" + includedTables.toString());
        }

        for(ExtractionRuleset.TableRule rule: ruleSet.getIncludedTableRules())
        {
            if (monitor.isCancel())
                break;
            for(String name: tableNames)
            {
                if (monitor.isCancel())
                    break;
                else if (addedTables.contains(name) || excludedTables.contains(name))
                    continue;
                else if(!rule.isMatch(name))
                    continue;
                
                debug.trace("Table:"+name);                
                SchemaAnalyzer.Table table = schemaAnalyzer.getTable(name);

                List<SchemaAnalyzer.Table> refTables = new ArrayList<SchemaAnalyzer.Table>();
                calculateTableReferences(table,refTables,excludedTables,monitor);

                /* 
                Add all parent tables from root to leaf. 
                            */
                for (SchemaAnalyzer.Table refTable: refTables) 
                {
                    // A reference cycle can bring the root table back into refTables, so it is
                    // skipped here and added after its references below.
                    if(addedTables.contains(refTable.getName()) || excludedTables.contains(name) || refTable.getName().compareTo(table.getName()) == 0)
                        continue;
                    else if (rule.isIncludeReferencedTables()) {
                        debug.trace("Add reference table:" + refTable.getName());
                        tableList.add(new TableRuleInstance(ruleSet,rule,refTable,true));
                        addedTables.add(refTable.getName());
                    } else if (includedTables.contains(refTable.getName())) {
                        ExtractionRuleset.TableRule subrule = ruleSet.findRuleOfTable(refTable.getName());
                        if (null != subrule) {
                            debug.trace("Add already selected table:" + refTable.getName());
                            tableList.add(new TableRuleInstance(ruleSet,subrule,refTable,false));
                            addedTables.add(refTable.getName());
                        }
                    }
                }
                if(!addedTables.contains(name))
                {
                    debug.trace("Add parent table:" + name);
                    tableList.add(new TableRuleInstance(ruleSet,rule,table,false));
                    addedTables.add(name);
                } 
            }
        }
        if (debug.isTraceMode()) {
            debug.trace("GetRecoveryTableList return:");
            for (TableRuleInstance t : tableList) {
                debug.trace(t.getTableName());
            }
        }
        return tableList;
    }
    
    /**
     * Deploys the saved metadata for local tables that the rules select. It throws with the
     * deployer's message on failure. It then drops the table-name and describe caches and rebuilds
     * schemaAnalyzer, so later lookups see the deployed objects.
     */
    public void recoverySchema(ExtractionRuleset rules, IDumpMonitor monitor) throws ConnectionException, CustomException, InterruptedException, SQLException, IOException
    {
        monitor.reportMessage(LocalizeResource.getString("recover.schema.start"));

        monitor.reportMessage(LocalizeResource.getString("copy.schema.metadata"));

        // the kept objects that the rules take: an object deleted in Salesforce is not in its recovery list
        List<String> objectList = new ArrayList<String>();
        for(IDatabaseBuilder.TableItem item : builder.getTableList())
        {
            if (rules.isTableIncluded(item.tableName) && !rules.isTableExcluded(item.tableName))
                objectList.add(item.tableName);
        }
        FileBasedDeployAndRetrieve deployer = new FileBasedDeployAndRetrieve();
        deployer.setConnection(metadataConnection);
        if(!deployer.deploy(builder.loadSchema(objectList)))
            throw new CustomException(deployer.getErrorMessage());
        // the deployed objects are new
        allTableNames.clear();
        tableDescriptionMap.clear();
        schemaAnalyzer = new SchemaAnalyzer(session);

        if(monitor.isCancel())
            monitor.reportMessage(LocalizeResource.getString("copy.schema.cancel"));
        else
            monitor.reportMessage(LocalizeResource.getString("copy.schema.finish"));

        System.gc();
    }
    
    // Restores each local table that the rules take into FOLDER/<table>.csv, and with schema the kept metadata zip
    public void recoveryCSV(ExtractionRuleset ruleSet, IDumpMonitor monitor, String folder, boolean withSchema) throws SQLException, CustomException, IOException
    {
        // One CSV per table, with column labels as the header. Date and time values are written in
        // Salesforce string formats, and everything else as getString text. A cancel stops between
        // tables or between rows, and a partly written file is kept.
        monitor.startTables();
        File dir = new File(folder);
        dir.mkdirs();
        // Requires a JDBCDatabaseBuilder; any other builder type fails this cast.
        JDBCDatabaseBuilder jdbc = (JDBCDatabaseBuilder)builder;
        for (IDatabaseBuilder.TableItem item : builder.getTableList()) {
            if (monitor.isCancel())
                break;
            if (!ruleSet.isTableIncluded(item.tableName) || ruleSet.isTableExcluded(item.tableName))
                continue;
            monitor.startCopyData(item.tableName);
            int rows = 0;
            Statement stmt = jdbc.getConnection().createStatement();
            CSVWriter writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(new File(dir, item.tableName + ".csv")), "UTF-8"), ',');
            try {
                // getExportedName maps the Salesforce table name to the name used in the local
                // database.
                ResultSet result = stmt.executeQuery("SELECT * FROM " + jdbc.getExportedName(item.tableName));
                ResultSetMetaData metadata = result.getMetaData();
                String[] line = new String[metadata.getColumnCount()];
                for (int col = 1; col <= line.length; col++)
                    line[col - 1] = metadata.getColumnLabel(col);
                writer.writeNext(line);
                while (result.next() && !monitor.isCancel()) {
                    for (int col = 1; col <= line.length; col++) {
                        Object value = result.getObject(col);
                        if (value instanceof Timestamp)
                            line[col - 1] = JDBCDatabaseBuilder.timestampToSfdcDateTime((Timestamp)value);
                        else if (value instanceof Date)
                            line[col - 1] = JDBCDatabaseBuilder.dateToSfdcDate((Date)value);
                        else if (value instanceof Time)
                            line[col - 1] = JDBCDatabaseBuilder.timeToSfdcDate((Time)value);
                        else
                            line[col - 1] = result.getString(col);
                    }
                    writer.writeNext(line);
                    rows++;
                }
            } finally {
                writer.close();
                stmt.close();
            }
            monitor.endCopyData(item.tableName, rows, 0, rows);
        }
        if (withSchema) {
            // The schema zip is written only when the builder returns stored schema bytes.
            byte[] schema = builder.loadSchema(null);
            if (null != schema)
                Files.write(new File(dir, "schema.zip").toPath(), schema);
        }
        monitor.endTables();
        monitor.reportMessage(LocalizeResource.getString("copy.data.finish"), IDumpMonitor.MESSAGE_TYPE.information);
    }
    
    /**
     * Restores local data to the org. It orders tables, keeps those present locally, and
     * optionally spreads record selection along references. With OVERWRITE or CLEAN it first
     * empties the online tables, and with anything but CLEAN it then uploads each table and
     * finishes relationship fixing. It returns false when cancelled.
     */
    public boolean recoveryData(ExtractionRuleset ruleSet, IDumpMonitor monitor, int recoveryOptions) throws ConnectionException, CustomException, AsyncApiException, SQLException, ServiceException
    {
        boolean bOverwrite =  (recoveryOptions == CONSTANTS.RECOVERY_OPTION_OVERWRITE || recoveryOptions == CONSTANTS.RECOVERY_OPTION_CLEAN);
        monitor.startTables();
        
        monitor.reportMessage(LocalizeResource.getString("recover.data.order"));
        List<ForceDumpManager.TableRuleInstance> tables = calculateRecoveryList(ruleSet, monitor);
        List<ForceDumpManager.TableRuleInstance> recoveryTables = new ArrayList<ForceDumpManager.TableRuleInstance>();
        for (ForceDumpManager.TableRuleInstance table : tables) {
            if (builder.isTableExists(table.getTableName()))
                recoveryTables.add(table);
        }
        // Repeats until no table with an include-referenced rule is left unscanned. For each
        // reference field whose target is also being restored, the builder selects the related
        // records. When that selects anything, the target leaves scannedTables, so its own
        // references get processed in a later pass.
        if (getRecoveryRelationship()) {
            ForceDumpManager.TableRuleInstance parentTable = null;
            while (null != (parentTable = findMarkedTable(recoveryTables))) {               
                List<Field> referenceFields = parentTable.getTable().getFieldsWithReference();
                for (Field column : referenceFields) {
                    SchemaAnalyzer.Table refTable = parentTable.getTable().getReferenceTable(column);
                    boolean bRecovered = false;
                    for (ForceDumpManager.TableRuleInstance table : recoveryTables)
                        bRecovered |= table.getTable() == refTable;
                    if (bRecovered) {
                        // The last argument is true only for a table matched directly by a rule,
                        // not partially selected, and with no explicit record selection in the
                        // builder.
                        if (builder.SelectRelatedRecords(parentTable.getTableName(), column.getName(), refTable, !parentTable.isByReference() && !parentTable.getTableRule().isPartialSelected() && 0 == builder.getSelectRecords(parentTable.getTableName()))) {
                            for (ForceDumpManager.TableRuleInstance tableRule : scannedTables) {
                                if (tableRule.getTableName().compareTo(refTable.getName()) == 0) {
                                    scannedTables.remove(tableRule);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        
        if(useBulkApi && bulkConnection == null)
            bulkConnection = BulkOperations.getBulkConnection(session);
        
        if (monitor.isCancel()) 
            return false;
        else if (bOverwrite) {
            debug.trace("Delete all data from tables.");
            monitor.reportMessage("Delete data from Salesforce website...");
            // Runs in reverse upload order, so tables that reference others are emptied before the
            // tables they point at; a failure on one table is reported and the next is tried.
            for (TableRuleInstance table : Reversed.reversed(recoveryTables)) {
                try {
                    // When resuming, only tables with status NONE are emptied, which keeps data
                    // that an earlier run already uploaded.
                    if (!bResumable || tableStatus.get(table.getTableName()).getStatus() == RecoveryStatus.RECOVERY_STATUS.NONE)
                    deleteAllFromForce(table.getTableName());
                } catch (Exception e) {
                    debug.trace(e);
                    String errormsg = e.getMessage();
                    if(errormsg == null)
                    {
                        if(e instanceof ApiFault)
                        {
                            ApiFault error = (ApiFault) e;
                            errormsg = error.getExceptionMessage();
                        } else {
                            errormsg = e.toString();
                        }
                    }
                    monitor.reportMessage(LocalizeResource.getString("copy.data.delete",table.getTableName(),errormsg),IDumpMonitor.MESSAGE_TYPE.error);
                }
            }            
        } 
        
        if (recoveryOptions == CONSTANTS.RECOVERY_OPTION_CLEAN)
            return true;
        else {
            monitor.reportMessage("Start to recovery tables...");

            bulkUploader = new BulkUploader(monitor);
            soapUploader = new SoapUploader(monitor);
            nTotalTables = recoveryTables.size();
            finishedTables = new ArrayList<String>();

            for (TableRuleInstance table: recoveryTables) {
                if (monitor.isCancel())
                    break;
                try {
                    if (!builder.isTableExists(table.getTableName()))
                        monitor.reportMessage(LocalizeResource.getString("recover.not.exist",table.getTableName()));
                    else {
                        // Per-table failures are reported by the inner recoveryData itself, so one
                        // bad table does not stop the loop.
                        recoveryData(table,monitor);
                    }
                } catch (Exception e) {
                    debug.trace(e);
                    String errormsg = e.getMessage();
                    if(errormsg == null)
                    {
                        if(e instanceof ApiFault)
                        {
                            ApiFault error = (ApiFault) e;
                            errormsg = error.getExceptionMessage();
                        } else {
                            errormsg = e.toString();
                        }
                    }
                    monitor.reportMessage(LocalizeResource.getString("copy.data.failed",table.getTableName(),errormsg),IDumpMonitor.MESSAGE_TYPE.error);
                }
                // Added even after a failure, so progress counts every attempted table and it gets
                // FINISHED status below.
                finishedTables.add(table.getTableName());
                monitor.reportMessage("Tables: " + nTotalTables + ", " + finishedTables.size(), IDumpMonitor.MESSAGE_TYPE.progress);
            }
            
            if (bRecoveryRelationship && !monitor.isCancel()) {
                // Runs after all tables are uploaded, so references to tables that came later in
                // the order can now be mapped. It then marks each attempted table FINISHED, which
                // needs a tableStatus entry for each of them.
                resolveRelationships(monitor);
                for (String table : finishedTables)
                    updateTableStatus(table, RecoveryStatus.RECOVERY_STATUS.FINISHED, CONSTANTS.SELECT_STATUS_UNSELECTED, tableStatus.get(table).getRowCount(), monitor);
            }

            builder.AfterRecovery();
            
            if(monitor.isCancel()) {
                monitor.reportMessage(LocalizeResource.getString("copy.data.cancel"), IDumpMonitor.MESSAGE_TYPE.information);
                return false;
            } 
        }
        monitor.reportMessage(LocalizeResource.getString("copy.data.finish"), IDumpMonitor.MESSAGE_TYPE.information);
        return true;
    }
    
    /**
     * Reads every Id of the table with one SOAP query, then deletes those records through
     * SObjectDeleteHelper.
     */
    private void deleteAllFromForce(String table) throws ConnectionException, CustomException
    {
        SObjectDeleteHelper forceDelete = new SObjectDeleteHelper();
        String sql = "SELECT Id FROM " + table;
        List<String[]> allRow = SObjectQueryHelper.runQuery2(session,sql);
        List<String> IDs = new ArrayList<String>();
        for (String[] row : allRow ) {
            IDs.add(row[0]);
        }
        forceDelete.delete(session, IDs); 
    }
        
    /**
     * Uploads one local table through the chosen uploader. It skips tables that are not updatable,
     * listed as no-export, or already uploaded in a resumable run. Tables with a local record
     * selection are joined to it. With relationship recovery, an interrupted upload resumes by
     * skipping the rows already counted. Any exception is reported here and not passed on.
     */
    private void recoveryData(TableRuleInstance rule, IDumpMonitor monitor) throws ConnectionException, CustomException
    {
        final TableDescriptor tableDesc = getTableDescriptor(rule.getTableName());
                            
        if(noExportTables.contains(rule.getTableName().toUpperCase()) || !tableDesc.describeResult.isUpdateable()) {
            monitor.startCopyData(rule.getTableName());
            monitor.reportMessage(LocalizeResource.getString("recover.not.updatable", rule.getTableName()), IDumpMonitor.MESSAGE_TYPE.warning);
            monitor.endCopyData(rule.getTableName(), 0, 0, 0);
            return;            
        }  else if (bResumable && (tableStatus.get(rule.getTableName()).getStatus() == RecoveryStatus.RECOVERY_STATUS.UPLOADED || tableStatus.get(rule.getTableName()).getStatus() == RecoveryStatus.RECOVERY_STATUS.FINISHED)) {
            monitor.reportMessage(rule.getTableName() + " already uploaded. Skip...");
            return;
        }

        // This changes the shared rule object, so the table is treated as partially selected from
        // here on.
        if (rule.tableRule.isPartialSelected() == false && builder.getSelectRecords(rule.getTableName()) > 0)
            rule.tableRule.setPartialSelect(true);
        AbstractUploader uploader;
        // A failure to create the Bulk job in initialize switches this table to SOAP; other tables
        // still start with the uploader chosen here.
        if (useBulkApi) 
            uploader = bulkUploader;
        else
            uploader = soapUploader;
        
        monitor.startCopyData(rule.getTableName());    
        try {
            monitor.reportMessage(LocalizeResource.getString("recover.data.retrieve"));
            ResultSet result = null;
            if (builder instanceof JDBCDatabaseBuilder) {
                JDBCDatabaseBuilder jdbc = (JDBCDatabaseBuilder)builder;
                String sql = "SELECT s.* from " + jdbc.getExportedName(rule.getTableName()) + " as s ";
                if(rule.tableRule.isPartialSelected())
                    sql += " ,WELVAZA$SELECTED as c ";
                // The persisted status from the builder decides the resume point, not the
                // in-memory tableStatus map.
                if (bRecoveryRelationship) {
                    RecoveryStatus tableStatus = builder.getTableStatus(rule.getTableName());
                    // Statuses are compared by enum order, so UPLOADED and anything declared after
                    // it counts as done.
                    if (tableStatus.getStatus().compareTo(RecoveryStatus.RECOVERY_STATUS.UPLOADED) >= 0) {
                        debug.trace("The table already uploaded before. Skipped.");
                        monitor.reportMessage(LocalizeResource.getString("recover.table.skip.uploaded", rule.getTableName()));
                        return;
                    } else if (tableStatus.getStatus() == RecoveryStatus.RECOVERY_STATUS.PROCESSING)
                        sql =  sql.replace("SELECT s.*", "SELECT SKIP " + tableStatus.getRowCount() + " s.*");
                    else if (tableStatus.getStatus() == RecoveryStatus.RECOVERY_STATUS.STARTED) {
                        // do nothing.
                    } else
                        updateTableStatus(rule.getTableName(), RecoveryStatus.RECOVERY_STATUS.STARTED, rule.isByReference()? CONSTANTS.SELECT_STATUS_PARTIALSELECTED:(rule.getTableRule().isPartialSelected()?CONSTANTS.SELECT_STATUS_PARTIALSELECTED:CONSTANTS.SELECT_STATUS_SELECTED), 0, monitor);
                }
                
                if(rule.tableRule.isPartialSelected())
                    sql += " where c.tableName = '" + rule.getTableName() + "' and c.recordID = s." + jdbc.getExportedName("Id");        
                Statement stmt = null;
                Connection connection = jdbc.getConnection();
                try {
                    // Only an AsyncApiException from the BulkUploader leads to a retry with
                    // soapUploader; the same exception from SOAP is rethrown.
                    for (;;) {
                        try {
                            uploader.initialize(rule.getTableName());
                            break;
                        } catch (AsyncApiException e) {
                            if (uploader instanceof BulkUploader) {
                                debug.trace("Upload with Bulk API failed. Try Soap API now...");
                                uploader = soapUploader;
                            } else
                                throw e;
                        }
                    }
                    debug.trace("Initialize uploader finished.");
                    stmt = connection.createStatement();
                    debug.trace(sql);
                    result = stmt.executeQuery(sql);
                    monitor.reportMessage(LocalizeResource.getString("recover.data.insert"));
                    try {
                        while(result.next() && !monitor.isCancel())                 
                            uploader.upload(result.getString("Id"), result);
                    } finally {
                        // close runs even when reading stops through a cancel or an exception, so
                        // buffered rows get their chance to be sent and the Bulk job is finished.
                        uploader.close();
                    }
                    if (uploader.getErrors() > 0)
                        monitor.reportMessage(LocalizeResource.getString("copy.result.withErrors", rule.getTableName(), Integer.toString(uploader.getReaded()),
                                Integer.toString(uploader.getWritten()), Integer.toString(uploader.getErrors())), IDumpMonitor.MESSAGE_TYPE.error);
                    else
                        monitor.reportMessage(LocalizeResource.getString("copy.result.succeed", rule.getTableName(), Integer.toString(uploader.getReaded()), Integer.toString(uploader.getWritten())),
                                              IDumpMonitor.MESSAGE_TYPE.information);
                    // The table is marked UPLOADED, with the rows read as its count, only when the
                    // run was not cancelled, so a cancelled table is resumed next time.
                    if (bRecoveryRelationship && !monitor.isCancel())
                        updateTableStatus(rule.getTableName(), RecoveryStatus.RECOVERY_STATUS.UPLOADED, CONSTANTS.SELECT_STATUS_UNSPECFIED, uploader.getReaded(), monitor);
                    monitor.endCopyData(rule.getTableName(), uploader.getReaded(), uploader.getErrors(), uploader.getWritten());                        
                } finally {
                    if(null != result)
                        result.close();
                    if(null != stmt)
                        stmt.close();
                }
            } else
                throw new CustomException("Current implement of getRowData() only supported by JDBC Database Builder.");
        } catch (Exception e) {
            String errormsg = e.getMessage();
            if(errormsg == null)
            {
                if(e instanceof ApiFault)
                {
                    ApiFault error = (ApiFault) e;
                    errormsg = error.getExceptionMessage();
                } else {
                    errormsg = e.toString();
                }
            }
            monitor.reportMessage(LocalizeResource.getString("recover.data.failed",rule.getTableName()) + " exception: " + errormsg,IDumpMonitor.MESSAGE_TYPE.error);
            debug.trace(e);
        }
        System.gc();
    }
       
    /**
     * Loads each local table's persisted recovery status into tableStatus, treating blank status
     * as NONE. A stored status string must name a RECOVERY_STATUS constant, or valueOf throws
     * IllegalArgumentException. Resumable recovery needs this call first.
     */
    public void initializeTableStatus() throws SQLException
    {
        List<IDatabaseBuilder.TableItem> tableList = builder.getTableList();
        tableStatus.clear();
        for (IDatabaseBuilder.TableItem table : tableList) {
            RecoveryStatus status = new RecoveryStatus();
            if (null != table.status && !table.status.isEmpty())
                status.setStatus(RecoveryStatus.RECOVERY_STATUS.valueOf(table.status));
            else
                status.setStatus(RecoveryStatus.RECOVERY_STATUS.NONE);
            status.setSelected(table.selected);
            status.setRowCount(table.uploaded);
            tableStatus.put(table.tableName, status);
        }
    }
    
    private void extractSchema(TableRuleInstance rule, IDumpMonitor monitor) throws ConnectionException, CustomException, SQLException, IOException
    {
        final String sObjectName = rule.getTableName();
        
        final TableDescriptor tableDesc = getTableDescriptor(sObjectName);

        // A newly created table has its last-modified field cleared, so the data step copies it in
        // full instead of filtering by the last backup time.
        if (builder.isTableNew(tableDesc.describeResult)) {             // table not found in database
            rule.setLastModifiedDateField(null);
            monitor.createTable(sObjectName);
            builder.createTable(tableDesc.describeResult);                    
        } else {
            monitor.skipTable(sObjectName);
        }
        
        System.gc();
    }
    
    /**
     * Computes the extraction order if needed, then retrieves metadata for the custom objects in
     * it and saves it through the builder. After that it creates any missing local tables. A
     * failure on one table is reported, and the loop continues with the next.
     */
    public void extractSchema(ExtractionRuleset ruleSet, IDumpMonitor monitor) throws ConnectionException, CustomException, InterruptedException, SQLException
    {
        monitor.startSchema();
        
        if (tables == null) {
            monitor.reportMessage(LocalizeResource.getString("copy.schema.order"));
            tables = calculateExtractionList(ruleSet, monitor);
        }

        monitor.reportMessage(LocalizeResource.getString("copy.schema.metadata"));

        // listMetadata returns only CustomObject names, so standard objects are left out of the
        // metadata retrieve but still get local tables below.
        List<String> objectList = listMetadata();
        List<String> retrieveList = new ArrayList<String>();
        for(TableRuleInstance rule: tables)
        {
            if (objectList.contains(rule.getTableName())) {
                debug.trace("Include schema of table:" + rule.getTableName());
                retrieveList.add(rule.getTableName());
            } else
                debug.trace("Exclude schema of table:" + rule.getTableName());
        }
        FileBasedDeployAndRetrieve retriever = new FileBasedDeployAndRetrieve();
        retriever.setConnection(metadataConnection);
        builder.saveSchema(retriever.retrieve(retrieveList));
        
        monitor.reportMessage(LocalizeResource.getString("copy.schema.start"));
        for(TableRuleInstance rule: tables)
        {
            if(monitor.isCancel())
                break;
            try{
                extractSchema(rule, monitor);
            } catch (Exception e) {
                String errormsg = e.getMessage();
                if(errormsg == null)
                {
                    if(e instanceof ApiFault)
                    {
                        ApiFault error = (ApiFault) e;
                        errormsg = error.getExceptionMessage();
                    } else {
                        errormsg = e.toString();
                    }
                }
                debug.trace(e);                
                monitor.reportMessage(LocalizeResource.getString("copy.schema.create.failed",rule.getTableName(),errormsg),IDumpMonitor.MESSAGE_TYPE.error);
            }
        }
        monitor.endSchema();
        if(monitor.isCancel())
            monitor.reportMessage(LocalizeResource.getString("copy.schema.cancel"));
        else
            monitor.reportMessage(LocalizeResource.getString("copy.schema.finish"));
        System.gc();
    }
    
    /**
     * Copies records for every table in the extraction order. In an existing database, local rows
     * deleted online are removed first. Extractors then run in parallel and are waited for, and
     * when the run was not cancelled the start time is saved as the last backup time for the
     * tables that succeeded.
     */
    public void extractData(ExtractionRuleset ruleSet, IDumpMonitor monitor, boolean isNewDB) throws ConnectionException, CustomException, AsyncApiException, InterruptedException, SQLException, SAXException, ParserConfigurationException, IOException
    {
        monitor.startTables();
        
        // Server time is taken before any reading, so records modified while the run is in
        // progress are picked up by the next incremental run.
        Calendar salesforceTime = session.getBinding().getServerTimestamp().getTimestamp();
        salesforceTime.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String startTime = DatatypeConverter.printDateTime(salesforceTime);
    
        if (tables == null) {
            monitor.reportMessage(LocalizeResource.getString("copy.data.order"));
            tables = calculateExtractionList(ruleSet, monitor);
        }
        
        // Walks the order in reverse, so tables that reference others lose their stale rows before
        // the tables they point at; failures are reported per table and the run continues.
        if(!isNewDB) {
            for (TableRuleInstance table: Reversed.reversed(tables)) {
                try {
                    deleteFromDB(table.getTableName());
                } catch (Exception e) {
                    debug.trace(e);
                    String errormsg = e.getMessage();
                    if(errormsg == null)
                        errormsg = e.toString();
                    monitor.reportMessage(LocalizeResource.getString("copy.data.delete",table.getTableName(),errormsg),IDumpMonitor.MESSAGE_TYPE.error);
                }
            }
        }
        
        if(useBulkApi && bulkConnection == null)
            bulkConnection = BulkOperations.getBulkConnection(session);
        
        nTotalTables = tables.size();
        // Without an explicit since value, the builder's last backup time for these tables makes
        // this run incremental; with no stored time it stays a full copy.
        if (copyRecordsSince == null) {
            List<String> listTables = new ArrayList<String>();
            for (TableRuleInstance table : tables) {
                listTables.add(table.getTableName());
            }            
            String lastBackupTime = builder.LoadLastBackupTime(listTables);            
            if (lastBackupTime != null)
                copyRecordsSince = lastBackupTime;
        }
        extractors = new ArrayList<AbstractExtractor>();
        finishedTables = new ArrayList<String>();
        // Extractor threads add to failedTables concurrently, so it is a synchronized list;
        // finishedTables is changed only by this thread in CheckExtractors.
        failedTables = Collections.synchronizedList(new ArrayList<String>());
        try {
            for (TableRuleInstance table: tables) {
                
                // Waits, polling once a second, until a pool slot is free or a cancel arrives.
                while (!monitor.isCancel() &&  extractors.size() >= maxExtractThread) {
                    Thread.sleep(1000);                       
                    debug.trace("ExtractData: Waiting for a space in pool... size of extractors = " + extractors.size());
                    CheckExtractors(monitor);
                }
                if (monitor.isCancel())
                    break;
                debug.trace("ExtractData: Going to add a new extractor in pool for table:" + table.getTableName());
                AbstractExtractor newExtractor = new AbstractExtractor(table, monitor);
                extractors.add(newExtractor);
                newExtractor.start();                   
            }
            
            debug.trace("ExtractData: All tables added in.");
            
            while (!monitor.isCancel() && extractors.size() > 0) {
                Thread.sleep(1000);                       
                debug.trace("ExtractData: Waiting for all extractors finish. size = " + extractors.size());
                CheckExtractors(monitor);
            }
        } finally {
            // The finally block stops extractors still running after a cancel or an exception.
            StopExtractors();
        }
        
        builder.AfterExtractData();
        
        monitor.endTables();
        if(monitor.isCancel()) {
            monitor.reportMessage(LocalizeResource.getString("copy.data.cancel"),IDumpMonitor.MESSAGE_TYPE.information);
        } else {
            monitor.reportMessage(LocalizeResource.getString("copy.data.finish"),IDumpMonitor.MESSAGE_TYPE.information);
            // The backup time is saved only for tables that completed without a read or write
            // failure, so failed tables are copied again from their older time next run.
            finishedTables.removeAll(failedTables);
            builder.SaveLastBackupTime(startTime, finishedTables);
        }        
    }

    /**
     * Lists the full names of all CustomObject metadata at the API version in CONSTANTS, returning
     * an empty list when the call returns null.
     */
    public List<String> listMetadata() throws ConnectionException
    {
        debug.trace("List metadata...");
        
        List<String> result = new ArrayList<String>();
        ListMetadataQuery query = new ListMetadataQuery();
        query.setType("CustomObject");
        
        double asOfVersion = Double.parseDouble(CONSTANTS.API_VERSION);
        FileProperties[] lmr = metadataConnection.listMetadata(
                new ListMetadataQuery[] { query }, asOfVersion);
        if (lmr != null) {
            for (FileProperties n : lmr) {
                debug.trace("Full name="+n.getFullName()+"    FileName="+n.getFileName());
                result.add(n.getFullName());
            }
        }
        return result;
    }
    
    /**
     * Updates or creates the in-memory status entry, then persists it through the builder and
     * shows it in the monitor. Passing SELECT_STATUS_UNSPECFIED keeps the previous selection
     * value, while status and row count are always replaced.
     */
    private void updateTableStatus(String tableName, RecoveryStatus.RECOVERY_STATUS status, int sel, int rows, IDumpMonitor monitor)
    {
        RecoveryStatus currentStatus = tableStatus.get(tableName);
        if (null == currentStatus) {
            currentStatus = new RecoveryStatus();
            tableStatus.put(tableName, currentStatus);
        }
        currentStatus.setStatus(status);
        if (sel != CONSTANTS.SELECT_STATUS_UNSPECFIED)
            currentStatus.setSelected(sel);
        currentStatus.setRowCount(rows);
        builder.updateStatus(tableName, currentStatus);
        monitor.updateStatus(tableName, currentStatus);
    }    
}
