/*
 * Holds one controller's state entry, which the state response writes as a 4-byte controller
 * number plus eight status bytes.
 */
package com.torvaren.app.xnetudp.protocol;

import lombok.Getter;
import lombok.Setter;

/** 
 * DSRC 다중 접속 및 통신 상태 정보
 */
@Getter
@Setter
public class voDsrcState {
	public static byte dsrc_normal = 0;
	public static byte dsrc_error = 1;
	/**
	 * 12 is 4 bytes of controller number, 1 comm byte and 7 state bytes.
	 */
	public static int STATE_SIZE = 12;
	
	private int ctlrNmbr;
	private byte comm;
	private byte state1;
	private byte state2;
	private byte state3;
	private byte state4;
	private byte state5;
	private byte state6;
	private byte state7;
}
