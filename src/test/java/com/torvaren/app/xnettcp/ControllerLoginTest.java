/*
 * Plays a controller against the running TCP server to check session handling: login acceptance
 * with the publications and subscriptions that follow, rejected credentials, a second login from
 * one address, session PDUs, unknown peers and idle timeout. Log rows are counted before each
 * action and waited for afterwards, because the shared database keeps earlier tests' rows and the
 * writes arrive through queued jobs.
 */
package com.torvaren.app.xnettcp;

import static com.belvario.asn1dsrc.enums.eAuthInfo.*;
import static org.junit.jupiter.api.Assertions.*;

import com.belvario.asn1dsrc.dsrc.Accept;
import com.belvario.asn1dsrc.dsrc.BasicBaseInfo;
import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.ControlDevice;
import com.belvario.asn1dsrc.dsrc.DSRCTrafficInfoRequest;
import com.belvario.asn1dsrc.dsrc.SubscriptionMode;
import com.torvaren.app.ServerTestBase;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.stubs.ControllerStub;

import io.netty.channel.Channel;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import org.junit.jupiter.api.Test;

/** A controller's session over TCP: login, duplicate login, session PDUs, idle and unknown peers. */
class ControllerLoginTest extends ServerTestBase {

	/**
	 * Counts log history rows by controller id, log type and PDU type; the tests expect type 1
	 * after an accepted login, 0 after a rejected login or a logout, and 2 after a second login.
	 */
	private static final String LOG_ROWS = "SELECT COUNT(*) FROM TB_RSE_CTLR_LOG_HS WHERE ID = ? AND LOG_TYPE = ? AND PDU_TYPE = ?";

