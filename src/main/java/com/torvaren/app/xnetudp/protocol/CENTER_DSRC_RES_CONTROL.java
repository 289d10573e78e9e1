package com.torvaren.app.xnetudp.protocol;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** 
 * DSRC 제어응답 패킷.
 */
@Getter
@Setter
@ToString
public class CENTER_DSRC_RES_CONTROL extends CENTER_COMM_MESSAGE {
	private int ctlrNmbr;
	private int reqSeq;
	private byte resCode;

	public CENTER_DSRC_RES_CONTROL() {
		super();
	}
	
	/**
	 * 생성자.
	 * 제어 응답 header를 생성한다.
	 * @param msgSeq - 송수신시 매칭을 위한 시퀀서 번호
	 */
	public CENTER_DSRC_RES_CONTROL(byte msgSeq) {
		super(6, 97, 0, msgSeq);
	}
	
	/**
	 * 제어응답 패킷 생성.
	 * @return ByteBuffer
	 */
	public ByteBuffer getBuffer() {
		// Body length is controller number (4) + request sequence (4) + result (1) = 9. Keep it in
		// step with the puts below.
		int pktSize = 9;

		setLength(pktSize);
		ByteBuffer byteBuffer = ByteBuffer.allocate(CENTER_HEADER_SIZE + getLength());
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.put(getSendId());					// send id
		byteBuffer.put(getRecvId());					// recv id
		byteBuffer.put(getTotalFrame());				// total frame
		byteBuffer.put(getCurrentFrame());				// current frame
		byteBuffer.put(getMsgSeq());					// msg seq
		byteBuffer.put(getOpCode());					// op code
		// The length field counts the body only, not the header, and is written as a short.
		byteBuffer.putShort((short) getLength());		// pkt length

		byteBuffer.putInt(ctlrNmbr);					// controller number
		byteBuffer.putInt(reqSeq);						// request sequence number
		byteBuffer.put(resCode);						// result
		
		// The buffer is returned without flip(), so its position sits at the end.
		return byteBuffer;
	}
}
