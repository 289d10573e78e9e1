/*
 * Sends control requests built by CenterStub as UDP datagrams to the server's port and checks
 * three effects: the 17-byte answer with its result code, the device command publication the
 * logged-in controller stub receives, and the history row in TB_RSE_CTLR_CNTL_HS. Each request
 * takes a new request sequence from reqSeq so answers can be matched to requests, and rows are
 * counted only from the time each test started.
 */
package com.torvaren.app.xnetudp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belvario.asn1dsrc.dsrc.ControlDevice;
import com.belvario.asn1dsrc.dsrc.DITSRoadStationCommandInfo;
import com.belvario.asn1dsrc.dsrc.DeviceCommand;
import com.belvario.asn1dsrc.dsrc.EndApplicationMessage;
import com.belvario.asn1dsrc.util.DsrcAsn1Utils;
import com.torvaren.app.ServerTestBase;
import com.torvaren.app.xnettcp.process.service.ControlDeviceService;
import com.torvaren.stubs.CenterStub;
import com.torvaren.stubs.ControllerStub;
import com.torvaren.utils.SysUtils;

import io.netty.channel.embedded.EmbeddedChannel;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

/** The center's control request (opCode 96) over UDP, answered with opCode 97. */
class CenterControlTest extends ServerTestBase {
	/**
	 * Parameters go in the order controller, device type, control type, result; the CNTL_DT >=
	 * start condition keeps rows from earlier runs out of the count.
	 */
	private static final String HS = "SELECT COUNT(*) FROM TB_RSE_CTLR_CNTL_HS"
			+ " WHERE ID = ? AND DEVC_TYPE = ? AND CNTL_TYPE = ? AND RSPS_TYPE = ? AND CNTL_DT >= ?";
	/**
	 * ask increments this before use, so the first request sequence is 7001.
	 */
	private int reqSeq = 7000;

	@Test
	void controlRequestIsSentToTheControllerAnsweredAndRecorded() throws Exception {
		String from = SysUtils.getSysTime();
		ControllerStub rse = login(CTLR1_IP, 30);

		assertEquals(0, ask(1, 2, 3));	// antenna 2, broadcast delete
		DITSRoadStationCommandInfo info = command(rse, 5000);
		assertNotNull(info, "device command publication");
		// A device command carries no work mode.
		assertNull(info.getWorkMode());
		DeviceCommand cmd = info.getDeviceCommandList().getDeviceCommand().get(0);
		assertEquals(2, cmd.getDeviceID().intValue());
		assertEquals(3, cmd.getCommand().intValue());
		// Result 0 is recorded with device 2 and control 3 for controller 1.
		waitRows(HS, 1, "1", "2", "3", "0", from);

		// wireless start / stop go out as a work mode (1 start, 0 stop) without a device command list
		for (int[] c : new int[][] { { 5, 1 }, { 4, 0 } }) {
			assertEquals(0, ask(1, 1, c[0]));
			info = command(rse, 5000);
			// The work mode value is expected to be 1 for control type 5 and 0 for control type 4.
			assertNull(info.getDeviceCommandList());
			assertEquals(c[1], info.getWorkMode().intValue());
		}
	}

