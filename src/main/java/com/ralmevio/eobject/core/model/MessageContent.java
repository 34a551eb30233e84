/*
 * Holds one name/value pair and the Message it belongs to; the class exposes only setters, so
 * whoever builds the message also sets the link back.
 */
package com.ralmevio.eobject.core.model;

import java.io.Serializable;

/**
 * One name/value entry of a stored message.
 */
public class MessageContent implements Serializable {

	private static final long serialVersionUID = 1L;

	private Message message;

	private String name;

	private String value;

	public void setMessage(Message message) {
		this.message = message;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
