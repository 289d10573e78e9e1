package com.torvaren.app.vo;

import com.torvaren.utils.SysUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One row of TB_RSE_CTLR_STTS (and of its history TB_RSE_CTLR_STTS_HS). Status texts are "0" for
 * normal / down and "1" for fault / up; the antenna work modes (ATN_n_MTNS) hold the work mode
 * value the controller reports.
 */
@Getter
@Setter
@ToString
public class voDsrcCtlrStts {
	private String ID;				// controller ID
	private String CMNC_STTS;		// communication: "1" logged in, "0" down
	private String CNTL_DEVC_STTS;	// controller device status, numeric text
	private String ATN_1_STTS;
	private String ATN_2_STTS;
	private String ATN_3_STTS;
	private String ATN_4_STTS;
	private String ATN_1_MTNS;
	private String ATN_2_MTNS;
	private String ATN_3_MTNS;
	private String ATN_4_MTNS;
	private String UPDT_DT;			// yyyyMMddHHmmss

	public voDsrcCtlrStts(String ID) {
		this.ID = ID;
		this.CMNC_STTS = "0";
		initNormal();
	}

	/**
	 * Sets the device and antenna fields to normal ("0"), ready to take a freshly received status
	 * report, and stamps the update time. ID and the communication state are kept.
	 */
	public void initNormal() {
		this.CNTL_DEVC_STTS = "0";
		this.ATN_1_STTS = "0";
		this.ATN_2_STTS = "0";
		this.ATN_3_STTS = "0";
		this.ATN_4_STTS = "0";
		this.ATN_1_MTNS = "0";
		this.ATN_2_MTNS = "0";
		this.ATN_3_MTNS = "0";
		this.ATN_4_MTNS = "0";
		this.UPDT_DT = SysUtils.getSysTime();
	}
}
