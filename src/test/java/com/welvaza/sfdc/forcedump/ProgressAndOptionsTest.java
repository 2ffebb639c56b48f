/*
 * Checks how the program talks to a caller. Runs are stopped by a line on their input, messages go
 * to a named pipe or file with -pipe, confirmations are read through -input, and -silent prints
 * nothing. It then covers logins from a credentials profile, encrypted connect strings, proxy,
 * retry and timeout, and finally -lang, -version and the trace log. One runner is shared; runs
 * that need JVM options or environment variables use the three-argument run.
 */
package com.welvaza.sfdc.forcedump;

import static com.welvaza.sfdc.forcedump.ForceDumpRunner.ADMIN;
import static com.welvaza.sfdc.forcedump.ForceDumpRunner.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import user.CONSTANTS;

// Jobs 12 to 14: progress through pipes and -silent, connecting (profile, -encrypt, -proxy, -retry, -timeout), -lang, -version, -log
public class ProgressAndOptionsTest
{
    // Made once with: printf %s "$ADMIN" | FORCEDUMP_KEY=k3y-For-Tests openssl enc -aes-256-cbc -pbkdf2 -a -A -pass env:FORCEDUMP_KEY
    private static final String ENCRYPTED = "aes-256-cbc$U2FsdGVkX1/4dC9Zwol6Kkzz4NiJJx2fn3G6hr82ga66EZNjJgimGYYHuc2Sjz15YxcuNsaZu8fgcdDbac4Lyg==";

    private static ForceDumpRunner runner;

    @BeforeClass
    public static void start() throws Exception
    {
        runner = new ForceDumpRunner("progress");
    }

    @AfterClass
    public static void stop()
    {
        runner.stop();
    }

