/*
 * Names each supported pipette model and links it to the fully qualified class name of the service
 * that handles its data; MF_BUTTON and PIPETMAN share one implementation.
 */
package com.ralmevio.velnotia.api.pipette;

public enum PipetteType {

	MF_BUTTON("com.ralmevio.velnotia.api.services.PipetteDataServiceImpl"),

	PIPETMAN("com.ralmevio.velnotia.api.services.PipetteDataServiceImpl"),

	ALBY("com.ralmevio.velnotia.api.services.AlbyDataServiceImpl");

	private String implementation;

	private PipetteType(String impl) {

		implementation = impl;

	}

	public String getImplementation() {

		return implementation;

	}

	/**
	 * Matches the exact, case-sensitive constant name; any other string, or null, gives null.
	 */
	public static PipetteType getPipetteType(String type) {

		if (MF_BUTTON.name().equals(type)) {

			return MF_BUTTON;

		} else if (PIPETMAN.name().equals(type)) {

			return PIPETMAN;

		} else if (ALBY.name().equals(type)) {

			return ALBY;

		} else {

			return null;

		}

	}

}
