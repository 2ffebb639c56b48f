/*
 * Runs the -test, -getobjects and -listusers switches as separate program runs. Every test here
 * uses the one runner that the class set-up starts and the tear-down stops, and checks only the
 * text of each run's "result: " line.
 */
package com.welvaza.sfdc.forcedump;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 1 to 3: test a connection, list the objects, list the users
public class ConnectionJobsTest
{
    private static ForceDumpRunner runner;

    @BeforeClass
    public static void start() throws Exception
    {
        runner = new ForceDumpRunner("connection");
    }

    @AfterClass
    public static void stop()
    {
        runner.stop();
    }

    @Test
    public void testConnection() throws Exception
    {
        assertEquals("succeed", ForceDumpRunner.result(runner.run("-salesforce", ForceDumpRunner.ADMIN, "-test")));
        // Only the password field of the connect string differs from ADMIN, so the login fails and
        // the result is "failed".
        assertEquals("failed", ForceDumpRunner.result(runner.run("-salesforce", "Production,admin@acme.test,wrong,TOKEN1", "-test")));
    }

    @Test
    public void getObjects() throws Exception
    {
        assertEquals("Profile;User;Account;Contact;Invoice__c;Attachment", ForceDumpRunner.result(runner.run("-salesforce", ForceDumpRunner.ADMIN, "-getobjects")));
        // With -exclude-sys-tables, Profile is dropped from the list above and the remaining order
        // is unchanged.
        assertEquals("User;Account;Contact;Invoice__c;Attachment", ForceDumpRunner.result(runner.run("-salesforce", ForceDumpRunner.ADMIN, "-getobjects", "-exclude-sys-tables")));
    }

    @Test
    public void listUsers() throws Exception
    {
        assertEquals("admin@acme.test;jane@acme.test", ForceDumpRunner.result(runner.run("-salesforce", ForceDumpRunner.ADMIN, "-listusers")));
    }
}
