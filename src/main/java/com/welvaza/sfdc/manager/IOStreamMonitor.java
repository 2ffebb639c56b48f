/*
 * Implements IDumpMonitor by printing each event as one line of the form "type: text" to a
 * PrintStream, with event text taken from LocalizeResource keys filled with the event arguments. A
 * background InputThread reads the input stream, and a line read there cancels the run. isCancel
 * reports the volatile isStopped flag, which stop(), the input thread, or end() can set. Every
 * constructor starts the input thread itself.
 */
package com.welvaza.sfdc.manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

import user.CustomException;
import user.RecoveryStatus;
import user.debug;

public class IOStreamMonitor implements IDumpMonitor{
	private volatile boolean isStopped=false;
	/**
	 * Together these let whichever comes second, end of input or end(), set isStopped, so reaching
	 * the end of input early does not cancel a run that is still going.
	 */
	private volatile boolean isInputEnded=false, isEnded=false;
	private InputThread inputThread=new InputThread();
	private PrintStream logStream;
	private InputStream inputStream;
	/**
	 * Longer messages are cut to this many characters, except those of type result.
	 */
	public static final int OUTPUT_MESSAGE_MAX_LENGTH=1024;
	public IOStreamMonitor(OutputStream outStream,InputStream inStream){
		logStream=new PrintStream(outStream);
		inputStream=inStream;
		// The thread starts here, so start() will not start it again.
		inputThread.start();
	}
	public IOStreamMonitor(OutputStream outStream){
		this(outStream,System.in);
	}
	public IOStreamMonitor(){
		this(System.out,System.in);
	}
	/**
	 * Opens outfile for output and infile for input, throwing CustomException if the output file
	 * cannot be opened.
	 */
	public IOStreamMonitor(File outfile, File infile) throws FileNotFoundException, InterruptedException, IOException, CustomException{
		FileOutputStream outstream=null;
		int nRetry=0;
		// The loop makes a single attempt: nRetry becomes 1 after the first pass and the check
		// breaks, so a failed open leaves outstream null after a one-second sleep, and the sleep
		// also runs on success.
		while(null==outstream){
			try{
				debug.trace("Try to open file: " + outfile.getName());
				outstream=new FileOutputStream(outfile);
			}catch (FileNotFoundException e){
				debug.trace("Catch exception:" +e.getMessage());
			}
			Thread.sleep(1000);
			nRetry++;
			if(nRetry>0) break;
		}

		if(null!=outstream){
			// Autoflush with UTF-8 encoding, unlike the OutputStream constructors, which wrap the
			// stream with the platform default encoding.
			logStream=new PrintStream(outstream, true, "UTF-8");
			// Opened only after output succeeds; a missing infile throws FileNotFoundException out
			// of the constructor.
			inputStream=new FileInputStream(infile);
			inputThread.start();
		}
		else
			throw new CustomException("Open output stream failed");
	}
	/**
	 * Same as the two-file constructor, except that input is read from System.in.
	 */
	public IOStreamMonitor(File outfile) throws FileNotFoundException, InterruptedException, IOException, CustomException{
		FileOutputStream outstream=null;
		int nRetry=0;
		while(null==outstream){
			try{
				debug.trace("Try to open file: " + outfile.getName());
				outstream=new FileOutputStream(outfile);
			}catch (FileNotFoundException e){
				debug.trace("Catch exception:" +e.getMessage());
			}
			Thread.sleep(1000);
			nRetry++;
			if(nRetry>0) break;
		}

		if(null!=outstream){
			logStream=new PrintStream(outstream, true, "UTF-8");
			inputStream=System.in;
			inputThread.start();
		}
		else
			throw new CustomException("Open output stream failed");
	}
	/**
	 * Checks for NEW because calling Thread.start on a thread that was already started throws
	 * IllegalThreadStateException.
	 */
	public void start() {
		if(inputThread.getState() == Thread.State.NEW)
			inputThread.start();
	}

	public void stop() {
		isStopped=true;
	}

