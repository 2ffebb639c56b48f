/*
 * Declares the database operations that the code in this package calls through one type. They
 * cover checking and creating tables from a DescribeSObjectResult, saving and loading a serialized
 * schema as bytes, inserting and deleting rows, and storing a timestamp keyed by a list of object
 * names. They also cover mapping old record IDs to new ones, noting unresolved relations, tracking
 * per-table RecoveryStatus, and keeping tables of selected records. TableItem is the per-table
 * summary row that getTableList returns.
 */
package com.welvaza.sfdc.manager;

import com.sforce.soap.partner.DescribeSObjectResult;
import com.sforce.soap.partner.Field;

import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import user.CustomException;
import user.RecoveryStatus;
import user.ResumableStatus;

public interface IDatabaseBuilder {
	abstract boolean isTableNew(DescribeSObjectResult sobject) throws SQLException,CustomException;
	abstract boolean isTableExists(String tableName) throws SQLException,CustomException;
	
	abstract void createSchemaTable() throws SQLException;
	abstract void saveSchema(byte[] serializedSchema) throws SQLException;
	/**
	 * Returns bytes in the same form that saveSchema accepts, selected by the given object names;
	 * it can fail with SQLException or IOException.
	 */
	abstract byte[] loadSchema(List<String> objectNames) throws SQLException, IOException;
	
	/**
	 * The Before/After methods are hook pairs that bracket a phase; they declare no checked
	 * exceptions, so any failure must be handled inside the implementation.
	 */
	abstract void BeforeRecovery();
	abstract void AfterRecovery();
	abstract void BeforeExtractData();
	abstract void AfterExtractData();
	
	/**
	 * The timestamp is passed and returned as a String, keyed by the same kind of object-name list
	 * that SaveLastBackupTime receives.
	 */
	abstract String LoadLastBackupTime(List<String> objectNames);
	abstract void SaveLastBackupTime(String backupTimestamp, List<String> objectNames);	
	
	/**
	 * SaveIDMap and getNewID share the key (tableName, oldid), so a lookup finds only what was
	 * saved under the same table name.
	 */
	abstract void SaveIDMap(String tableName,String oldid, String newid);
	abstract String getNewID(String tableName,String oldid);
	public abstract void saveUnresolvedRelations(String table,
			String recordID,String field,String reftable,String originalID);
	abstract void updateStatus(String CurrentObject,RecoveryStatus st);
	abstract RecoveryStatus getTableStatus(String CurrentObject);
	abstract ResumableStatus getResumableStatus();
	abstract void clearRecoveryTables() throws SQLException;
	
	/**
	 * Returns another IDatabaseBuilder, which may need parsing or I/O as its declared exceptions
	 * show.
	 */
	abstract IDatabaseBuilder getNewBuilder() throws SQLException,CustomException, SAXException, ParserConfigurationException, IOException;

	abstract void reset();
	
	/**
	 * A mutable holder with public fields; the constructor sets all five, so the field
	 * initializers apply only to values that are later reassigned.
	 */
	public static class TableItem{

		public TableItem(String tableName,int rows,String status,int selected,int uploaded){
			this.tableName=tableName;
			this.rows=rows;
			this.status=status;
			this.selected=selected;
			this.uploaded=uploaded;
		}
		public String tableName="";
		public int rows=0;
		public String status="";
		public int selected=0;
		public int uploaded=0;
	}
	
	public abstract String getFieldValueString(String tableName, String id, String fieldName);
	public abstract void clearSelectedRecords(String tableName) throws SQLException;
	public abstract void saveSelectedRecords(String tableName, String ids[]) throws SQLException;
	public abstract void createSelectTables() throws SQLException;
	public abstract boolean SelectRelatedRecords(String tableName, String fieldName,SchemaAnalyzer.Table refTable,boolean bFullSelected) throws SQLException,CustomException;
	public abstract int getSelectRecords(String tableName);
	public abstract List<TableItem> getTableList() throws SQLException;
	public abstract void createTable(DescribeSObjectResult sobject) throws CustomException, SQLException,IOException;
	/**
	 * Takes field metadata plus one String array per row and returns an int; it can raise
	 * ParseException when a value does not parse.
	 */
	public abstract int insertData(DescribeSObjectResult sobject, Field lastModifiedField,
			Field[] fields, List<String[]> valueList) throws SQLException,
			ParseException,CustomException,IOException;
	public abstract List<String> getIDList(String tableName) throws CustomException, SQLException;
	public abstract void deleteRows(String tableName, List<String> failIDs) throws SQLException,CustomException;
	public abstract List<String> getFieldsList(String tableName) throws SQLException,CustomException;
	public abstract String getFieldName(String fieldName) throws CustomException;
	public abstract void createRecoveryCacheTables() throws SQLException;
}
