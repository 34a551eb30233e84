package com.ralmevio.eobject.backend.core.action;

import com.ralmevio.eobject.backend.core.action.exception.ActionException;

import java.util.HashMap;
import java.util.Map;

/**
 * An update action: its parameters come from a task of update.xml. When rollback is set, the
 * action fills rollbackParameters while it runs, and they become its parameters for the rollback.
 */
public abstract class ExecutableAction {

	protected Map<String, String> parameters = new HashMap<String, String>();
	protected Map<String, String> rollbackParameters = new HashMap<String, String>();
	protected boolean rollback;

	public abstract void checkParameters() throws ActionException;

	public abstract void execute() throws ActionException;

	public abstract void rollback(Map<String, String> parameters);

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public Map<String, String> getRollbackParameters() {
		return rollbackParameters;
	}

	public boolean isRollback() {
		return rollback;
	}

	public void setRollback(boolean rollback) {
		this.rollback = rollback;
	}

}
