/*
 * Defines the callbacks a long copy run reports through: start and end events for the run, the
 * schema phase and the table phase, per-table create, skip and row-count events, and free-text
 * messages tagged with a MESSAGE_TYPE. isCancel lets the caller poll whether to stop.
 */
package com.welvaza.sfdc.manager;

import user.RecoveryStatus;

public interface IDumpMonitor {
	/**
	 * Interface fields are implicitly static and final, so this is the constant false;
	 * IOStreamMonitor's own isStopped field hides it.
	 */
	final public static boolean isStopped=false;
	public void updateStatus(String tableitem, RecoveryStatus st);
	
	public void start();
	public void stop();
	public void end(Exception e);
	public void startSchema();
	public void endSchema();
	public void startTables();
	public void endTables();
	public void createTable(String name);
	public void skipTable(String name);
	public void startCopyData(String tableName);
	public void copyData(String tableName,int nRowsCopied);
	public void skipData(String tableName,int nRowsSkipped);
	public void readData(String tableName,int nRowsRead);
	public void endCopyData(String tableName, int nRowsRead, int nRowsSkipped, int nRowsCopied);
	public void reportMessage(String msg);
	public void reportMessage(String msg, MESSAGE_TYPE type);
	public boolean isCancel();
	public enum MESSAGE_TYPE{
		information,warning,error,failure,result,message,signal,progress
	}
}
