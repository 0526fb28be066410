/*
 * Adds only a fixed serialization id to BaseObject, built through a no-argument constructor.
 */
package com.sydevo.pds_sdsmobile.model.businessobjects;

public class Language extends BaseObject {
	private static final long serialVersionUID = 3781782364426465726L;

	public Language() {
		super();
	}
}
