/*
 * Pages through a SOQL result with query and queryMore and turns each record into a String array
 * ordered like the SELECT list. The rows are pushed to a DefaultSObjectQuery2Callback. runQuery2
 * collects every row into a list. findRows checks the cancel flag between rows and before each
 * further page, and calls finish once at the end, whether or not the callback was cancelled.
 * Column names are taken from the query text with a regex, not from the result.
 */
package com.welvaza.sfdc.partner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.XmlObject;
import com.sforce.ws.util.Base64;
import com.welvaza.sfdc.partner.record.UserRecord;

import user.CustomException;
import user.debug;

// Runs SOQL over the partner API (query + queryMore) and returns the rows as strings in SELECT order.
public class SObjectQueryHelper {
	/**
	 * A lazy match across lines, ignoring case, up to the first "from" with whitespace on both
	 * sides; "SELECT Id, Name FROM Account" yields "Id, Name".
	 */
	private static final Pattern SELECT_LIST = Pattern.compile("^\\s*select\\s+(.+?)\\s+from\\s", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static List<String[]> runQuery2(Session session, String soql) throws ConnectionException, CustomException {
		final List<String[]> rows = new ArrayList<String[]>();
		findRows(session, soql, new DefaultSObjectQuery2Callback() {
			@Override
			public void addRow(int rowNumber, String[] data) {
				rows.add(data);
			}
		});
		return rows;
	}

	public static void findRows(Session session, String soql, DefaultSObjectQuery2Callback callback) throws ConnectionException, CustomException {
		String[] columns = getColumns(soql);
		debug.trace("Query: " + soql);
		QueryResult result = session.getBinding().query(soql);
		int rowNumber = 0;
		// Cancellation is checked before each record and before each queryMore, so a cancelled
		// callback stops further pages from being fetched.
		while (!callback.isCancelled()) {
			SObject[] records = result.getRecords();
			for (int i = 0; records != null && i < records.length && !callback.isCancelled(); i++)
				callback.addRow(rowNumber++, getValues(records[i], columns));
			if (result.isDone() || callback.isCancelled())
				break;
			// The locator of the current page fetches the next one; the loop ends once isDone is
			// true.
			result = session.getBinding().queryMore(result.getQueryLocator());
		}
		callback.finish();
	}

	public List<UserRecord> getUserRecords(Session session) throws ConnectionException, CustomException {
		List<UserRecord> users = new ArrayList<UserRecord>();
		// row[0] and row[1] follow the SELECT order Username, CompanyName.
		for (String[] row : runQuery2(session, "SELECT Username, CompanyName FROM User"))
			users.add(new UserRecord(row[0], row[1]));
		return users;
	}

	private static String[] getColumns(String soql) throws CustomException {
		Matcher m = SELECT_LIST.matcher(soql);
		if (!m.find())
			throw new CustomException("Cannot read the field list of the query: " + soql);
		// Names are split on commas and trimmed but keep their case; getValues matches them after
		// upper-casing.
		String[] columns = m.group(1).split(",");
		for (int i = 0; i < columns.length; i++)
			columns[i] = columns[i].trim();
		return columns;
	}

	private static String[] getValues(SObject record, String[] columns) {
		// The fields by upper-case name; the sObject's own "type" element is left out,
		// and a later element wins (the selected Id follows the sObject Id).
		Map<String, Object> fields = new HashMap<String, Object>();
		Iterator<XmlObject> children = record.getChildren();
		while (children.hasNext()) {
			XmlObject child = children.next();
			String name = child.getName().getLocalPart();
			if (!"type".equals(name))
				fields.put(name.toUpperCase(), child.getValue());
		}
		String[] values = new String[columns.length];
		for (int i = 0; i < columns.length; i++) {
			String key = columns[i].toUpperCase();
			// A column missing from the record falls back to the sObject Id when it is Id, and
			// otherwise becomes null.
			Object value = fields.containsKey(key) ? fields.get(key) : ("ID".equals(key) ? record.getId() : null);
			if (value == null)
				values[i] = null;
			else if (value instanceof byte[])
				values[i] = new String(Base64.encode((byte[]) value), StandardCharsets.US_ASCII);
			else
				values[i] = value.toString();
		}
		return values;
	}
}
