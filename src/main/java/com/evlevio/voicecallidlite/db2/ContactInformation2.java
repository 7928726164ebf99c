package com.evlevio.voicecallidlite.db2;

public class ContactInformation2 {
	
	/**
	 * Starts at 0, but reset() sets it to null; insert and editbyID unbox it and need a non-null
	 * value.
	 */
	private Long contactId=0L;
	private String displayName = null;
	private String voicePath = null;
	private String phoneNumber = null;

	public Long getContactId() {
		return contactId;
	}

	public String getDisplayName() {
		return displayName;
	}
	public String getvoicePath() {
		return voicePath;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void reset(){
		this.contactId=null;
		this.displayName=null;
		this.voicePath=null;
		this.phoneNumber=null;
	}
	 
	public void setContactId(Long paramLong) {
		this.contactId = paramLong;
	}

	public void setDisplayName(String paramString) {
		this.displayName = paramString;
	}
	public void setvoicePath(String paramString) {
		this.voicePath = paramString;
	}
	public void setPhoneNumber(String paramString) {
		this.phoneNumber = paramString;
	}
}
