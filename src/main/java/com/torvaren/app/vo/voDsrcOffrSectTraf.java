package com.torvaren.app.vo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One row of TB_RSE_OFFR_SECT_TRAF: the present traffic of an offer section.
 */
@Getter
@Setter
@ToString
public class voDsrcOffrSectTraf {
	private String OFFR_SECT_ID;
	private String OFFR_DRCT_NM;		// direction name
	private String CMTR_GRAD_NM;		// congestion grade name
	private String OBU_ENTR_DRCT_NMBR;	// OBU entry direction number, numeric text
}
