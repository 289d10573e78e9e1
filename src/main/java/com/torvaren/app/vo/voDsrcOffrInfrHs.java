package com.torvaren.app.vo;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One row of TB_RSE_OFFR_INFR_HS: a multimedia text offered to a controller.
 */
@Getter
@Setter
@ToString
@AllArgsConstructor
public class voDsrcOffrInfrHs {
	private String ID;				// controller ID
	private String OFFR_SECT_ID;
	private String OFFR_DT;			// yyyyMMddHHmmss
	private String OFFR_CONT;		// offered text
}
