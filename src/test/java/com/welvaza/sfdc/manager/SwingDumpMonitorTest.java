/*
 * Runs two backups of the Salesforce stub into Firebird on worker threads, each reporting to a
 * SwingDumpMonitor, and checks the window that monitor shows. The stub address comes from the
 * ForceDumpRunner and reaches the code through the forcedump.loginUrl system property, which is
 * cleared in finally. The test finds the window by polling the open frames for a showing one whose
 * first JButton of exactly that class reads a given text, then reads its text area and progress
 * bar and clicks that button on the event thread. The first backup is stopped at once; the second
 * runs to its end and stays alive until Close is pressed.
 */
package com.welvaza.sfdc.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

import com.welvaza.sfdc.forcedump.ForceDumpFirebird;
import com.welvaza.sfdc.forcedump.ForceDumpRunner;

// Job 12: the progress window (-gui), run in process
public class SwingDumpMonitorTest
{
    /**
     * Depth-first in getComponents order, so the first match in the tree wins; gives null when no
     * component has exactly that class.
     */
    private static <T> T find(Container container, Class<T> type)
    {
        for(Component child : container.getComponents())
        {
            // exactly of that class: the arrows of the scroll bars are JButtons too
            T found = type == child.getClass() ? type.cast(child) : child instanceof Container ? find((Container)child, type) : null;
            if(null != found)
                return found;
        }
        return null;
    }

    /**
     * Starts one backup with the stub admin login that creates the given database and its schema;
     * an exception is wrapped in a RuntimeException and ends only this thread, so the test sees
     * the outcome through isAlive and the window text.
     */
    private static Thread backup(final String database)
    {
        Thread run = new Thread()
        {
            public void run()
            {
                try
                {
                    new ForceDumpFirebird().execute(new String[] {"-salesforce", ForceDumpRunner.ADMIN, "-firebird", database, "-create", "-schema"}, new SwingDumpMonitor());
                }
                catch(Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        };
        run.start();
        return run;
    }

    // The window on the screen once its button shows the text
    private static JFrame waitForButton(String text) throws Exception
    {
        // 600 rounds 50 ms apart give the window about 30 seconds to show the expected button
        // text.
        for(int i = 0; i < 600; i++)
        {
            for(Frame frame : Frame.getFrames())
            {
                if(frame.isShowing() && text.equals(find(frame, JButton.class).getText()))
                    return (JFrame)frame;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window with the button " + text);
    }

    private static void press(final JFrame window) throws Exception
    {
        // invokeAndWait runs the click on the event dispatch thread and returns only after doClick
        // and its listeners are done.
        SwingUtilities.invokeAndWait(new Runnable()
        {
            public void run()
            {
                find(window, JButton.class).doClick();
            }
        });
    }

    @Test
    public void windowFollowsAndStopsTheBackup() throws Exception
    {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ForceDumpRunner runner = new ForceDumpRunner("window");
        System.setProperty("forcedump.loginUrl", "http://localhost:" + runner.stub.port());
        try
        {
            // Stopped at once: the backup ends before it copies anything (its database stays open in this JVM)
            Thread run = backup(runner.database.replace(".fdb", "-stopped.fdb"));
            JFrame window = waitForButton("Stop");
            press(window);
            // Up to 60 seconds for the stopped backup to end; its log must then hold the
            // connecting line and nothing of the copy.
            run.join(60000);
            assertFalse(run.isAlive());
            String text = find(window, JTextArea.class).getText();
            assertTrue(text, text.startsWith("Connecting to Salesforce...") && !text.contains("Copying data"));
            window.dispose();

            // To its end: the bar follows the tables and the button then closes the window
            run = backup(runner.database);
            window = waitForButton("Close");
            text = find(window, JTextArea.class).getText();
            assertTrue(text, text.contains("Account: 3 read, 0 skipped, 3 copied\n"));
            JProgressBar bar = find(window, JProgressBar.class);
            // Maximum and value are both 6: the bar is full once the button reads Close.
            assertEquals(6, bar.getMaximum());
            assertEquals(6, bar.getValue());
            // The backup thread must still be alive while Close shows; pressing it must end the
            // thread within 10 seconds and dispose the window.
            assertTrue(run.isAlive());
            press(window);
            run.join(10000);
            assertFalse(run.isAlive() || window.isDisplayable());
        }
        finally
        {
            // Cleared even when an assertion fails, so the property does not outlive this test in
            // the JVM.
            System.clearProperty("forcedump.loginUrl");
            runner.stop();
        }
    }
}
