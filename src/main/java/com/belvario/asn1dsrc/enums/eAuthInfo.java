/*
 * Maps integer codes to auth-info constants and back through a HashMap that the static block fills
 * once from values(); an unknown code gives null, and toString returns the stored label.
 */
package com.belvario.asn1dsrc.enums;

import java.util.HashMap;
import java.util.Map;

public enum eAuthInfo {
	AI_Null(0, "AI_Null"),
	AI_Initiate(1, "AI_Initiate"),
	AI_Login(2, "AI_Login"),
	AI_FrED(3, "AI_FrED"),
	AI_Terminate(4, "AI_Terminate"),
	AI_Logout(5, "AI_Logout"),
	AI_Subscription(6, "AI_Subscription"),
	AI_Publication(7, "AI_Publication"),
	AI_TransferDone(8, "AI_TransferDone"),
	AI_Accept(9, "AI_Accept"),
	AI_Reject(10, "AI_Reject"),
	AI_NonCryptObu(33, "AI_NonCryptObu"),
	AI_Multimedia(34, "AI_Multimedia");

	private final int value;
	private final String string;
	private static final Map<Integer, eAuthInfo> map = new HashMap<Integer, eAuthInfo>();

	static {
		for (eAuthInfo type : eAuthInfo.values()) {
			map.put(type.value, type);
		}
	}

	public static eAuthInfo getByValue(int value) {
		return map.get(value);
	}

	public static eAuthInfo getByValue(byte value) {
		// Masking with 0x0F limits byte lookups to codes 0 to 15, so AI_NonCryptObu (33) and
		// AI_Multimedia (34) can be found only through the int overload.
		int intValue = value & 0x0F;
		return map.get(intValue);
	}

	eAuthInfo(int value, String string) {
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