    /**
     * Returns a modifiable ArrayList; called with no arguments it gives the empty option list for
     * runs that only need environment variables.
     */
    private static List<String> options(String... options)
    {
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, options);
        return list;
    }

    /**
     * Recreates target/name. A null text makes a named pipe with the mkfifo command, and any other
     * text becomes the file's content. The old file is deleted first because mkfifo fails on an
     * existing path, and Files.writeString would otherwise leave old output in place.
     */
    private static File file(String name, String text) throws Exception
    {
        File file = new File("target", name);
        file.delete();
        if(null == text)
            new ProcessBuilder("mkfifo", file.getPath()).start().waitFor();
        else
            Files.writeString(file.toPath(), text);
        return file;
    }

    @Test(timeout = 120000)
    public void consolePipesAndSilent() throws Exception
    {
        // A line typed during a run stops it
        runner.stopAt = "Connected to Salesforce.";
        // When this line is printed the runner writes a newline to the program's input. The
        // program then stops before copying data, yet still sends "signal: over", which the runner
        // answers as usual.
        String output = runner.run("-salesforce", ADMIN, "-firebird", runner.database, "-create", "-schema");
        // Reset because the runner is shared and later runs must not be stopped.
        runner.stopAt = null;
        assertTrue(output, output.contains("message: Get stop signal.\n") && output.endsWith("signal: over\n") && !output.contains("Copying data"));

        // A front end reads the messages from one named pipe and confirms "signal: over" through another
        final File out = file("out.fifo", null);
        final File in = file("in.fifo", null);
        final List<String> lines = new ArrayList<String>();
        Thread frontEnd = new Thread()
        {
            public void run()
            {
                try
                {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(out), "UTF-8"));
                    OutputStream confirm = new FileOutputStream(in);
                    String line;
                    while(null != (line = reader.readLine()))
                    {
                        lines.add(line);
                        if(line.equals("signal: over"))
                        {
                            confirm.write("ok\n".getBytes());
                            confirm.flush();
                        }
                    }
                }
                catch(Exception e)
                {
                    lines.add(e.toString());
                }
            }
        };
        // Daemon, so that a thread still blocked opening or reading a FIFO cannot keep the test
        // JVM alive.
        frontEnd.setDaemon(true);
        frontEnd.start();
        // With -pipe, messages go to the pipe instead of stdout, so the runner captures nothing
        // and its own "signal: over" answer is never triggered.
        assertEquals("", runner.run("-salesforce", ADMIN, "-firebird", runner.database, "-create", "-schema", "-pipe", out.getPath(), "-input", in.getPath()));
        // The reader loop ends when the program closes its end of out.fifo; the wait is capped at
        // ten seconds.
        frontEnd.join(10000);
        String messages = String.join("\n", lines);
        assertTrue(messages, messages.contains("message: Account: 3 read, 0 skipped, 3 copied\n"));
        int progress = messages.indexOf("progress: Tables: 6, 6\n");
        // progress > 0 requires the progress line not to be first, and the comparison places it
        // before the final "Finished." and "signal: over" lines.
        assertTrue(messages, progress > 0 && progress < messages.indexOf("message: Finished.\nsignal: over\n"));

        // A line already in the input file stops the run; the program then ends by itself
        File stopped = file("stopped.txt", "");
        runner.run("-salesforce", ADMIN, "-firebird", runner.database, "-create", "-pipe", stopped.getPath(), "-input", file("stop.txt", "stop\n").getPath());
        messages = Files.readString(stopped.toPath());
        assertTrue(messages, messages.contains("message: Get stop signal.") && messages.endsWith("signal: over\n"));
        assertFalse(messages, messages.contains("Opening the local database"));

        // An empty input stops nothing; the program ends by itself after the run
        runner.run("-salesforce", ADMIN, "-listusers", "-pipe", stopped.getPath(), "-input", file("empty.txt", "").getPath());
        messages = Files.readString(stopped.toPath());
        assertTrue(messages, messages.contains("result: admin@acme.test;jane@acme.test\n") && messages.endsWith("signal: over\n"));

        // -silent without -pipe sends no messages anywhere the runner can read.
        assertEquals("", runner.run("-salesforce", ADMIN, "-listusers", "-silent"));
    }

    @Test
    public void profileAndEncryptedConnectString() throws Exception
    {
        // The credentials file maps a profile name to a full connect string; its path is passed to
        // the program as a system property.
        File credentials = file("credentials.properties", "acme=Production,admin@acme.test,secret,TOKEN1\n");
        List<String> registry = options("-Dforcedump.credentials=" + credentials.getAbsolutePath());
        assertEquals("succeed", result(runner.run(null, registry, "-salesforce", "acme", "-test")));
        String output = runner.run(null, registry, "-salesforce", "nobody", "-test");
        // An unknown profile name prints an error line and the connection test reports "failed".
        assertTrue(output, output.contains("error: A Profile with the name 'nobody' was not found") && "failed".equals(result(output)));

        // The key is passed only through the child's environment, and -encrypt makes the program
        // decrypt the -salesforce value before logging in.
        output = runner.run(Collections.singletonMap("FORCEDUMP_KEY", "k3y-For-Tests"), options(), "-salesforce", ENCRYPTED, "-encrypt", "-test");
        assertEquals(output, "succeed", result(output));
        output = runner.run(Collections.singletonMap("FORCEDUMP_KEY", "wrong"), options(), "-salesforce", ENCRYPTED, "-encrypt", "-test");
        assertTrue(output, output.contains("failure: Failed: Cannot decrypt the connect string: wrong key in FORCEDUMP_KEY"));
    }

    @Test
    public void proxyRetryAndTimeout() throws Exception
    {
        // The login address does not resolve: only the proxy (the replacement itself) can reach it
        List<String> unresolved = options("-Dforcedump.loginUrl=http://salesforce.invalid");
        // The proxy is given as "host,port". The runner's own server serves as the proxy, and the
        // next line adds a user and password as third and fourth fields.
        String proxy = "localhost," + runner.stub.port();
        assertEquals("succeed", result(runner.run(null, unresolved, "-salesforce", ADMIN, "-test", "-proxy", proxy)));
        assertEquals("succeed", result(runner.run(null, unresolved, "-salesforce", ADMIN, "-test", "-proxy", proxy + ",puser,ppass")));

        // Binding port 0 picks a free port; closing the socket at once leaves a port that refuses
        // connections, so the proxy cannot be reached.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        assertEquals("failed", result(runner.run(null, unresolved, "-salesforce", ADMIN, "-test", "-proxy", "localhost," + closed.getLocalPort())));

        // A proxy that accepts and never answers: each of the two tries ends after the timeout
        try(ServerSocket silent = new ServerSocket(0))
        {
            String output = runner.run(null, unresolved, "-salesforce", ADMIN, "-test", "-proxy", "localhost," + silent.getLocalPort(), "-timeout", "500", "-retry", "2");
            // split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
            // number of matches. Two matches means each of the two tries printed one timeout line
            // showing ReadTimeout=500; "." does not cross a newline, so each match lies within one
            // line.
            assertEquals(output, 2, output.split("timed out.* ReadTimeout=500\n", -1).length - 1);
            assertEquals("failed", result(output));
        }
    }

    @Test
    public void languageVersionAndTrace() throws Exception
    {
        assertTrue(runner.run("-salesforce", ADMIN, "-test", "-lang", "de").contains("message: Verbindung zu Salesforce wird hergestellt...\n"));
        assertTrue(runner.run("-salesforce", ADMIN, "-test", "-lang", "en").contains("message: Connecting to Salesforce...\n"));
        // -version prints nothing but the version line.
        assertEquals(CONSTANTS.PROGRAM_VERSION + "\n", runner.run("-version"));

        File logfile = new File("target/trace.log");
        // With user.debug on and -log info, the trace lines starting with ">>>" reach the console.
        // The connect string is masked as ******, so the password never appears.
        String output = runner.run(null, options("-Duser.debug=on"), "-salesforce", ADMIN, "-test", "-log", "info", "-logfile", logfile.getPath());
        assertTrue(output, output.contains(">>> Command line parameters: -salesforce ****** -test"));
        assertFalse(output, output.contains("secret"));
        output = runner.run(null, options("-Duser.debug=on"), "-salesforce", ADMIN, "-test", "-log", "error", "-logfile", logfile.getPath());
        // -log error keeps the info-level trace off the console, while the log file still receives
        // the command line, masked, including the -log switch.
        assertFalse(output, output.contains(">>>"));
        assertTrue(Files.readString(logfile.toPath()).contains(">>> Command line parameters: -salesforce ****** -test -log error"));
    }
}
