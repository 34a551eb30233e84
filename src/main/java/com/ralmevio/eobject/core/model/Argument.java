/*
 * Serializable argument that holds a link to its Action, set through setAction.
 */
package com.ralmevio.eobject.core.model;

import java.io.Serializable;

/**
 * Argument of an action.
 */
public class Argument implements Serializable {

	private static final long serialVersionUID = 1L;

	private Action action;

	public void setAction(Action action) {
		this.action = action;
	}

}
