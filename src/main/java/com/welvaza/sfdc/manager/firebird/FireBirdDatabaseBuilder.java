/*
 * Builds and maintains a Firebird database that holds exported records whose table layouts come
 * from partner SOAP describe results. getColumnDefines maps each describe field to a Firebird
 * column type and estimates its byte size. adjustRecordLength then turns the largest varchar
 * columns into text BLOBs until the estimate fits, and GenerateCreateTableStatement joins the
 * columns into a CREATE TABLE statement. createTable stores that exact statement in a metadata
 * table, and isTableNew later compares it against a freshly generated one. Names of 31 or more
 * characters are shortened through a static map that BeforeExtractData, AfterExtractData and
 * BeforeRecovery load and save. Further $-prefixed helper tables track recovery status, ID
 * remapping, unresolved references and record selection; most recovery bookkeeping goes through a
 * second connection.
 */
package com.welvaza.sfdc.manager.firebird;

import com.welvaza.sfdc.manager.IDatabaseBuilder;
import com.welvaza.sfdc.manager.SchemaAnalyzer;
import com.welvaza.sfdc.manager.ansi.JDBCDatabaseBuilder;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import user.CONSTANTS;
import user.CustomException;
import user.RecoveryStatus;
import user.ResumableStatus;
import user.debug;

/**
 * Firebird flavour of the JDBC builder: it overrides the type names, catalog queries and
 * helper-table handling that the parent leaves open, and adds the long-name mapping and row-size
 * adjustment.
 */
public class FireBirdDatabaseBuilder extends JDBCDatabaseBuilder
{
    /**
     * Primary connection returned by getConnection; DDL, the metadata table, the table list and
     * the selection methods all run on it.
     */
    private Connection          connection;

    /**
     * Varchar cap used by getStringType and getStringLength: width 128 gives VARCHAR(128), width
     * 129 gives the text BLOB type.
     */
    private static final int MAX_VARCHAR                      = 128;
    /**
     * Digit-width cut-offs for integers: up to 9 digits is INTEGER and 10 to 18 is BIGINT;
     * getIntType maps anything wider to DOUBLE PRECISION.
     */
    private static final int MAX_INTEGER_WIDTH                = 9;
    private static final int MAX_BIG_INTEGER_WIDTH            = 18;
    /**
     * Precision cut-offs for scaled decimals: the size estimate is 4 bytes up to precision 9 and 8
     * bytes above; getDecimalType switches to DOUBLE PRECISION past 18.
     */
    private static final int MAX_SMALL_DECIMAL_PRECISION      = 9;
    private static final int MAX_DECIMAL_PRECISION            = 18;

    /**
     * Second connection, opened only by the string constructor and reopened by reset. SaveIDMap,
     * getNewID, saveUnresolvedRelations, updateStatus, getTableStatus, getResumableStatus and
     * getFieldValueString use it and return early when it is null.
     */
    private Connection          connection2;
    
    /**
     * The result is stored verbatim in the metadata table and compared character by character in
     * isTableNew, so any change to the text produced here makes every existing table look changed
     * on the next run.
     */
    private String GenerateCreateTableStatement(DescribeSObjectResult sfdcTable) throws CustomException
    {
        List<String> columnDefs = getColumnDefines(sfdcTable);
        StringBuilder sql = new StringBuilder();
        
        // The table name goes through getExportedName while the columns come from
        // getColumnDefines. By this point those columns are already resized by adjustRecordLength.
        sql.append("CREATE TABLE ").append(getExportedName(sfdcTable.getName())).append("(");
        for(int n=0; n<columnDefs.size(); n++)
        {
            // A comma is written before every definition except the first, so two columns give
            // "CREATE TABLE T(a ...,b ...);".
            sql.append(n>0? ",": "").append(columnDefs.get(n));
        }
        sql.append(");");
            
        return sql.toString();
    }
    
    /**
     * Column description used by sameStructure. Items are ordered by fieldName alone, so two lists
     * sorted with Collections.sort can be compared position by position.
     */
    public static class FieldItem implements Comparable
    {
        public String fieldName;
        public String fieldType;
        public int fieldLength;
        public int fieldPrecision;
        public int fieldScale;
        public boolean isNillable;
        public boolean isUnique;

        @Override
        public int compareTo(Object obj)
        {
            // The raw Comparable cast throws ClassCastException for any other type, and a null
            // fieldName on either side throws NullPointerException.
            FieldItem item = (FieldItem)obj;
            return this.fieldName.compareTo(item.fieldName);
        }        
    }    

    /**
     * Stays null when the builder wraps an existing Connection; getNewBuilder and reset depend on
     * it being set.
     */
    private String connectString = null;
    private final Properties DB_INFO;
    
    /**
     * Wraps a connection supplied by the caller. No connect string or second connection is set, so
     * getNewBuilder returns null and the methods that use the second connection return early.
     */
    public FireBirdDatabaseBuilder(Connection conn) throws ParserConfigurationException, SAXException, IOException
    {
        connection = conn;
        DB_INFO = null;
    }
    
    /**
     * Opens two independent connections with the same URL and properties. The recovery bookkeeping
     * therefore runs on a session separate from the DDL and bulk work.
     */
    public FireBirdDatabaseBuilder(String connString, Properties dbinfo) throws SQLException, CustomException, SAXException, ParserConfigurationException, IOException
    {
        connectString = connString;
        DB_INFO = dbinfo;
        connection = DriverManager.getConnection(connectString, dbinfo);
        if(null == connection)
            throw new CustomException("Firebird Database: getConnection failed.");
        connection2 = DriverManager.getConnection(connectString, dbinfo);
        // With auto-commit on, each statement commits on its own; no method here calls commit, so
        // turning this off would leave every change uncommitted.
        connection.setAutoCommit(true);
        connection2.setAutoCommit(true);
    }
    
    @Override
    public IDatabaseBuilder getNewBuilder() throws SQLException, CustomException, SAXException, ParserConfigurationException, IOException
    {
        // The new builder is made through the Connection constructor, so it wraps one fresh
        // connection and has no connect string or second connection of its own.
        if(connectString != null)
        {
            return new FireBirdDatabaseBuilder(DriverManager.getConnection(connectString, DB_INFO));
        }
        else
            return null;
    }

    @Override
    protected int getMaxVarcharLength()
    {
        return MAX_VARCHAR;
    }

    @Override
    protected String getDecimalType(int width, int scale)
    {
        // A scale of 0 is treated as an integer: precision 12 with scale 0 gives BIGINT, 12 with
        // scale 2 gives DECIMAL(12,2), and 20 with scale 2 gives DOUBLE PRECISION.
        if(0 == scale)
        {
            return getIntType(width);
        }
        else
        {
            return width <= MAX_DECIMAL_PRECISION ? ("DECIMAL(" + width + "," + scale + ")"):"DOUBLE PRECISION";
        }
    }
    
    /**
     * Byte estimate for the same cases getDecimalType distinguishes, used only in the row-size
     * sum: 4 for precision up to 9 and 8 otherwise, or the integer estimate when the scale is 0.
     */
    private int getDecimalLength(int width, int scale)
    {
        if(0 == scale)
        {
            return getIntLength(width);
        }
        else if(width <= MAX_SMALL_DECIMAL_PRECISION)
            return 4;
        else if(width <= MAX_DECIMAL_PRECISION)
            return 8;
        else
            return 8;
    }

    @Override
    protected String getIntType(int width)
    {
        // Examples: 9 digits gives INTEGER, 10 gives BIGINT, 18 gives BIGINT and 19 gives DOUBLE
        // PRECISION.
        if(width <= MAX_INTEGER_WIDTH)
            return "INTEGER";
        else if (width <= MAX_BIG_INTEGER_WIDTH)
            return "BIGINT";
        else
            return "DOUBLE PRECISION";
    }
    
    /**
     * Estimated bytes per integer column: 4 for INTEGER and 8 for both BIGINT and DOUBLE
     * PRECISION.
     */
    private int getIntLength(int width)
    {
        if(width <= MAX_INTEGER_WIDTH)
            return 4;
        else if (width <= MAX_BIG_INTEGER_WIDTH)
            return 8;
        else
            return 8;
    }

    @Override
    protected String getStringType(int width)
    {
        // Strings longer than MAX_VARCHAR never become VARCHAR; they are stored as text BLOBs.
        if(width > MAX_VARCHAR)
            return getCLOBType();
        
        return getVarcharType(width);
    }
    
    /**
     * A BLOB column counts 8 bytes in the record estimate, and a varchar column counts four bytes
     * per character, so width 100 is estimated at 400.
     */
    private int getStringLength(int width)
    {
        if(width > MAX_VARCHAR)
            return 8;
        
        return width * 4;
    }
    
    protected String getVarcharType(int width)
    {
        return "VARCHAR(" + width + ")";
    }

    @Override
    protected String getBooleanType()
    {
        // Booleans are stored as SMALLINT, and their size estimate is 2 bytes in getColumnDefines.
        return "SMALLINT";
    }
    
    @Override
    protected String getCLOBType()
    {
        return "BLOB SUB_TYPE TEXT";
    }
    
    @Override
    protected String getBLOBType()
    {
        return "BLOB SUB_TYPE BINARY";
    }

