// Jobs 8 to 10: restore to Salesforce (modes, -fix, -byname, -detectdup, -resume, -item-restore, -schema) over Bulk and SOAP
package com.welvaza.sfdc.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.welvaza.sfdc.forcedump.ForceDumpRunner;
import com.welvaza.sfdc.manager.firebird.FireBirdDatabaseBuilder;

import sfstub.Org;

public class RestoreJobsTest
{
    /**
     * These queries leave out Id and lookup fields, so before-and-after comparisons hold even when
     * a restore gives records new Ids.
     */
    private static final String ACCOUNTS = "SELECT Name, Type, Industry, AnnualRevenue, NumberOfEmployees, Website, Phone, BillingStreet, BillingCity FROM Account ORDER BY Name";
    private static final String CONTACTS = "SELECT LastName, FirstName, Email, Birthdate, DoNotCall, MailingCity FROM Contact ORDER BY LastName";
    private static final String INVOICES = "SELECT Name, Amount__c, Paid__c, Due__c, DueTime__c, Notes__c FROM Invoice__c ORDER BY Name";
    /**
     * The single quote is escaped with a backslash because id() pastes the name unescaped into a
     * SOQL string literal.
     */
    private static final String GLOBEX = "Globex O\\'Brien & Co \"Ltd\"";

    private ForceDumpRunner runner;
    /**
     * The org held by the runner's server; tests change its records directly to prepare each
     * restore.
     */
    private Org org;

    @Before
    public void start() throws Exception
    {
        runner = new ForceDumpRunner("restore");
        org = runner.stub.org();
        // Backs up the org with its schema before any test changes it.
        run("-create", "-schema");
    }

    @After
    public void stop()
    {
        runner.stop();
    }

    /**
     * Prepends the connect string and database, so callers pass only the job switches.
     */
    private String run(String... switches) throws Exception
    {
        List<String> args = new ArrayList<String>(Arrays.asList("-salesforce", ForceDumpRunner.ADMIN, "-firebird", runner.database));
        args.addAll(Arrays.asList(switches));
        return runner.run(args.toArray(new String[0]));
    }

    // The rows of the replacement: values joined by "|", rows by ";"
    private String sf(String soql)
    {
        // String.join writes a null value as "null", which is why tests compare an empty lookup
        // with "null"; no rows give "".
        StringBuilder rows = new StringBuilder();
        for(String[] row : org.query(soql).rows)
            rows.append(rows.length() > 0 ? ";" : "").append(String.join("|", row));
        return rows.toString();
    }

    private String id(String object, String name)
    {
        // Contacts are looked up by LastName and other objects by Name. The result is the Id,
        // several Ids joined by ";", or "" when nothing matches.
        return sf("SELECT Id FROM " + object + " WHERE " + (object.equals("Contact") ? "LastName" : "Name") + " = '" + name + "'");
    }

    /**
     * Upsert keyed by the Id changes one field of an existing record without creating a new one.
     */
    private void set(String object, String id, String field, String value)
    {
        Map<String, String> values = new HashMap<String, String>();
        values.put("Id", id);
        values.put(field, value);
        org.upsert(object, values);
    }

    @Test
    public void overwriteWithFixThenCleanOverBulk() throws Exception
    {
        // Snapshots taken before the restore, without Ids.
        String accounts = sf(ACCOUNTS), contacts = sf(CONTACTS), invoices = sf(INVOICES);
        String oldAcme = id("Account", "Acme Corporation");
        String output = run("-recovery", "OVERWRITE", "-fix", "-include", "Attachment,Invoice__c,Contact,Account");
        assertEquals(output, "Account", ForceDumpRunner.result(output));
        assertEquals(accounts, sf(ACCOUNTS));
        assertEquals(contacts, sf(CONTACTS));
        assertEquals(invoices, sf(INVOICES));
        String acme = id("Account", "Acme Corporation");
        // The old Id no longer exists, so OVERWRITE deleted and recreated the records rather than
        // updating them in place.
        assertNull(org.record(oldAcme));
        // -fix rewrote each lookup to the new Ids: an account's parent, a contact's account, and
        // the custom lookup on the invoice.
        assertEquals(acme, sf("SELECT ParentId FROM Account WHERE Name = 'Acme Europe'"));
        assertEquals(id("Account", "Acme Europe"), sf("SELECT AccountId FROM Contact WHERE LastName = 'Schmidt'"));
        assertEquals(id("Account", GLOBEX), sf("SELECT Account__c FROM Invoice__c WHERE Name = 'INV-0002'"));
        // The attachment now points at the recreated account and its Body holds the backed-up
        // bytes in base64.
        assertEquals(acme + "|SGVsbG8sIEFjbWUhCg==", sf("SELECT ParentId, Body FROM Attachment"));

        // CLEAN leaves all four objects empty.
        run("-recovery", "CLEAN", "-include", "Account,Contact,Invoice__c,Attachment");
        assertEquals("", sf("SELECT Id FROM Account") + sf("SELECT Id FROM Contact") + sf("SELECT Id FROM Invoice__c") + sf("SELECT Id FROM Attachment"));
    }

