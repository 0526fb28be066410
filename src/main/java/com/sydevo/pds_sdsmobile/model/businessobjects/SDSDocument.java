/*
 * A Serializable record of one entry in the SDS document list, holding the service's fields for it
 * on top of the inherited code and name. Fields are filled one at a time through setters, and only
 * active and parentCode have getters.
 */
package com.sydevo.pds_sdsmobile.model.businessobjects;

/**
 * An entry of the SDS service's document list (GetSDSDocuments).
 */
public class SDSDocument extends BaseObject {
	private static final long serialVersionUID = -4415083815287301917L;

	private String countryID;
	private String countryName;
	private int fileSize;
	private String fileType;
	/**
	 * Stays false until setActive is called, since that is the Java default for a boolean field.
	 */
	private boolean active;
	private String issueDate;
	private String language;
	private String parentCode;
	private String SDSID;
	private String type;

	public void setCountryID(String countryID) {
		this.countryID = countryID;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getParentCode() {
		return parentCode;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}

	public void setSDSID(String SDSID) {
		this.SDSID = SDSID;
	}

	public void setType(String type) {
		this.type = type;
	}
}