    @Override
    protected String getCharType(int len)
    {
        // The space before the parenthesis is part of the text that sameStructure and the stored
        // create statement compare.
        return "CHAR (" + len + ")";
    }

    @Override
    protected String getNullOption(boolean b)
    {
        // Nullable columns get a single space and non-nullable ones get " NOT NULL "; the spaces
        // keep the option apart from the type text.
        return (b ? " ":" NOT NULL ");
    }
    
    /**
     * Static counter shared by every builder in the JVM, holding the index of the next
     * two-character suffix in the range 0 to 1295 (36 × 36 = 1296).
     */
    private static int NAME2ID_Count = 0;
    private static final String VALIDCHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Turns the counter into two base-36 digits and advances it. For example, count 0 gives "00",
     * count 37 gives "11" and count 1295 gives "ZZ".
     */
    private String getNAMEID()
    {
        int char1 = NAME2ID_Count / VALIDCHARS.length();
        int char2 = NAME2ID_Count % VALIDCHARS.length();
        NAME2ID_Count ++;
        // After "ZZ" the counter wraps to 0. getFieldName's collision loop is what keeps a reused
        // suffix from producing a duplicate name.
        if(NAME2ID_Count >= VALIDCHARS.length() * VALIDCHARS.length())
        {
            NAME2ID_Count = 0;
        }
        
        return "" + VALIDCHARS.charAt(char1) + VALIDCHARS.charAt(char2);
    }

    /**
     * Number of distinct suffixes, 1296, used by getFieldName as the retry budget.
     */
    private int getNAMERoom()
    {
        return VALIDCHARS.length() * VALIDCHARS.length();
    }
            
    /**
     * Moves the counter past a suffix that is already in use and never lowers it. For example,
     * "0A" gives 0 × 36 + 10 + 1 = 11, so the next suffix generated is "0B". Strings that are not
     * exactly two characters long are ignored.
     */
    private void setNAMEID_Count(String last2Char)
    {
        if(last2Char.length() != 2)
            return;
        
        char firstChar = last2Char.charAt(0);
        char secondChar = last2Char.charAt(1);
        int count = VALIDCHARS.indexOf(firstChar) * VALIDCHARS.length() + VALIDCHARS.indexOf(secondChar) + 1; 
        if(count > NAME2ID_Count)
            NAME2ID_Count = count;
    }
    
    /**
     * Static map from original long names to their shortened database names, shared by all
     * instances. getFieldName fills it, LoadFieldMap replaces it from the metadata table, and
     * SaveFieldMap persists it.
     */
    private static Map<String, String> mapFieldName = new HashMap<String, String>();
    /**
     * BeforeExtractData sets this true so new short names can be made; BeforeRecovery sets it
     * false so lookups never add entries during recovery.
     */
    private boolean bAllowChangeMap = true;

    // Doubles single quotes so the value can be placed inside an SQL string literal
    private static String escapeLiteral(String value)
    {
        // Example: O'Neil becomes O''Neil, and a null input returns null.
        return value == null ? null : value.replace("'", "''");
    }
    
    @Override
    public String getFieldName(String name) throws CustomException
    {
        // Names shorter than 31 characters are returned unchanged; from 31 characters on, a mapped
        // name is used or one is created.
        String newName = name;
        if(name.length() >= 31)
        {
            if(mapFieldName.containsKey(name))
            {
                newName = mapFieldName.get(name);
            }
            else
            {
                if (bAllowChangeMap)
                {
                    debug.trace("Going to look for an alternate name for:" + name);
                    int nNameRoom = getNAMERoom();
                    do
                    {
                        // Each try keeps the first 29 characters and adds a two-character suffix,
                        // giving a 31-character name; a 40-character name becomes its first 29
                        // characters plus, for example, "00". The loop makes at most 1296 tries.
                        newName = name.substring(0, 29) + getNAMEID();
                        nNameRoom--;
                    }
                    while (mapFieldName.containsValue(newName) && nNameRoom > 0);

                    // If every suffix tried still collides with an existing mapped value, the name
                    // cannot be placed and an exception is raised instead of reusing a name.
                    if (mapFieldName.containsValue(newName))
                    {
                        throw new CustomException("Name convertion error: No more name space.");
                    }

                    // The new pair is kept only in the static map until AfterExtractData saves it,
                    // so it must be saved before another run loads the map.
                    mapFieldName.put(name, newName);
                }
                else
                {
                    // During recovery an unmapped long name is cut to 31 characters and not
                    // recorded, so the same input always gives the same result.
                    newName = name.substring(0, 31);
                }
            }
        }
        
        return newName;
    }
    
    @Override
    public String getBracketName(String name) throws CustomException
    {
        // Quotes the possibly shortened name, so the identifier is used exactly as spelled rather
        // than folded to upper case.
        return "\"" + getFieldName(name) + "\"";
    }
    
    @Override
    public String getNameInDB(String name) throws CustomException
    {
        // In the database the name is the shortened field name; table and field names share the
        // same map.
        return getFieldName(name);
    }
    
    /**
     * Looks the table up in the system relations by shortened name; without a primary connection
     * it reports the table as missing.
     */
    @Override
    public boolean isTableExists(String table) throws SQLException, CustomException
    {
        PreparedStatement stmt = null;
        ResultSet result = null;   
        
        Connection conn = getConnection();
        if(null == conn)
            return false;
        
        // Both sides are upper-cased, so the match ignores case no matter how the table was
        // created.
        String tableName = getNameInDB(table).toUpperCase();
        try
        {
            stmt = conn.prepareStatement("SELECT COUNT(*) as tablenum FROM rdb$relations WHERE UPPER(rdb$relation_name) = ?");
            stmt.setString(1, tableName);
            result = stmt.executeQuery();
            debug.trace("SELECT COUNT(*) FROM rdb$relations WHERE UPPER(rdb$relation_name) = '" + tableName + "'");
            if(result.next())
            {
                // Any matching relation counts as existing; a count of zero means the table is
                // missing.
                return result.getInt("tablenum") > 0;
            }
            else
            {
                return false;     
            }
        }
        finally
        {
            if(null != result)
                result.close();
            if(null != stmt)
                stmt.close();
        }
    }

    /**
     * Reports true when the table is missing, when no stored create statement exists, when the
     * stored statement differs from the one generated now, or when the comparison fails. Only an
     * exact match returns false.
     */
    @Override
    public boolean isTableNew(DescribeSObjectResult sfdcTable) throws SQLException, CustomException
    {
        if(!isTableExists(sfdcTable.getName()))
            return true;
        
        String tableName = getNameInDB(sfdcTable.getName());
        
        PreparedStatement stmt = null;
        ResultSet result = null; 
        boolean isSame = false;
        
        Connection conn = getConnection();
        if(null == conn)
            return false;
        
        debug.trace("Found table with same name for:" + tableName + "  Continue comparing the structure...");
        try
        {
            String sql = "SELECT Tables  FROM Welvaza$metadata WHERE type = ?";
            stmt = conn.prepareStatement(sql);
            // The key is "Structure$" plus the database name, the same key createTable writes
            // after creating the table.
            stmt.setString(1, "Structure$" + tableName);
            debug.trace(sql);
            result = stmt.executeQuery();
            if(result.next())
            {
                String sqlCreateTable = result.getString("Tables");
                // An exact string comparison, so even differences in spacing from
                // GenerateCreateTableStatement count as a changed structure.
                isSame = (sqlCreateTable.compareTo(GenerateCreateTableStatement(sfdcTable)) == 0);                
            }
        }
        catch (CustomException | SQLException ex)
        {
            // Any error while reading or generating is logged and treated as a different
            // structure, so the caller sees the table as new.
            Logger.getLogger(FireBirdDatabaseBuilder.class.getName()).log(Level.SEVERE, null, ex);
            isSame = false;
        }
        finally
        {
            if(null != result)
                result.close();
            if(null != stmt)
                stmt.close();
        }
        
        return !isSame;
    }
    
    /**
     * Only the primary connection is exposed; the second connection stays inside this class.
     */
    @Override
    public Connection getConnection()
    {
        return connection;
    }

    @Override
    public int findSqlType(Field field) throws CustomException
    {
        // Integer fields with more than 9 digits are reported as DECIMAL, the same widths for
        // which getIntType chooses BIGINT or DOUBLE PRECISION instead of INTEGER; all other fields
        // use the parent's mapping.
        if (isIntegerField(field) && field.getDigits() > MAX_INTEGER_WIDTH)
            return Types.DECIMAL;
        
        return super.findSqlType(field);
    }
    
