/*
 * Maps the integer codes 0 to 5 to control-command constants and back; the static block fills the
 * lookup map from values() when the class is initialized, and getByValue returns null for any code
 * outside that set.
 */
package com.belvario.asn1dsrc.enums;

import java.util.HashMap;
import java.util.Map;

public enum eControlCommand {
	ControlCommand_Status_Request(0, "ControlCommand_Status_Request"),
	ControlCommand_Reset(1, "ControlCommand_Reset"),
	ControlCommand_Push_Broadcast_Delete(2, "ControlCommand_Push_Broadcast_Delete"),
	ControlCommand_Broadcast_Delete(3, "ControlCommand_Broadcast_Delete"),
	ControlCommand_Wireless_Stop(4, "ControlCommand_Wireless_Stop"),
	ControlCommand_Wireless_Start(5, "ControlCommand_Wireless_Start");

	private final int value;
	/**
	 * Label that toString returns; here it matches each constant's name.
	 */
	private final String string;
	private static final Map<Integer, eControlCommand> map = new HashMap<Integer, eControlCommand>();

	static {
		for (eControlCommand type : eControlCommand.values()) {
			map.put(type.value, type);
		}
	}

	public static eControlCommand getByValue(int value) {
		return map.get(value);
	}

	public static eControlCommand getByValue(byte value) {
		// Keeps only the low four bits, e.g. 0x25 becomes 5, which is
		// ControlCommand_Wireless_Start, and 0x0E becomes 14, which has no entry.
		int intValue = value & 0x0F;
		return map.get(intValue);
	}

	eControlCommand(int value, String string) {
		this.value = value;
		this.string = string;
	}

	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		return string;
	}
	
}
