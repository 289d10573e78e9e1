/*
 * Exercises the web console over HTTP on the test server's random port, with controllers logged in
 * or only connected through the test's controller client. Each page is fetched with get, which
 * fails unless the status is 200, then checked against its text or JSON and against the repository
 * state the actions change.
 */
package com.torvaren.app.webapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvario.asn1dsrc.dsrc.ControlDevice;
import com.belvario.asn1dsrc.dsrc.DITSRoadStationCommandInfo;
import com.belvario.asn1dsrc.dsrc.DeviceCommand;
import com.belvario.asn1dsrc.dsrc.EndApplicationMessage;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torvaren.app.ServerTestBase;
import com.torvaren.stubs.ControllerStub;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** The web console's pages and actions over real HTTP. */
class WebConsoleTest extends ServerTestBase {
	/**
	 * Reply for an id whose controller has no open connection, including ids absent from the
	 * masters.
	 */
	private static final String NOT_CONNECTED = "제어기는 현재 연결되어 있지 않습니다.";

	@Autowired
	TestRestTemplate http;

	private String get(String path) {
		ResponseEntity<String> res = http.getForEntity(path, String.class);
		assertEquals(HttpStatus.OK, res.getStatusCode(), path);
		return res.getBody();
	}

	@Test
	void controllerPageListsControllersWithStateAndSettings() throws Exception {
		login(CTLR1_IP, 30);
		// Tags become spaces, whitespace runs collapse to one and spaces before commas are
		// dropped, so rows match as plain word sequences.
		String text = get("/controller").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").replace(" ,", ",");
		assertTrue(text.contains("Server: DSRC01"), text);
		assertTrue(text.contains("TCP " + TCP_PORT + ", UDP " + UDP_PORT), text);
		assertTrue(text.matches(".*time \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d .*"), text);
		// Connection counts are read from the repository since earlier tests on the shared program
		// already raised them; controller 1 must be listed before controller 2.
		String row1 = "1 101 RSE north 127.0.0.2 logged in " + ctlr("1").getConnectCount() + " disconnect";
		String row2 = "2 102 RSE south 127.0.0.3 closed " + ctlr("2").getConnectCount() + " disconnect";
		assertTrue(text.contains(row1) && text.indexOf(row1) < text.indexOf(row2), text);
	}

	@Test
	void controllerInfoIsJsonWithoutConnectionObjects() throws Exception {
		login(CTLR1_IP, 30);
		// The reply is a JSON object keyed by controller id; netState is 2 after login and
		// connection fields such as the channel are left out.
		JsonNode all = new ObjectMapper().readTree(get("/getControllerInfo"));
		assertEquals(2, all.size());
		assertEquals(2, all.get("1").get("netState").asInt(), all.toString());
		assertEquals("127.0.0.3", all.get("2").get("ip_ADDR").asText(), all.toString());
		for (String hidden : new String[] { "channel", "dupChannel", "login", "headerOptions", "seq" }) {
			assertFalse(all.get("1").has(hidden), hidden);
		}
	}

	@Test
	void disconnectClosesOneOrAllOpenControllers() throws Exception {
		ControllerStub logged = login(CTLR1_IP, 30);
		ControllerStub connected = connect(CTLR2_IP);
		// A connection without login shows netState 1; waiting for it makes sure the server has
		// registered the channel before the page acts on it.
		waitFor("controller 2 connected", () -> ctlr("2").getNetState() == 1);
		for (ControllerStub stub : new ControllerStub[] { logged, connected }) {
			String id = stub == logged ? "1" : "2";
			assertEquals("제어기와의 통신 연결을 종료 하였습니다.", get("/disconnectController?id=" + id));
			waitFor("controller " + id + " closed", () -> stub.isClosed() && ctlr(id).getNetState() == 0);
		}
		// After closing, or for an id with no controller, the same page answers with the
		// not-connected text.
		assertEquals(NOT_CONNECTED, get("/disconnectController?id=1"));
		assertEquals(NOT_CONNECTED, get("/disconnectController?id=9"));

		ControllerStub one = login(CTLR1_IP, 30);
		ControllerStub two = connect(CTLR2_IP);
		waitFor("controller 2 connected", () -> ctlr("2").getNetState() == 1);
		get("/allDisconnectController");
		waitFor("all closed", () -> one.isClosed() && two.isClosed()
				&& ctlr("1").getNetState() == 0 && ctlr("2").getNetState() == 0);
	}

	@Test
	void connectionCountsAreReset() throws Exception {
		connect(CTLR1_IP);
		connect(CTLR2_IP);
		// Both must be connected so each count is above 0 before the resets; resetting id 1 alone
		// leaves controller 2's count untouched.
		waitFor("both connected", () -> ctlr("1").getNetState() == 1 && ctlr("2").getNetState() == 1);
		get("/resetConnCount?id=1");
		assertEquals(0, ctlr("1").getConnectCount());
		assertTrue(ctlr("2").getConnectCount() > 0);
		get("/allResetConnCount");
		assertEquals(0, ctlr("2").getConnectCount());
	}

	@Test
	void resetControllerSendsTheResetCommand() throws Exception {
		ControllerStub rse = login(CTLR1_IP, 30);
		assertEquals("제어기를 리셋 하였습니다.", get("/resetController?id=1"));
		DITSRoadStationCommandInfo info = new DITSRoadStationCommandInfo();
		// Messages are skipped until a publication whose first control device has control id 1
		// decodes as command info; any exception, such as from a non-publication's null message,
		// counts as no match.
		assertNotNull(rse.await(m -> {
			EndApplicationMessage msg = m.getPdu().getPublication() == null ? null : ControllerStub.endMessage(m);
			try {
				ControlDevice d = ControllerStub.devices(msg).getControlDevice().get(0);
				if (d.getVpbdControlID().value[0] != 1) {
					return false;
				}
				info.decode(new ByteArrayInputStream(d.getVpbdControlDeviceData().value));
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 5000), "device command publication");
		DeviceCommand cmd = info.getDeviceCommandList().getDeviceCommand().get(0);
		assertEquals(0, cmd.getDeviceID().intValue());
		assertEquals(1, cmd.getCommand().intValue());
		assertEquals(NOT_CONNECTED, get("/resetController?id=2"));
		assertEquals(NOT_CONNECTED, get("/resetController?id=9"));

		// as written, "reset all" disconnects the open controllers
		ControllerStub two = connect(CTLR2_IP);
		waitFor("controller 2 connected", () -> ctlr("2").getNetState() == 1);
		assertEquals("통신 연결 중인 제어기를 리셋 하였습니다.", get("/allResetController?id=0"));
		waitFor("all closed", () -> rse.isClosed() && two.isClosed());
	}
}
