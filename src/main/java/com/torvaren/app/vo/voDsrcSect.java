package com.torvaren.app.vo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One row of TB_RSE_SECT: a section from a start controller to an end controller.
 */
@Getter
@Setter
@ToString
public class voDsrcSect {
	private String SECT_ID;
	private String STRT_ID;		// start controller ID
	private String END_ID;		// end controller ID
	private int SECT_LNTH;		// section length in meters
}
