package com.sydevo.pds_sdsmobile.model.businessobjects;

/**
 * A country of the SDS service; identifier is the service's CountryId.
 */
public class Country extends BaseObject {
	/**
	 * Saved countries read back only while this value stays unchanged.
	 */
	private static final long serialVersionUID = 6154913541282640717L;

	private String identifier;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}
}
