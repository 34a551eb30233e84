package com.ralmevio.velnotia.device.internal.model;

/**
 * Operation on a {@link PipetteData}; the value prefixes the GECP command name ("R" and id 12 give "R12").
 */
public enum OperationType {
	READ("R"), WRITE("W");

	private String value;

	private OperationType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
