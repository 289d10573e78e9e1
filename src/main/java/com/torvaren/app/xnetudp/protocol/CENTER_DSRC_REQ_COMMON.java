/*
 * Parses a received little-endian request: a fixed 38-byte prefix of command time, operator id and
 * controller number, then any remaining bytes kept as a body for subclasses to decode.
 */
package com.torvaren.app.xnetudp.protocol;

import com.torvaren.utils.SysUtils;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Getter
@Setter
@ToString
public class CENTER_DSRC_REQ_COMMON extends CENTER_COMM_MESSAGE {
	private String cmdTime;
	private String operId; 
	private String ctlrNmbr;
	private byte[] body;
	
	public CENTER_DSRC_REQ_COMMON(byte[] buffer) {
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		
		byte[] cmdTime = new byte[14];
		byte[] operId = new byte[20];
		
		byteBuffer.get(cmdTime);
		byteBuffer.get(operId);
		// The controller number is a 4-byte little-endian int; a buffer shorter than 38 bytes
		// makes these reads throw BufferUnderflowException.
		int nmbr = byteBuffer.getInt();
		
		this.cmdTime = new String(cmdTime).trim();
		this.operId = SysUtils.byteArrayToString(operId);
		this.ctlrNmbr = Integer.toString(nmbr);
		
		// A 44-byte buffer leaves 6 body bytes, while exactly 38 bytes leaves body null.
		if(byteBuffer.remaining() > 0) {
			body = new byte[byteBuffer.remaining()];
			byteBuffer.get(body);
		} else {
			body = null;
		}
	}
}
