/*
 * End-to-end tests that run the backup command through ForceDumpRunner against a stub Salesforce
 * org and the Firebird database given by -firebird. Each test compares the database contents with
 * what the stub returns. Every test gets a new runner in start and stops it in stop. backup always
 * adds the admin login and the database, so the tests pass only the switches under test. Later
 * backups within a test build on the database that the earlier ones left behind.
 */
package com.welvaza.sfdc.forcedump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sfstub.Org;

// Jobs 4 to 6: backup into a new database over Bulk and SOAP, incremental backup, choosing what to back up
public class BackupJobsTest
{
    private ForceDumpRunner runner;

    @Before
    public void start() throws Exception
    {
        runner = new ForceDumpRunner("backup");
    }

    @After
    public void stop()
    {
        runner.stop();
    }

    private String backup(String... switches) throws Exception
    {
        List<String> args = new ArrayList<String>();
        args.add("-salesforce");
        args.add(ForceDumpRunner.ADMIN);
        args.add("-firebird");
        args.add(runner.database);
        for(String s : switches)
            args.add(s);
        return runner.run(args.toArray(new String[0]));
    }

    // The records of the replacement in the form of ForceDumpRunner.query
    private List<String> salesforceRows(String soql)
    {
        List<String> rows = new ArrayList<String>();
        for(String[] row : runner.stub.org().query(soql).rows)
            rows.add(String.join("|", row));
        return rows;
    }

    private List<String> tables() throws Exception
    {
        // Lists user tables only, those with system flag 0, leaving out the program's own WELVAZA$
        // tables; names are trimmed because the system table pads them.
        return runner.query("SELECT TRIM(rdb$relation_name) FROM rdb$relations WHERE rdb$system_flag = 0 AND rdb$relation_name NOT LIKE 'WELVAZA$%' ORDER BY 1");
    }

    private void checkNewBackup(String... switches) throws Exception
    {
        String output = backup(switches);
        // A new database made with -create copies all three Account rows and skips none.
        assertTrue(output, output.contains("Account: 3 read, 0 skipped, 3 copied"));
        assertEquals("[Account, Attachment, Contact, Invoice__c, Profile, User]", tables().toString());
        List<String> columns = runner.query("SELECT TRIM(rdb$field_name) FROM rdb$relation_fields WHERE rdb$relation_name = 'Account'");
        assertTrue(columns.contains("BillingCity"));
        // The compound address field gets no column of its own; its parts, such as BillingCity,
        // do.
        assertFalse(columns.contains("BillingAddress"));
        assertEquals(salesforceRows("SELECT Id, Name, NumberOfEmployees, ParentId FROM Account ORDER BY Id"),
                runner.query("SELECT \"Id\", \"Name\", \"NumberOfEmployees\", \"ParentId\" FROM \"Account\" ORDER BY \"Id\""));
        // Booleans are stored as 1 and 0, so the Salesforce text is mapped by replacement before
        // the two are compared.
        assertEquals(salesforceRows("SELECT Id, LastName, AccountId, Birthdate, DoNotCall FROM Contact ORDER BY Id").toString().replace("true", "1").replace("false", "0"),
                runner.query("SELECT \"Id\", \"LastName\", \"AccountId\", \"Birthdate\", \"DoNotCall\" FROM \"Contact\" ORDER BY \"Id\"").toString());
        // Attachment bodies are compared as Base64 text on both sides.
        assertEquals(salesforceRows("SELECT Id, Body FROM Attachment"), runner.query("SELECT \"Id\", \"Body\" FROM \"Attachment\""));
        // With -schema, exactly one CustomObject metadata row carries schema data.
        assertEquals("[1]", runner.query("SELECT COUNT(*) FROM welvaza$metadata WHERE type = 'CustomObject' AND schemaData IS NOT NULL").toString());
    }

    @Test
    public void backupOverBulk() throws Exception
    {
        checkNewBackup("-create", "-schema");
    }

    @Test
    public void backupOverSoap() throws Exception
    {
        // Runs the same checks over SOAP; a query batch of 2 for three Account rows forces a
        // queryMore page.
        checkNewBackup("-create", "-schema", "-no-bulk", "-querybatch", "2", "-destbatch", "2", "-extractthread", "1");
    }

    @Test
    public void incrementalBackup() throws Exception
    {
        backup("-create", "-schema");
        Org org = runner.stub.org();
        Map<String, String> change = new HashMap<String, String>();
        // Between the two backups, one Account is renamed and one Contact is deleted in the stub.
        change.put("Id", org.query("SELECT Id FROM Account WHERE Name = 'Acme Europe'").rows.get(0)[0]);
        change.put("Name", "Acme Austria");
        org.update("Account", change);
        String deleted = org.query("SELECT Id FROM Contact WHERE LastName = 'Brown'").rows.get(0)[0];
        org.delete(deleted);

        // With no switches the backup is incremental: only the changed Account is read, and the
        // deleted Contact is removed, leaving 2 rows.
        String output = backup();
        assertTrue(output, output.contains("Account: 1 read, 0 skipped, 1 copied"));
        assertEquals("[Acme Austria]", runner.query("SELECT \"Name\" FROM \"Account\" WHERE \"Id\" = '" + change.get("Id") + "'").toString());
        assertEquals("[2]", runner.query("SELECT COUNT(*) FROM \"Contact\"").toString());

        // -since an early instant reads all three Accounts again, but their stored last-modified
        // values match, so insertData skips every one.
        output = backup("-since", "2000-01-01T00:00:00Z");
        assertTrue(output, output.contains("Account: 3 read, 3 skipped, 0 copied"));

        // A table whose query failed is copied whole by the next incremental backup
        File config = new File("target/badrules.xml");
        FileWriter writer = new FileWriter(config);
        // The Contact rule filters on a field that does not exist, so its query fails and reads no
        // rows.
        writer.write("<rules><include table=\"Account\"/><include table=\"Contact\" where=\"NoSuchField = 1\"/></rules>");
        writer.close();
        output = backup("-create", "-schema", "-config", config.getPath());
        assertTrue(output, output.contains("Contact: 0 read"));
        // The following incremental run copies both Contact rows in full.
        output = backup("-include", "Account,Contact");
        assertTrue(output, output.contains("Contact: 2 read, 0 skipped, 2 copied"));
    }

    @Test
    public void chooseTables() throws Exception
    {
        // Acc.* acts as a pattern, and the lower-case exclude still removes Contact, so only
        // Account is left.
        backup("-create", "-schema", "-include", "Acc.*, Contact", "-exclude", "contact");
        assertEquals("[Account]", tables().toString());

        File config = new File("target/rules.xml");
        FileWriter writer = new FileWriter(config);
        // Exclude wins over include for Invoice__c, and the where clause keeps only the Acme
        // accounts.
        writer.write("<rules><include table=\"Account\" where=\"Name LIKE 'Acme%'\"/><include table=\"Invoice__c\"/><exclude table=\"Invoice__c\"/></rules>");
        writer.close();
        backup("-create", "-schema", "-config", config.getPath());
        assertEquals("[Account]", tables().toString());
        assertEquals("[Acme Corporation, Acme Europe]", runner.query("SELECT \"Name\" FROM \"Account\" ORDER BY 1").toString());

        // -includeref adds the tables that Contact refers to, here Account and User.
        backup("-create", "-schema", "-include", "Contact", "-includeref");
        assertEquals("[Account, Contact, User]", tables().toString());
    }
}
