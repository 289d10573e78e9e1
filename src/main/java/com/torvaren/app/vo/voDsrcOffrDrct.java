package com.torvaren.app.vo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One row of TB_RSE_OFFR_DRCT: an entry direction of the RSE and the controller an OBU passes
 * before it. PRE_RSE_ID holds that previous controller's ID (the key of the controller map).
 */
@Getter
@Setter
@ToString
public class voDsrcOffrDrct {
	private String RSE_ID;
	private String OBU_ENTR_DRCT_NMBR;	// numeric text
	private String PRE_RSE_ID;
}
