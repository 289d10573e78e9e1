/*
 * Maps the codes 0 to 4 to the controller and the four antenna identifiers and back, using a map
 * filled from values() in the static block; unknown codes give null.
 */
package com.belvario.asn1dsrc.enums;

import java.util.HashMap;
import java.util.Map;

public enum eControlDeviceId {
	ControlDeviceId_Controller(0, "ControlDeviceId_Controller"),
	ControlDeviceId_Antena1(1, "ControlDeviceId_Antenna1"),
	ControlDeviceId_Antena2(2, "ControlDeviceId_Antenna2"),
	ControlDeviceId_Antena3(3, "ControlDeviceId_Antenna3"),
	ControlDeviceId_Antena4(4, "ControlDeviceId_Antenna4");

	private final int value;
	/**
	 * Label returned by toString; for the antenna constants it is spelled differently from name(),
	 * so passing the printed text to valueOf does not find them.
	 */
	private final String string;
	private static final Map<Integer, eControlDeviceId> map = new HashMap<Integer, eControlDeviceId>();

	static {
		for (eControlDeviceId type : eControlDeviceId.values()) {
			map.put(type.value, type);
		}
	}

	public static eControlDeviceId getByValue(int value) {
		return map.get(value);
	}

	public static eControlDeviceId getByValue(byte value) {
		// Keeps only the low four bits of the byte, e.g. 0x13 becomes 3, which is
		// ControlDeviceId_Antena3.
		int intValue = value & 0x0F;
		return map.get(intValue);
	}

	eControlDeviceId(int value, String string) {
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