    /**
     * Recreates a selectable procedure and reads it back. The result lists every user table with
     * its row count and any tracked status, or null when there is no primary connection.
     */
    @Override
    public List<IDatabaseBuilder.TableItem> getTableList() throws SQLException
    {
        List<IDatabaseBuilder.TableItem> tableList = new ArrayList<IDatabaseBuilder.TableItem>();

        Statement stmt = null;
        ResultSet result = null; 
        
        Connection conn = getConnection();
        if(null == conn)
            return null;
        
        try
        {
            stmt = conn.createStatement();
            
            // The procedure is replaced on every call. If the recovery table exists, it left-joins
            // the tracking table for status, selection flag and finished rows; otherwise it
            // returns names only. For each non-view, non-system table it counts rows with dynamic
            // SQL and suspends one output row.
            String sql = "create or alter procedure getTables "
                    + "RETURNS ("
                    + "     TABLENAME varchar(128),"
                    + "     TOTALROWS integer,"
                    + "     STATUS varchar(32),"
                    + "    SELECTED int,"
                    + "    UPLOADED int) AS "
                    + "BEGIN "
                    + "  IF (exists(SELECT 1 from RDB$RELATIONS where rdb$relation_name = 'WELVAZA$RECOVERY')) then "
                    + "  begin "
                    + "   FOR EXECUTE STATEMENT 'SELECT rdb$relation_name, t.description, t.selected, t.finishedRows FROM rdb$relations "
                    + "       LEFT JOIN WELVAZA$TABLES as t ON t.tablename = RDB$RELATIONS.RDB$RELATION_NAME "
                    + "       WHERE rdb$view_blr is null "
                    + "         AND (rdb$system_flag is null or rdb$system_flag = 0)' "
                    + "       INTO :TABLENAME, :STATUS, :SELECTED, :UPLOADED DO "
                    + "    BEGIN"
                    + "       FOR EXECUTE STATEMENT 'SELECT  COUNT(*)  FROM \"'|| tableName || '\"' "
                    + "            INTO :totalRows DO SUSPEND;"
                    + "       END"
                    + "    end else "
                    + "  begin "
                    + "   FOR SELECT rdb$relation_name FROM rdb$relations "
                    + "       WHERE rdb$view_blr is null "
                    + "         AND (rdb$system_flag is null or rdb$system_flag = 0) "
                    + "       INTO :TABLENAME DO "
                    + "    BEGIN"
                    + "       FOR EXECUTE STATEMENT 'SELECT  COUNT(*)  FROM \"'|| tableName || '\"' "
                    + "            INTO :TOTALROWS DO SUSPEND;"
                    + "    END"
                    + "    end "
                    + "END";
            
            debug.trace(sql);
            stmt.execute(sql);
            
            // coalesce turns missing tracking values into '' and 0, so tables without a tracking
            // row still produce complete TableItem values.
            sql = "SELECT tableName, totalRows, coalesce(Status,'') as Status, coalesce(Selected, 0) as Selected, coalesce(Uploaded, 0) as Uploaded from getTables";
            debug.trace(sql);
            result = stmt.executeQuery(sql);
            while(result.next())
            {
                // Helper tables are skipped by their prefix, ignoring case. Relation names come
                // back blank-padded, which is why the name is trimmed before use.
                if(!result.getString("tableName").toLowerCase().startsWith("welvaza$"))
                    tableList.add(new IDatabaseBuilder.TableItem(result.getString("tableName").trim(), result.getInt("totalRows")
                         , result.getString("Status"), result.getInt("Selected"), result.getInt("Uploaded")));
            }
        }
        finally
        {
            if(null != result)
                result.close();
            if(null != stmt)
                stmt.close();
        }
        
        return tableList;
    }
    
    /**
     * Creates the metadata table on first use and seeds its schema row. If the table already
     * exists, it is left untouched.
     */
    @Override
    public void createSchemaTable() throws SQLException
    {
        debug.trace("Create metadata table to save schema.");

        Statement stmt = null;
        ResultSet result = null;
        
        Connection conn = getConnection();
        if(null == conn)
            return;

        try
        {
            stmt = conn.createStatement();
            
            debug.trace("Detect metadata table exist or not?");
            
            // The count always returns one row, so next() is called without a check. A zero count
            // means the table has to be created.
            result = stmt.executeQuery("SELECT COUNT(*) as tablenum FROM rdb$relations WHERE lower(rdb$relation_name) = 'welvaza$metadata'");
            result.next();
            if(result.getInt("tablenum") == 0)
            {
                debug.trace("Metadata table not exist. Try to create a new one.");
                
                // One row per type key: 'CustomObject' holds the schema zip, 'Structure$<table>'
                // holds create statements, 'FieldsNameMap' holds the name map and 'LastBackupTime'
                // holds the backup record.
                String sql = "Create table welvaza$metadata ("
                        + "type               varchar(64),"
                        + "tables             BLOB SUB_TYPE TEXT,"
                        + "schemaData         BLOB SUB_TYPE BINARY)";
                debug.trace(sql);
                stmt.execute(sql);
                
                // This row must exist before saveSchema runs, because saveSchema only updates it;
                // without the row the UPDATE changes nothing.
                sql = "Insert into welvaza$metadata (type) values ('CustomObject')";
                debug.trace(sql);
                stmt.execute(sql);
            }
        }
        finally
        {
            if(null != result)
                result.close();
            if(null != stmt)
                stmt.close();
        }
    }

    /**
     * Replaces the stored schema bytes in the 'CustomObject' row. A null array throws before any
     * database work, and no primary connection means nothing is written.
     */
    @Override
    public void saveSchema(byte[] schemaData) throws SQLException
    {
        debug.trace("Schema data size = " + schemaData.length);
        
        PreparedStatement pstmt = null;

        Connection conn = getConnection();
        if(null == conn)
            return;
        
        ByteArrayInputStream bais = new ByteArrayInputStream(schemaData);
        
        try
        {                
            pstmt = conn.prepareStatement("Update welvaza$metadata set schemaData=? where type='CustomObject'");
            // The bytes are streamed with their exact length into the binary BLOB column.
            pstmt.setBinaryStream(1, bais, schemaData.length);
            pstmt.executeUpdate();
        }
        finally
        {
            if(null != pstmt)
                pstmt.close();             
        }
    }
    
