/*
 * Maps numeric object identifiers to constants and back. The codes come in three groups, 401 to
 * 407, 501 and 801 to 811, and the int lookup returns null for any other number. Constants are
 * found by code through a map that the static block builds once, and toString returns the stored
 * label.
 */
package com.belvario.asn1dsrc.enums;

import java.util.HashMap;
import java.util.Map;

public enum eObjectId {
	OBJ_CurrentLinkStateRoadSide(401, "OBJ_CurrentLinkStateRoadSide"),
	OBJ_EventIdentityRoadSide(402, "OBJ_EventIdentityRoadSide"),
	OBJ_IncidentConditionsRoadSide(403, "OBJ_IncidentConditionsRoadSide"),
	OBJ_RoadwayConditionsRoadSide(404, "OBJ_RoadwayConditionsRoadSide"),
	OBJ_WeatherInformationRoadSide(405, "OBJ_WeatherInformationRoadSide"),
	OBJ_ProbeVehicleDetectionRoadSide(406, "OBJ_ProbeVehicleDetectionRoadSide"),
	OBJ_ControlDevice(407, "OBJ_ControlDevice"),
	OBJ_MultiMediaData(501, "OBJ_MultiMediaData"),
	OBJ_OBUBasicInfo(801, "OBJ_OBUBasicInfo"),
	OBJ_RecentETCOBUTransactionInfo(802, "OBJ_RecentETCOBUTransactionInfo"),
	OBJ_TrafficInfoOBUBasicInfo(803, "OBJ_TrafficInfoOBUBasicInfo"),
	OBJ_TrafficInfoDSRCCurrentSpotState(804, "OBJ_TrafficInfoDSRCCurrentSpotState"),
	OBJ_TrafficInfoRecentOBUTransactionInfo(805, "OBJ_TrafficInfoRecentOBUTransactionInfo"),
	OBJ_TrafficInfoDSRCSpotStateReq(806, "OBJ_TrafficInfoDSRCSpotStateReq"),
	OBJ_TrafficInfoETCTransactionInfo(807, "OBJ_TrafficInfoETCTransactionInfo"),
	OBJ_OBUGatherInfo(808, "OBJ_OBUGatherInfo"),
	OBJ_DSRCIndividualCurrentSpotState(809, "OBJ_DSRCIndividualCurrentSpotState"),
	OBJ_DSRCRecentETCOBUTransactionInfo(810, "OBJ_DSRCRecentETCOBUTransactionInfo"),
	OBJ_DSRCRecentOBUTransactionInfo(811, "OBJ_DSRCRecentOBUTransactionInfo");

	private final int value;
	private final String string;
	/**
	 * Keyed by code; every code is distinct, and the map is complete once class initialization has
	 * created all the constants.
	 */
	private static final Map<Integer, eObjectId> map = new HashMap<Integer, eObjectId>();

	static {
		for (eObjectId type : eObjectId.values()) {
			map.put(type.value, type);
		}
	}

	public static eObjectId getByValue(int value) {
		return map.get(value);
	}

	public static eObjectId getByValue(byte value) {
		int intValue = value & 0x0F;
		return map.get(intValue);
	}

	/**
	 * Stores the code used as the map key and the label used by toString; both are fixed for the
	 * life of the constant.
	 */
	eObjectId(int value, String string) {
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
