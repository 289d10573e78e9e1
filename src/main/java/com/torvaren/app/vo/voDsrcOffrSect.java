package com.torvaren.app.vo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One row of TB_RSE_OFFR_SECT: a section whose traffic information the controller ID offers.
 */
@Getter
@Setter
@ToString
public class voDsrcOffrSect {
	private String OFFR_SECT_ID;
	private String ID;				// controller ID
}
