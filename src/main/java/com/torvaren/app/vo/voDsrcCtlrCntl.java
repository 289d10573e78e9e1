package com.torvaren.app.vo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torvaren.app.xnetudp.protocol.CENTER_DSRC_REQ_CONTROL;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A control request from the traffic center and its result: one row of TB_RSE_CTLR_CNTL_HS.
 * req, reqIpAddress and reqPort are not columns; they address the UDP reply.
 */
@Getter
@Setter
@ToString
public class voDsrcCtlrCntl {
	@JsonIgnore
	private CENTER_DSRC_REQ_CONTROL req;
	private String reqIpAddress;
	private int reqPort;

	private String ID;			// controller ID
	private String CNTL_DT;		// yyyyMMddHHmmss
	private String DEVC_TYPE;	// device id of the request
	private String CNTL_TYPE;	// command of the request
	private String RSPS_TYPE;	// 0 ok, 1 error, 2 timeout
}
