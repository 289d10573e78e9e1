/*
 * Converts between work mode numbers and constants: a map built once in the static block from
 * values() answers both lookups, and each constant carries its number and its name text.
 */
package com.belvario.asn1dsrc.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Work modes of the WorkMode enumeration: stop 0, start 1.
 */
public enum eWorkMode {
	WorkMode_Stop(0, "WorkMode_Stop"),
	WorkMode_Start(1, "WorkMode_Start");

	private final int value;
	private final String string;
	private static final Map<Integer, eWorkMode> map = new HashMap<Integer, eWorkMode>();

	static {
		for (eWorkMode type : eWorkMode.values()) {
			map.put(type.value, type);
		}
	}

	/**
	 * Returns null for values other than 0 and 1.
	 */
	public static eWorkMode getByValue(int value) {
		return map.get(value);
	}

	public static eWorkMode getByValue(byte value) {
		// Only the low four bits count, so byte 0x11 gives WorkMode_Start and 0x02 gives null.
		int intValue = value & 0x0F;
		return map.get(intValue);
	}

	eWorkMode(int value, String string) {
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
