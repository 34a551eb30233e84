package com.ralmevio.eobject.core.model;

/**
 * An entity of the model, identified by its id.
 */
public interface EObjectEntity {

	String getId();

}