	@Test
	void invalidRequestsAreAnsweredWithErrorAndRecorded() throws Exception {
		String from = SysUtils.getSysTime();
		ControllerStub rse = login(CTLR1_IP, 30);
		connect(CTLR2_IP);
		// Controller 2 connects but never logs in, which is the case that ask(2, 0, 0) checks.
		waitFor("controller 2 connected", () -> ctlr("2").getNetState() == 1);

		assertEquals(1, ask(9, 0, 0));	// unknown controller
		assertEquals(1, ask(2, 0, 0));	// connected, not logged in
		assertEquals(1, ask(1, 7, 0));	// device type out of range
		assertEquals(1, ask(1, 0, 9));	// control type out of range
		// All four requests were rejected, so no publication with control id 1 may arrive within
		// 1.5 s.
		assertNull(command(rse, 1500), "no device command for a rejected request");
		waitRows(HS, 1, "9", "0", "0", "1", from);
		waitRows(HS, 1, "2", "0", "0", "1", from);
		waitRows(HS, 1, "1", "7", "0", "1", from);
		waitRows(HS, 1, "1", "0", "9", "1", from);

		// a device command whose write fails is not reported as sent
		EmbeddedChannel closed = new EmbeddedChannel();
		closed.close();
		// The EmbeddedChannel is closed before the call, so the write fails and the method must
		// return false.
		assertFalse(ControlDeviceService.getInstance().requestSubscriptionDeviceCommand(false, ctlr("1"), closed, 0, 1));

		// a datagram for another receiver id is dropped unanswered
		byte[] other = CenterStub.makeRequest((byte) 1, 1, 1, 0, 0);
		// Byte 1 of the header is the receiver id; CenterStub writes SERVER_ID (6) there, and 5
		// addresses another receiver.
		other[1] = 5;
		try (DatagramSocket socket = send(other)) {
			socket.setSoTimeout(1500);
			byte[] buf = new byte[64];
			assertThrows(SocketTimeoutException.class,
					() -> socket.receive(new DatagramPacket(buf, buf.length)));
		}
	}

	/** Sends one request; checks the answer's header and echoed fields and returns its result. */
	private int ask(int ctlrNmbr, int deviceType, int controlType) throws Exception {
		int seq = ++reqSeq;
		// The message sequence is the request sequence modulo 120, so it fits in a byte: 7001
		// gives 41.
		byte msgSeq = (byte) (seq % 120);
		try (DatagramSocket socket = send(CenterStub.makeRequest(msgSeq, ctlrNmbr, seq, deviceType, controlType))) {
			socket.setSoTimeout(5000);
			byte[] buf = new byte[64];
			DatagramPacket res = new DatagramPacket(buf, buf.length);
			socket.receive(res);
			// 17 bytes = 8 header + 4 controller number + 4 request sequence + 1 result code.
			assertEquals(17, res.getLength());
			CenterStub.Answer a = CenterStub.parseAnswer(buf, res.getLength());
			// All header fields and echoes are checked at once: sendId 6 and recvId 0 are the
			// reverse of the request's ids, opCode is 97 and the body length is 9; the resCode is
			// cut off here and returned instead.
			assertEquals("sendId=6 recvId=0 totalFrame=1 currentFrame=1 msgSeq=" + msgSeq + " opCode=97 length=9 ctlrNmbr="
					+ ctlrNmbr + " reqSeq=" + seq, a.toString().replaceAll(" resCode=.*", ""));
			return a.resCode;
		}
	}

	private static DatagramSocket send(byte[] req) throws Exception {
		// The socket is returned still open, so the answer is received on the port the request was
		// sent from; the caller closes it.
		DatagramSocket socket = new DatagramSocket();
		socket.send(new DatagramPacket(req, req.length, InetAddress.getLoopbackAddress(), UDP_PORT));
		return socket;
	}

	/** The next device command (control id 1) the controller receives, or null. */
	private static DITSRoadStationCommandInfo command(ControllerStub rse, long ms) throws Exception {
		// A one-element array lets the lambda hand back the decoded command.
		DITSRoadStationCommandInfo[] info = new DITSRoadStationCommandInfo[1];
		rse.await(m -> {
			try {
				EndApplicationMessage msg = ControllerStub.endMessage(m);
				// Messages other than a publication whose end message has object id 407 are
				// skipped.
				if (m.getPdu().getPublication() == null || msg == null
						|| DsrcAsn1Utils.getObjectId(msg.getEndApplicationMessageId().value) != 407) {
					return false;
				}
				for (ControlDevice d : ControllerStub.devices(msg).getControlDevice()) {
					// Control id 1 carries a DITSRoadStationCommandInfo, the same mapping that
					// describe in the stub uses.
					if (d.getVpbdControlID().value[0] == 1) {
						info[0] = new DITSRoadStationCommandInfo();
						info[0].decode(new ByteArrayInputStream(d.getVpbdControlDeviceData().value));
						return true;
					}
				}
			} catch (Exception e) {
				// not a device list
			}
			// Returning false makes await drop this message and keep waiting until its timeout.
			return false;
		}, ms);
		return info[0];
	}
}