    // The kept metadata zip with package.xml and only the objects named in objectList
    private byte[] selectObjects(byte[] zip, List<String> objectList) throws IOException
    {
        // Copies the zip entry by entry and skips .object entries whose base name is not listed;
        // for example, "objects/Account.object" is kept only if objectList contains "Account".
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        ZipEntry entry;
        while(null != (entry = in.getNextEntry()))
        {
            String name = entry.getName();
            if(name.endsWith(".object") && !objectList.contains(name.substring(name.lastIndexOf('/') + 1, name.length() - ".object".length())))
                continue;
            // Reads the current entry to its end before the next getNextEntry call, so the whole
            // entry is copied.
            byte[] data = in.readAllBytes();
            if(name.endsWith("package.xml"))
            {
                // Each <members> element, with the whitespace after it, is kept ("$0" reinserts
                // the whole match) only when its text is in objectList; otherwise it is replaced
                // by nothing.
                Matcher members = Pattern.compile("<members>([^<]*)</members>\\s*").matcher(new String(data, "UTF-8"));
                StringBuffer text = new StringBuffer();
                while(members.find())
                    members.appendReplacement(text, objectList.contains(members.group(1)) ? "$0" : "");
                members.appendTail(text);
                data = text.toString().getBytes("UTF-8");
            }
            // Kept entries are written under their original names; entries other than .object and
            // package.xml are copied unchanged.
            out.putNextEntry(new ZipEntry(name));
            out.write(data);
        }
        // Closing writes the zip's central directory; the byte array is complete only after this
        // call.
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Reads the stored schema zip and, when objectList is given, narrows it to those objects. It
     * returns null when there is no connection, no row or no stored bytes.
     */
    @Override
    public byte[] loadSchema(List<String> objectList) throws SQLException, IOException
    {
        debug.trace("Loading schema from database...");
        
        byte[] returndata = null;
        Statement stmt = null;
        Connection conn = getConnection();
        ResultSet result = null;
        
        if(null == conn)
        {
            debug.trace("No database connection.");
            return null;
        }
        
        try
        {                
            stmt = conn.createStatement();
            result = stmt.executeQuery("SELECT schemaData from welvaza$metadata where type='CustomObject'");
            if(result.next())
            {
                returndata = result.getBytes("schemaData");
                debug.trace("Return bytes from schema data");
                if(returndata != null)
                    debug.trace(Integer.toString(returndata.length));
                else
                    debug.trace("null");
                // A null objectList returns the whole stored zip unchanged.
                if(returndata != null && objectList != null)
                    returndata = selectObjects(returndata, objectList);
            }
        }
        finally
        {
            if(null != result)
                result.close();
            if(null != stmt)
                stmt.close();  
        }
        
        return returndata;
    }

    /**
     * Lists the column names of a table, matched by its shortened name in upper case. It returns
     * null without a connection and an empty list for an unknown table.
     */
    @Override
    public List<String> getFieldsList(String table) throws SQLException, CustomException
    {
        List<String> fields = new ArrayList<String>();
        PreparedStatement stmt = null;
        ResultSet result = null;
        
        Connection conn = getConnection();
        if(null == conn)
            return null;
        
        String tableName = getNameInDB(table).toUpperCase();
        
        try
        {
            stmt = conn.prepareStatement("SELECT RDB$FIELD_NAME FROM RDB$RELATION_FIELDS  WHERE UPPER(RDB$RELATION_NAME)=?");
            stmt.setString(1, tableName);
            result = stmt.executeQuery();
            while(result.next())
            {        
                // System field names are blank-padded, so each one is trimmed before being
                // returned.
                fields.add(result.getString("RDB$FIELD_NAME").trim());
            }
        }
        finally
        {
            if(null != result)
                result.close();
            if(null != stmt)
                stmt.close();
        }
        
        debug.trace("getFieldsList succeed with result " + fields);
        
        return fields;
    }
        
    /**
     * Drops any existing table of that name, creates it with up to three retries, then records the
     * create statement under 'Structure$' so isTableNew can detect later changes.
     */
    @Override
    public void createTable(DescribeSObjectResult sfdcTable) throws CustomException, SQLException
    {
        // The statement is built once so the same text is executed and stored; building it again
        // could differ only if the name map changed in between.
        String sql = GenerateCreateTableStatement(sfdcTable);
        
        debug.trace("Create table SQL statement: " + sql);
        
        int retryTimes = 0;
        while(true)
        {
            try
            {
                // The drop runs inside an execute block that checks the trimmed relation name
                // first, and the names are quote-escaped for the literals. Any error is only
                // traced, so a failed drop does not stop the create.
                String sqlDropTable = "execute block as begin  if (exists(SELECT rdb$relation_name FROM rdb$relations WHERE TRIM(rdb$relation_name) = '" + escapeLiteral(getNameInDB(sfdcTable.getName()))  + "' )) then"
                    + " begin"
                    + "  execute statement 'DROP TABLE " + escapeLiteral(getExportedName(sfdcTable.getName())) + "'; "
                    + " end "
                    + "end";
                executeSQL(sqlDropTable);
            }
            catch(Exception e)
            {
                debug.trace(e);
            }
            
            try
            {
                // There are at most four attempts: each failure raises retryTimes 0→1→2→3, and the
                // fourth failure, seen with retryTimes at 3, is rethrown to the caller.
                executeSQL(sql);
                break;
            }
            catch(SQLException e)
            {
                if(retryTimes >=3)
                    throw e;
                
                debug.trace(e);

                retryTimes++;
                try{
                    Thread.sleep(100);
                    // Between attempts it waits 100 ms and deletes leftover rows for the
                    // upper-cased source name from the system field table; failures there are only
                    // traced.
                    executeSQL("delete from rdb$relation_fields where UPPER(RDB$RELATION_NAME)='" + escapeLiteral(sfdcTable.getName().toUpperCase()) + "'");
                }
                catch(SQLException ex) 
                {
                    debug.trace(ex);
                }
                catch (InterruptedException ex)
                {
                    Logger.getLogger(FireBirdDatabaseBuilder.class.getName()).log(Level.SEVERE, null, ex);
                }                
            }
        }
        
        PreparedStatement pstmt = null;
        Connection conn = getConnection();
        try
        {                
            // This upsert keyed on type replaces any earlier statement for the same table, so only
            // the latest one is kept.
            pstmt = conn.prepareStatement("Update or insert  into Welvaza$metadata (type, tables) values (?, ?) matching (type) ");
            pstmt.setString(1, "Structure$" + getNameInDB(sfdcTable.getName()));
            pstmt.setString(2, sql);
            pstmt.executeUpdate();
        }
        finally
        {
            if(null != pstmt)
                pstmt.close();            
        }        
    }
    
    /**
     * Writes the name map as text, one "original<TAB>short" line per entry, into the
     * 'FieldsNameMap' row; LoadFieldMap parses the same format.
     */
    private void SaveFieldMap() throws SQLException
    {
        StringBuilder strMap = new StringBuilder();
        Iterator<Map.Entry<String, String>> it = mapFieldName.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, String> e = it.next();
            strMap.append(e.getKey()).append("\t").append(e.getValue()).append("\n");
        }
        
        debug.trace("Going to save fields map: " + strMap.toString());
        
        PreparedStatement pstmt = null;
        Connection conn = getConnection();
        if(null == conn)
            return;
        
        try
        {                
            // Upsert keyed on type, so each save replaces the whole stored map instead of
            // appending to it.
            pstmt = conn.prepareStatement("Update or insert into welvaza$metadata (type, tables) values ('FieldsNameMap', ?) matching (type)");
            pstmt.setString(1, strMap.toString());
            pstmt.executeUpdate();
        }
        finally
        {
            if(null != pstmt)
                pstmt.close();
        }
    }
    
    /**
     * Replaces the static name map with the stored one and advances the suffix counter past every
     * loaded suffix. When no row exists, the map is left empty.
     */
    private void LoadFieldMap() throws SQLException
    { 
        // Clearing first makes the map reflect only what is stored, even after earlier runs in the
        // same JVM added entries.
        mapFieldName.clear();
        Statement stmt = null;
        Connection conn = getConnection();
        ResultSet result = null;
        
        if(null == conn)
        {
            debug.trace("No database connection.");
            return;
        }
        
        try
        {                
            stmt = conn.createStatement();
            result = stmt.executeQuery("SELECT Tables from welvaza$metadata where type='FieldsNameMap'");
            if(result.next())
            {
                String strMaps = result.getString("Tables");
                debug.trace("Load fields map: " + strMaps);
                
                StringTokenizer tokenizer = new StringTokenizer(strMaps, "\n");
                while(tokenizer.hasMoreElements())
                {
                    String strFieldName = tokenizer.nextToken();
                    // Each line is split at its first tab: the text before it is the original name
                    // and the rest is the short name.
                    String strOriginal = strFieldName.substring(0, strFieldName.indexOf("\t"));
                    String strNew = strFieldName.substring(strFieldName.indexOf("\t") + 1);
                    // The last two characters of each short name are its suffix, so new suffixes
                    // continue after the highest one in use instead of restarting at "00".
                    setNAMEID_Count(strNew.substring(strNew.length() - 2));
                    debug.trace("Filed Name:" + strOriginal + " -> " + strNew);
                    mapFieldName.put(strOriginal, strNew);
                }
            }
        }
        finally
        {
            if(null != result)
                result.close();
            if(null != stmt)
                stmt.close();  
        }
    }

    /**
     * Returns the stored backup time only when every requested table appears in the stored list,
     * and null otherwise or on error. It removes matched names from the caller's list as it goes.
     */
    @Override
    public String LoadLastBackupTime(List<String> tableList)
    {
        String lastBackupTime = null;
        Statement stmt = null;
        Connection conn = getConnection();
        ResultSet result = null;
        
        if(null == conn)
        {
            debug.trace("No database connection.");
            return null;
        }
        
        try
        {                
            stmt = conn.createStatement();
            result = stmt.executeQuery("SELECT Tables from welvaza$metadata where type='LastBackupTime'");
            if(result.next())
            {
                String strMaps = result.getString("Tables");
                debug.trace("Load last backup table list: " + strMaps);
                
                StringTokenizer tokenizer = new StringTokenizer(strMaps, "\n");
                // The first line is the time and every later line is a table name, matching the
                // format SaveLastBackupTime writes.
                String savedTime = tokenizer.nextToken();
                while(tokenizer.hasMoreElements())
                {
                    String tableName = tokenizer.nextToken();
                    // Removing matches mutates the argument, so on return the list holds only
                    // tables the stored record does not cover.
                    if(tableList.contains(tableName))
                        tableList.remove(tableName);
                }
                
                // Only a fully covered list yields the time; one uncovered table makes the result
                // null.
                if(tableList.isEmpty())
                    lastBackupTime = savedTime;
                debug.trace("Load last backup time: " + lastBackupTime);
            }
        }
        catch (SQLException ex)
        {
            debug.trace(ex);
        }
        finally
        {
            if(null != result)
            {
                try
                {
                    result.close();
                }
                catch(SQLException ex)
                {
                    debug.trace(ex);
                }
            }
            if(null != stmt)
            {
                try
                {
                    stmt.close();
                }
                catch(SQLException ex)
                {
                    debug.trace(ex);
                }
            }
        }
        
        return lastBackupTime;
    }

    /**
     * Stores the time followed by one table per line in the 'LastBackupTime' row, replacing any
     * earlier record; errors are traced and not thrown.
     */
    @Override
    public void SaveLastBackupTime(String lastBackupTime, List<String> tableList)
    {
        debug.trace("Going to save last backup time: " + lastBackupTime);
        
        StringBuilder strBuffer = new StringBuilder();
        
        strBuffer.append(lastBackupTime);
        for(String table : tableList)
        {
            strBuffer.append("\n");
            strBuffer.append(table);
        }
        
        PreparedStatement pstmt = null;
        Connection conn = getConnection();
        if(null == conn)
            return;
        
        try
        {                
            pstmt = conn.prepareStatement("Update or insert into welvaza$metadata (type, tables) values ('LastBackupTime', ?) matching (type)");
            pstmt.setString(1, strBuffer.toString());
            pstmt.executeUpdate();
        }
        catch (SQLException ex)
        {
            debug.trace(ex);
        }
        finally
        {
            if(null != pstmt)
            {
                try
                {
                    pstmt.close();
                }
                catch(SQLException ex)
                {
                    debug.trace(ex);
                }
            }
        }            
    }

    /**
     * Loads the persisted name map and allows new short names, so extraction reuses earlier
     * mappings and adds to them.
     */
    @Override
    public void BeforeExtractData()
    {
        try
        {
            LoadFieldMap();
            bAllowChangeMap = true;
        }
        catch (SQLException ex)
        {
            debug.trace(ex);
        }
    }

    /**
     * Persists the name map after extraction so later runs and recovery resolve long names the
     * same way.
     */
    @Override
    public void AfterExtractData()
    {
        try
        {
            SaveFieldMap();
        }
        catch (SQLException ex)
        {
            debug.trace(ex);
        }
    }

