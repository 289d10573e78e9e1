/*
 * Drives the server over TCP through ControllerStub connections logged in from the controller
 * addresses, then checks database rows, the section pass map and the command registry the server
 * keeps per controller. Each test sends PDUs under a chosen authentication byte and waits on the
 * stub with await, which drops every message before the one that matches, so the order of the
 * awaits must follow the order in which answers arrive. The private helpers use reflection to read
 * the controller object's registeredCommands and registeredTimers maps, keyed by packet number, to
 * see when a command sent to the controller is registered and cleared.
 */
package com.torvaren.app.xnettcp;

import static com.belvario.asn1dsrc.enums.eAuthInfo.*;
import static org.junit.jupiter.api.Assertions.*;

import com.beanit.asn1bean.ber.types.BerInteger;
import com.beanit.asn1bean.ber.types.BerNull;
import com.beanit.asn1bean.ber.types.BerOctetString;
import com.belvario.asn1dsrc.dsrc.Accept;
import com.belvario.asn1dsrc.dsrc.BasicBaseInfo;
import com.belvario.asn1dsrc.dsrc.BeaconID;
import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.ControlDevice;
import com.belvario.asn1dsrc.dsrc.DirectionBeaconInfo;
import com.belvario.asn1dsrc.dsrc.OBUGatherInfo;
import com.torvaren.app.ServerTestBase;
import com.torvaren.app.service.DsrcSectService;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voDsrcObuPassInfo;
import com.torvaren.app.xnettcp.process.service.OBUGatherInfoService;
import com.torvaren.stubs.ControllerStub;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** What a logged-in controller publishes and subscribes, and its answers to what the server sends. */
class ControllerMessageTest extends ServerTestBase {

	@Autowired
	DsrcSectService dsrcSectService;

	@Test
	void statusPublicationUpdatesStatusRowAndIsAccepted() throws Exception {
		ControllerStub stub = login(CTLR1_IP, 30);
		// The status is drawn from 10..99 and sent with a leading '0' (42 goes out as "042"),
		// while the row is expected to hold "42"; a random value keeps a row from an earlier run
		// from satisfying the count.
		int status = ThreadLocalRandom.current().nextInt(10, 100);
		int packet = stub.send(AI_Publication, ControllerStub.statusPublication("0" + status));

		// The accept must echo the packet number that send returned for the publication.
		Accept accept = stub.await(m -> m.getPdu().getAccept() != null, 5000).getPdu().getAccept();
		assertEquals(packet, accept.getDatexAcceptPacketNbr().intValue());
		assertNotNull(accept.getDatexAcceptType().getPublication());
		// statusPublication sends two beacons with status 0 and 3, both with work mode 1; these
		// antenna columns are what the server is expected to store for them.
		waitRows("SELECT COUNT(*) FROM TB_RSE_CTLR_STTS WHERE ID = '1' AND CMNC_STTS = '1' AND CNTL_DEVC_STTS = ?"
				+ " AND ATN_1_STTS = '0' AND ATN_2_STTS = '1' AND ATN_1_MTNS = '1'", 1, String.valueOf(status));
	}

