package com.torvaren.app.vo;

import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.PDUs;
import com.torvaren.utils.SysUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One row of TB_RSE_CTLR_LOG_HS: a controller's login, logout or duplicate login.
 */
@Getter
@Setter
@ToString
public class voDsrcCtlrLog {
	public static final int LOG_TYPE_OTHER = 0;		// logout, rejected login, other
	public static final int LOG_TYPE_LOGIN = 1;		// accepted login
	public static final int LOG_TYPE_DUP_LOGIN = 2;	// login while already logged in

	private String ID;			// controller ID
	private String LOG_DT;		// yyyyMMddHHmmss
	private String LOG_TYPE;	// LOG_TYPE_* as text
	private String LOG_ID;		// login user name
	private String LOG_ADDRESS;	// remote IP address
	private String PDU_TYPE;	// "login", "logout", ...
	private String PCKT_NMBR;	// DATEX data packet number of the message

	/**
	 * Fills what the row keeps from the message: now as LOG_DT, the PDU kind and the packet
	 * number. A login PDU gives LOG_TYPE_LOGIN (the caller corrects it when the login is refused
	 * or duplicate); a logout or any other PDU gives LOG_TYPE_OTHER.
	 */
	public void setLoginInfo(C2CAuthenticatedMessage c2c) {
		this.LOG_DT = SysUtils.getSysTime();
		this.LOG_TYPE = Integer.toString(LOG_TYPE_OTHER);
		this.PDU_TYPE = "";
		this.PCKT_NMBR = "";
		if (c2c == null) {
			return;
		}
		if (c2c.getDatexDataPacketNumber() != null) {
			this.PCKT_NMBR = c2c.getDatexDataPacketNumber().value.toString();
		}
		PDUs pdu = c2c.getPdu();
		if (pdu == null) {
			return;
		}
		if (pdu.getLogin() != null) {
			this.PDU_TYPE = "login";
			this.LOG_TYPE = Integer.toString(LOG_TYPE_LOGIN);
		} else if (pdu.getLogout() != null) {
			this.PDU_TYPE = "logout";
		} else if (pdu.getTerminate() != null) {
			this.PDU_TYPE = "terminate";
		} else {
			this.PDU_TYPE = "other";
		}
	}
}
