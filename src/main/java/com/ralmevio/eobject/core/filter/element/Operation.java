/*
 * A leaf of a filter tree: one comparison built from two string arguments and an operator string.
 * Equality and hashing are by value over all three fields. Because the fields are mutable and take
 * part in hashCode, changing an operation after adding it to a hash-based set (such as an
 * operator's children) alters its hash.
 */
package com.ralmevio.eobject.core.filter.element;

import java.io.Serializable;

public class Operation implements FilterEntity, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * first parameter
	 */
	private String arg1;

	/**
	 * second parameter
	 */
	private String arg2;

	/**
	 * operation between parameters
	 */
	private String operator;

	@Override
	public boolean equals(final Object _it) {
        if (this == _it) {
			return true;
		}
		if (_it == null) {
			return false;
		}
		if (getClass() != _it.getClass()) {
			return false;
		}
		Operation _other = (Operation) _it;
		// Each field is compared null-safely, so two operations with all fields null are equal.
		if (arg1 == null) {
			if (_other.arg1 != null) {
				return false;
			}
		} else if (!arg1.equals(_other.arg1)) {
			return false;
		}
		if (arg2 == null) {
			if (_other.arg2 != null) {
				return false;
			}
		} else if (!arg2.equals(_other.arg2)) {
			return false;
		}
		if (operator == null) {
			if (_other.operator != null) {
				return false;
			}
		} else if (!operator.equals(_other.operator)) {
			return false;
		}
		return true;
	}

	/**
	 * @return the first parameter
	 */
	public String getArg1() {
		return arg1;
	}

	/**
	 * @return the second parameter
	 */
	public String getArg2() {
		return arg2;
	}

	/**
	 * @return the operator
	 */
	public String getOperator() {
		return operator;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Fields are combined in the order arg1, arg2, operator, covering the same fields that
		// equals compares.
		result = prime * result + ((arg1 == null) ? 0 : arg1.hashCode());
		result = prime * result + ((arg2 == null) ? 0 : arg2.hashCode());
		result = prime * result + ((operator == null) ? 0 : operator.hashCode());
		return result;
	}

	@Override
	public boolean 	isEmpty() {

		// True only when all three parts are null or empty. An operation with just arg1 "x" is not
		// empty here, although Filter.isEmpty treats it as empty because it needs all three parts
		// filled.
		if ((arg1 == null || arg1.isEmpty()) && (operator == null || operator.isEmpty()) && (arg2 == null || arg2.isEmpty())){
			return true;
		} else {
			return false;
		}
	}
	/**
	 * @param _arg1
	 *            the arg1 to set
	 */
	public void setArg1(final String _arg1) {
		arg1 = _arg1;
	}

	
	/**
	 * @param _arg2
	 *            the arg2 to set
	 */
	public void setArg2(final String _arg2) {
		arg2 = _arg2;
	}

	/**
	 * @param _operator
	 *            the operator to set
	 */
	public void setOperator(final String _operator) {
		operator = _operator;
	}

	@Override
	public String toString() {
		// Printed in arg1, operator, arg2 order, like an infix expression.
		return "Operation [arg1=" + arg1 + ", operator=" + operator + ", arg2=" + arg2 + "]";
	}

	

}
