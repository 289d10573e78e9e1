/*
 * Acts as a controller over one TCP connection. connect binds to the given local address and
 * starts a daemon thread that reads BER frames, decodes each into a C2CAuthenticatedMessage and
 * queues it for await; while autoAccept is set, the thread answers publications and subscription
 * requests with an Accept carrying their packet number. send is synchronized and numbers packets
 * from 1 upward with one counter, and the static builders assemble the PDUs that send encodes.
 */
package com.torvaren.stubs;

import com.beanit.asn1bean.ber.ReverseByteArrayOutputStream;
import com.beanit.asn1bean.ber.types.BerAny;
import com.beanit.asn1bean.ber.types.BerBoolean;
import com.beanit.asn1bean.ber.types.BerEnum;
import com.beanit.asn1bean.ber.types.BerGeneralizedTime;
import com.beanit.asn1bean.ber.types.BerInteger;
import com.beanit.asn1bean.ber.types.BerNull;
import com.beanit.asn1bean.ber.types.BerObjectIdentifier;
import com.beanit.asn1bean.ber.types.BerOctetString;
import com.beanit.asn1bean.ber.types.BerType;
import com.beanit.asn1bean.ber.types.string.BerUTF8String;
import com.beanit.asn1bean.ber.types.string.BerVisibleString;
import com.belvario.asn1dsrc.dsrc.Accept;
import com.belvario.asn1dsrc.dsrc.BasicBaseInfo;
import com.belvario.asn1dsrc.dsrc.BeaconID;
import com.belvario.asn1dsrc.dsrc.BeaconInfo;
import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.ControlDevice;
import com.belvario.asn1dsrc.dsrc.ControlDeviceList;
import com.belvario.asn1dsrc.dsrc.DITSRoadStationCommandInfo;
import com.belvario.asn1dsrc.dsrc.DSRCTrafficInfoRequest;
import com.belvario.asn1dsrc.dsrc.EndApplicationMessage;
import com.belvario.asn1dsrc.dsrc.FrED;
import com.belvario.asn1dsrc.dsrc.Initiate;
import com.belvario.asn1dsrc.dsrc.Login;
import com.belvario.asn1dsrc.dsrc.Logout;
import com.belvario.asn1dsrc.dsrc.MultiMediaDataList;
import com.belvario.asn1dsrc.dsrc.OBUGatherInfo;
import com.belvario.asn1dsrc.dsrc.OBUGatherInfoList;
import com.belvario.asn1dsrc.dsrc.PDUs;
import com.belvario.asn1dsrc.dsrc.Publication;
import com.belvario.asn1dsrc.dsrc.PublicationData;
import com.belvario.asn1dsrc.dsrc.PublicationType;
import com.belvario.asn1dsrc.dsrc.PublishFormat;
import com.belvario.asn1dsrc.dsrc.Registered;
import com.belvario.asn1dsrc.dsrc.Reject;
import com.belvario.asn1dsrc.dsrc.RejectType;
import com.belvario.asn1dsrc.dsrc.StatusOfDeviceInfo;
import com.belvario.asn1dsrc.dsrc.Subscription;
import com.belvario.asn1dsrc.dsrc.SubscriptionData;
import com.belvario.asn1dsrc.dsrc.SubscriptionMode;
import com.belvario.asn1dsrc.dsrc.SubscriptionType;
import com.belvario.asn1dsrc.dsrc.Terminate;
import com.belvario.asn1dsrc.dsrc.TransferDone;
import com.belvario.asn1dsrc.dsrc.WorkMode;
import com.belvario.asn1dsrc.enums.eAuthInfo;
import com.belvario.asn1dsrc.util.DsrcAsn1Utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Stand-in for a DSRC roadside controller (a device; it is not rebuilt here). It connects from a
 * loopback address of its own (the server tells controllers apart by IP), logs in, accepts what
 * the server sends, and sends the messages a controller sends, printing every message it
 * receives, decoded. The tests use it as their controller too.
 *
 * Usage: ControllerStub <localIp> [serverHost] [serverPort] [user] [password] (the server's
 * dsrc.server.authuser / authpassword, test1 by default), then type:
 *   status [statusText] | obu <obuId hex>... | info <queryType> | fred | terminate | logout | quit
 */
