/*
 * Fills one Firebird database by a backup with schema in the class set-up. It then runs the
 * program with only -firebird, and no login, to list that database's tables and to restore them
 * into CSV files. It also checks that bad command lines print a message naming the problem. Every
 * test reads the same backup.
 */
package com.welvaza.sfdc.forcedump;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 7 and 11: list the local tables, restore into CSV files (no login); and the errors of a command line
public class LocalJobsTest
{
    private static ForceDumpRunner runner;

    @BeforeClass
    public static void backup() throws Exception
    {
        runner = new ForceDumpRunner("local");
        // The output of this backup is not checked, so a failed backup only shows up as failing
        // assertions in the tests below.
        runner.run("-salesforce", ForceDumpRunner.ADMIN, "-firebird", runner.database, "-create", "-schema");
    }

    @AfterClass
    public static void stop()
    {
        runner.stop();
    }

    /**
     * Deletes the plain files directly inside the folder and returns it without creating it. A
     * subfolder would make Files.delete throw, because the directory is not empty.
     */
    private static File emptyFolder(String name) throws Exception
    {
        File folder = new File("/tmp/forcedump-test-" + name);
        for(File file : folder.exists() ? folder.listFiles() : new File[0])
            Files.delete(file.toPath());
        return folder;
    }

    @Test
    public void listTables() throws Exception
    {
        // One entry per table, each a table name and a number after a comma, joined by ";".
        assertEquals("Profile,2;User,3;Account,3;Contact,3;Invoice__c,2;Attachment,1",
                ForceDumpRunner.result(runner.run("-firebird", runner.database, "-list")));
    }

    @Test
    public void recoveryCSV() throws Exception
    {
        File folder = emptyFolder("local-csv");
        runner.run("-firebird", runner.database, "-recovery", "APPEND", "-csv", folder.getPath(), "-schema");
        List<String> files = Arrays.asList(folder.list());
        // Seven files: one CSV for each of the six tables listed above, plus schema.zip. Only five
        // are checked by name here; Contact.csv and Invoice__c.csv are read below.
        assertEquals(7, files.size());
        assertTrue(files.containsAll(Arrays.asList("Profile.csv", "User.csv", "Account.csv", "Attachment.csv", "schema.zip")));
        List<String> contacts = Files.readAllLines(new File(folder, "Contact.csv").toPath());
        // A header line plus three records.
        assertEquals(4, contacts.size());
        assertTrue(contacts.get(0).startsWith("\"Id\",\"LastName\",\"FirstName\",\"AccountId\",\"Email\",\"Birthdate\",\"DoNotCall\","));
        // This row holds a non-ASCII letter, and Files.readAllLines decodes as UTF-8, so the file
        // must be written in UTF-8. It also shows that a checkbox is written as "1" and a date as
        // yyyy-mm-dd.
        assertTrue(contacts.get(2), contacts.get(2).contains(",\"Schmidt\",\"Jörg\",\"001000000000000008\",\"joerg.schmidt@acme.test\",\"1975-11-30\",\"1\",\"Wien\","));
        String invoice = Files.readAllLines(new File(folder, "Invoice__c.csv").toPath()).get(1);
        // The pattern requires a timestamp in ISO form with milliseconds and Z, a currency value
        // "1234.56", a checkbox "1", a date, and a time field with milliseconds and Z.
        assertTrue(invoice, invoice.matches("\"a00000000000000013\",.*\"INV-0001\",\"\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z\",.*,\"1234.56\",\"1\",\"2024-01-31\",\"15:30:00.000Z\",.*"));
        List<String> entries = new ArrayList<String>();
        try(ZipFile zip = new ZipFile(new File(folder, "schema.zip")))
        {
            for(ZipEntry entry : Collections.list(zip.entries()))
                entries.add(entry.getName());
        }
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList("package.xml", "objects/Invoice__c.object")));

        folder = emptyFolder("local-csv-account");
        // -include limits the restore to Account, and without -schema no schema.zip is written, so
        // the folder holds exactly one file.
        runner.run("-firebird", runner.database, "-recovery", "APPEND", "-csv", folder.getPath(), "-include", "Account");
        assertEquals(Arrays.asList("Account.csv"), Arrays.asList(folder.list()));
    }

    @Test
    public void errorsSayWhatIsWrong() throws Exception
    {
        assertTrue(runner.run("-firebird", runner.database, "-create").contains("Required switch salesforce was not specified"));
        assertTrue(runner.run("-firebird", runner.database, "-bogus").contains("Unknown switch: -bogus"));
        // exitValue belongs to the last run, so this checks only the -bogus run.
        assertNotEquals(0, runner.exitValue);
        String output = runner.run("-firebird", runner.database, "-recovery", "FOO");
        assertTrue(output, output.contains("Invalid recovery option specified: FOO"));
        // The invalid recovery option is rejected before any job runs, so the completion message
        // never appears.
        assertFalse(output.contains("Completed."));
    }
}
