/*
 * Maps the integer codes 0 to 4 to accept-type constants and back: getValue gives a constant's
 * code, and getByValue finds the constant for a code, returning null for any unknown code.
 */
package com.belvario.asn1dsrc.enums;

import java.util.HashMap;
import java.util.Map;

public enum eAccept {
	AcceptType_PR_NOTHING(0, "AcceptType_PR_NOTHING"),
	AcceptType_PR_logIn(1, "AcceptType_PR_logIn"),
	AcceptType_PR_single_subscription(2, "AcceptType_PR_single_subscription"),
	AcceptType_PR_registered_subscription(3, "AcceptType_PR_registered_subscription"),
	AcceptType_PR_publication(4, "AcceptType_PR_publication");

	private final int value;
	private final String string;
	private static final Map<Integer, eAccept> map = new HashMap<Integer, eAccept>();

	static {
		for (eAccept type : eAccept.values()) {
			map.put(type.value, type);
		}
	}

	public static eAccept getByValue(int value) {
		return map.get(value);
	}

	public static eAccept getByValue(byte value) {
		// Only the low four bits of the byte are kept, e.g. 0x13 becomes 3 and -1 (0xFF) becomes
		// 15, which has no entry and yields null.
		int intValue = value & 0x0F;
		return map.get(intValue);
	}

	eAccept(int value, String string) {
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
