package com.torvaren.app.vo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One row of TB_RSE_OBU_NON_CRYPT: an OBU published to the controllers as non-crypt (hex text).
 */
@Getter
@Setter
@ToString
public class voObuNonCrypt {
	private String OBU_ID;
}
