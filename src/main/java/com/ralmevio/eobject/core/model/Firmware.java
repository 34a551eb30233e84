/*
 * Holds a firmware's model and name with its set of releases; the set starts empty, and
 * getReleases returns the live set, so callers add releases to it directly.
 */
package com.ralmevio.eobject.core.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A device firmware (model and name) and its releases.
 */
public class Firmware implements Serializable {

	private static final long serialVersionUID = 1L;

	private String model;

	private String name;

	private Set<FirmwareRelease> releases = new HashSet<>();

	public String getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	public Set<FirmwareRelease> getReleases() {
		return releases;
	}

}
