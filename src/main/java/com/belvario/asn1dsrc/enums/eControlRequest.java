/*
 * Maps the integer codes 0 to 10 to control-request constants and back; getValue gives the code,
 * getByValue gives the constant or null, and toString gives the stored label.
 */
package com.belvario.asn1dsrc.enums;

import java.util.HashMap;
import java.util.Map;

public enum eControlRequest {
	Request_BasicInfo(0, "Request_BasicInfo"),
	Request_BasicInfo_Collect(1, "Request_BasicInfo_Collect"),
	Request_BasicInfo_Direction(2, "Request_BasicInfo_Direction"),
	Request_BasicInfo_NonCrypt(3, "Request_BasicInfo_NonCrypt"),
	Request_MulticastInfo(4, "Request_MulticastInfo"),
	Request_ObuRequestInfo(5, "Request_ObuRequestInfo"),
	Request_ObuPushInfo(6, "Request_ObuPushInfo"),
	Request_TrafficInfo(7, "Request_TrafficInfo"),
	Request_ObuEndConnect(8, "Request_ObuEndConnect"),
	Request_ObuEnterDirect(9, "Request_ObuEnterDirect"),
	Request_BasicInfo_CryptKey(10, "Request_BasicInfo_CryptKey");

	private final int value;
	private final String string;
	/**
	 * Filled in a static block because an enum constructor may not read its own type's static
	 * fields; each of the eleven codes is distinct, so no entry overwrites another.
	 */
	private static final Map<Integer, eControlRequest> map = new HashMap<Integer, eControlRequest>();

	static {
		for (eControlRequest type : eControlRequest.values()) {
			map.put(type.value, type);
		}
	}

	public static eControlRequest getByValue(int value) {
		return map.get(value);
	}

	public static eControlRequest getByValue(byte value) {
		// Keeps only the low four bits, e.g. 0x1A becomes 10, which is Request_BasicInfo_CryptKey,
		// and 0x0B becomes 11, which gives null.
		int intValue = value & 0x0F;
		return map.get(intValue);
	}

	eControlRequest(int value, String string) {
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
