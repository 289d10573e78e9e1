/*
 * Converts between Terminate reason numbers and constants and back: a static map, filled once from
 * values(), answers both lookups, while getValue gives the number and toString the constant's name
 * text.
 */
package com.belvario.asn1dsrc.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Terminate reasons numbered 0 to 2, as the Terminate enumeration lists them.
 */
public enum eTerminate {
	Terminate_Other(0, "Terminate_Other"),
	Terminate_Timeout(1, "Terminate_Timeout"),
	Terminate_Shutdown(2, "Terminate_Shutdown");

	private final int value;
	private final String string;
	private static final Map<Integer, eTerminate> map = new HashMap<Integer, eTerminate>();

	static {
		for (eTerminate type : eTerminate.values()) {
			map.put(type.value, type);
		}
	}

	/**
	 * Returns null for values outside 0 to 2.
	 */
	public static eTerminate getByValue(int value) {
		return map.get(value);
	}

	public static eTerminate getByValue(byte value) {
		// Only the low four bits count, e.g. byte 0x12 looks up 2, while 0x03 to 0x0F find nothing
		// and give null.
		int intValue = value & 0x0F;
		return map.get(intValue);
	}

	eTerminate(int value, String string) {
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
