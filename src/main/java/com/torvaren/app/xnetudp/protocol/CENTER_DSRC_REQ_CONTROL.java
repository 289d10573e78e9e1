/*
 * Builds on the common request parse by reading its body as a 4-byte request sequence, then device
 * type and control type bytes.
 */
package com.torvaren.app.xnetudp.protocol;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Getter
@Setter
@ToString
public class CENTER_DSRC_REQ_CONTROL extends CENTER_DSRC_REQ_COMMON {
	private int reqSeq;
	private byte deviceType;
	private byte controlType;
	
	/**
	 * 생성자.
	 * receive data를 이용하여 message를 생성한다.
	 * @param buffer - receive data(header, etc, body) 
	 */
	public CENTER_DSRC_REQ_CONTROL(byte[] buffer) {
		super(buffer);
		
		// Without a body all three fields stay zero; a body shorter than 6 bytes makes these reads
		// throw.
		if(super.getBody() != null) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(super.getBody());
			byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
			
			reqSeq = byteBuffer.getInt();
			deviceType = byteBuffer.get();
			controlType = byteBuffer.get();
		} else {		
			deviceType = 0;
			controlType = 0;
		}
	}
}
