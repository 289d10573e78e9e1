package com.torvaren.stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Stand-in for the traffic center (a host that commands this server; it is not rebuilt here).
 * It sends one control request (opCode 96) to the server's UDP port and prints the fields of the
 * answer (opCode 97).
 *
 * Usage: CenterStub <controllerNumber> <deviceType> <controlType> [serverHost] [serverPort]
 */
public class CenterStub {

	public static final byte OP_REQ_CONTROL = 96;
	public static final byte SERVER_ID = 6;
	public static final byte CENTER_ID = 0;

	/**
	 * The fields of an answer (opCode 97).
	 */
	public static class Answer {
		public byte sendId, recvId, totalFrame, currentFrame, msgSeq, opCode;
		public int length, ctlrNmbr, reqSeq;
		public byte resCode;

		@Override
		public String toString() {
			return "sendId=" + sendId + " recvId=" + recvId + " totalFrame=" + totalFrame + " currentFrame=" + currentFrame
					+ " msgSeq=" + msgSeq + " opCode=" + opCode + " length=" + length
					+ " ctlrNmbr=" + ctlrNmbr + " reqSeq=" + reqSeq + " resCode=" + resCode;
		}
	}

	/**
	 * The request datagram: 8-byte header (send id, recv id, total frame, current frame, msg seq,
	 * op code, little-endian body length), then command time (14), operator id (20), controller
	 * number, request sequence, device type and control type.
	 */
	public static byte[] makeRequest(byte msgSeq, int ctlrNmbr, int reqSeq, int deviceType, int controlType) {
		ByteBuffer body = ByteBuffer.allocate(14 + 20 + 4 + 4 + 1 + 1).order(ByteOrder.LITTLE_ENDIAN);
		body.put(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).getBytes(StandardCharsets.US_ASCII));
		body.put(Arrays.copyOf("center-stub".getBytes(StandardCharsets.US_ASCII), 20));
		body.putInt(ctlrNmbr);
		body.putInt(reqSeq);
		body.put((byte) deviceType);
		body.put((byte) controlType);

		ByteBuffer pkt = ByteBuffer.allocate(8 + body.capacity()).order(ByteOrder.LITTLE_ENDIAN);
		pkt.put(CENTER_ID).put(SERVER_ID).put((byte) 1).put((byte) 1).put(msgSeq).put(OP_REQ_CONTROL);
		pkt.putShort((short) body.capacity());
		pkt.put(body.array());
		return pkt.array();
	}

	public static Answer parseAnswer(byte[] data, int len) {
		ByteBuffer buf = ByteBuffer.wrap(data, 0, len).order(ByteOrder.LITTLE_ENDIAN);
		Answer a = new Answer();
		a.sendId = buf.get();
		a.recvId = buf.get();
		a.totalFrame = buf.get();
		a.currentFrame = buf.get();
		a.msgSeq = buf.get();
		a.opCode = buf.get();
		a.length = buf.getShort();
		a.ctlrNmbr = buf.getInt();
		a.reqSeq = buf.getInt();
		a.resCode = buf.get();
		return a;
	}

	/**
	 * Sends one request and waits up to timeoutMs for the answer.
	 */
	public static Answer request(String host, int port, int ctlrNmbr, int deviceType, int controlType, int timeoutMs) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(timeoutMs);
			int reqSeq = (int) (System.currentTimeMillis() % 100000);
			byte[] req = makeRequest((byte) (reqSeq % 100), ctlrNmbr, reqSeq, deviceType, controlType);
			socket.send(new DatagramPacket(req, req.length, InetAddress.getByName(host), port));
			byte[] buf = new byte[1024];
			DatagramPacket res = new DatagramPacket(buf, buf.length);
			socket.receive(res);
			return parseAnswer(buf, res.getLength());
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("usage: CenterStub <controllerNumber> <deviceType> <controlType> [serverHost] [serverPort]");
			return;
		}
		String host = args.length > 3 ? args[3] : "127.0.0.1";
		int port = args.length > 4 ? Integer.parseInt(args[4]) : 4602;
		Answer a = request(host, port, Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]), 10000);
		System.out.println("answer: " + a);
	}
}
