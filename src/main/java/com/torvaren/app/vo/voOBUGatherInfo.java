package com.torvaren.app.vo;

import com.torvaren.utils.SysUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One OBU report of a controller: a row of TB_RSE_OBU_CLCT_HS and the OBU's row of
 * TB_RSE_OBU_CLCT_PNST.
 */
@Getter
@Setter
@ToString
public class voOBUGatherInfo {
	private String ID;			// controller ID
	private String CLCT_DT;		// OBU generation date + time as reported
	private String OBU_ID;
	private String VHCL_TYPE;
	private String OBU_TYPE;
	private String REG_DT;		// server receive time, yyyyMMddHHmmss (the statistics count by it)

	public voOBUGatherInfo(String ID, String CLCT_DT, String OBU_ID, String VHCL_TYPE, String OBU_TYPE) {
		this.ID = ID;
		this.CLCT_DT = CLCT_DT;
		this.OBU_ID = OBU_ID;
		this.VHCL_TYPE = VHCL_TYPE;
		this.OBU_TYPE = OBU_TYPE;
		this.REG_DT = SysUtils.getSysTime();
	}
}
