package com.torvaren.app.vo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One row of TB_UNIT_SYST: this server's own unit and the other units (the center) it answers.
 */
@Getter
@Setter
@ToString
public class voUnitSyst {
	private String SYST_ID;
	private String SYST_IP_1;	// unit IP address
	private int PRGM_PORT;		// unit program (UDP) port
	private String CMNC_STTS;	// "1" running, "0" stopped
	private String UPDT_DT;		// yyyyMMddHHmmss
}
