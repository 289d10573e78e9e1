package com.torvaren.app.vo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One row of TB_RSE_SECT_PASS_HS: one OBU's pass over a section.
 */
@Getter
@Setter
@ToString
public class voDsrcSectPass {
	private String SECT_ID;
	private String OBU_ID;
	private String CLCT_DT;			// processing time, yyyyMMddHHmmss
	private String STRT_PASS_DT;	// pass time at the start controller
	private String END_PASS_DT;		// pass time at the end controller
	private int TRVL_TM;			// travel time, seconds
	private int SPED;				// speed, km/h
}