	@Test
	void loginIsAcceptedLoggedAndFollowedByObuPublicationAndSubscriptions() throws Exception {
		int logins = count(LOG_ROWS, "1", "1", "login");
		ControllerStub stub = connect(CTLR1_IP);
		// send returns the packet number, which the Accept must echo.
		int packet = stub.send(AI_Login, ControllerStub.login(serverConfig.getAuthUser(), serverConfig.getAuthPassword(), 30));

		C2CAuthenticatedMessage res = stub.await(m -> m.getPdu().getAccept() != null, 5000);
		assertTrue(is(res, AI_Accept));
		Accept accept = res.getPdu().getAccept();
		assertEquals(packet, accept.getDatexAcceptPacketNbr().intValue());
		assertArrayEquals(ControllerStub.OID_BER, accept.getDatexAcceptType().getLogIn().value);
		assertEquals(2, ctlr("1").getNetState());
		waitRows(LOG_ROWS, logins + 1, "1", "1", "login");

		// then, as configured: the non-crypt OBU list, the status and the traffic subscriptions
		ControlDevice obus = device(stub.await(m -> m.getPdu().getPublication() != null, 5000));
		// The first publication after login carries control id 2, and its data decodes as basic
		// info holding the non-crypt OBU list, here one OBU with bytes 1 to 8.
		assertEquals(2, obus.getVpbdControlID().value[0]);
		BasicBaseInfo info = new BasicBaseInfo();
		info.decode(new ByteArrayInputStream(obus.getVpbdControlDeviceData().value));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 },
				info.getDataOfNonCryptoObuList().getCryptObuList().getCryptObu().get(0).getObuID().value);

		// The first subscription is periodic with the configured status cycle as update delay on
		// control id 1; the second is event-driven with a traffic request of query type 7.
		C2CAuthenticatedMessage status = stub.await(m -> m.getPdu().getSubscription() != null, 5000);
		assertNotNull(mode(status).getPeriodic());
		assertEquals(serverConfig.getSubscriptionStatusCycle(),
				mode(status).getPeriodic().getContinuous().getDatexRegisteredUpdateDelayQty().intValue());
		assertEquals(1, device(status).getVpbdControlID().value[0]);

		C2CAuthenticatedMessage traffic = stub.await(m -> m.getPdu().getSubscription() != null, 5000);
		assertNotNull(mode(traffic).getEventDriven());
		DSRCTrafficInfoRequest request = new DSRCTrafficInfoRequest();
		request.decode(new ByteArrayInputStream(device(traffic).getVpbdControlDeviceData().value));
		assertEquals(7, request.getQueryType().intValue());
	}

	@Test
	void loginWithWrongUserNameOrPasswordIsRejectedLoggedAndClosed() throws Exception {
		String user = serverConfig.getAuthUser();
		String password = serverConfig.getAuthPassword();
		// One case with a wrong user name and one with a wrong password; each must be rejected
		// with the packet number echoed, closed with netState 0 and logged.
		for (String[] credentials : new String[][] { { user + "x", password }, { user, password + "x" } }) {
			int others = count(LOG_ROWS, "1", "0", "login");
			ControllerStub stub = connect(CTLR1_IP);
			int packet = stub.send(AI_Login, ControllerStub.login(credentials[0], credentials[1], 30));

			C2CAuthenticatedMessage res = stub.await(m -> m.getPdu().getAccept() != null || m.getPdu().getReject() != null, 5000);
			assertTrue(is(res, AI_Reject));
			assertEquals(packet, res.getPdu().getReject().getDatexRejectPacketNbr().intValue());
			waitFor("rejected login closed", () -> stub.isClosed() && ctlr("1").getNetState() == 0);
			waitRows(LOG_ROWS, others + 1, "1", "0", "login");
		}
	}

	@Test
	void secondLoginClosesOlderChannelAndKeepsNewSession() throws Exception {
		int dups = count(LOG_ROWS, "1", "2", "login");
		ControllerStub first = login(CTLR1_IP, 30);
		ControllerStub second = login(CTLR1_IP, 30);
		voDsrcCtlr c = ctlr("1");

		// The first session's channel closes and dupChannel is cleared, while netState stays 2 on
		// the newer channel, which still answers FrED.
		waitFor("older channel closed", first::isClosed);
		waitFor("older channel released", () -> c.getDupChannel() == null);
		assertEquals(2, c.getNetState());
		assertTrue(c.getChannel().isActive());
		waitRows(LOG_ROWS, dups + 1, "1", "2", "login");
		second.send(AI_FrED, ControllerStub.fred(7));
		assertNotNull(second.await(m -> is(m, AI_FrED), 5000), "new session served");
	}

	@Test
	void peerAtNoControllersAddressIsClosed() throws Exception {
		try (Socket socket = new Socket()) {
			socket.bind(new InetSocketAddress("127.0.0.9", 0));
			socket.connect(new InetSocketAddress("127.0.0.1", TCP_PORT), 2000);
			socket.setSoTimeout(5000);
			assertEquals(-1, socket.getInputStream().read());
		} catch (SocketException e) {
			assertTrue(e.getMessage().contains("reset"), e.toString()); // closed at once (linger 0)
		}
	}

	@Test
	void sessionMessagesAreAnsweredOrLoggedAndUnknownOneCloses() throws Exception {
		ControllerStub stub = login(CTLR1_IP, 30);

		stub.send(AI_FrED, ControllerStub.fred(42));
		// FrED is echoed with the same number, and Terminate is answered with a Terminate PDU.
		assertEquals(42, stub.await(m -> is(m, AI_FrED), 5000).getPdu().getFred().intValue());
		stub.send(AI_Terminate, ControllerStub.terminate());
		assertNotNull(stub.await(m -> is(m, AI_Terminate) && m.getPdu().getTerminate() != null, 5000));

		int logouts = count(LOG_ROWS, "1", "0", "logout");
		// Logout is only logged: the session stays up, as the later FrED reply, the open socket
		// after 300 ms and netState 2 show.
		stub.send(AI_Logout, ControllerStub.logout());
		waitRows(LOG_ROWS, logouts + 1, "1", "0", "logout");

		// TransferDone, Null and Initiate are taken without closing the channel.
		stub.send(AI_TransferDone, ControllerStub.transferDone());
		stub.send(AI_Null, ControllerStub.transferDone());
		stub.send(AI_Initiate, ControllerStub.initiate());
		stub.send(AI_FrED, ControllerStub.fred(43));
		assertEquals(43, stub.await(m -> is(m, AI_FrED), 5000).getPdu().getFred().intValue());
		Thread.sleep(300);
		assertFalse(stub.isClosed());
		assertEquals(2, ctlr("1").getNetState());

		// An auth-info value of 11, not among those sent above, makes the server close the
		// channel.
		stub.send((byte) 11, ControllerStub.fred(1));
		waitFor("unknown packet closes", stub::isClosed);
	}

	@Test
	void idleChannelIsClosed() throws Exception {
		ControllerStub stub = login(CTLR1_IP, 30);
		Channel channel = ctlr("1").getChannel();

		// Events are fired on the channel's own event loop and get() waits for them, so the checks
		// run after the handler saw each one; a non-idle event leaves the channel active, a
		// reader-idle event closes it.
		channel.eventLoop().submit(() -> channel.pipeline().fireUserEventTriggered("other event")).get();
		assertTrue(channel.isActive());
		channel.eventLoop().submit(() -> channel.pipeline().fireUserEventTriggered(IdleStateEvent.READER_IDLE_STATE_EVENT)).get();
		assertFalse(channel.isOpen());
		waitFor("controller closed", () -> stub.isClosed() && ctlr("1").getNetState() == 0);
	}

	private int count(String sql, Object... args) {
		return jdbc.queryForObject(sql, Integer.class, args);
	}

	private static SubscriptionMode mode(C2CAuthenticatedMessage m) {
		return m.getPdu().getSubscription().getDatexSubscribeType().getSubscription().getDatexSubscribeMode();
	}

	private static ControlDevice device(C2CAuthenticatedMessage m) throws Exception {
		return ControllerStub.devices(ControllerStub.endMessage(m)).getControlDevice().get(0);
	}
}
