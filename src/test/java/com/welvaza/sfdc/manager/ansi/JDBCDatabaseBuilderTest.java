/*
 * Creates a fresh Firebird database on the local server, lets FireBirdDatabaseBuilder add its
 * schema table and an Item__c table built from a hand-made DescribeSObjectResult, and then checks
 * the builder through the JDBC connection it holds. All tests share the static builder, database
 * and Item__c description, and the default time zone is switched to New York for the whole class
 * and restored in close. insertSkipReplaceListDelete feeds two batches of rows with
 * LastModifiedDate as the date field and reads the table back in Salesforce text form; wideTable
 * creates and fills a second table of 141 columns and reads two of them back by name.
 */
package com.welvaza.sfdc.manager.ansi;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import org.firebirdsql.management.FBManager;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;
import com.welvaza.sfdc.manager.firebird.FireBirdDatabaseBuilder;

// Jobs 4, 5 and 11: rows written, skipped, replaced, listed and deleted by Id, and the Salesforce date formats of the columns
public class JDBCDatabaseBuilderTest
{
    private static final String DATABASE = "/tmp/forcedump-test-jdbc.fdb";
    private static TimeZone zone = TimeZone.getDefault();
    private static FireBirdDatabaseBuilder builder;
    private static DescribeSObjectResult sobject = new DescribeSObjectResult();

    /**
     * Every test field is nillable; text gets three bytes per character, so Name of 80 characters
     * has a byte length of 240, while the Id keeps 18.
     */
    private static Field field(String name, FieldType type, int length)
    {
        Field field = new Field();
        field.setName(name);
        field.setType(type);
        field.setLength(length);
        field.setByteLength(type == FieldType.id ? length : 3 * length);
        field.setNillable(true);
        return field;
    }

    @BeforeClass
    public static void create() throws Exception
    {
        // With this zone 2024-01-01T00:00:00.000Z is 19:00 on 2023-12-31 local time (UTC-5), so a
        // value converted through local time instead of UTC would come back with another day and
        // hour in the checks.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));     // local time is not UTC
        FBManager manager = new FBManager();
        manager.setServer("localhost");
        manager.setDefaultCharacterSet("UTF8");
        // With forceCreate, createDatabase replaces a database file left at the same path by an
        // earlier run.
        manager.setForceCreate(true);
        manager.start();
        manager.createDatabase(DATABASE, "SYSDBA", "masterkey");
        manager.stop();
        Properties info = new Properties();
        info.setProperty("user", "SYSDBA");
        info.setProperty("password", "masterkey");
        info.setProperty("charSet", "UTF-8");
        builder = new FireBirdDatabaseBuilder("jdbc:firebirdsql://localhost/" + DATABASE, info);
        sobject.setName("Item__c");
        sobject.setFields(new Field[] { field("Id", FieldType.id, 18), field("Name", FieldType.string, 80),
                field("LastModifiedDate", FieldType.datetime, 0), field("Paid__c", FieldType._boolean, 0),
                field("Due__c", FieldType.date, 0), field("At__c", FieldType.time, 0) });
        builder.createSchemaTable();
        builder.createTable(sobject);
    }

    @AfterClass
    public static void close() throws Exception
    {
        builder.getConnection().close();
        TimeZone.setDefault(zone);
    }

    /**
     * Reads Item__c in Id order and writes each row in the shape of the input: the timestamp, date
     * and time turned back into Salesforce text by JDBCDatabaseBuilder's converters, the boolean
     * through getInt (0 for false and for SQL NULL), and a NULL date or time as the text null.
     */
    private static List<String> rows() throws Exception
    {
        List<String> rows = new ArrayList<String>();
        ResultSet result = builder.getConnection().createStatement().executeQuery(
                "SELECT \"Id\", \"Name\", \"LastModifiedDate\", \"Paid__c\", \"Due__c\", \"At__c\" FROM \"Item__c\" ORDER BY \"Id\"");
        while(result.next())
            rows.add(result.getString(1) + "|" + result.getString(2) + "|" + JDBCDatabaseBuilder.timestampToSfdcDateTime(result.getTimestamp(3))
                    + "|" + result.getInt(4) + "|" + (null == result.getDate(5) ? null : JDBCDatabaseBuilder.dateToSfdcDate(result.getDate(5)))
                    + "|" + (null == result.getTime(6) ? null : JDBCDatabaseBuilder.timeToSfdcDate(result.getTime(6))));
        result.close();
        return rows;
    }