public class ControllerStub implements AutoCloseable {

	public static final int[] OID_CONTROL_DEVICE = { 1, 0, 15784, 4, 0, 7 };
	public static final int[] OID_OBU_GATHER = { 1, 0, 15784, 8, 0, 8 };
	public static final int[] OID_BER = { 2, 1, 1 };

	private final String localIp;
	private final String serverHost;
	private final int serverPort;
	private final AtomicInteger seq = new AtomicInteger(0);
	private final LinkedBlockingQueue<C2CAuthenticatedMessage> received = new LinkedBlockingQueue<>();
	private Socket socket;
	private OutputStream out;
	private volatile boolean closed = false;
	/** Answers the server's publications and subscriptions with an Accept. */
	public volatile boolean autoAccept = true;
	/** Prints every message it receives. */
	public volatile boolean print = false;

	public ControllerStub(String localIp, String serverHost, int serverPort) {
		this.localIp = localIp;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
	}

	public ControllerStub connect() throws IOException {
		socket = new Socket();
		socket.bind(new InetSocketAddress(InetAddress.getByName(localIp), 0));
		socket.connect(new InetSocketAddress(serverHost, serverPort), 5000);
		out = socket.getOutputStream();
		Thread reader = new Thread(this::readLoop, "controller-stub-" + localIp);
		reader.setDaemon(true);
		reader.start();
		return this;
	}

	/** True once the server has closed the connection. */
	public boolean isClosed() {
		return closed;
	}

	@Override
	public void close() throws IOException {
		if (socket != null) {
			socket.close();
		}
	}

	// ---------------------------------------------------------------------------------------
	// receiving
	// ---------------------------------------------------------------------------------------

