/*
 * Maps Salesforce field descriptions to SQL column types and writes Salesforce rows into a JDBC
 * database. Subclasses supply the connection, the quoting of names and the dialect's spelling of
 * each type. findSqlType picks a java.sql.Types code for each field, and toColumnValue uses that
 * same code to turn each Salesforce string into the object bound to the column, so the two must
 * agree. insertData prepares one INSERT covering Id plus the other fields. For each row it looks
 * up the stored Id, skips rows that are unchanged, and deletes and re-inserts the rest. getIDList
 * and deleteRows read and remove rows by Id, and the static formatters turn SQL date and time
 * values back into Salesforce strings.
 */
package com.welvaza.sfdc.manager.ansi;

import com.welvaza.sfdc.manager.IDatabaseBuilder;
import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;
import com.sforce.soap.partner.FieldType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import user.CustomException;
import user.debug;

/**
 * The JDBC logic shared by the database builders: the SQL types of the Salesforce fields,
 * the Salesforce date formats, and the rows written, listed and deleted by Id.
 */
public abstract class JDBCDatabaseBuilder implements IDatabaseBuilder
{
    /**
     * The millisecond time pattern, such as 13:05:09.250, is shared by timestampToSfdcDateTime,
     * timeToSfdcDate and the TIME parsing in toColumnValue, so written and parsed times use one
     * layout.
     */
    private static final String SFDC_TIME_FORMAT = "HH:mm:ss.SSS";

    /**
     * executeSQL, insertData, getIDList and deleteRows each call this again; they close only the
     * statements they create, never the connection.
     */
    public abstract Connection getConnection();

    public abstract String getBracketName(String name) throws CustomException;

    public abstract String getNameInDB(String name) throws CustomException;

    /**
     * findSqlType compares the larger of a field's byte length and getMinLength with this limit; a
     * text field longer than the limit becomes CLOB instead of VARCHAR.
     */
    protected abstract int getMaxVarcharLength();

    protected abstract String getDecimalType(int width, int scale);

    protected abstract String getIntType(int width);

    protected abstract String getStringType(int width);

    protected abstract String getBooleanType();

    protected abstract String getCLOBType();

    protected abstract String getBLOBType();

    protected abstract String getCharType(int len);

    protected abstract String getNullOption(boolean b);

    /**
     * These are the ANSI defaults for date, time and timestamp columns; a dialect that spells them
     * differently overrides them.
     */
    protected String getDateType()
    {
        return "DATE";
    }

    protected String getTimeType()
    {
        return "TIME";
    }

    protected String getDateTimeType()
    {
        return "TIMESTAMP";
    }

    /**
     * Every table and column name that this class puts into SQL text passes through here, so
     * overriding it changes insertData, getIDList and deleteRows together.
     */
    public String getExportedName(String name) throws CustomException
    {
        return getBracketName(name);
    }

    /**
     * Traces the statement, then runs it on a new Statement that is closed in finally even when
     * execute throws; any result or update count is ignored.
     */
    protected void executeSQL(String sql) throws SQLException
    {
        debug.trace(sql);
        Statement stmt = getConnection().createStatement();
        try
        {
            stmt.execute(sql);
        }
        finally
        {
            stmt.close();
        }
    }

    /**
     * These are the Salesforce types stored as text. toColumnValue keeps an empty string for them
     * instead of turning it into null.
     */
    protected boolean isVarcharField(Field field)
    {
        switch(field.getType())
        {
        case string:
        case picklist:
        case multipicklist:
        case combobox:
        case textarea:
        case email:
        case phone:
        case url:
        case encryptedstring:
            return true;
        default:
            return false;
        }
    }

    protected boolean isIntegerField(Field field)
    {
        return field.getType() == FieldType._int;
    }

    /**
     * Currency and percent count as decimals along with double, so findSqlType gives all three
     * DECIMAL and toColumnValue parses them as BigDecimal.
     */
    protected boolean isDoubleField(Field field)
    {
        return field.getType() == FieldType._double || field.getType() == FieldType.currency || field.getType() == FieldType.percent;
    }

