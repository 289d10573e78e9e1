package com.torvaren.app.xnetudp.protocol;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** 
 * DSRC 다중 접속 및 통신 상태 응답 패킷.
 */
@Getter
@Setter
@ToString
public class CENTER_DSRC_RES_STATE extends CENTER_COMM_MESSAGE {
	/**
	 * Four shorts (8 bytes) plus the one-byte entry count = 9.
	 */
	public static int STATE_RES_HEAD_SIZE = 9;

	private short total;
	private short error;
	private short normal;
	private short module;
	private List<voDsrcState> objList = null;
	
	/**
	 * 생성자.
	 * 상태 응답 header를 생성한다.
	 * @param msgSeq - 송수신시 매칭을 위한 시퀀서 번호
	 */
	public CENTER_DSRC_RES_STATE(byte msgSeq) {
		super(6, 98, 0, msgSeq);
		
		if(objList == null) objList = new ArrayList<>();
	}
	
	/**
	 * 상태응답 패킷 생성 (최대 200개 장비).
	 * @return ByteBuffer
	 */
	public ByteBuffer getBuffer() {
		// This local holds the entry count capped at 200. It shadows the field total, which is
		// written separately below and may differ.
		int total = objList.size();
		
		if(total > 200) total = 200;
		// For example, 3 entries give 3 * 12 + 9 = 45, and the 200-entry cap gives 2409.
		int pktSize = (total * voDsrcState.STATE_SIZE) + STATE_RES_HEAD_SIZE;

		setLength(pktSize);
		ByteBuffer byteBuffer = ByteBuffer.allocate(CENTER_HEADER_SIZE + getLength());
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

		byteBuffer.put(getSendId());					// send id
		byteBuffer.put(getRecvId());					// recv id
		byteBuffer.put(getTotalFrame());				// total frame
		byteBuffer.put(getCurrentFrame());				// current frame
		byteBuffer.put(getMsgSeq());					// msg seq
		byteBuffer.put(getOpCode());					// op code
		byteBuffer.putShort((short) getLength());		// pkt length
		
		byteBuffer.putShort(this.total);				// total
		byteBuffer.putShort(error);						// error
		byteBuffer.putShort(normal);					// normal
		byteBuffer.putShort(module);					// module

		// The count goes out as one byte, so 200 reads correctly only as unsigned; as a signed
		// byte it is -56.
		byteBuffer.put((byte) total);
		int cnt = 0;
		for(voDsrcState vo : objList) {
			byteBuffer.putInt(vo.getCtlrNmbr());			// controller number
			byteBuffer.put(vo.getComm());					// comm
			byteBuffer.put(vo.getState1());					// 다중 접속 장치 (DSRC) 동작 상태
			byteBuffer.put(vo.getState2());					// 카메라 신호 1 출력 상태	 
			byteBuffer.put(vo.getState3());					// 카메라 신호 2 출력 상태
			byteBuffer.put(vo.getState4());					// 카메라 신호 3 출력 상태
			byteBuffer.put(vo.getState5());					// 카메라 신호 4 출력 상태	 
			byteBuffer.put(vo.getState6());					// 영상 장치 장애 상태
			byteBuffer.put(vo.getState7());					// 검지 장치 장애 상태
			
			cnt++;
			// This uses the same 200 cap as pktSize, so the loop never writes past the allocated
			// buffer.
			if(cnt >= 200) break;
		}
		
		return byteBuffer;
	}
}