    @Test
    public void appendOverBulkAndUpdateOverSoap() throws Exception
    {
        // Unlike the constants, this comparison includes Id and ParentId, so APPEND and UPDATE
        // must keep the existing accounts' Ids.
        String accounts = sf("SELECT Id, ParentId FROM Account ORDER BY Name") + sf(ACCOUNTS), contacts = sf(CONTACTS), invoices = sf(INVOICES);
        String attachment = sf("SELECT Id, Name, Body FROM Attachment");
        for(String mode : new String[] { "APPEND", "UPDATE -no-bulk" })
        {
            set("Attachment", attachment.substring(0, 18), "Body", "AAAA");
            set("Account", id("Account", "Acme Corporation"), "Phone", "000");
            set("Contact", id("Contact", "Miller"), "FirstName", "Anne");
            // Deleted records must come back; contacts and invoices are compared without Ids
            // because recreated records get new ones.
            org.delete(id("Contact", "Brown"));
            org.delete(id("Invoice__c", "INV-0002"));
            // Splitting on spaces turns "UPDATE -no-bulk" into two arguments, so the second pass
            // restores over SOAP.
            String output = run(("-recovery " + mode + " -include Account,Contact,Invoice__c,Attachment").split(" "));
            assertEquals(output, accounts, sf("SELECT Id, ParentId FROM Account ORDER BY Name") + sf(ACCOUNTS));
            assertEquals(output, contacts, sf(CONTACTS));
            assertEquals(output, invoices, sf(INVOICES));
            assertEquals(output, attachment, sf("SELECT Id, Name, Body FROM Attachment"));
        }
    }

    @Test
    public void detectDuplicatesAndFixByName() throws Exception
    {
        // The account is replaced by a new record with the same name, a new Id and no other
        // fields.
        org.delete(id("Account", "Acme Corporation"));
        Map<String, String> values = new HashMap<String, String>();
        values.put("Name", "Acme Corporation");
        String acme = org.upsert("Account", values);

        // Without -byname, the contact's account lookup still holds the backed-up Id, which cannot
        // be mapped; the program reports it and leaves the field empty.
        String output = run("-recovery", "APPEND", "-fix", "-include", "Contact");
        assertTrue(output, output.contains("Unresolved relationship"));
        assertEquals("null", sf("SELECT AccountId FROM Contact WHERE LastName = 'Miller'"));
        // -byname matches the parent by its Name, so the lookup gets the new account's Id.
        run("-recovery", "APPEND", "-fix", "-byname", "-include", "Contact");
        assertEquals(acme, sf("SELECT AccountId FROM Contact WHERE LastName = 'Miller'"));

        // The first pass adds no switch, so it uses Bulk; the second uses SOAP.
        for(String api : new String[] { "", " -no-bulk" })
        {
            set("Account", acme, "Phone", "000");
            set("Contact", id("Contact", "Miller"), "FirstName", "Anne");
            run(("-recovery APPEND -detectdup -include Account,Contact" + api).split(" "));
            assertEquals(acme + "|+49 30 1234567", sf("SELECT Id, Phone FROM Account WHERE Name = 'Acme Corporation'"));
            assertEquals("Anna|" + acme, sf("SELECT FirstName, AccountId FROM Contact WHERE LastName = 'Miller'"));
            // With -detectdup, APPEND updates the matching existing records instead of inserting
            // copies: the phone and first name return to their backed-up values and the account
            // count stays at three.
            assertEquals(3, org.query("SELECT Id FROM Account").rows.size());
        }
    }

