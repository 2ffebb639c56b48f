// Shows the progress of a run in a window (-gui): the messages, a progress bar and a stop/close button.
package com.welvaza.sfdc.manager;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import user.RecoveryStatus;

public class SwingDumpMonitor implements IDumpMonitor
{
    /**
     * Takes the first two numbers in the message: "Tables: 40, 12" gives a total of 40 and 12
     * finished.
     */
    private static final Pattern PROGRESS = Pattern.compile("(\\d+)\\D+(\\d+)");     // "Tables: N, M"

    /**
     * volatile because it is written on the EDT by the button or window and by stop, and read by
     * the worker through isCancel.
     */
    private volatile boolean cancelled = false;
    /**
     * true once the run is over, when the button closes the window instead of cancelling.
     */
    private boolean over = false;                   // the fields below are used on the EDT only
    private JFrame frame;
    private JTextArea textArea;
    private JProgressBar progressBar;
    private JButton button;

    public SwingDumpMonitor()
    {
        if (java.awt.GraphicsEnvironment.isHeadless())
            throw new java.awt.HeadlessException();     // no display: fail at once instead of waiting for a window that never comes
        // The window is built later on the EDT. Calls to log and the others before then queue
        // their tasks behind this one, and the EDT runs tasks in order, so the components exist
        // when those tasks run.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { createWindow(); }
        });
    }

    private void createWindow()
    {
        frame = new JFrame("ForceDump");
        // Closing the window goes through close, so it also cancels the run.
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { close(); }
        });
        textArea = new JTextArea(20, 80);
        textArea.setEditable(false);
        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);
        // A placeholder until start sets the localized text.
        button = new JButton(" ");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // While the run is going, a click cancels and disables the button so it cannot be
                // clicked twice; after the "over" signal, a click closes the window.
                if (over)
                    close();
                else {
                    cancelled = true;
                    button.setEnabled(false);
                }
            }
        });
        JPanel bottom = new JPanel(new BorderLayout(8, 8));
        bottom.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        bottom.add(progressBar, BorderLayout.CENTER);
        bottom.add(button, BorderLayout.EAST);
        frame.add(new JScrollPane(textArea), BorderLayout.CENTER);
        frame.add(bottom, BorderLayout.SOUTH);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private void close()
    {
        cancelled = true;
        frame.dispose();
    }

    private void setButton(final String text, final boolean closes)
    {
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // over is set on the EDT together with the text, so the click handler always sees
                // the state that matches the label.
                over = closes;
                button.setText(text);
                button.setEnabled(true);
            }
        });
    }

    private void log(final String msg)
    {
        SwingUtilities.invokeLater(new Runnable() {
            // Each log call queues one task, so lines appear in the order they were logged.
            public void run() { textArea.append(msg + "\n"); }
        });
    }

    private void progress(String msg)
    {
        Matcher m = PROGRESS.matcher(msg);
        // A message needs two digit runs separated by non-digits; otherwise it is ignored.
        if (!m.find())
            return;
        final int total = Integer.parseInt(m.group(1));
        final int finished = Integer.parseInt(m.group(2));
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                // The maximum is set before the value because the bar clamps its value to the
                // range.
                progressBar.setMaximum(total);
                progressBar.setValue(finished);
            }
        });
    }

    // The resource bundle is set after the constructor runs, so the button gets its text here
    public void start()
    {
        setButton(LocalizeResource.getString("gui.stop"), false);
    }

    public void stop()
    {
        // Only sets the flag; the window stays open.
        cancelled = true;
    }

    public void end(Exception e)
    {
        // Only logs the outcome. The button changes only on the "over" signal.
        if (null != e)
            log(LocalizeResource.getString("failed.with", e.getMessage()));
        else
            log(LocalizeResource.getString("finished"));
    }

    public void updateStatus(String tableitem, RecoveryStatus st)
    {
        // A negative row count is shown as 0.
        log("Processing table:" + tableitem + " Current status:" + st.getStatus().name() + " Rows:" + Math.max(0, st.getRowCount()));
    }

    public void startSchema() { log(LocalizeResource.getString("copy.schema.create")); }
    public void endSchema() { log(LocalizeResource.getString("copy.schema.create.finish")); }
    public void startTables() { log(LocalizeResource.getString("copy.data.start")); }
    public void endTables() { log(LocalizeResource.getString("copy.data.finish")); }
    public void createTable(String name) { log(LocalizeResource.getString("copy.table.create", name)); }
    public void skipTable(String name) { log(LocalizeResource.getString("copy.table.exist", name)); }
    public void startCopyData(String tableName) { log(LocalizeResource.getString("copy.table.start", tableName)); }

    public void copyData(String tableName, int nRowsCopied)
    {
        log(LocalizeResource.getString("copy.table.progress", tableName, Integer.toString(nRowsCopied)));
    }

    public void skipData(String tableName, int nRowsSkipped)
    {
        log(LocalizeResource.getString("copy.table.skip", tableName, Integer.toString(nRowsSkipped)));
    }

    public void readData(String cachedName, int nRowsRead)
    {
        log(LocalizeResource.getString("copy.table.readed", cachedName, Integer.toString(nRowsRead)));
    }

    public void endCopyData(String tableName, int nRowsRead, int nRowsSkipped, int nRowsCopied)
    {
        log(LocalizeResource.getString("copy.table.end", tableName, Integer.toString(nRowsRead),
                Integer.toString(nRowsSkipped), Integer.toString(nRowsCopied)));
    }

    public void reportMessage(String msg)
    {
        log(msg);
    }

    public void reportMessage(String msg, MESSAGE_TYPE type)
    {
        // Progress messages move the bar, an "over" signal turns the button into a close button,
        // and everything else, including any other signal, is logged.
        if (MESSAGE_TYPE.progress == type)
            progress(msg);
        else if (MESSAGE_TYPE.signal == type && "over".equals(msg))
            setButton(LocalizeResource.getString("gui.close"), true);
        else
            log(msg);
    }

    public boolean isCancel()
    {
        return cancelled;
    }
}
