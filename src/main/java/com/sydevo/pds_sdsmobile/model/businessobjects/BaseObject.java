/*
 * A Serializable pair of a code and a display name, used as the base of Country and SDSDocument.
 * toString returns the name so that spinners show it, and it returns null while no name is set.
 */
package com.sydevo.pds_sdsmobile.model.businessobjects;

import java.io.Serializable;

/**
 * A code and a name; spinners show the name (toString).
 */
public class BaseObject implements Serializable {
	private static final long serialVersionUID = -2546520587371374620L;

	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
