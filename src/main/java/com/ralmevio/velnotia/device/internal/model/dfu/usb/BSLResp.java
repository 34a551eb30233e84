/*
 * Holds one parsed bootloader reply: its status, the command it answers, an error code and the
 * remaining comma-separated fields. These are set once and read through getters, and toString
 * formats them for logs.
 */
package com.ralmevio.velnotia.device.internal.model.dfu.usb;

import com.ralmevio.velnotia.device.internal.model.PipetmanCommand;

import java.util.Arrays;

/**
 * Reply of the pipette bootloader: "OK,&lt;cmd&gt;[,&lt;data&gt;...]" or "ERR,&lt;cmd&gt;,&lt;code&gt;".
 */
public class BSLResp {

	private BSLRespStatus status;
	private PipetmanCommand cmd;
	private BSLErrorCode errorCode;
	private String[] data;

	public BSLResp(BSLRespStatus status, PipetmanCommand cmd, BSLErrorCode errorCode, String[] data) {
		this.status = status;
		this.cmd = cmd;
		this.errorCode = errorCode;
		// Keeps the caller's array itself, so later changes to it show through getData.
		this.data = data;
	}

	public BSLRespStatus getStatus() {
		return status;
	}

	public PipetmanCommand getCmd() {
		return cmd;
	}

	public BSLErrorCode getErrorCode() {
		return errorCode;
	}

	public String[] getData() {
		return data;
	}

	@Override
	public String toString() {
		// Arrays.toString prints the fields' contents rather than the array reference.
		return "BSLResp [status=" + status + ", cmd=" + cmd + ", errorCode=" + errorCode + ", data=" + Arrays.toString(data) + "]";
	}
}