    /**
     * Returns the character length; findSqlType takes the larger of this and the byte length, so
     * an override can raise the length that is tested against getMaxVarcharLength.
     */
    protected int getMinLength(Field field)
    {
        return field.getLength();
    }

    // The java.sql.Types of the column that createTable makes for the field
    public int findSqlType(Field field) throws CustomException
    {
        FieldType fieldType = field.getType();
        // Ids and references are checked before the text types, so they map to CHAR even though
        // their values are strings.
        if(fieldType == FieldType.id || fieldType == FieldType.reference)
            return Types.CHAR;
        if(isVarcharField(field))
            return Math.max(field.getByteLength(), getMinLength(field)) > getMaxVarcharLength() ? Types.CLOB : Types.VARCHAR;
        if(isIntegerField(field))
            return Types.INTEGER;
        if(isDoubleField(field))
            return Types.DECIMAL;
        // The switch only sees types that the predicates above rejected. base64 and anyType go to
        // CLOB because they arrive as text, with base64 already encoded, and any type not listed
        // raises CustomException.
        switch(fieldType)
        {
        case _boolean:
            return Types.BOOLEAN;
        case date:
            return Types.DATE;
        case time:
            return Types.TIME;
        case datetime:
            return Types.TIMESTAMP;
        case base64:
        case anyType:
            return Types.CLOB;
        default:
            throw new CustomException("Unrecognized field type: " + fieldType.name());
        }
    }

