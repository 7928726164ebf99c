/*
 * Holds one caller entry (contact id, display name, voice file path and phone number), filled
 * through setters and read back through getters. A new object starts with contactId 0 and every
 * other field null.
 */
package com.evlevio.voicecallidlite.db2;

public class ContactInformation2 {
	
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
	/**
	 * Unlike a new object, this leaves contactId null rather than 0.
	 */
	public void reset(){
		this.contactId=null;
		this.displayName=null;
		this.voicePath=null;
		this.phoneNumber=null;
	}
	 
	public void setContactId(Long contactId) {
		this.contactId = contactId;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public void setvoicePath(String voicePath) {
		this.voicePath = voicePath;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
}
