package com.welvaza.sfdc.partner.record;

// A user of the organisation: login name and company.
public class UserRecord {
	private String username;
	private String companyName;

	/**
	 * Values may be null when the query returned none.
	 */
	public UserRecord(String username, String companyName) {
		this.username = username;
		this.companyName = companyName;
	}

	public String getUsername() {
		return username;
	}

	public String getCompanyName() {
		return companyName;
	}
}