    /**
     * Formats in UTC with milliseconds and a literal Z suffix; a new formatter is made on each
     * call, so callers share no formatter state.
     */
    public static String timestampToSfdcDateTime(Timestamp value)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'" + SFDC_TIME_FORMAT + "'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(value);
    }

    /**
     * java.sql.Date.toString gives the yyyy-mm-dd form that Salesforce date fields use.
     */
    public static String dateToSfdcDate(Date value)
    {
        return value.toString();
    }

    /**
     * Formats in the JVM default time zone and then appends Z; toColumnValue removes the Z and
     * parses with the same pattern, so the two round-trip.
     */
    public static String timeToSfdcDate(Time value)
    {
        return new SimpleDateFormat(SFDC_TIME_FORMAT).format(value) + "Z";
    }

    // Converts a value read from Salesforce into the Java type of its column
    private Object toColumnValue(Field field, String value) throws CustomException, ParseException
    {
        // Null always becomes SQL null. An empty string becomes null for every non-text type, so a
        // blank number or date never reaches a parser, but it stays empty for text fields.
        if(null == value || (value.isEmpty() && !isVarcharField(field)))
            return null;
        // CHAR, VARCHAR and CLOB fall to the default case and keep the string unchanged.
        switch(findSqlType(field))
        {
        case Types.INTEGER:
        case Types.DECIMAL:
            // INTEGER also goes through BigDecimal, so "42" and "42.0" both parse.
            return new BigDecimal(value);
        case Types.BOOLEAN:
            // Booleans are stored as 1 or 0; parseBoolean gives 0 for anything but a
            // case-insensitive "true".
            return Boolean.parseBoolean(value) ? 1 : 0;
        case Types.DATE:
            return Date.valueOf(value);
        case Types.TIME:
            // Removes every Z and then parses HH:mm:ss.SSS, so 13:05:09.250Z becomes 13:05:09.250
            // in the default zone.
            return new Time(new SimpleDateFormat(SFDC_TIME_FORMAT).parse(value.replace("Z", "")).getTime());
        case Types.TIMESTAMP:
            // DatatypeConverter reads the xsd:dateTime offset, so a trailing Z is taken as UTC.
            return new Timestamp(DatatypeConverter.parseDateTime(value).getTimeInMillis());
        default:
            return value;
        }
    }

    /*
     * Writes the rows read from Salesforce; the values of a row come in SELECT order, Id first.
     * A row whose Id is stored with the same last-modified value is skipped; the others are
     * inserted or replace the stored row. Returns the number of rows skipped.
     */
    @Override
    public int insertData(DescribeSObjectResult sobject, Field lastModifiedField, Field[] fields, List<String[]> valueList)
            throws SQLException, ParseException, CustomException
    {
        // Names are quoted once. The Id column is placed first in the INSERT column list so that
        // it lines up with row[0].
        String table = getExportedName(sobject.getName());
        String id = getExportedName("Id");
        List<Field> columns = new ArrayList<Field>();
        StringBuilder names = new StringBuilder(id);
        StringBuilder marks = new StringBuilder("?");
        // Holds the row index of the last-modified value. It stays -1 when lastModifiedField is
        // null or is not among the fields.
        int lastModifiedIndex = -1;
        for(Field field : fields)
        {
            // The Id field is skipped here because it is already the first column; the name match
            // ignores case.
            if("id".equalsIgnoreCase(field.getName()))
                continue;
            if(null != lastModifiedField && field.getName().equals(lastModifiedField.getName()))
                lastModifiedIndex = columns.size() + 1;
            columns.add(field);
            names.append(",").append(getExportedName(field.getName()));
            marks.append(",?");
        }

        Connection conn = getConnection();
        // With a last-modified column the lookup reads its stored value; otherwise it reads the
        // Id, which only shows whether the row exists.
        PreparedStatement select = conn.prepareStatement("SELECT " + (lastModifiedIndex > 0 ? getExportedName(lastModifiedField.getName()) : id)
                + " FROM " + table + " WHERE " + id + " = ?");
        // These stay null until they are prepared, so finally closes only the statements that were
        // actually made.
        PreparedStatement delete = null;
        PreparedStatement insert = null;
        int skipped = 0;
        try
        {
            delete = conn.prepareStatement("DELETE FROM " + table + " WHERE " + id + " = ?");
            insert = conn.prepareStatement("INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")");
            for(String[] row : valueList)
            {
                select.setString(1, row[0]);
                ResultSet result = select.executeQuery();
                boolean exists = result.next();
                // A row counts as unchanged only if it exists and the text of its stored timestamp
                // equals the text of the incoming value after toColumnValue. Because both sides go
                // through String.valueOf, two nulls also compare equal.
                boolean unchanged = exists && lastModifiedIndex > 0
                        && String.valueOf(result.getTimestamp(1)).equals(String.valueOf(toColumnValue(lastModifiedField, row[lastModifiedIndex])));
                // The result is closed before the same select is run again for the next row.
                result.close();
                if(unchanged)
                {
                    skipped++;
                    continue;
                }
                // A row that exists but has changed is deleted and then inserted again, so every
                // column is rewritten from the incoming row.
                if(exists)
                {
                    delete.setString(1, row[0]);
                    delete.executeUpdate();
                }
                insert.setString(1, row[0]);
                // Parameter 1 and row[0] are the Id, so column n binds to parameter n+2 and takes
                // the value row[n+1].
                for(int n = 0; n < columns.size(); n++)
                    insert.setObject(n + 2, toColumnValue(columns.get(n), row[n + 1]));
                insert.executeUpdate();
            }
        }
        finally
        {
            select.close();
            if(null != delete)
                delete.close();
            if(null != insert)
                insert.close();
        }
        // Only rows skipped as unchanged are counted; inserted and replaced rows are not.
        return skipped;
    }

    /**
     * Trims each Id, because a CHAR column can return values padded with spaces, then sorts them
     * in natural String order.
     */
    @Override
    public List<String> getIDList(String tableName) throws CustomException, SQLException
    {
        List<String> ids = new ArrayList<String>();
        Statement stmt = getConnection().createStatement();
        try
        {
            // The ResultSet is closed along with the statement in finally.
            ResultSet result = stmt.executeQuery("SELECT " + getExportedName("Id") + " FROM " + getExportedName(tableName));
            while(result.next())
                ids.add(result.getString(1).trim());
        }
        finally
        {
            stmt.close();
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Binds each Id to the same prepared DELETE and adds it to one batch, which runs once after
     * the loop.
     */
    @Override
    public void deleteRows(String tableName, List<String> ids) throws SQLException, CustomException
    {
        PreparedStatement stmt = getConnection().prepareStatement("DELETE FROM " + getExportedName(tableName) + " WHERE " + getExportedName("Id") + " = ?");
        try
        {
            for(String id : ids)
            {
                stmt.setString(1, id);
                stmt.addBatch();
            }
            stmt.executeBatch();
        }
        finally
        {
            stmt.close();
        }
    }
}