    /**
     * Loads the name map but freezes it: during recovery getFieldName falls back to truncation for
     * unmapped names instead of inventing new ones.
     */
    @Override
    public void BeforeRecovery()
    {
        try
        {
            LoadFieldMap();
            bAllowChangeMap = false;
        }
        catch (SQLException ex)
        {
            debug.trace(ex);
        }
    }
    
    @Override
    public void AfterRecovery()
    {        
    }

    /**
     * Drops and recreates the row, fix, unresolved, table-tracking and recovery tables along with
     * their generators, which discards earlier contents. It then records the tool version and adds
     * one tracking row per user table.
     */
    @Override
    public void createRecoveryCacheTables() throws SQLException
    {
        debug.trace("Create some cache tables to save information for recovery.");
        
        Statement stmt = null;
        ResultSet result = null;
        
        Connection conn = getConnection();
        if(null == conn)
            return;
        
        try
        {
            stmt = conn.createStatement();
            
            debug.trace("Detect cache tables exist or not?");
            
            // DDL runs through EXECUTE STATEMENT inside the block, and the existence checks keep
            // the drops from failing on a first run.
            String sql = "execute block as begin  "
                    + "if (exists(SELECT rdb$relation_name FROM rdb$relations WHERE TRIM(rdb$relation_name) = 'WELVAZA$ROWS' )) then "
                    + "begin "
                    + " execute statement 'DROP TABLE WELVAZA$ROWS'; "
                    + " end "
                    + " if (exists(SELECT 1 FROM rdb$generators WHERE rdb$generator_name = 'GEN_WELVAZA$ROWS_ID' )) then"
                    + " begin "
                    + " execute statement 'DROP GENERATOR GEN_WELVAZA$ROWS_ID'; "
                    + " end "
                    + " execute statement 'create table WELVAZA$ROWS ( "
                    + "  rowID      int not null, "
                    + "  tableID    int, "
                    + "  tablename  varchar(64), "
                    + "  originalID char(18), "
                    + "  isexist    smallint default 0, "
                    + "  isuploaded smallint default 0, "
                    + "  needfix    smallint default 0, "
                    + "  isfixed    smallint default 0, "
                    + "  newID      char(18), "
                    + "  history    blob sub_type 1, "
                    + "  CONSTRAINT PK_Rows PRIMARY KEY (rowID) "
                    + "  )"
                    + "';"
                    + "   execute statement 'CREATE GENERATOR GEN_WELVAZA$ROWS_ID'; end";
            
            debug.trace(sql);
            stmt.executeUpdate(sql);
                    
            sql = "execute block as begin  "
                    + "if (exists(SELECT rdb$relation_name FROM rdb$relations WHERE TRIM(rdb$relation_name) = 'WELVAZA$FIXES' )) then "
                    + "begin "
                    + " execute statement 'DROP TABLE WELVAZA$FIXES'; "
                    + " end "
                    + " if (exists(SELECT 1 FROM rdb$generators WHERE rdb$generator_name = 'GEN_WELVAZA$FIXES_ID' )) then"
                    + " begin "
                    + " execute statement 'DROP GENERATOR GEN_WELVAZA$FIXES_ID'; "
                    + " end "
                    + " execute statement 'create table WELVAZA$FIXES ( "
                    + "  fixID          int not null, "
                    + "  rowID          int, "
                    + "  columnName     varchar(64), "
                    + "  referenceTable varchar(64), "
                    + "  originalID     char(18), "
                    + "  newID          char(18), "
                    + "  CONSTRAINT     PK_Fixes PRIMARY KEY (fixID) "
                    + "  )"
                    + "';"
                    + "   execute statement 'CREATE GENERATOR GEN_WELVAZA$FIXES_ID'; end";     
            debug.trace(sql);
            stmt.executeUpdate(sql);
            
            sql = "execute block as begin  "
                    + "if (exists(SELECT rdb$relation_name FROM rdb$relations WHERE TRIM(rdb$relation_name) = 'WELVAZA$UNRESOLVED' )) then "
                    + "begin "
                    + " execute statement 'DROP TABLE WELVAZA$UNRESOLVED'; "
                    + " end "
                    + " execute statement 'create table WELVAZA$UNRESOLVED ( "
                    + "  tableName      varchar(40), "
                    + "  columnName     varchar(64), "
                    + "  referenceTable varchar(64), "
                    + "  recordID       char(18), "
                    + "  originalID     char(18), "
                    + "  resolved       smallint default 0, "
                    + "  newID          char(18), "
                    + "  CONSTRAINT     PK_tablecolumn PRIMARY KEY (tableName, columnName, recordID) "
                    + "  )"
                    + "'; end";     
            debug.trace(sql);
            stmt.executeUpdate(sql);
            
            sql = "execute block as begin  "
                    + "if (exists(SELECT rdb$relation_name FROM rdb$relations WHERE TRIM(rdb$relation_name) = 'WELVAZA$TABLES' )) then "
                    + "begin "
                    + " execute statement 'DROP TABLE WELVAZA$TABLES'; "
                    + " end "
                    + " if (exists(SELECT 1 FROM rdb$generators WHERE rdb$generator_name = 'GEN_WELVAZA$TABLES_ID' )) then"
                    + " begin "
                    + " execute statement 'DROP GENERATOR GEN_WELVAZA$TABLES_ID'; "
                    + " end "            
                    + " execute statement 'create table WELVAZA$TABLES ( "
                    + "  tableID     int not null, "
                    + "  tablename   varchar(64), "
                    + "  orderID     int, "                    
                    + "  status      int, "
                    + "  description varchar(32), "
                    + "   selected    smallint default 0, "
                    + "  finishedRows     int, "
                    + "  CONSTRAINT  PK_Tables PRIMARY KEY (tableID) "
                    + "  )"
                    + "';"
                    + "   execute statement 'CREATE GENERATOR GEN_WELVAZA$TABLES_ID'; end";                    
            debug.trace(sql);
            stmt.executeUpdate(sql);
            
            sql = "execute block as begin  "
                    + "if (exists(SELECT rdb$relation_name FROM rdb$relations WHERE TRIM(rdb$relation_name) = 'WELVAZA$RECOVERY' )) then "
                    + "begin "
                    + " execute statement 'DROP TABLE WELVAZA$RECOVERY'; "
                    + " end "
                    + " execute statement 'create table WELVAZA$RECOVERY ( "
                    + "  dbversion     int not null, "
                    + "  currentstatus      varchar(64), "
                    + "  lastmodify  timestamp "
                    + " )'; end";
 
            debug.trace(sql);
            stmt.executeUpdate(sql);
            
            // The version constant is written into the SQL text; getResumableStatus later accepts
            // the recovery state only when it reads back this same value.
            sql = "insert into WELVAZA$RECOVERY "
                    + "  (dbversion, currentstatus, lastmodify) values "
                    + "  (" + CONSTANTS.CURRENT_UPLOADTOOL_VERSION + ", 'Started', current_timestamp) ";
            
            debug.trace(sql);
            stmt.executeUpdate(sql);
            
            // Each non-view, non-system table outside the helper prefix gets a tableID from the
            // generator; status and counters start null until updateStatus fills them.
            sql = "INSERT INTO WELVAZA$TABLES (tableID, tablename) " 
                    + "    SELECT GEN_ID(GEN_WELVAZA$TABLES_ID, 1), rdb$relation_name from RDB$RELATIONS " 
                    + "     WHERE rdb$view_blr is null " 
                    + "     AND ( rdb$system_flag is null or rdb$system_flag = 0 ) "
                    + "     AND rdb$relation_name not LIKE 'WELVAZA$%'";
        
            debug.trace(sql);
            stmt.executeUpdate(sql);
        }
        finally
        {
            if(null != result)
                result.close();
            if(null != stmt)
                stmt.close();
        }
    }

    /**
     * Records that a row of a table received a new ID, using the second connection; errors are
     * traced and not thrown.
     */
    @Override
    public void SaveIDMap(String tableName, String originalID, String newID)
    {
        debug.trace("Going to save new ID map for table: " + tableName + "  ID changed from " + originalID + " to " + newID);
        
        PreparedStatement pstmt = null;
        Connection conn = connection2;
        if(null == conn)
            return;
        
        try
        {                
            pstmt = conn.prepareStatement("insert into WELVAZA$ROWS "
                    + "(rowID, tablename, originalID, newID) "
                    + " values (GEN_ID(GEN_WELVAZA$ROWS_ID, 1), ?, ?, ? ) ");
            pstmt.setString(1, tableName);
            pstmt.setString(2, originalID);
            pstmt.setString(3, newID);
            pstmt.executeUpdate();
        }
        catch (SQLException ex)
        {
            debug.trace(ex);
        }
        finally
        {
            if(null != pstmt)
            {
                try
                {
                    pstmt.close();
                }
                catch(SQLException ex)
                {
                    debug.trace(ex);
                }
            }
        }
    }

