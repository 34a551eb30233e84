package com.ralmevio.eobject.core.model;

import java.io.Serializable;

/**
 * Server-side entity, only held by reference in this model.
 */
public class TimeSlot implements Serializable {

	private static final long serialVersionUID = 1L;

}
