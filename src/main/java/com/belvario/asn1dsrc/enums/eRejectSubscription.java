package com.belvario.asn1dsrc.enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Subscription reject codes numbered 0 to 3, as RejectType's datex-Reject-Subscription-cd lists
 * them.
 */
public enum eRejectSubscription {
	Reject_Subscription_cd_other(0, "Reject_Subscription_cd_other"),
	Reject_Subscription_cd_invalidSubscriptionMsgId(1, "Reject_Subscription_cd_invalidSubscriptionMsgId"),
	Reject_Subscription_cd_invalidSubscriptionSerialNbr(2, "Reject_Subscription_cd_invalidSubscriptionSerialNbr"),
	Reject_Subscription_cd_invalidSubscriptionMode(3, "Reject_Subscription_cd_invalidSubscriptionMode");

	private final int value;
	private final String string;
	/**
	 * Built once in the static block; values must be unique.
	 */
	private static final Map<Integer, eRejectSubscription> map = new HashMap<Integer, eRejectSubscription>();

	static {
		for (eRejectSubscription type : eRejectSubscription.values()) {
			map.put(type.value, type);
		}
	}

	/**
	 * Returns null for values outside 0 to 3.
	 */
	public static eRejectSubscription getByValue(int value) {
		return map.get(value);
	}

	public static eRejectSubscription getByValue(byte value) {
		// Keeps only the low four bits, e.g. 0x13 looks up 3.
		int intValue = value & 0x0F;
		return map.get(intValue);
	}

	eRejectSubscription(int value, String string) {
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