    /**
     * Looks up the new ID recorded by SaveIDMap for a table and original ID. It returns the empty
     * string when there is no mapping, no connection or an error, and the first row if there are
     * several.
     */
    @Override
    public String getNewID(String tableName, String originalID)
    {
        PreparedStatement stmt = null;
        ResultSet result = null;   
        
        Connection conn = connection2;
        String newID = "";
        if(null == conn)
            return newID;

        try
        {
            stmt = conn.prepareStatement("SELECT newID FROM WELVAZA$ROWS "
                    + "  WHERE tablename = ? "
                    + "AND originalID = ? ");
            stmt.setString(1, tableName);
            stmt.setString(2, originalID);
            result = stmt.executeQuery();
            if(result.next())
            {
                newID = result.getString("newID");
            }
        }
        catch (SQLException ex)
        {
            debug.trace(ex);            
        }
        finally
        {
            try
            {
                if(null != result)
                    result.close();
                if(null != stmt)
                    stmt.close();
            }
            catch(Exception e)
            {
                debug.trace(e);
            }
        }
        
        return newID;
    }

    /**
     * Records a reference that could not yet be resolved; errors are traced and not thrown.
     */
    @Override
    public void saveUnresolvedRelations(String table, String recordID, String field, String reftable, String originalID)
    {
        debug.trace("Save unresolved reference for table: " + table + " reference to table: " + reftable + " on column: " + field + " orignial ID=" + originalID);
        
        PreparedStatement pstmt = null;
        Connection conn = connection2;
        if(null == conn)
            return;
        
        try
        {                
            // Keyed on (tableName, columnName, recordID), so saving the same reference again
            // overwrites its reference table and original ID instead of adding a row.
            pstmt = conn.prepareStatement("update or insert into WELVAZA$UNRESOLVED "
                    + "(tableName, recordID, columnName, referenceTable, originalID) "
                    + " values (?, ?, ?, ?, ? ) matching (tableName, columnName, recordID) ");
            pstmt.setString(1, table);
            pstmt.setString(2, recordID);
            pstmt.setString(3, field);
            pstmt.setString(4, reftable);
            pstmt.setString(5, originalID);
            pstmt.executeUpdate();
        }
        catch (SQLException ex)
        {
            debug.trace(ex);
        }
        finally
        {
            if(null != pstmt)
            {
                try
                {
                    pstmt.close();
                }
                catch(SQLException ex)
                {
                    debug.trace(ex);
                }
            }
        }
    }

    /**
     * Marks the overall recovery as uploading, then writes the table's status, row count and
     * selection flag into its tracking row.
     */
    @Override
    public void updateStatus(String table, RecoveryStatus status)
    {
        debug.trace("Update recovery status for table: " + table + " to status: " + status.getStatus().name() 
                + " row count = " + status.getRowCount());
        PreparedStatement pstmt = null;
        Connection conn = connection2;
        if(null == conn)
            return;
        
        try
        {                
            // This update has no WHERE clause, so it changes every row of the recovery table; the
            // status argument does not affect it.
            pstmt = conn.prepareStatement("update WELVAZA$RECOVERY set currentstatus = ?, lastmodify = current_timestamp ");
            pstmt.setString(1, "Uploading");
            debug.trace("Execute update for WELVAZA$RECOVERY to uploading. ");
            pstmt.executeUpdate();
            // Closed before the variable is reused, so the finally block only has to close the
            // second statement.
            pstmt.close();

            pstmt = conn.prepareStatement("update WELVAZA$TABLES set status = ?, description = ?, finishedRows = ?, selected = ?  where tableName = ? ");
            // Both the ordinal and the name are stored. getTableStatus rebuilds the status from
            // the ordinal, so reordering the status enum would change how saved rows are read.
            pstmt.setInt(1, status.getStatus().ordinal());
            pstmt.setString(2, status.getStatus().name());
            pstmt.setInt(3, status.getRowCount());
            pstmt.setInt(4, status.getSelected());
            pstmt.setString(5, table);
            debug.trace("Execute update status for table: " + table);
            pstmt.executeUpdate();
        }
        catch (SQLException ex)
        {
            debug.trace(ex);
        }
        finally
        {
            if(null != pstmt)
            {
                try
                {
                    pstmt.close();
                }
                catch(SQLException ex)
                {
                    debug.trace(ex);
                }
            }
        }
    }

    /**
     * Rebuilds a table's recovery status from its tracking row; returns null when there is no row,
     * no connection or an error.
     */
    @Override
    public RecoveryStatus getTableStatus(String tableName)
    {
        PreparedStatement stmt = null;
        ResultSet result = null;   
        
        Connection conn = connection2;
        RecoveryStatus status = null;
        if(null == conn)
            return null;

        try
        {
            stmt = conn.prepareStatement("SELECT status, finishedRows, selected FROM WELVAZA$TABLES "
                    + "  WHERE tablename = ?");
            stmt.setString(1, tableName);
            result = stmt.executeQuery();
            if(result.next())
            {
                // The arguments are passed as status, selected, finishedRows, the order used by
                // the RecoveryStatus constructor here.
                status = new RecoveryStatus(RecoveryStatus.fromInt(result.getInt("status")), result.getInt("selected"), result.getInt("finishedRows"));
            }
        }
        catch (SQLException ex)
        {
            debug.trace(ex);            
        }
        finally
        {
            try
            {
                if(null != result)
                    result.close();
                if(null != stmt)
                    stmt.close();
            }
            catch(Exception e)
            {
                debug.trace(e);
            }
        }
        
        return status;
    }

    /**
     * Reports whether an earlier run can be resumed, based on the single recovery row.
     */
    @Override
    public ResumableStatus getResumableStatus()
    {
        Statement stmt = null;
        ResultSet result = null;   
        
        Connection conn = connection2;
        // This default object is what the caller gets when there is no connection, no row or a
        // read error.
        ResumableStatus resumable = new ResumableStatus();
        if(null == conn)
            return resumable;

        try
        {
            stmt = conn.createStatement();
            result = stmt.executeQuery("SELECT dbversion, currentstatus, lastmodify FROM WELVAZA$RECOVERY ");
            if(result.next())
            {
                // Resumable only when the stored version equals the current constant; only then
                // are the last status and time copied in.
                resumable.setResumable(result.getInt("dbversion") == CONSTANTS.CURRENT_UPLOADTOOL_VERSION);
                if(resumable.getResumable())
                {
                    resumable.setLastStatus(result.getString("currentstatus"));
                    resumable.setLastUploadTime(result.getTimestamp("lastmodify"));
                }
            }
        }
        catch (SQLException ex)
        {
            debug.trace(ex);            
        }
        finally
        {
            try
            {
                if(null != result)
                    result.close();
                if(null != stmt)
                    stmt.close();
            }
            catch(Exception e)
            {
                debug.trace(e);
            }
        }
        
        return resumable;
    }

    /**
     * Drops only the recovery table. The other helper tables stay, but getTableList then takes its
     * branch without status data.
     */
    @Override
    public void clearRecoveryTables() throws SQLException
    {
        debug.trace("Clean recovery cache tables.");
        
        Statement stmt = null;
        ResultSet result = null;
        
        Connection conn = getConnection();
        if(null == conn)
            return;
        
        try
        {
            stmt = conn.createStatement();
            
            String sql = "execute block as begin  "
                    + "if (exists(SELECT rdb$relation_name FROM rdb$relations WHERE TRIM(rdb$relation_name) = 'WELVAZA$RECOVERY' )) then "
                    + "begin "
                    + " execute statement 'DROP TABLE WELVAZA$RECOVERY'; "
                    + " end"
                    + " end";
            debug.trace(sql);
            stmt.executeUpdate(sql);
        }
        finally
        {
            if(null != result)
                result.close();
            if(null != stmt)
                stmt.close();
        }
    }

