package com.torvaren.app.xnetudp.protocol;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.net.InetSocketAddress;

/**
 * 센터 통신 메시지 공통.
 * header(8 byte): send id, recv id, total frame, current frame, msg seq, op code, body length(little-endian short)
 * 이후 body, 그리고 수신 시 송신지 주소.
 */
@Getter
@Setter
@ToString
public class CENTER_COMM_MESSAGE {
	public static final int CENTER_HEADER_SIZE = 8;

	private byte sendId;
	private byte recvId;
	private byte totalFrame;
	private byte currentFrame;
	private byte msgSeq;
	private byte opCode;
	private int length;				// body 길이 (header 제외)
	private byte[] body;
	private InetSocketAddress sender;

	public CENTER_COMM_MESSAGE() {
	}

	/**
	 * 송신 메시지 header 생성.
	 * 송신 메시지는 단일 프레임이므로 total frame, current frame 은 1 로 설정한다.
	 */
	public CENTER_COMM_MESSAGE(int sendId, int opCode, int recvId, byte msgSeq) {
		this.sendId = (byte) sendId;
		this.opCode = (byte) opCode;
		this.recvId = (byte) recvId;
		this.msgSeq = msgSeq;
		this.totalFrame = 1;
		this.currentFrame = 1;
	}

	/**
	 * 송신지 IP 주소
	 */
	public String getSenderIp() {
		return this.sender.getAddress().getHostAddress();
	}
}