	public void updateStatus(String tableitem, RecoveryStatus st) {
		// Math.max clamps a negative row count to 0, so a count of -1 prints as "Rows:0".
		reportMessage("Processing table:" + tableitem + " Current status:"+
				st.getStatus().name()+" Rows:"+Math.max(0, st.getRowCount()));
	}
	// Waits for any input line and treats it as a stop request; the end of the input only ends the wait after the run
	private class InputThread extends Thread {
		/**
		 * Reads at most one line and then ends, so only the first line or end of stream matters.
		 */
		@Override
		public void run() {
			try{
				InputStreamReader isr=new InputStreamReader(inputStream);
				BufferedReader br=new BufferedReader(isr);
				String s=br.readLine();
				debug.trace(s);
				// Null means end of stream; if end() has not run yet, the thread returns without
				// cancelling.
				if(null==s){
					isInputEnded=true;
					if(!isEnded)
						return;
				}
				else
					reportMessage("Get stop signal.");
			}catch(IOException e){
				// A read failure falls through and sets isStopped, so an unreadable input also
				// cancels the run.
				debug.trace(e.toString());
			}
			isStopped=true;
		}
	}
	public void reportMessage(String msg){
		log(msg);
	}

	@Override
	public void copyData(String tableName, int nRowsCopied) {
		log(LocalizeResource.getString("copy.table.progress",
				tableName,
				Integer.toString(nRowsCopied)));
	}
	public void createTable(String name){
		log(LocalizeResource.getString("copy.table.create",name));
	}
	public void endCopyData(String tableName, int nRowsRead, int nRowsSkipped,
		int nRowsCopied) {
		log(LocalizeResource.getString("copy.table.end",
				tableName,
				Integer.toString(nRowsRead),
				Integer.toString(nRowsSkipped),
				Integer.toString(nRowsCopied)));
	}
	public void startCopyData(String tableName) {
		// The table name is first printed on its own as a result, which is never truncated.
		log(tableName, MESSAGE_TYPE.result);
		log(LocalizeResource.getString("copy.table.start",
				tableName));
	}
	public void readData(String tableName, int nRowsRead){
		log(LocalizeResource.getString("copy.table.readed",
				tableName, Integer.toString(nRowsRead)));
	}
	@Override
	public boolean isCancel() {
		return isStopped;
	}
	@Override
	public void skipData(String tableName, int nRowsSkipped) {
		log(LocalizeResource.getString("copy.table.skip",
				tableName,
				Integer.toString(nRowsSkipped)));
	}
	@Override
	public void skipTable(String name) {
		log(LocalizeResource.getString("copy.table.exist",name));
		
	}
	@Override
	public void end(Exception e) {
		// When input has already ended, this completes the hand-off described at the flags and
		// sets isStopped.
		isEnded=true;
		if(isInputEnded)
			isStopped=true;
		if(null!=e)
			log(LocalizeResource.getString("failed.with",
					e.getMessage()),
					MESSAGE_TYPE.failure);
		else
			log(LocalizeResource.getString("finished"));
	}
	@Override
	public void startSchema() {
		log(LocalizeResource.getString("copy.schema.create"));
	}
	@Override
	public void endSchema() {
		log(LocalizeResource.getString("copy.schema.create.finish"));
	}
	@Override
	public void startTables() {
		log(LocalizeResource.getString("copy.data.start"));
	}
	@Override
	public void endTables() {
		log(LocalizeResource.getString("copy.data.finish"));
	}
	@Override
	public void reportMessage(String msg, MESSAGE_TYPE type) {
		log(msg, type);		
	}
	protected void log(String msg,MESSAGE_TYPE type){
		// Example: a 2000-character warning prints its first 1024 characters, while the same text
		// as result prints whole.
		int outputLimit=OUTPUT_MESSAGE_MAX_LENGTH;
		String strType="";
		switch(type){
		case information:
			strType="information";
			break;
		case warning:
			strType="warning";
			break;
		case error:
			strType="error";
			break;
		case failure:
			strType="failure";
			break;
		case message:
			strType="message";
			break;
		case result:
			strType="result";
			outputLimit=Integer.MAX_VALUE;
			break;
		case signal:
			strType="signal";
			break;
		case progress:
			strType="progress";
			break;
		default:
			strType="unknown";
		}
		
		// The debug trace gets the full message even when the printed line is cut.
		debug.trace(strType + ": " + msg);
		logStream.println(strType+": "+
				msg.substring(0, Math.min(msg.length(), outputLimit)));
		// Flushing here is needed because the PrintStream made from an OutputStream has no
		// autoflush.
		logStream.flush();
		
	}

	protected void log(String msg){
		log(msg, MESSAGE_TYPE.message);		
	}
}