    /**
     * Closes both connections and opens new ones with the stored connect string and properties. An
     * exception is logged and stops at the failing step, leaving later fields as they were.
     */
    @Override
    public void reset()
    {
        try
        {
            connection.close();
            connection2.close();
            connection = DriverManager.getConnection(connectString, DB_INFO);
            connection2 = DriverManager.getConnection(connectString, DB_INFO);
        }
        catch (SQLException ex)
        {
            Logger.getLogger(FireBirdDatabaseBuilder.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Reads one column of one record as a string, looked up by Id. It returns null when there is
     * no connection, no match or an error.
     */
    @Override
    public String getFieldValueString(String referenceTable, String id, String field)
    {
        PreparedStatement stmt = null;
        ResultSet result = null;   
        
        Connection conn = connection2;
        if(null == conn)
            return null;

        String ret = null;
        try
        {
            // Table and column names are placed in the text through getExportedName; only the id
            // value is bound as a parameter.
            stmt = conn.prepareStatement("SELECT " + getExportedName(field) + " as strvalue from "
                    + getExportedName(referenceTable)
                    + "  WHERE " + getExportedName("Id") + " = ?");
            stmt.setString(1, id);
            result = stmt.executeQuery();
            if(result.next())
            {
                ret = result.getString("strvalue");
            }
        }
        catch (SQLException | CustomException ex)
        {
            debug.trace(ex);            
        }
        finally
        {
            try
            {
                if(null != result)
                    result.close();
                if(null != stmt)
                    stmt.close();
            }
            catch(Exception e)
            {
                debug.trace(e);
            }
        }
        
        return ret;        
    }

    /**
     * Removes the saved selection for one table, if the selection table exists.
     */
    @Override
    public void clearSelectedRecords(String tableName) throws SQLException
    {
        debug.trace("Clear all selected records for table:" + tableName);
        
        Statement stmt = null;
        ResultSet result = null;
        
        Connection conn = getConnection();
        if(null == conn)
            return;
        
        try
        {
            stmt = conn.createStatement();
         
            // The name sits in a literal inside a string passed to EXECUTE STATEMENT, so quotes
            // are doubled twice: O'X becomes O''''X, which the inner statement reads back as O'X.
            String sql = "execute block as begin  "
                    + "if (exists(SELECT rdb$relation_name FROM rdb$relations WHERE TRIM(rdb$relation_name) = 'WELVAZA$SELECTED' )) then "
                    + "begin "
                    + " execute statement 'DELETE FROM WELVAZA$SELECTED WHERE tableName=''"+ escapeLiteral(escapeLiteral(tableName)) + "'''; "
                    + " end "
                    + "end";
            debug.trace(sql);
            stmt.executeUpdate(sql);
        }
        finally
        {
            if(null != result)
                result.close();
            if(null != stmt)
                stmt.close();
        }
    }

    /**
     * Replaces the saved selection for a table: existing rows for that table are deleted, then
     * each given ID is inserted in one batch.
     */
    @Override
    public void saveSelectedRecords(String tableName, String[] selectedId) throws SQLException
    {
        debug.trace("Save selected records for table:" + tableName);
        
        Statement stmt = null;
        PreparedStatement pstmt = null;
        ResultSet result = null;
        
        Connection conn = getConnection();
        if(null == conn)
            return;
        
        try
        {
            stmt = conn.createStatement();
            
            String sql = "execute block as begin  "
                    + "if (exists(SELECT rdb$relation_name FROM rdb$relations WHERE TRIM(rdb$relation_name) = 'WELVAZA$SELECTED' )) then "
                    + "begin "
                    + " execute statement 'DELETE FROM WELVAZA$SELECTED WHERE tableName=''"+ escapeLiteral(escapeLiteral(tableName)) + "'''; "
                    + " end "
                    + "end";
            
            debug.trace(sql);
            stmt.executeUpdate(sql);
            
            pstmt = conn.prepareStatement("insert into WELVAZA$SELECTED "
                    + "(tablename, recordID) "
                    + " values ( ?, ? ) ");
            int n = 0;
            // All IDs go into one batch. A repeated ID breaks the (tableName, recordID) primary
            // key and makes executeBatch throw after the delete has already committed.
            for(n=0; n<selectedId.length; n++)
            {
                pstmt.setString(1, tableName);
                pstmt.setString(2, selectedId[n]);
                pstmt.addBatch();
            }
            
            pstmt.executeBatch();
        }
        finally
        {
            if(null != result)
                result.close();
            if(null != stmt)
                stmt.close();
            if(null != pstmt)
            {
                try
                {
                    pstmt.close();
                }
                catch(SQLException ex)
                {
                    debug.trace(ex);
                }
            }
        } 
    }

    /**
     * Recreates the selection table, dropping any earlier selections for every table.
     */
    @Override
    public void createSelectTables() throws SQLException
    {
        debug.trace("Create tables to save selection information.");

        Statement stmt = null;
        
        Connection conn = getConnection();
        if(null == conn)
            return;
        
        try
        {
            stmt = conn.createStatement();

            String sql = "execute block as begin  "
                    + "if (exists(SELECT rdb$relation_name FROM rdb$relations WHERE TRIM(rdb$relation_name) = 'WELVAZA$SELECTED' )) then "
                    + "begin "
                    + " execute statement 'DROP TABLE WELVAZA$SELECTED'; "
                    + " end "
                    + " execute statement 'create table WELVAZA$SELECTED ( "
                    + "  tableName      varchar(40), "
                    + "  recordID       char(18), "
                    + "  CONSTRAINT     PK_tablerecord PRIMARY KEY (tableName, recordID) "
                    + "  )"
                    + "'; end";     
            
            debug.trace(sql);
            stmt.executeUpdate(sql);
        }
        finally
        {
            if(stmt!=null)
                stmt.close();
        }
    }
    
    /**
     * Adds to the selection of refTable every non-null value of fieldName found in tableName. It
     * returns true when the count of refTable selections changed, so false means no new IDs were
     * added.
     */
    @Override
    public boolean SelectRelatedRecords(String tableName, String fieldName, SchemaAnalyzer.Table refTable, boolean bFullSelected) throws SQLException, CustomException
    {
        int nRecordsBefore = 0;
        int nRecordsAfter = 0;
        
        debug.trace("Create tables to save selection information.");

        Statement stmt = null;
        ResultSet result = null;
        
        Connection conn = getConnection();
        if(null == conn)
            return false;
        
        try
        {
            stmt = conn.createStatement();

            // The same count runs before and after the insert; only the difference between the two
            // results matters.
            String sqlCount = "SELECT COUNT(*) as TargetCount FROM WELVAZA$SELECTED WHERE tableName = '" + escapeLiteral(refTable.getName()) + "'";
            result = stmt.executeQuery(sqlCount);
            if(result.next())
            {
                nRecordsBefore = result.getInt("TargetCount");
            }
            
            // DISTINCT keeps one row per referenced ID. The source table is cross-joined with the
            // selection table, so at least one selection row must exist for any row to be
            // produced.
            String sql = "INSERT INTO WELVAZA$SELECTED (tableName, recordID) "
            
                    + "  SELECT DISTINCT '" + escapeLiteral(refTable.getName()) + "'" //Select target records
                    + "        , s." + getExportedName(fieldName)
                    + "    FROM " + getExportedName(tableName) + " as s, WELVAZA$SELECTED as r" //Source table
                    + "    WHERE s." + getExportedName(fieldName) + " is not null ";
                    
            // Without full selection, only source rows whose Id is selected for tableName are
            // followed; with it, every source row is used.
            if(!bFullSelected) //Only current selected rows
            {
                sql += "    and r.tableName = '" + escapeLiteral(tableName) + "' and r.recordID = s.\"Id\""; //Selected current table
            }
            // IDs already selected for refTable are excluded, so the insert never repeats a
            // (tableName, recordID) key.
            sql += "    and (not exists(SELECT tableName FROM WELVAZA$SELECTED WHERE tableName = '" + escapeLiteral(refTable.getName()) + "' and recordID = s." + getExportedName(fieldName) + "))"; //Not in already selected
            
            debug.trace(sql);
            stmt.executeUpdate(sql);
        
            result = stmt.executeQuery(sqlCount);
            if(result.next())
            {
                nRecordsAfter = result.getInt("TargetCount");
            }            
        }
        finally
        {
            if(null != result)
                result.close();
            if(stmt!=null)
                stmt.close();
        }
        
        return nRecordsAfter != nRecordsBefore;
    }

    /**
     * Counts the saved selections for a table; any error is ignored and the result is then 0.
     */
    @Override
    public int getSelectRecords(String tableName)
    {
        debug.trace("check how many records has been select in table:" + tableName);
        
        PreparedStatement stmt = null;
        ResultSet result = null;
        
        Connection conn = getConnection();
        int countRec = 0;
        if(null == conn)
            return 0;
        
        try
        {
            String sql = "SELECT COUNT(*) FROM WELVAZA$SELECTED WHERE tableName=?; ";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, tableName);
            debug.trace(sql);
            result = stmt.executeQuery();
            if(result.next())
            {
                countRec = result.getInt(1);
            }
        }
        catch(SQLException e)
        {
        }
        finally
        {
            try
            {
                if(null != result)
                    result.close();
                if(null != stmt)
                    stmt.close();
            }
            catch(Exception e)
            {
            }
        }
        
        return countRec;
    }
    
    /**
     * Builds a FieldItem list from the describe result using the same type mapping as
     * getColumnDefines and compares it with currentStructure by name and type. Nullability and
     * uniqueness are not compared, and a different column count returns false at once.
     */
    private boolean sameStructure(DescribeSObjectResult sfdcTable, List<FieldItem> currentStructure) throws CustomException
    {
        boolean isSame = true;
        
        debug.trace("Test table structure for table:" + sfdcTable.getName());
        
        //Build structure from the source table
        List<FieldItem> sfdcStructure = new ArrayList<FieldItem>();
        for (Field field : sfdcTable.getFields())
        {
            FieldItem item = new FieldItem();
            item.fieldName = getNameInDB(field.getName());
            item.fieldLength = field.getByteLength();
            item.isNillable = field.isNillable();
            item.isUnique = field.isUnique();

            FieldType fieldType = field.getType();
            if (fieldType == FieldType.id)
            {
                // Id fields become CHAR of their byte length, the same type getColumnDefines
                // writes for the primary key.
                item.fieldType = getCharType(item.fieldLength);
            }
            else if (isVarcharField(field))
            {
                // The same minimum length and 64-character fallback as getColumnDefines, so both
                // produce the same string type for a field.
                item.fieldLength = Math.max(item.fieldLength, getMinLength(field));
                if(item.fieldLength <= 0)
                {
                    item.fieldLength = 64;
                }
                item.fieldType = getStringType(item.fieldLength);
            }
            else if (fieldType == FieldType._int)
            {
                item.fieldType = getIntType(field.getDigits());
            }
            else if (isDoubleField(field))
            {
                item.fieldType = getDecimalType(field.getPrecision(),
                        field.getScale());
            }
            else if (fieldType == FieldType._boolean)
            {
                item.fieldType = getBooleanType();
            }
            else if (fieldType == FieldType.reference)
            {
                item.fieldType = getCharType(item.fieldLength);
            }
            else if (fieldType == FieldType.datetime)
            {
                item.fieldType = getDateTimeType();
            }
            else if (fieldType == FieldType.date)
            {
                item.fieldType = getDateType();
            }
            else if (fieldType == FieldType.time)
            {
                item.fieldType = getTimeType();
            }
            else if (fieldType == FieldType.anyType)
            {
                item.fieldType = getCLOBType();
            }
            else if (fieldType == FieldType.base64)
            {
                item.fieldType = getCLOBType();
            }
            else if (SchemaAnalyzer.isCompoundField(field))
            {
                // Compound fields have no column of their own, so they are left out and do not
                // affect the size comparison.
                continue;
            }
            else
            {
                throw new CustomException("Unrecognized field type: "
                        + fieldType.name());                
            }
            
            sfdcStructure.add(item);
        }

        if(sfdcStructure.size() != currentStructure.size())
        {
            debug.trace("Structure size different:" + sfdcStructure.size() + " != " + currentStructure.size());
            return false;
        }

        //Compare item by item
        Collections.sort(sfdcStructure);
        Collections.sort(currentStructure);
        
        for(int i=0; i<sfdcStructure.size(); i++)
        {
            FieldItem sItem = sfdcStructure.get(i);
            FieldItem tItem = currentStructure.get(i);
            // The first name or type mismatch ends the loop with false; the trace shows which pair
            // differed.
            if((sItem.fieldName.compareTo(tItem.fieldName) !=0) || sItem.fieldType.compareTo(tItem.fieldType) !=0)
            {
                debug.trace("Find different! " +
                        "Source Field:" + sItem.fieldName + " Type:" + sItem.fieldType
                        + " Target Field:" + tItem.fieldName + " Type:" + tItem.fieldType);
                
                isSame = false;
                break;
            }
        }
        
        return isSame;        
    }
    
    /**
     * Mutable column entry: SQL text, trailing options, estimated byte length and whether it is
     * still a varchar that adjustRecordLength may convert.
     */
    private class ColumnDefine
    {
        String sqlDef;
        boolean isVarchar = false;
        int length;
        String options;
        
        ColumnDefine(String sql, String opt, int len, boolean v)
        {
            sqlDef = sql;
            options = opt;
            length = len;
            isVarchar = v;
        }
    }
    
    /**
     * Maps each describe field to a column definition with a size estimate, fits the row under
     * MAX_RECORD_SIZE, then joins each definition with its options. An unknown field type throws.
     */
    private List<String> getColumnDefines(DescribeSObjectResult sfdcTable) throws CustomException
    {
        List<ColumnDefine> allColumns = new ArrayList<ColumnDefine>();
        
        for (Field field : sfdcTable.getFields())
        {
            FieldType fieldType = field.getType();
            String fieldName = field.getName();
            String exposedName = getExportedName(fieldName);
            String fieldTypeName = fieldType.name();
            debug.trace("Field Name = " + fieldName + "  Field Type = " + fieldTypeName);
            int fieldLength = field.getByteLength();
            String nullOption = getNullOption(field.isNillable());
            // Each column gets getNullOption(true), a single space, so every column is created
            // nullable whatever isNillable reports.
            nullOption = getNullOption(true);
            String uniqueOption = field.isUnique() ? " UNIQUE " : "";
            // The unique option always ends up empty, so no column is created with a UNIQUE
            // constraint.
            uniqueOption = "";

            if (fieldType == FieldType.id)
            {
                // The id column is a CHAR primary key whose constraint name is "PK_" plus the
                // table name, run through getExportedName; its size estimate is the raw byte
                // length.
                allColumns.add(new ColumnDefine(exposedName + " CHAR(" + fieldLength + ") "
                        + " CONSTRAINT " + getExportedName("PK_" + sfdcTable.getName()) + " PRIMARY KEY"
                        + " COLLATE UCS_BASIC ",//Case sensitive
                        "", fieldLength, false));
            }
            else if (SchemaAnalyzer.isCompoundField(field))
            {
                continue;
            }
            else if (isVarcharField(field))
            {
                // The larger of byte length and getMinLength is used, and a result of 0 or less
                // becomes 64. For example, length 100 gives VARCHAR(100) with an estimate of 400,
                // while 255 gives a text BLOB estimated at 8.
                fieldLength = Math.max(fieldLength, getMinLength(field));
                if(fieldLength <= 0)
                {
                    fieldLength = 64;
                }
                // Only these string columns are marked as varchar, so they are the only ones
                // adjustRecordLength may turn into BLOBs.
                allColumns.add(new ColumnDefine(exposedName + " "
                        + getStringType(fieldLength), nullOption + uniqueOption, getStringLength(fieldLength), true));
            }
            else if (fieldType == FieldType._int)
            {
                allColumns.add(new ColumnDefine(exposedName + " "
                        + getIntType(field.getDigits()), nullOption
                        + uniqueOption, getIntLength(field.getDigits()), false));
            }
            else if (isDoubleField(field))
            {
                allColumns.add(new ColumnDefine(exposedName + " "
                        + getDecimalType(field.getPrecision(),
                                field.getScale()), nullOption + uniqueOption, getDecimalLength(field.getPrecision(),
                                field.getScale()), false));
            }
            else if (fieldType == FieldType._boolean)
            {
                allColumns.add(new ColumnDefine(exposedName + " " + getBooleanType(), nullOption
                        + uniqueOption, 2, false));
            }


            else if (fieldType == FieldType.reference)
            {
                // Reference columns are CHAR, estimated at four bytes per character, and never
                // marked as varchar, so they always keep their CHAR type.
                allColumns.add(new ColumnDefine(exposedName + " "
                        + getCharType(fieldLength), nullOption + uniqueOption, (fieldLength*4), false));
            }

            else if (fieldType == FieldType.datetime)
            {
                allColumns.add(new ColumnDefine(exposedName + " "
                        + getDateTimeType(), nullOption
                        + uniqueOption, 8, false));
            }
            else if (fieldType == FieldType.date)
            {
                allColumns.add(new ColumnDefine(exposedName + " "
                        + getDateType(), nullOption + uniqueOption, 4, false));
            }
            else if (fieldType == FieldType.time)
            {
                allColumns.add(new ColumnDefine(exposedName + " "
                        + getTimeType(), nullOption + uniqueOption, 4, false));
            }
            else if (fieldType == FieldType.anyType)
            {
                // anyType and base64 fields both become text BLOBs with no options, estimated at
                // their byte length rather than 8.
                allColumns.add(new ColumnDefine(exposedName + " " + getCLOBType(), "", fieldLength, false));
            }
            else if (fieldType == FieldType.base64)
            {
                allColumns.add(new ColumnDefine(exposedName + " " + getCLOBType(),"", fieldLength, false));
            }
            else
            {
                throw new CustomException("Unrecognized field type: "
                        + fieldTypeName);
            }
        }

        // Runs after all columns are collected, because the conversion decision depends on the
        // total estimated size.
        adjustRecordLength(allColumns);
        
        List<String> columnDefs = new ArrayList<String>();
        for(ColumnDefine col : allColumns)
            columnDefs.add(col.sqlDef + " " + col.options);
        
        return columnDefs; 
    }
    
    /**
     * Cap for the summed estimated column sizes; adjustRecordLength converts varchars until the
     * sum is no greater than this.
     */
    private final int MAX_RECORD_SIZE = 64535;
    
    // Turns the longest varchar columns into BLOBs until the record fits
    private boolean adjustRecordLength(List<ColumnDefine> columns) throws CustomException
    {
        int recordSize = calculateRecordSize(columns);
        // Each pass converts the single longest varchar, the first one on a tie. For example, a
        // total of 64,700 with a longest varchar of 512 becomes 64,700 − 512 + 8 = 64,196 and
        // stops.
        while(recordSize > MAX_RECORD_SIZE)
        {
            int i = 0;
            int colSize = 0;
            int findLongest = -1;
            for(ColumnDefine f : columns)
            {
                if(f.isVarchar)
                {
                    if(f.length > colSize)
                    {
                        findLongest = i;
                        colSize = f.length;
                    }
                }
                i++;
            }

            // Still over the cap with no varchar left means nothing more can shrink, so the create
            // is refused.
            if(findLongest < 0)
            {
                throw new CustomException("Create table failed due to the record size is over the limitation.");
            }

            ColumnDefine col = columns.get(findLongest);
            recordSize = recordSize - col.length;
            // Keeps the text up to the first space, which is the column name, and replaces the
            // type; this relies on the exported name containing no space.
            col.sqlDef = col.sqlDef.substring(0, col.sqlDef.indexOf(' ') + 1) + getCLOBType();     // keeps the column name
            // Options are cleared, so a converted column loses its nullable marker and is no
            // longer a candidate for conversion.
            col.options = "";
            col.isVarchar = false;
            col.length = 8;
            
            recordSize += col.length;
        }
        
        return true;
    }
    
    /**
     * Sums the estimated lengths; used once at the start of adjustRecordLength, which then updates
     * the total per conversion.
     */
    private int calculateRecordSize(List<ColumnDefine> columns)
    {
        int size = 0;
        for(ColumnDefine col : columns)
            size += col.length;
        
        return size;
    }
}