	@Test
	void obuGatherPublicationsWriteRowsAndSectionPasses() throws Exception {
		ControllerStub start = login(CTLR1_IP, 30);
		ControllerStub end = login(CTLR2_IP, 30);
		// A random 16-digit decimal id, which the stub's hex() packs two digits per byte into 8
		// bytes; the queries expect OBU_ID to equal this same text.
		String obu = String.valueOf(ThreadLocalRandom.current().nextLong(1000000000000000L, 9999999999999999L));
		// The test reads this map again after each publication, so it relies on getting the same
		// map that the service updates.
		Map<String, voDsrcObuPassInfo> s12 = dsrcSectService.getDsrcObuPassMap().get("S12");
		String pnst = "SELECT COUNT(*) FROM TB_RSE_OBU_CLCT_PNST WHERE OBU_ID = ? AND ID = ?";

		start.send(AI_Publication, ControllerStub.obuGatherPublication(101, obu));
		waitRows("SELECT COUNT(*) FROM TB_RSE_OBU_CLCT_HS WHERE OBU_ID = ? AND ID = '1' AND VHCL_TYPE = '2' AND OBU_TYPE = '1'", 1, obu);
		// One position row per controller: ID '1' after the start controller's publication, and ID
		// '2' after the end controller's.
		waitRows(pnst, 1, obu, "1");
		// A 14-character time is set when the start controller reports the OBU, while the end time
		// stays null until the second controller reports it.
		assertEquals(14, s12.get(obu).getStartDsrcPassTm().length());
		assertNull(s12.get(obu).getEndDsrcPassTm());

		end.send(AI_Publication, ControllerStub.obuGatherPublication(102, obu));
		waitRows(pnst, 1, obu, "2");
		// The map may be updated after the row is written, so this polls instead of asserting
		// once.
		waitFor("end of pass", () -> s12.get(obu).getEndDsrcPassTm() != null);
		assertNotNull(s12.get(obu).getStartDsrcPassTm());

		// an entry without a manufacturer id is kept like the others
		OBUGatherInfo noMaker = new OBUGatherInfo();
		// Only the individual id is set on the beacon, so the entry carries no manufacturer id.
		noMaker.setRseIDNumber(new BeaconID());
		noMaker.getRseIDNumber().setIndividualid(new BerInteger(101));
		// These 8 bytes read back as the hex text 0B00000000000007 used in the query below.
		noMaker.setObuIdNumber(new BerOctetString(new byte[] { 0x0B, 0, 0, 0, 0, 0, 0, 7 }));
		// Called directly on controller 1's object with no socket involved; it must return true.
		assertTrue(OBUGatherInfoService.getInstance().decoding_OBUGatherInfo(ctlr("1"), List.of(noMaker)));
		waitRows("SELECT COUNT(*) FROM TB_RSE_OBU_CLCT_HS WHERE OBU_ID = '0B00000000000007' AND ID = '1'", 1);
		// Removing the entry proves it was added, and it also keeps this id out of the map for
		// later tests.
		assertNotNull(s12.remove("0B00000000000007"));
	}

	@Test
	void subscriptionsFromControllerAreServedRejectedOrAccepted() throws Exception {
		ControllerStub stub = login(CTLR2_IP, 30);
		// With autoAccept off, the stub leaves the server's messages unanswered, so each command
		// the server sends stays registered.
		stub.autoAccept = false;

		// a single info request gets the controller's basic info with its incoming direction
		C2CAuthenticatedMessage pub = singleInfo(stub, 77);
		ControlDevice device = ControllerStub.devices(ControllerStub.endMessage(pub)).getControlDevice().get(0);
		// Control id 2 carries a BasicBaseInfo, the same mapping that describe in the stub uses.
		assertEquals(2, device.getVpbdControlID().value[0]);
		BasicBaseInfo info = new BasicBaseInfo();
		info.decode(new ByteArrayInputStream(device.getVpbdControlDeviceData().value));
		DirectionBeaconInfo direction = info.getDataOfDirectionDecisionInfoList().getDirectionDecisionInfo().get(0)
				.getInCommingDirectionBeaconInfo().getDirectionBeaconInfo().get(0);
		assertEquals(1, direction.getDirectionInfo().intValue());
		// 101 is the rseId that the start controller reports in the OBU test above.
		assertEquals(101, direction.getPreviousBeaconID().getBeaconID().get(0).getIndividualid().intValue());
		// The publication the server sent is still registered under its packet number because
		// nothing accepted it.
		assertTrue(registered(ctlr("2")).containsKey(pub.getDatexDataPacketNumber().intValue()));

		// This OID differs from OID_CONTROL_DEVICE in its fourth and last arcs, and the server
		// must reject it as a subscription with code 1.
		int packet = stub.send(AI_Subscription, ControllerStub.subscription(78, 0, new int[] { 1, 0, 15784, 9, 0, 1 }, 0));
		C2CAuthenticatedMessage reject = stub.await(m -> m.getPdu().getReject() != null, 5000);
		assertEquals(packet, reject.getPdu().getReject().getDatexRejectPacketNbr().intValue());
		assertEquals(1, reject.getPdu().getReject().getDatexRejectType().getDatexRejectSubscriptionCd().intValue());

		// Event-driven (1) and periodic (2) subscriptions with serial 79 must both be accepted as
		// registered; the second reuses the serial of the first.
		for (int mode : new int[] { 1, 2 }) {
			assertNotNull(acceptOf(stub, stub.send(AI_Subscription,
					ControllerStub.subscription(79, mode, ControllerStub.OID_CONTROL_DEVICE, 7))).getRegisteredSubscription());
		}
		// Cancelling serial 79 is accepted with that serial echoed back.
		Accept.DatexAcceptType cancel = acceptOf(stub, stub.send(AI_Subscription, ControllerStub.cancelSubscription(79)));
		assertEquals(79, cancel.getRegisteredSubscription().intValue());
	}