    @Test
    public void resumeUnfinishedFix() throws Exception
    {
        Map<String, String> values = new HashMap<String, String>();
        // Twenty more accounts, backed up again below, give the restore enough rows to be stopped
        // part-way.
        for(int n = 10; n < 30; n++)
        {
            values.put("Name", "Extra " + n);
            org.upsert("Account", values);
        }
        run("-create", "-schema");
        String accounts = sf("SELECT Name FROM Account ORDER BY Name");
        runner.stopAt = "status:PROCESSING Rows:2";
        // -no-bulk with -destbatch 1 sends records in batches of one over SOAP, and stopAt stops
        // the run when the status line containing that text is printed.
        run("-recovery", "OVERWRITE", "-fix", "-no-bulk", "-destbatch", "1", "-include", "Account,Contact");
        runner.stopAt = null;
        // -resume finishes the interrupted OVERWRITE: all names are present once, and the lookups
        // point at the current Ids.
        String output = run("-recovery", "OVERWRITE", "-fix", "-resume", "-include", "Account,Contact");
        assertEquals(output, accounts, sf("SELECT Name FROM Account ORDER BY Name"));
        assertEquals(id("Account", "Acme Corporation"), sf("SELECT ParentId FROM Account WHERE Name = 'Acme Europe'"));
        assertEquals(id("Account", "Acme Europe"), sf("SELECT AccountId FROM Contact WHERE LastName = 'Schmidt'"));
    }

    @Test
    public void itemRestoreWithParents() throws Exception
    {
        // Ids kept before the deletes; deleting both accounts leaves contacts' lookups pointing at
        // records that no longer exist.
        String schmidt = id("Contact", "Schmidt"), globex = id("Account", GLOBEX);
        org.delete(id("Account", "Acme Corporation"));
        org.delete(id("Account", "Acme Europe"));
        set("Account", globex, "Phone", "000");
        Properties info = new Properties();
        info.setProperty("user", "SYSDBA");
        info.setProperty("password", "masterkey");
        // Opens the test database directly to write the selection tables that -item-restore reads.
        Connection connection = DriverManager.getConnection("jdbc:firebirdsql://localhost/" + runner.database, info);
        FireBirdDatabaseBuilder builder = new FireBirdDatabaseBuilder(connection);
        builder.createSelectTables();
        builder.saveSelectedRecords("Contact", new String[] { id("Contact", "Miller") });
        // Each call marks one contact for the item restore.
        builder.saveSelectedRecords("Contact", new String[] { schmidt });
        connection.close();

        // -includeref with -fix also restores the missing parent accounts the chosen contacts
        // refer to.
        String output = run("-recovery", "APPEND", "-item-restore", "-fix", "-includeref", "-include", "Contact");
        // Keeps only the "result: " lines, drops the prefix and joins them with commas; Account
        // comes before Contact.
        assertEquals("Account,Contact", output.replaceAll("(?m)^(?!result: ).*\n", "").replace("result: ", "").trim().replace("\n", ","));
        String europe = id("Account", "Acme Europe");
        assertEquals(europe, sf("SELECT AccountId FROM Contact WHERE Id = '" + schmidt + "'"));
        // The recreated account's own parent was restored as well and linked by its new Id.
        assertEquals(id("Account", "Acme Corporation"), sf("SELECT ParentId FROM Account WHERE Id = '" + europe + "'"));
        assertEquals("null", sf("SELECT AccountId FROM Contact WHERE LastName = 'Miller'"));
        // An existing account that was only referenced keeps its changed phone.
        assertEquals("000", sf("SELECT Phone FROM Account WHERE Id = '" + globex + "'"));
    }

    @Test
    public void restoreSchema() throws Exception
    {
        String invoices = sf(INVOICES);
        // Removes the custom object from the org's schema together with its records.
        org.removeObject("Invoice__c");
        run("-recovery", "APPEND", "-schema", "-include", "Account");
        // -schema with only Account does not recreate an object outside -include.
        assertNull(org.describe("Invoice__c"));
        String output = run("-recovery", "APPEND", "-schema", "-include", "Invoice__c");
        assertNotNull(output, org.describe("Invoice__c"));
        // Including the object recreates it and restores its records.
        assertEquals(output, invoices, sf(INVOICES));
    }
}
