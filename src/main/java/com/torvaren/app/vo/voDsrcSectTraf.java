package com.torvaren.app.vo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One row of TB_RSE_SECT_TRAF_HS: a section's traffic over one processing run.
 */
@Getter
@Setter
@ToString
public class voDsrcSectTraf {
	private String SECT_ID;
	private String CLCT_DT;			// processing time, yyyyMMddHHmmss
	private int PASS_CNT;			// OBUs used
	private int AVRG_SPED;			// mean speed, km/h
	private int AVRG_TRVL_TM;		// mean travel time, seconds
}