	private void readLoop() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			for (;;) {
				byte[] frame = readFrame(in);
				C2CAuthenticatedMessage c2c = new C2CAuthenticatedMessage();
				c2c.decode(new ByteArrayInputStream(frame));
				if (print) {
					System.out.println("<< " + describe(c2c));
				}
				received.add(c2c);
				if (autoAccept) {
					acceptIfNeeded(c2c);
				}
			}
		} catch (IOException e) {
			closed = true;
			if (print) {
				System.out.println("<< connection closed by the server");
			}
		}
	}

	/** One BER TLV: tag byte(s), definite length, content. */
	private static byte[] readFrame(DataInputStream in) throws IOException {
		java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
		int b = in.readUnsignedByte();
		frame.write(b);
		if ((b & 0x1F) == 0x1F) {
			do {
				b = in.readUnsignedByte();
				frame.write(b);
			} while ((b & 0x80) != 0);
		}
		int len = in.readUnsignedByte();
		frame.write(len);
		if ((len & 0x80) != 0) {
			int n = len & 0x7F;
			len = 0;
			for (int i = 0; i < n; i++) {
				int lb = in.readUnsignedByte();
				frame.write(lb);
				len = (len << 8) | lb;
			}
		}
		byte[] content = new byte[len];
		in.readFully(content);
		frame.write(content);
		return frame.toByteArray();
	}

	private void acceptIfNeeded(C2CAuthenticatedMessage c2c) throws IOException {
		PDUs pdu = c2c.getPdu();
		Accept.DatexAcceptType type = new Accept.DatexAcceptType();
		if (pdu.getPublication() != null) {
			type.setPublication(new BerNull());
		} else if (pdu.getSubscription() != null && pdu.getSubscription().getDatexSubscribeType().getSubscription() != null) {
			type.setRegisteredSubscription(pdu.getSubscription().getDatexSubscribeSerialNbr());
		} else {
			return;
		}
		send(eAuthInfo.AI_Accept, accept(c2c.getDatexDataPacketNumber().intValue(), type));
	}

	/** Waits for the next received message that matches, dropping the ones before it. */
	public C2CAuthenticatedMessage await(Predicate<C2CAuthenticatedMessage> match, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		for (;;) {
			long left = end - System.currentTimeMillis();
			C2CAuthenticatedMessage c2c = left > 0 ? received.poll(left, TimeUnit.MILLISECONDS) : null;
			if (c2c == null || match.test(c2c)) {
				return c2c;
			}
		}
	}

	/** The ControlDevices of a received publication or subscription (a list or a bare device). */
	public static ControlDeviceList devices(EndApplicationMessage msg) throws IOException {
		byte[] bytes = msg.getEndApplicationMessageMsg().value;
		ControlDeviceList list = new ControlDeviceList();
		try {
			list.decode(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			ControlDevice device = new ControlDevice();
			device.decode(new ByteArrayInputStream(bytes));
			list = new ControlDeviceList();
			list.getControlDevice().add(device);
		}
		return list;
	}

	/** The payload of a received message's first end application message, or null. */
	public static EndApplicationMessage endMessage(C2CAuthenticatedMessage c2c) {
		PDUs pdu = c2c.getPdu();
		if (pdu.getPublication() != null && pdu.getPublication().getDatexPublishFormat().getDatexPublishData() != null) {
			return pdu.getPublication().getDatexPublishFormat().getDatexPublishData().getPublicationData().get(0)
					.getDatexPublishType().getDatexPublishData();
		}
		if (pdu.getSubscription() != null && pdu.getSubscription().getDatexSubscribeType().getSubscription() != null) {
			return pdu.getSubscription().getDatexSubscribeType().getSubscription().getDatexSubscribePdu();
		}
		return null;
	}

	/** The message, and the application data inside it, as text. */
	public static String describe(C2CAuthenticatedMessage c2c) {
		StringBuilder sb = new StringBuilder();
		sb.append("auth=").append(eAuthInfo.getByValue((int) c2c.getDatexAuthenticationInfoText().value[0]))
				.append(" packet=").append(c2c.getDatexDataPacketNumber())
				.append(" ").append(DsrcAsn1Utils.getPduChoice(c2c.getPdu())).append("\n").append(c2c);
		EndApplicationMessage msg = endMessage(c2c);
		if (msg == null) {
			return sb.toString();
		}
		try {
			int objectId = DsrcAsn1Utils.getObjectId(msg.getEndApplicationMessageId().value);
			sb.append("\n  objectId=").append(objectId);
			if (objectId == 501) {
				MultiMediaDataList list = new MultiMediaDataList();
				list.decode(new ByteArrayInputStream(msg.getEndApplicationMessageMsg().value));
				sb.append("\n  ").append(list);
				return sb.toString();
			}
			for (ControlDevice device : devices(msg).getControlDevice()) {
				int controlId = device.getVpbdControlID().value[0];
				BerType data = controlId == 1 ? new DITSRoadStationCommandInfo()
						: controlId == 2 ? new BasicBaseInfo()
						: controlId == 4 ? new DSRCTrafficInfoRequest() : null;
				sb.append("\n  controlId=").append(controlId);
				if (data != null && device.getVpbdControlDeviceData() != null) {
					data.decode(new ByteArrayInputStream(device.getVpbdControlDeviceData().value));
					sb.append(" ").append(data);
				}
			}
		} catch (IOException e) {
			sb.append("\n  (payload not decoded: ").append(e.getMessage()).append(")");
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------------------------------
	// sending
	// ---------------------------------------------------------------------------------------

	/** Sends the PDU under the given authentication byte; returns its packet number. */
	public int send(eAuthInfo auth, PDUs pdus) throws IOException {
		return send((byte) auth.getValue(), pdus);
	}

	public synchronized int send(byte auth, PDUs pdus) throws IOException {
		int packetNmbr = seq.incrementAndGet();
		C2CAuthenticatedMessage c2c = new C2CAuthenticatedMessage();
		c2c.setDatexDataPacketNumber(new BerInteger(packetNmbr));
		c2c.setDatexDataPacketPriorityNumber(new BerInteger(1));
		c2c.setOptions(DsrcAsn1Utils.getHeaderOptions(new BerUTF8String("DSRC Main Control Unit"),
				new BerUTF8String("DSRC Main Control Unit"), new BerUTF8String("DSRC Center Unit"), new BerUTF8String("DSRC Center Unit")));
		c2c.setDatexAuthenticationInfoText(new BerOctetString(new byte[] { auth }));
		c2c.setPdu(pdus);
		ReverseByteArrayOutputStream os = new ReverseByteArrayOutputStream(1024, true);
		c2c.encode(os);
		out.write(os.getArray());
		out.flush();
		return packetNmbr;
	}

	public static PDUs login(String user, String password, int responseTimeoutSec) {
		Login login = new Login();
		login.setDatexSenderTxt(new BerUTF8String("DSRC Main Control Unit"));
		login.setDatexDestinationTxt(new BerUTF8String("DSRC Center Unit"));
		login.setDatexLoginUserNameTxt(new BerUTF8String(user));
		login.setDatexLoginPasswordTxt(new BerUTF8String(password));
		Login.DatexLoginEncodingRulesId rules = new Login.DatexLoginEncodingRulesId();
		rules.getBerObjectIdentifier().add(new BerObjectIdentifier(OID_BER));
		login.setDatexLoginEncodingRulesId(rules);
		login.setDatexLoginHeartbeatDurationMaxQty(new BerInteger(60));
		login.setDatexLoginResponseTimeOutQty(new BerInteger(responseTimeoutSec));
		login.setDatexLoginInitiatorCd(new BerEnum(1));
		login.setDatexLoginDatagramSizeQty(new BerInteger(4096));
		PDUs pdus = new PDUs();
		pdus.setLogin(login);
		return pdus;
	}

	/** A guaranteed publication of one end application message. */
	public static PDUs publication(int[] oid, BerType payload, boolean guaranteed) throws IOException {
		EndApplicationMessage msg = new EndApplicationMessage();
		msg.setEndApplicationMessageId(new BerObjectIdentifier(oid));
		msg.setEndApplicationMessageMsg(new BerAny(encode(payload)));
		PublicationType type = new PublicationType();
		type.setDatexPublishData(msg);
		PublicationData data = new PublicationData();
		data.setDatexPublishSubscribeSerialNbr(new BerInteger(0));
		data.setDatexPublishSerialNbr(new BerInteger(0));
		data.setDatexPublishLatePublicationFlag(new BerBoolean(false));
		data.setDatexPublishType(type);
		PublishFormat.DatexPublishData list = new PublishFormat.DatexPublishData();
		list.getPublicationData().add(data);
		PublishFormat format = new PublishFormat();
		format.setDatexPublishData(list);
		Publication publication = new Publication();
		publication.setDatexPublishFormat(format);
		publication.setDatexPublishGuaranteedBool(new BerBoolean(guaranteed));
		PDUs pdus = new PDUs();
		pdus.setPublication(publication);
		return pdus;
	}

	/** Status of the controller (a ControlDevice status, control id 3) with two antennas. */
	public static PDUs statusPublication(String statusText) throws IOException {
		StatusOfDeviceInfo info = new StatusOfDeviceInfo();
		info.setStatusInfo(new BerOctetString(statusText.getBytes()));
		StatusOfDeviceInfo.DataOfBeaconInfoList beacons = new StatusOfDeviceInfo.DataOfBeaconInfoList();
		for (int status : new int[] { 0, 3 }) {
			BeaconInfo beacon = new BeaconInfo();
			beacon.setStatus(new BerInteger(status));
			beacon.setWorkMode(new WorkMode(1));
			beacons.getBeaconInfo().add(beacon);
		}
		info.setDataOfBeaconInfoList(beacons);
		return publication(OID_CONTROL_DEVICE, deviceList(3, info), true);
	}

	/** OBUs seen at this controller now. */
	public static PDUs obuGatherPublication(long rseId, String... obuIds) throws IOException {
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		OBUGatherInfoList list = new OBUGatherInfoList();
		for (String obuId : obuIds) {
			OBUGatherInfo info = new OBUGatherInfo();
			BeaconID beacon = new BeaconID();
			beacon.setManufacturerid(new BerInteger(7));
			beacon.setIndividualid(new BerInteger(rseId));
			info.setRseIDNumber(beacon);
			info.setObuType(new BerInteger(1));
			info.setVehicleType(new BerInteger(2));
			info.setObuIdNumber(new BerOctetString(hex(obuId)));
			info.setGenerationDate(new BerVisibleString(now.substring(0, 8)));
			info.setGenerationTime(new BerVisibleString(now.substring(8)));
			list.getOBUGatherInfo().add(info);
		}
		return publication(OID_OBU_GATHER, list, true);
	}

	/** A subscription; mode 0 single, 1 event-driven, 2 periodic; queryType for the info request. */
	public static PDUs subscription(int serialNbr, int mode, int[] oid, int queryType) throws IOException {
		DSRCTrafficInfoRequest request = new DSRCTrafficInfoRequest();
		request.setQueryType(new BerEnum(queryType));
		EndApplicationMessage msg = new EndApplicationMessage();
		msg.setEndApplicationMessageId(new BerObjectIdentifier(oid));
		msg.setEndApplicationMessageMsg(new BerAny(encode(deviceList(4, request))));
		SubscriptionMode subscriptionMode = new SubscriptionMode();
		if (mode == 0) {
			subscriptionMode.setSingle(new BerNull());
		} else {
			Registered.Continuous continuous = new Registered.Continuous();
			continuous.setDatexRegisteredUpdateDelayQty(new BerInteger(0));
			continuous.setDatexRegisteredStartTime(new BerGeneralizedTime("20260101000000"));
			continuous.setDatexRegisteredEndTime(new BerGeneralizedTime("20360101000000"));
			Registered registered = new Registered();
			registered.setContinuous(continuous);
			if (mode == 1) {
				subscriptionMode.setEventDriven(registered);
			} else {
				subscriptionMode.setPeriodic(registered);
			}
		}
		SubscriptionData data = new SubscriptionData();
		data.setDatexSubscribePersistentBool(new BerBoolean(false));
		data.setDatexSubscribeStatusCd(new BerEnum(0));
		data.setDatexSubscribeMode(subscriptionMode);
		data.setDatexSubscribePublishFormatCd(new BerEnum(3));
		data.setDatexSubscriptionPriorityNbr(new BerInteger(1));
		data.setDatexSubscribeGuaranteeBool(new BerBoolean(true));
		data.setDatexSubscribePdu(msg);
		SubscriptionType type = new SubscriptionType();
		type.setSubscription(data);
		return subscription(serialNbr, type);
	}

	public static PDUs cancelSubscription(int serialNbr) {
		SubscriptionType type = new SubscriptionType();
		type.setDatexSubscribeCancelReasonCd(new BerEnum(1));
		return subscription(serialNbr, type);
	}

	private static PDUs subscription(int serialNbr, SubscriptionType type) {
		Subscription subscription = new Subscription();
		subscription.setDatexSubscribeSerialNbr(new BerInteger(serialNbr));
		subscription.setDatexSubscribeType(type);
		PDUs pdus = new PDUs();
		pdus.setSubscription(subscription);
		return pdus;
	}

	public static PDUs accept(int packetNbr, Accept.DatexAcceptType type) {
		Accept accept = new Accept();
		accept.setDatexAcceptPacketNbr(new BerInteger(packetNbr));
		accept.setDatexAcceptType(type);
		PDUs pdus = new PDUs();
		pdus.setAccept(accept);
		return pdus;
	}

	/** A reject of the given packet: kind 0 login, 1 subscription, 2 publication. */
	public static PDUs reject(int packetNbr, int kind) {
		RejectType type = new RejectType();
		if (kind == 0) {
			type.setDatexRejectLoginCd(new BerEnum(0));
		} else if (kind == 1) {
			type.setDatexRejectSubscriptionCd(new BerEnum(0));
		} else {
			type.setDatexRejectPublicationCd(new BerEnum(0));
		}
		Reject reject = new Reject();
		reject.setDatexRejectPacketNbr(new BerInteger(packetNbr));
		reject.setDatexRejectType(type);
		PDUs pdus = new PDUs();
		pdus.setReject(reject);
		return pdus;
	}

	public static PDUs fred(long value) {
		PDUs pdus = new PDUs();
		pdus.setFred(new FrED(value));
		return pdus;
	}

	public static PDUs terminate() {
		PDUs pdus = new PDUs();
		pdus.setTerminate(new Terminate(0));
		return pdus;
	}

	public static PDUs logout() {
		PDUs pdus = new PDUs();
		pdus.setLogout(new Logout(0));
		return pdus;
	}

	public static PDUs initiate() {
		PDUs pdus = new PDUs();
		pdus.setDatexInitiateNull(new Initiate());
		return pdus;
	}

	public static PDUs transferDone() {
		PDUs pdus = new PDUs();
		pdus.setTransferDone(new TransferDone());
		return pdus;
	}

	private static ControlDeviceList deviceList(int controlId, BerType data) throws IOException {
		ControlDevice device = new ControlDevice();
		device.setVpbdControlID(new BerOctetString(new byte[] { (byte) controlId }));
		device.setVpbdControlDeviceData(new BerOctetString(encode(data)));
		ControlDeviceList list = new ControlDeviceList();
		list.getControlDevice().add(device);
		return list;
	}

	private static byte[] encode(BerType data) throws IOException {
		ReverseByteArrayOutputStream os = new ReverseByteArrayOutputStream(1024, true);
		data.encode(os);
		return os.getArray();
	}

	private static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	// ---------------------------------------------------------------------------------------
	// command line
	// ---------------------------------------------------------------------------------------

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.out.println("usage: ControllerStub <localIp> [serverHost] [serverPort] [user] [password]");
			return;
		}
		String host = args.length > 1 ? args[1] : "127.0.0.1";
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 7000;
		String user = args.length > 3 ? args[3] : "test1";
		String password = args.length > 4 ? args[4] : "test1";
		long rseId = 0;
		try (ControllerStub stub = new ControllerStub(args[0], host, port)) {
			stub.print = true;
			stub.connect();
			System.out.println(">> login from " + args[0]);
			stub.send(eAuthInfo.AI_Login, login(user, password, 30));
			System.out.println("commands: status [text] | obu <id>... | info <queryType> | fred | terminate | logout | quit");
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				String[] w = line.trim().split("\\s+");
				switch (w[0]) {
				case "status":
					stub.send(eAuthInfo.AI_Publication, statusPublication(w.length > 1 ? w[1] : "0"));
					break;
				case "obu":
					stub.send(eAuthInfo.AI_Publication, obuGatherPublication(rseId, Arrays.copyOfRange(w, 1, w.length)));
					break;
				case "info":
					stub.send(eAuthInfo.AI_Subscription, subscription(stub.seq.get() + 1, 0, OID_CONTROL_DEVICE, Integer.parseInt(w[1])));
					break;
				case "fred":
					stub.send(eAuthInfo.AI_FrED, fred(1));
					break;
				case "terminate":
					stub.send(eAuthInfo.AI_Terminate, terminate());
					break;
				case "logout":
					stub.send(eAuthInfo.AI_Logout, logout());
					break;
				case "quit":
					return;
				default:
					if (!w[0].isEmpty()) {
						System.out.println("unknown command: " + w[0]);
					}
				}
				System.out.println(">> " + line.trim());
			}
		}
	}
}
