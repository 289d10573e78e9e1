/*
 * Checks the center protocol's byte layout without a running server. Answer objects are filled in
 * and their getBuffer bytes compared one by one, and a request built by CenterStub is parsed with
 * UdpServerCenterComm.parse and CENTER_DSRC_REQ_CONTROL. Numbers are little-endian, which the
 * values 0x01020304 and 0x0A0B0C0D make visible as reversed bytes.
 */
package com.torvaren.app.xnetudp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvaren.app.xnetudp.protocol.CENTER_COMM_MESSAGE;
import com.torvaren.app.xnetudp.protocol.CENTER_DSRC_REQ_CONTROL;
import com.torvaren.app.xnetudp.protocol.CENTER_DSRC_RES_CONTROL;
import com.torvaren.app.xnetudp.protocol.CENTER_DSRC_RES_STATE;
import com.torvaren.app.xnetudp.protocol.voDsrcState;
import com.torvaren.stubs.CenterStub;

import io.netty.buffer.Unpooled;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The center protocol's bytes: answers as written, requests as read. */
class CenterProtocolTest {

	@Test
	void answersAreWrittenInTheHeaderLayout() {
		CENTER_DSRC_RES_CONTROL control = new CENTER_DSRC_RES_CONTROL((byte) 42);
		control.setCtlrNmbr(0x01020304);
		control.setReqSeq(0x0A0B0C0D);
		control.setResCode((byte) 2);
		// Header 6,0,1,1, then msgSeq 42, opCode 97 and length 9 as two bytes, then the controller
		// number and request sequence byte-reversed, then the result code.
		assertArrayEquals(new byte[] { 6, 0, 1, 1, 42, 97, 9, 0, 4, 3, 2, 1, 0x0D, 0x0C, 0x0B, 0x0A, 2 },
				control.getBuffer().array());

		CENTER_DSRC_RES_STATE state = new CENTER_DSRC_RES_STATE((byte) 7);
		state.setTotal((short) 0x0102);
		state.setError((short) 3);
		state.setNormal((short) 4);
		state.setModule((short) 5);
		voDsrcState s = new voDsrcState();
		s.setCtlrNmbr(0x0102);
		s.setComm((byte) 1);
		s.setState1((byte) 2);
		s.setState7((byte) 8);
		state.getObjList().add(s);
		// Length 21 = four shorts of totals (8) + count byte (1) + one 12-byte entry; in the
		// entry, the controller number fills 4 bytes, comm and state1 come next, and state7 is
		// last.
		assertArrayEquals(new byte[] { 6, 0, 1, 1, 7, 98, 21, 0, 2, 1, 3, 0, 4, 0, 5, 0, 1,
				2, 1, 0, 0, 1, 2, 0, 0, 0, 0, 0, 8 }, state.getBuffer().array());

		// at most 200 entries go out, the count as one byte
		for (int i = 0; i < 250; i++) {
			state.getObjList().add(s);
		}
		ByteBuffer big = state.getBuffer();
		// 251 entries are in the list but only 200 are written: 8 header + 200 × 12 + 9 bytes of
		// totals and count.
		assertEquals(8 + 200 * 12 + 9, big.capacity());
		// The body length at offset 6 is 200 × 12 + 9 = 2409, read as an unsigned short.
		assertEquals(2409, big.getShort(6) & 0xFFFF);
		// Offset 16 is the count byte after 8 header bytes and 8 total bytes.
		assertEquals(200, big.get(16) & 0xFF);
	}

	@Test
	void requestsAreParsedFromHeaderAndBody() {
		byte[] req = CenterStub.makeRequest((byte) 5, 12, 0x01020304, 3, 4);
		InetSocketAddress sender = new InetSocketAddress("127.0.0.1", 4603);
		CENTER_COMM_MESSAGE msg = UdpServerCenterComm.parse(Unpooled.wrappedBuffer(req), sender);
		// The header reads back as CenterStub built it; length 44 = 14 time + 20 operator + 4 + 4
		// + 1 + 1.
		assertEquals("0 6 1 1 5 96 44", msg.getSendId() + " " + msg.getRecvId() + " " + msg.getTotalFrame() + " "
				+ msg.getCurrentFrame() + " " + msg.getMsgSeq() + " " + msg.getOpCode() + " " + msg.getLength());
		assertEquals("127.0.0.1", msg.getSenderIp());

		CENTER_DSRC_REQ_CONTROL control = new CENTER_DSRC_REQ_CONTROL(msg.getBody());
		assertEquals(14, control.getCmdTime().length());
		// The operator id is zero-padded to 20 bytes, and the parsed text must not contain the
		// padding.
		assertEquals("center-stub", control.getOperId());
		assertEquals("12", control.getCtlrNmbr());
		assertEquals(0x01020304, control.getReqSeq());
		assertEquals(3, control.getDeviceType());
		assertEquals(4, control.getControlType());

		// only the fixed part: no request sequence, device or control type
		control = new CENTER_DSRC_REQ_CONTROL(Arrays.copyOf(msg.getBody(), 38));
		assertEquals("12 0 0 0", control.getCtlrNmbr() + " " + control.getReqSeq() + " " + control.getDeviceType() + " "
				+ control.getControlType());

		// short header or short body: dropped
		assertNull(UdpServerCenterComm.parse(Unpooled.wrappedBuffer(req, 0, 7), sender));
		// One byte short of the 44-byte body that the header declares.
		assertNull(UdpServerCenterComm.parse(Unpooled.wrappedBuffer(req, 0, req.length - 1), sender));
	}
}
