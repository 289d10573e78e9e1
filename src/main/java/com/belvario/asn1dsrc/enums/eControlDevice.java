/*
 * Maps the integer codes 1 to 6 to control-device constants and back through a map built once at
 * class initialization; toString returns the stored label.
 */
package com.belvario.asn1dsrc.enums;

import java.util.HashMap;
import java.util.Map;

public enum eControlDevice {
	Control_Command(1, "Control_Command"),
	Control_BasicInfo(2, "Control_BasicInfo"),
	Control_StatusRequest(3, "Control_StatusRequest"),
	Control_InfoRequest(4, "Control_InfoRequest"),
	Control_EnterDirInfo(5, "Control_EnterDirInfo"),
	Control_DisconnectInfo(6, "Control_DisconnectInfo");

	private final int value;
	private final String string;
	private static final Map<Integer, eControlDevice> map = new HashMap<Integer, eControlDevice>();

	static {
		for (eControlDevice type : eControlDevice.values()) {
			map.put(type.value, type);
		}
	}

	public static eControlDevice getByValue(int value) {
		// Codes start at 1, so 0 or any other code that is not listed returns null.
		return map.get(value);
	}

	public static eControlDevice getByValue(byte value) {
		// Keeps only the low four bits: 0x16 becomes 6, which is Control_DisconnectInfo.
		int intValue = value & 0x0F;
		return map.get(intValue);
	}

	eControlDevice(int value, String string) {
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
