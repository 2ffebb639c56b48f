/*
 * Builds a new CommandLineParser from six switch definitions for each case. The tests check that
 * defaults and typed values come through, and that each kind of bad input raises a CustomException
 * whose message names the offending token.
 */
package com.welvaza.parser.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Test;

import com.welvaza.parser.commandline.CommandLineParser.SwitchDef;

import user.CustomException;

// Every job: the switches of the command line
public class CommandLineParserTest
{
    private static CommandLineParser parse(String... args) throws CustomException
    {
        // As the asserts below show, the four-argument definitions for log and timeout carry
        // defaults, while retry and config return null when absent.
        CommandLineParser parser = new CommandLineParser(new SwitchDef[] {
            new SwitchDef("none", "create", "new database"),
            new SwitchDef("String", "csv", "folder"),
            new SwitchDef("string", "log", "error", "level"),
            new SwitchDef("int", "timeout", "1000000", "ms"),
            new SwitchDef("int", "retry", "times"),
            new SwitchDef("xfile", "config", "rules file"),
        });
        parser.parse(args);
        return parser;
    }

    @Test
    public void defaultsAndTypes() throws Exception
    {
        CommandLineParser parser = parse();
        assertFalse(parser.isSet("create"));
        assertEquals("error", parser.getString("log"));
        assertEquals(Integer.valueOf(1000000), parser.getInt("timeout"));
        assertNull(parser.getInt("retry"));
        assertNull(parser.getFile("config"));

        // The xfile switch needs a file that exists, so a temporary one is created and deleted
        // when the JVM exits.
        File rules = File.createTempFile("rules", ".xml");
        rules.deleteOnExit();
        parser = parse("-create", "-csv", "/tmp/out", "-log", "info", "-timeout", "50", "-retry", "3", "-config", rules.getPath());
        assertTrue(parser.isSet("create"));
        assertEquals("/tmp/out", parser.getString("csv"));
        assertEquals("info", parser.getString("log"));
        assertEquals(Integer.valueOf(50), parser.getInt("timeout"));
        assertEquals(Integer.valueOf(3), parser.getInt("retry"));
        assertEquals(rules, parser.getFile("config"));
    }

    @Test
    public void errorsNameTheSwitch()
    {
        // Each run is paired with its expected token: an unknown switch, a missing value, a
        // non-numeric int, a missing file, and a word with no leading dash.
        String[][] runs = { { "-create", "-bogus" }, { "-csv" }, { "-timeout", "ten" }, { "-config", "/tmp/no-such-rules.xml" }, { "create" } };
        String[] expected = { "-bogus", "-csv", "ten", "/tmp/no-such-rules.xml", "create" };
        for(int n = 0; n < runs.length; n++)
        {
            try
            {
                parse(runs[n]);
                fail("accepted " + String.join(" ", runs[n]));
            }
            catch(CustomException e)
            {
                // The message is passed as the assertion text, so a failure shows which message
                // lacked the token.
                assertTrue(e.getMessage(), e.getMessage().contains(expected[n]));
            }
        }
    }
}
