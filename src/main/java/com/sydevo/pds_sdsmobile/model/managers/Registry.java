/*
 * A lazily created singleton that holds one PDSSDSRepository, built together with the registry, so
 * every caller of getPDSSDSRepository shares the same repository object.
 */
package com.sydevo.pds_sdsmobile.model.managers;

import com.sydevo.pds_sdsmobile.model.repositories.PDSSDSRepository;

/**
 * Holds the one PDSSDSRepository that all screens share.
 */
public class Registry {

	private static Registry instance;

	private final PDSSDSRepository pdssdsRepository = new PDSSDSRepository();

	public static Registry getInstance() {
		if (instance == null)
			instance = new Registry();
		return instance;
	}

	public PDSSDSRepository getPDSSDSRepository() {
		return pdssdsRepository;
	}
}
