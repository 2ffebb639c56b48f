package com.welvaza.sfdc.forcedump;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import sfstub.Server;

/**
 * Test helper: runs the program as a user does, in its own JVM through ForceDumpFirebird.main,
 * against a Salesforce replacement started in this JVM and a Firebird database under /tmp.
 * A line is written to the program's input once it has sent "signal: over".
 */
public class ForceDumpRunner
{
    public static final String ADMIN = "Production,admin@acme.test,secret,TOKEN1";

    public final Server stub;
    public final String database;
    public String stopAt = null;     // a printed line containing this text is answered too (the run stops)
    public int exitValue;        // exit code of the last run

    public ForceDumpRunner(String name) throws Exception
    {
        // Port 0 lets the stub take a free port; run() reads it back through stub.port() for the
        // login address.
        stub = Server.start(0, new File("stubs/org.seed"));
        database = "/tmp/forcedump-test-" + name + ".fdb";
    }

    public String run(String... args) throws Exception
    {
        return run(null, new ArrayList<String>(), args);
    }

    // Runs the program with extra environment variables and JVM options; returns what it printed (stdout and stderr)
    public String run(Map<String, String> env, List<String> jvmOptions, String... args) throws Exception
    {
        // The child uses the test JVM's own java binary and class path, so it sees the program,
        // the test classes and the JDBC driver.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Dforcedump.loginUrl=http://localhost:" + stub.port()));
        // These options come after the default login address, so a test can pass its own
        // -Dforcedump.loginUrl to replace it.
        command.addAll(jvmOptions);
        command.add(ForceDumpFirebird.class.getName());
        command.addAll(Arrays.asList(args));
        // Standard error is merged into the one stream read below, so the returned text and
        // result() see both, and only one pipe has to be drained.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if(null != env)
            builder.environment().putAll(env);
        final Process process = builder.start();
        // A run that hangs is ended after two minutes
        Timer watchdog = new Timer(true);
        // The timer thread is a daemon, and killing the child closes its output, so the read loop
        // ends and waitFor returns.
        watchdog.schedule(new TimerTask()
        {
            public void run()
            {
                process.destroyForcibly();
            }
        }, 120000);
        StringBuilder output = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        OutputStream input = process.getOutputStream();
        String line;
        while(null != (line = reader.readLine()))
        {
            output.append(line).append("\n");
            // Without this newline, a program that waits on its input after "signal: over" would
            // end only through the watchdog.
            if(line.equals("signal: over") || (null != stopAt && line.contains(stopAt)))
            {
                input.write("\n".getBytes());
                input.flush();
            }
        }
        // exitValue is set only once the output has ended, so read it after run() returns; it
        // always belongs to the last run.
        exitValue = process.waitFor();
        watchdog.cancel();
        return output.toString();
    }

    // The text of the "result: " line of a run
    public static String result(String output)
    {
        // Only the first "result: " line counts. "result: succeed" gives "succeed"; with no such
        // line the result is null.
        for(String line : output.split("\n"))
        {
            if(line.startsWith("result: "))
                return line.substring("result: ".length());
        }
        return null;
    }

    // The rows of a query on the test database, each row's values as strings joined by "|"
    public List<String> query(String sql) throws Exception
    {
        Properties info = new Properties();
        info.setProperty("user", "SYSDBA");
        info.setProperty("password", "masterkey");
        info.setProperty("charSet", "UTF-8");
        List<String> rows = new ArrayList<String>();
        // Each call opens its own connection and closes it in finally, even when the query throws.
        Connection connection = DriverManager.getConnection("jdbc:firebirdsql://localhost/" + database, info);
        try
        {
            Statement stmt = connection.createStatement();
            ResultSet result = stmt.executeQuery(sql);
            ResultSetMetaData metadata = result.getMetaData();
            while(result.next())
            {
                StringBuilder row = new StringBuilder();
                for(int col = 1; col <= metadata.getColumnCount(); col++)
                    row.append(col > 1 ? "|" : "").append(result.getString(col));
                rows.add(row.toString());
            }
        }
        finally
        {
            connection.close();
        }
        return rows;
    }

    public void stop()
    {
        // Only the stub is stopped; the database file under /tmp stays and is reused by the next
        // runner with the same name.
        stub.stop();
    }
}
