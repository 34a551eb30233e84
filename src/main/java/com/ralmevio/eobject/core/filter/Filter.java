/*
 * Holds the root of a filter tree, which is either one operation or a logic operator over child
 * entities, and defines value equality, hashing and emptiness on that root. Emptiness depends on
 * the root's runtime type and is decided here, not by the root's own isEmpty.
 */
package com.ralmevio.eobject.core.filter;

import com.ralmevio.eobject.core.filter.element.FilterEntity;
import com.ralmevio.eobject.core.filter.element.Operation;
import com.ralmevio.eobject.core.filter.element.operator.LogicOperator;

import java.io.Serializable;

public class Filter implements Serializable {
	
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	
	public static final String SEPARATOR_SEARCHING_DYNAMIC_ATTRIBUTE = ".";
	public static final String PREFIX_SEARCHING_DYNAMIC_ATTRIBUTE = "dynamicAttribute";
	
	public static final String FILTER_XSD_NAME = "filter.xsd";
	
	
	private static final long serialVersionUID = 1L;

	/**
	 * Root element: a logic operator or a single operation
	 */
	private FilterEntity element;

	
	
	@Override
	public boolean equals(final Object _it) {
        if (this == _it) {
			return true;
		}
        
        if (null == _it) {
			return false;
		}
        
        if (getClass() != _it.getClass()) {
			return false;
		}
        
        Filter _other = (Filter) _it;
        // Null-safe comparison: two filters that both have no element are equal.
        if (null == element) {
			if (null != _other.element) {
				return false;
			}
        }else   if (!element.equals(_other.element)) {
			return false;
		}
		return true;
	}


	/**
	 * @return the element
	 */
	public FilterEntity getElement() {
		return element;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash comes only from element, matching what equals compares.
		result = prime * result + ((element == null) ? 0 : element.hashCode());
		return result;
	}


	/**
	 * A null element, or one that is neither a LogicOperator nor an Operation, is reported as not
	 * empty.
	 */
	public boolean isEmpty() {
		if (element instanceof LogicOperator) {
			LogicOperator operator = (LogicOperator) getElement();
			// Only direct children are counted, so an operator whose only child is an empty
			// operation still makes the filter non-empty.
			if (operator.getElements().size() > 0) {
				return false;
			} else {
				return true;
			}
		}
		
		if (element instanceof Operation) {
			Operation operation = (Operation) getElement();
			
			// All three parts must be non-null and non-empty; for example arg1 "a", operator "="
			// and arg2 "" makes the filter empty.
			if (operation.getArg1() != null && !operation.getArg1().isEmpty() && operation.getArg2() != null && !operation.getArg2().isEmpty() &&
					operation.getOperator() != null && !operation.getOperator().isEmpty()) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}


	/**
	 * @param _element the element to set
	 */
	public void setElement(final FilterEntity _element) {
		element = _element;
	}


	@Override
	public String toString() {
		return "Filter [element=" + element + "]";
	}

}
