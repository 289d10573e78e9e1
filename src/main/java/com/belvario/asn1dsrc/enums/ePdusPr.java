/*
 * Maps the integer codes 0 to 10 to PDU-kind constants and back; the static block registers every
 * constant in a HashMap, getByValue returns null for an unknown code, and toString returns the
 * stored label.
 */
package com.belvario.asn1dsrc.enums;

import java.util.HashMap;
import java.util.Map;

public enum ePdusPr {
	PDUs_PR_NOTHING(0, "PDUs_PR_NOTHING"),
	PDUs_PR_datex_Initiate_null(1, "PDUs_PR_datex_Initiate_null"),
	PDUs_PR_login(2, "PDUs_PR_login"),
	PDUs_PR_fred(3, "PDUs_PR_fred"),
	PDUs_PR_terminate(4, "PDUs_PR_terminate"),
	PDUs_PR_logout(5, "PDUs_PR_logout"),
	PDUs_PR_subscripiton(6, "PDUs_PR_subscripiton"),
	PDUs_PR_publication(7, "PDUs_PR_publication"),
	PDUs_PR_transfer_done(8, "PDUs_PR_transfer_done"),
	PDUs_PR_accept(9, "PDUs_PR_accept"),
	PDUs_PR_reject(10, "PDUs_PR_reject");

	private final int value;
	private final String string;
	/**
	 * Filled once during class initialization, after all the constants exist; the codes are
	 * distinct, so each constant keeps its own entry.
	 */
	private static final Map<Integer, ePdusPr> map = new HashMap<Integer, ePdusPr>();

	static {
		for (ePdusPr type : ePdusPr.values()) {
			map.put(type.value, type);
		}
	}

	public static ePdusPr getByValue(int value) {
		return map.get(value);
	}

	public static ePdusPr getByValue(byte value) {
		// Only the low four bits are kept, e.g. 0x2A becomes 10, which is PDUs_PR_reject, and 0x0F
		// becomes 15, which gives null.
		int intValue = value & 0x0F;
		return map.get(intValue);
	}

	ePdusPr(int value, String string) {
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
