package com.ralmevio.eobject.core.filter.element.operator;

import com.ralmevio.eobject.core.filter.element.FilterEntity;

import java.util.Set;

/**
 * Combines its child entities with its symbol.
 */
public interface LogicOperator extends FilterEntity {

	Set<FilterEntity> getElements();

	String getSymbol();

}
