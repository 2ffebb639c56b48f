/*
 * Starts the sfstub Server with the org.seed data, points forcedump.loginUrl at its port and logs
 * in once for all tests, so both share one Session. The first test reads Accounts with a query
 * batch size of 1 and checks that each row comes back as a String array in the order of the SELECT
 * list, and that cancel inside addRow stops findRows after one row. The second builds a
 * SchemaAnalyzer on the session and checks the references of Contact, that table lookup ignores
 * case and returns the same Table object, two table flags, and the count of compound fields on
 * Account.
 */
package com.welvaza.sfdc.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sforce.soap.partner.Field;
import com.welvaza.sfdc.manager.SchemaAnalyzer;

import sfstub.Server;

// The rules that the reading jobs (1 to 6) rest on: SOQL rows in SELECT order across queryMore, and the references of SchemaAnalyzer
public class SalesforceReadTest
{
    private static Server stub;
    private static Session session;

    @BeforeClass
    public static void login() throws Exception
    {
        // Port 0 is passed to start; the test reads the port actually used back through port().
        stub = Server.start(0, new File("stubs/org.seed"));
        System.setProperty("forcedump.loginUrl", "http://localhost:" + stub.port());
        session = LoginManager.login(new LoginCredentials(LoginCredentials.ConnectionType.Production, "admin@acme.test", "secret", "TOKEN1"), 60000, null);
    }

    @AfterClass
    public static void stop()
    {
        stub.stop();
    }

    @Test
    public void rowsInSelectOrderAcrossQueryMore() throws Exception
    {
        // A batch size of 1 makes reading the three Account rows go through queryMore.
        session.setQueryBatchSize(1);
        List<String> rows = new ArrayList<String>();
        for(String[] row : SObjectQueryHelper.runQuery2(session, "SELECT phone, ID, Name, ParentId FROM Account ORDER BY Name"))
            rows.add(String.join("|", row));
        // The parent Id is read from the stub org itself, since the test does not fix it.
        String parent = stub.org().query("SELECT Id FROM Account WHERE Name = 'Acme Corporation'").rows.get(0)[0];
        assertEquals(3, rows.size());
        // phone comes first because the SELECT lists it first; the top account has no parent, and
        // String.join turns the null ParentId into the text null.
        assertEquals("+49 30 1234567|" + parent + "|Acme Corporation|null", rows.get(0));
        assertTrue(rows.get(1).endsWith("|Acme Europe|" + parent));

        final List<String[]> seen = new ArrayList<String[]>();
        SObjectQueryHelper.findRows(session, "SELECT Id FROM Contact", new DefaultSObjectQuery2Callback()
        {
            public void addRow(int rowNumber, String[] data)
            {
                seen.add(data);
                // cancel from inside addRow must stop the query after this first row.
                cancel();
            }
        });
        assertEquals(1, seen.size());
    }

    @Test
    public void schemaReferences() throws Exception
    {
        SchemaAnalyzer analyzer = new SchemaAnalyzer(session);
        SchemaAnalyzer.Table contact = analyzer.getTable("Contact");
        List<String> names = new ArrayList<String>();
        for(SchemaAnalyzer.Table table : contact.getTableReferences())
            names.add(table.getName());
        assertEquals("[Account, User]", names.toString());
        // Looking up ACCOUNT in capitals must return the very Table object already held as
        // Contact's first reference.
        assertSame(analyzer.getTable("ACCOUNT"), contact.getTableReferences().get(0));
        Field accountId = contact.getFieldsWithReference().get(0);
        assertEquals("AccountId", accountId.getName());
        assertSame(analyzer.getTable("Account"), contact.getReferenceTable(accountId));
        assertFalse(analyzer.getTable("Profile").isUpdatable());
        assertTrue(analyzer.getTable("Invoice__c").isCustomTable());
        int compound = 0;
        for(Field field : stub.org().describe("Account").getFields())
            compound += SchemaAnalyzer.isCompoundField(field) ? 1 : 0;
        assertEquals(1, compound);
    }
}
