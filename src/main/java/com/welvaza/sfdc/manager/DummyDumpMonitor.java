// A silent monitor (-silent): writes nothing and counts as cancelled once the run has ended, so the program exits.
package com.welvaza.sfdc.manager;

import user.RecoveryStatus;

public class DummyDumpMonitor implements IDumpMonitor
{
    /**
     * volatile because stop or end is called from one thread while isCancel is polled from
     * another.
     */
    private volatile boolean cancelled = false;

    public void updateStatus(String tableitem, RecoveryStatus st) {}
    public void start() {}
    /**
     * stop and end both set the flag, so polling code sees a cancel once the run ends; every other
     * callback does nothing.
     */
    public void stop() { cancelled = true; }
    public void end(Exception e) { cancelled = true; }
    public void startSchema() {}
    public void endSchema() {}
    public void startTables() {}
    public void endTables() {}
    public void createTable(String name) {}
    public void skipTable(String name) {}
    public void startCopyData(String tableName) {}
    public void copyData(String tableName, int nRowsCopied) {}
    public void skipData(String tableName, int nRowsSkipped) {}
    public void readData(String cachedName, int nRowsRead) {}
    public void endCopyData(String tableName, int nRowsRead, int nRowsSkipped, int nRowsCopied) {}
    public void reportMessage(String msg) {}
    public void reportMessage(String msg, MESSAGE_TYPE type) {}
    /**
     * false until stop or end is called.
     */
    public boolean isCancel() { return cancelled; }
}