    @Test
    public void insertSkipReplaceListDelete() throws Exception
    {
        Field[] fields = sobject.getFields();
        // First batch, given out of Id order: both rows are new and the call returns 0; the empty
        // date and time strings of row 001 end up as NULL, as the later check shows.
        assertEquals(0, builder.insertData(sobject, fields[2], fields, Arrays.asList(
                new String[] { "a00000000000000002", "Second", "2024-01-31T15:23:19.123Z", "true", "2024-02-29", "23:30:00.000Z" },
                new String[] { "a00000000000000001", "First", "2024-01-01T00:00:00.000Z", "false", "", "" })));
        // Second batch: 003 is new, 001 carries the same LastModifiedDate as the stored row and
        // 002 a later one; the call returns 1.
        assertEquals(1, builder.insertData(sobject, fields[2], fields, Arrays.asList(
                new String[] { "a00000000000000003", "Third", "2024-07-01T12:00:00.000Z", "true", "2024-07-01", "00:00:00.000Z" },
                new String[] { "a00000000000000001", "First renamed", "2024-01-01T00:00:00.000Z", "true", "", "" },
                new String[] { "a00000000000000002", "Second changed", "2024-03-31T01:30:00.005Z", "false", "1999-12-31", "12:00:01.250Z" })));
        // 001 keeps its old name and Paid__c 0 although the batch said renamed and true, 002 holds
        // every value of its later version including 5 ms, 1999-12-31 and 12:00:01.250Z, and 003
        // stores midnight UTC unchanged.
        assertEquals(Arrays.asList("a00000000000000001|First|2024-01-01T00:00:00.000Z|0|null|null",
                "a00000000000000002|Second changed|2024-03-31T01:30:00.005Z|0|1999-12-31|12:00:01.250Z",
                "a00000000000000003|Third|2024-07-01T12:00:00.000Z|1|2024-07-01|00:00:00.000Z"), rows());

        // getIDList gives the Ids in ascending order here, the same order as rows().
        assertEquals(Arrays.asList("a00000000000000001", "a00000000000000002", "a00000000000000003"), builder.getIDList("Item__c"));
        // The Ids to delete are given in any order; only 002 must remain.
        builder.deleteRows("Item__c", Arrays.asList("a00000000000000003", "a00000000000000001"));
        assertEquals(Arrays.asList("a00000000000000002"), builder.getIDList("Item__c"));
    }

    @Test
    public void wideTable() throws Exception
    {
        // more text columns than a Firebird record holds: the first ones become BLOBs and keep their names
        Field[] fields = new Field[141];
        String[] row = new String[141];
        for(int n = 0; n < fields.length; n++)
        {
            fields[n] = 0 == n ? field("Id", FieldType.id, 18) : field("Text" + n + "__c", FieldType.string, 40);
            row[n] = 0 == n ? "a01000000000000001" : "text " + n;
        }
        DescribeSObjectResult wide = new DescribeSObjectResult();
        wide.setName("Wide__c");
        wide.setFields(fields);
        builder.createTable(wide);
        // No date field is passed for this table, only the one row.
        builder.insertData(wide, null, fields, Arrays.asList(new String[][] { row }));
        ResultSet result = builder.getConnection().createStatement().executeQuery("SELECT \"Text1__c\", \"Text140__c\" FROM \"Wide__c\"");
        result.next();
        // Text1__c and Text140__c, the first and last text columns, must still be found under
        // their own names with the inserted values.
        assertEquals("text 1|text 140", result.getString(1) + "|" + result.getString(2));
    }
}
