/*
 * A logic node that groups child filter entities under the " or " symbol. Children are kept in a
 * HashSet, so children that are equal collapse into one and no order is kept. It mirrors the
 * and-node, and the exact-class check in equals keeps the two kinds apart.
 */
package com.ralmevio.eobject.core.filter.element.operator;

import com.ralmevio.eobject.core.filter.element.FilterEntity;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class OrOperator implements LogicOperator, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Padded with spaces and has no setter, so every instance carries this exact text.
	 */
	private String symbol = " or ";
	
	/**
	 * Starts empty and non-null; getElements hands out this same set.
	 */
	private Set<FilterEntity> elements = new HashSet<FilterEntity>();
	
	
	@Override
	public boolean 	equals(final Object _it) {
	
        if (this == _it) {
			return true;
		}
		if (_it == null) {
			return false;
		}
		// Stops an OrOperator from equalling an AndOperator that has the same children.
		if (getClass() != _it.getClass()) {
			return false;
		}
		OrOperator _other = (OrOperator) _it;
		if (elements == null) {
			if (_other.elements != null) {
				return false;
			}
		} else if (!elements.equals(_other.elements)) {
			return false;
		}
		if (symbol == null) {
			if (_other.symbol != null) {
				return false;
			}
		} else if (!symbol.equals(_other.symbol)) {
			return false;
		}
		return true;
	}
	
	@Override
	public Set<FilterEntity> getElements() {
		// Returns the live set, so callers change this operator's children directly.
		return elements;
	}

	@Override
	public String getSymbol() {
		return symbol;
	}

	@Override
	public int 		hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((elements == null) ? 0 : elements.hashCode());
		result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
		return result;
	}

	@Override
	public boolean 	isEmpty() {
		// Only the number of direct children is checked; empty children still count.
		return elements.isEmpty();
	}
	
	/**
	 * @param _elements
	 *            the elements to set
	 */
	public void setElements(final Set<FilterEntity> _elements) {
		elements = _elements;
	}

	@Override
	public String 	toString() {
		return "OrOperator [symbol=" + symbol + ", elements=" + elements + "]";
	}
	
	
}
