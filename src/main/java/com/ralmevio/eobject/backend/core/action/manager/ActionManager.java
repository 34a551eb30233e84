/*
 * Maps action names to ExecutableAction implementations and back, with the MappingAction table as
 * the one lookup for both directions. getActionImpl builds a new instance from the mapped class
 * name, and getName finds the name again from an instance's class.
 */
package com.ralmevio.eobject.backend.core.action.manager;

import com.ralmevio.eobject.backend.core.action.ExecutableAction;
import com.ralmevio.eobject.backend.core.action.exception.ActionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionManager {

	/**
	 * Logger.
	 */
	private final static Logger LOGGER = LoggerFactory
			.getLogger(ActionManager.class);

	public ExecutableAction getActionImpl(final String actionName) throws ActionException {
		for (final MappingAction action : MappingAction.values()) {
			if (action.getActionName().equals(actionName)) {
				try {
					// Loads the mapped class through the thread's context class loader and calls
					// its no-arg constructor, so each call returns a new instance. A failure to
					// load, construct or cast is wrapped in ActionException.
					return (ExecutableAction) Thread.currentThread()
							.getContextClassLoader()
							.loadClass(action.getActionClass()).newInstance();
				} catch (final Throwable e) {
					throw new ActionException("can not instanciate action "
							+ actionName, e);
				}
			}
		}
		throw new ActionException(
				"implementation not found of actionName=" + actionName);
	}

	public String getName(final ExecutableAction action)
			throws ActionException {
		for (final MappingAction action1 : MappingAction
				.values()) {
			// Compares the stored class name with the canonical name of the action's runtime
			// class, so a subclass of a mapped class finds no entry.
			if (action1.getActionClass().equals(
					action.getClass().getCanonicalName())) {
				return action1.getActionName();
			}
		}
		throw new ActionException(
				"no actionName found for className="
						+ action.getClass().getCanonicalName());
	}

}
