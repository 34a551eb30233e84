package com.ralmevio.eobject.backend.core.tools;

import com.ralmevio.eobject.device.api.MessageLevel;

/**
 * Store-and-forward settings of one message level (an entry of communication.config): how many
 * failed messages are kept, and whether they are kept in workDir/messages.json.
 */
public class CommunicationConfig {

	private MessageLevel level;
	private int numberKept = 100;
	private boolean persistent;

	public MessageLevel getLevel() {
		return level;
	}

	public void setLevel(MessageLevel level) {
		this.level = level;
	}

	public int getNumberKept() {
		return numberKept;
	}

	public void setNumberKept(int numberKept) {
		this.numberKept = numberKept;
	}

	public boolean isPersistent() {
		return persistent;
	}

	@Override
	public String toString() {
		return "CommunicationConfig [level=" + level + ", numberKept=" + numberKept + ", persistent=" + persistent + "]";
	}

}
