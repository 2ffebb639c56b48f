package com.welvaza.sfdc.partner;

// Receives the rows of a query one by one; subclasses override addRow and finish and may cancel.
public class DefaultSObjectQuery2Callback {
	/**
	 * Volatile, so a cancel from another thread is seen by the query loop.
	 */
	private volatile boolean cancelled = false;

	public void addRow(int rowNumber, String[] data) {
	}

	public void finish() {
	}

	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
