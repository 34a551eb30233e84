package com.ralmevio.eobject.core.filter.element;

/**
 * Node of a filter tree: a logic operator or an operation.
 */
public interface FilterEntity {

	boolean isEmpty();

}
