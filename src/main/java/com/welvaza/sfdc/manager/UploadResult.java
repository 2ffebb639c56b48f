/*
 * Holds the result of uploading one record: its ID, a success flag, a created flag and an error
 * text. The package-private constructor means only this package creates instances.
 */
package com.welvaza.sfdc.manager;

public class UploadResult {
	private boolean bSucceed;
	private boolean bCreated;
	private String ID;
	private String sError;
	UploadResult(String id,boolean success, boolean created, String error){
		ID=id;
		bSucceed=success;
		bCreated=created;
		sError=error;
	}
	public boolean isSuccess(){
		return bSucceed;
	}
	public boolean getCreated(){
		return bCreated;
	}
	public String getId(){
		return ID;
	}
	public String getError(){
		return sError;
	}
}