	@Test
	void controllerAcceptOrRejectClearsRegisteredCommandAndLoginRejectCloses() throws Exception {
		ControllerStub stub = login(CTLR1_IP, 30);
		voDsrcCtlr c = ctlr("1");

		// the stand-in accepts at once, which may race the registration: repeated so a lost accept shows
		for (int serial = 100; serial < 120; serial++) {
			// Each round uses a new serial from 100 to 119, so the publication awaited belongs to
			// this round; autoAccept is on, so the stub answers it right away.
			int accepted = singleInfo(stub, serial).getDatexDataPacketNumber().intValue();
			waitFor("accepted command cleared", () -> !registered(c).containsKey(accepted));
		}
		// After 20 accepted commands, no timeout task may be left.
		assertTrue(field(c, "registeredTimers", Map.class).isEmpty());

		stub.autoAccept = false;
		// Same accept type that acceptIfNeeded in the stub builds for a publication.
		Accept.DatexAcceptType publication = new Accept.DatexAcceptType();
		publication.setPublication(new BerNull());
		// First an accept and then a reject (kind 2, publication); either answer must clear both
		// the command and its timer.
		for (boolean accept : new boolean[] { true, false }) {
			int packet = singleInfo(stub, 81).getDatexDataPacketNumber().intValue();
			// The timer is taken before answering, because the entry is gone afterwards.
			TimerTask task = (TimerTask) field(c, "registeredTimers", Map.class).get(packet);
			assertTrue(registered(c).containsKey(packet));
			stub.send(accept ? AI_Accept : AI_Reject,
					accept ? ControllerStub.accept(packet, publication) : ControllerStub.reject(packet, 2));
			waitFor("answered command cleared", () -> !registered(c).containsKey(packet));
			// TimerTask.cancel returns false when the task was already cancelled, has already run,
			// or was never scheduled.
			assertFalse(task.cancel(), "its timeout task was cancelled before");
		}

		// A login reject (kind 0) for packet 1, the first number the stub's counter gives, must
		// close the connection and set net state to 0.
		stub.send(AI_Reject, ControllerStub.reject(1, 0));
		waitFor("login reject closes", () -> stub.isClosed() && c.getNetState() == 0);
	}

	@Test
	void unansweredCommandIsClearedAfterLoginResponseTimeout() throws Exception {
		// The second argument is 1 here instead of 30, and the test's name ties the clearing to
		// the login's response timeout.
		ControllerStub stub = login(CTLR1_IP, 1);
		stub.autoAccept = false;
		int packet = singleInfo(stub, 82).getDatexDataPacketNumber().intValue();
		assertTrue(registered(ctlr("1")).containsKey(packet));
		waitFor("timed out command cleared", () -> !registered(ctlr("1")).containsKey(packet));
	}

	/** Sends a single info request; returns the publication answering it, once the request is accepted. */
	private static C2CAuthenticatedMessage singleInfo(ControllerStub stub, int serial) throws Exception {
		// Mode 0 makes a single subscription, and the server must answer with a publication
		// carrying the same serial.
		int packet = stub.send(AI_Subscription, ControllerStub.subscription(serial, 0, ControllerStub.OID_CONTROL_DEVICE, 0));
		// await drops the messages it passes over, so this helper relies on the publication
		// arriving before the accept of the request; otherwise acceptOf would wait until its
		// timeout.
		C2CAuthenticatedMessage pub = stub.await(m -> m.getPdu().getPublication() != null && m.getPdu().getPublication()
				.getDatexPublishFormat().getDatexPublishData().getPublicationData().get(0)
				.getDatexPublishSubscribeSerialNbr().intValue() == serial, 5000);
		assertNotNull(pub, "publication answering the request");
		assertNotNull(acceptOf(stub, packet).getSingleSubscription());
		return pub;
	}

	/**
	 * Waits for the accept whose packet number equals the one send returned, dropping any other
	 * message received before it.
	 */
	private static Accept.DatexAcceptType acceptOf(ControllerStub stub, int packet) throws Exception {
		C2CAuthenticatedMessage m = stub.await(a -> a.getPdu().getAccept() != null
				&& a.getPdu().getAccept().getDatexAcceptPacketNbr().intValue() == packet, 5000);
		assertNotNull(m, "accept of packet " + packet);
		return m.getPdu().getAccept().getDatexAcceptType();
	}

	private static Map<?, ?> registered(voDsrcCtlr c) {
		return field(c, "registeredCommands", Map.class);
	}

	/**
	 * Reads a private field of voDsrcCtlr; if the field is renamed, this throws
	 * IllegalStateException.
	 */
	private static <T> T field(voDsrcCtlr c, String name, Class<T> type) {
		try {
			Field f = voDsrcCtlr.class.getDeclaredField(name);
			f.setAccessible(true);
			return type.cast(f.get(c));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
