/*
 * Models an action belonging to a service, with its arguments, subscriptions and messages, and an
 * identity based on an id. When no id is set, getId assigns a random UUID the first time it is
 * read, and hashCode goes through getId, so hashing fixes the identity. equals reads this object's
 * raw id but the other object's id through getId, so comparing can assign an id to the argument.
 * updateActionOfArguments makes sure an id exists and links each argument and subscription back to
 * this action.
 */
package com.ralmevio.eobject.core.model;

import com.ralmevio.eobject.core.model.enums.ActionType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Action implements EObjectEntity, Serializable {
	
	public static final String UPDATE_ATTRIBUTE_ACTION_NAME = "updateAttribute";
	public static final String HEARTBEAT_ACTION_NAME = "heartBeat";
	public static final String DELETE_END_DEVICE_ACTION_NAME = "deleteEndDevice";
	
	private static final long serialVersionUID = 1L;
	
	private String id;

	private String name;
	private String description;

	/**
	 * New actions default to CONTROL until setType changes them.
	 */
	private ActionType type = ActionType.CONTROL;
	
	private Service service;
	
	private Set<Argument> arguments = new HashSet<Argument>();

	private Set<Subscription> subscriptions = new HashSet<Subscription>();


	private Set<Message> messages = new HashSet<Message>();
	
	
	public Action() {
		
	}
	
	

	@Override
	public boolean equals(final Object _it) {
		
		if (this == _it) {
			return true;
		}
		
		// If this action has no id, it equals only itself; the cast call to getId may give the
		// other action an id as a side effect.
		if (_it == null || getClass() != _it.getClass() || id == null || !id.equals(((Action) _it).getId())) {
			return false;
		}
		
		return true;		
	}



	

	public final Set<Argument> getArguments() {
		return arguments;
	}

	public final String getDescription() {
		return description;
	}

	@Override
	public final String getId() {
		// Lazily assign an identifier on first access
		if (id == null) {
			// Assigned only once; later reads return the same string until setId replaces it.
			id = UUID.randomUUID().toString();
		}
		return id;
	}

	public final String getName() {
		return name;
	}
	
	
	public final Service getService() {
		return service;
	}
	
	
	public final Set<Subscription> getSubscriptions() {
		return subscriptions;
	}
	
	public final ActionType getType() {
		return type;
	}
	
	/**
	 * Calling setId after the action is in a hash-based set changes its hash, so set the id before
	 * adding it.
	 */
	@Override
	public int hashCode() {
		
		// With no id set, one is assigned through getId, so the hash stays the same from then on.
		return getId().hashCode();
		
	}
	
	/********************************************************/
	/********************* Setters *************************/
	/******************************************************/

	public final void setArguments(final Set<Argument> _arguments) {
		arguments = _arguments;
	}

	public final void setDescription(final String _description) {
		description = _description;
	}

	/**
	 * Overrides any UUID already assigned; passing null lets the next getId create a new one.
	 */
	public final void setId(final String _id) {
		id = _id;
	}

	public final void setName(final String _name) {
		name = _name;
	}
	
	public final void setService(final Service _service) {
		service = _service;
	}
	
	public final void setSubscriptions(final Set<Subscription> _subscriptions) {
		subscriptions = _subscriptions;
	}
	
	public final void setType(final ActionType _type) {
		type = _type;
	}

	@Override
	public String toString() {

		StringBuilder _sb = new StringBuilder(100);
		// Reads the raw field, so printing never assigns an id and shows null for an action that
		// has none yet.
		_sb.append("Action [id=").append(id);
		_sb.append(", name=").append(name);
		_sb.append(", description=").append(description);
		_sb.append(", type=").append(type);
		// Service, subscriptions and messages are not printed.
		_sb.append(", arguments=").append(arguments.toString());

		return _sb.toString();
	}

	public void updateActionOfArguments() {
		// Gives the action its identity before linking, the same way getId does, so every child
		// points to an action whose id is already fixed.
		if (id == null) {
			id = UUID.randomUUID().toString();
		}
		// Sets each argument's back-reference; call this after setArguments or setSubscriptions so
		// the links agree both ways.
		for (Argument argument : arguments) {
			argument.setAction(this);
		}
		
		for (Subscription subscription : subscriptions) {
			subscription.setAction(this);
		}
	}
	



	
}
