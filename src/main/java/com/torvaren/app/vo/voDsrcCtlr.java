package com.torvaren.app.vo;

import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.HeaderOptions;
import com.belvario.asn1dsrc.dsrc.Login;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.torvaren.app.xnettcp.task.DsrcAsn1TimeoutTask;
import com.torvaren.utils.SysUtils;

import io.netty.channel.Channel;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A DSRC controller: its master row of TB_RSE_CTLR and its live connection state.
 * netState: 0 closed, 1 connected, 2 logged in.
 */
@Getter
@Setter
@ToString
public class voDsrcCtlr {
	private static final Logger log = LoggerFactory.getLogger(voDsrcCtlr.class);

	/**
	 * Timeout of a registered command when the controller's login gives no response timeout.
	 */
	private static final int DEFAULT_RESPONSE_TIMEOUT_SEC = 30;

	// master (TB_RSE_CTLR)
	private String ID;				// controller number as text, key of the controller maps
	private String RSE_ID;
	private String RSE_NM;
	private String IP_ADDR;
	private String ROAD_SPOT_ID;
	private String MNFC_CMPY_CD;	// manufacturer code, numeric text
	private String LOG_ID;			// user name of the last login

	// live state
	private volatile int netState = 0;
	@JsonIgnore @ToString.Exclude
	private volatile Channel channel;
	@JsonIgnore @ToString.Exclude
	private volatile Channel dupChannel;
	private volatile boolean dupLogin = false;
	@JsonIgnore @ToString.Exclude
	private volatile Login login;
	@JsonIgnore @ToString.Exclude
	private volatile HeaderOptions headerOptions;
	@Setter(AccessLevel.NONE)
	private volatile int connectCount = 0;
	@JsonIgnore @ToString.Exclude @Setter(AccessLevel.NONE)
	private final PacketSeq seq = new PacketSeq();
	@Setter(AccessLevel.NONE)
	private final voDsrcCtlrStts stts = new voDsrcCtlrStts(null);
	@ToString.Exclude @Setter(AccessLevel.NONE)
	private final ConcurrentHashMap<String, voDsrcOffrSect> offrSectMap = new ConcurrentHashMap<>();

	// commands sent and waiting for the controller's answer, by packet number
	@JsonIgnore @ToString.Exclude @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE)
	private final ConcurrentHashMap<Integer, C2CAuthenticatedMessage> registeredCommands = new ConcurrentHashMap<>();
	@JsonIgnore @ToString.Exclude @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE)
	private final ConcurrentHashMap<Integer, TimerTask> registeredTimers = new ConcurrentHashMap<>();
	// center (user) commands waiting for the controller's answer, by packet number
	@JsonIgnore @ToString.Exclude @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE)
	private final ConcurrentHashMap<Integer, voDsrcCtlrCntl> userCommands = new ConcurrentHashMap<>();
	@JsonIgnore @ToString.Exclude @Getter(AccessLevel.NONE) @Setter(AccessLevel.NONE)
	private Timer timer = null;

	/**
	 * The controller ID is also the ID of its status row.
	 */
	public void setID(String ID) {
		this.ID = ID;
		this.stts.setID(ID);
	}

	/**
	 * MDC key of the controller's log lines.
	 */
	@JsonIgnore
	public String getLogKey() {
		return "dsrc_" + this.ID;
	}

	public synchronized void addConnectCount() {
		this.connectCount++;
	}

	public synchronized void resetConnectCount() {
		this.connectCount = 0;
	}

	/**
	 * The login is accepted on this channel: the controller is logged in and its communication
	 * state is up.
	 */
	public void channelLogin(Channel channel, HeaderOptions headerOptions, Login login) {
		this.channel = channel;
		this.headerOptions = headerOptions;
		this.login = login;
		this.netState = 2;
		this.stts.setCMNC_STTS("1");
		this.stts.setUPDT_DT(SysUtils.getSysTime());
	}

	/**
	 * The session ended: the state is closed, the registered commands are dropped with their
	 * timers and the communication state is down.
	 */
	public void channelLogout() {
		this.netState = 0;
		this.channel = null;
		this.login = null;
		this.headerOptions = null;
		this.dupLogin = false;
		synchronized (this) {
			for (TimerTask task : this.registeredTimers.values()) {
				task.cancel();
			}
			this.registeredTimers.clear();
			this.registeredCommands.clear();
			if (this.timer != null) {
				this.timer.cancel();
				this.timer = null;
			}
		}
		this.stts.setCMNC_STTS("0");
		this.stts.setUPDT_DT(SysUtils.getSysTime());
	}

	/**
	 * Keeps a sent command until the controller answers it or its timeout runs out. The timeout
	 * is the response timeout (seconds) the controller gave at login; 30 s when it gave none or 0.
	 */
	public void putRegisteredCommands(C2CAuthenticatedMessage c2c) {
		int packetNmbr = c2c.getDatexDataPacketNumber().intValue();
		int timeoutSec = DEFAULT_RESPONSE_TIMEOUT_SEC;
		Login loginInfo = this.login;
		if (loginInfo != null && loginInfo.getDatexLoginResponseTimeOutQty() != null
				&& loginInfo.getDatexLoginResponseTimeOutQty().intValue() > 0) {
			timeoutSec = loginInfo.getDatexLoginResponseTimeOutQty().intValue();
		}

		synchronized (this) {
			this.registeredCommands.put(packetNmbr, c2c);
			TimerTask task = new DsrcAsn1TimeoutTask(this, packetNmbr);
			TimerTask older = this.registeredTimers.put(packetNmbr, task);
			if (older != null) {
				older.cancel();
			}
			if (this.timer == null) {
				this.timer = new Timer("dsrc-timeout-" + this.ID, true);
			}
			try {
				this.timer.schedule(task, timeoutSec * 1000L);
			} catch (IllegalStateException e) {
				// The timer was cancelled (a task threw): a new one takes over.
				log.warn("{}, putRegisteredCommands: timer renewed. {}", this.ID, e.toString());
				this.timer = new Timer("dsrc-timeout-" + this.ID, true);
				this.timer.schedule(task, timeoutSec * 1000L);
			}
		}
	}

	/**
	 * Drops a registered command. cancelTimer is false when the command's own timeout task
	 * calls this.
	 */
	public void removeRegisteredCommands(int nmbr, boolean cancelTimer) {
		this.registeredCommands.remove(nmbr);
		TimerTask task = this.registeredTimers.remove(nmbr);
		if (cancelTimer && task != null) {
			task.cancel();
		}
	}

	public voDsrcCtlrCntl getUserCommands(int nmbr) {
		return this.userCommands.get(nmbr);
	}

	public void removeUserCommands(int nmbr) {
		this.userCommands.remove(nmbr);
	}

	/**
	 * DATEX packet number sequence of the controller: 1, 2, ... up to Integer.MAX_VALUE, then 1
	 * again.
	 */
	public static class PacketSeq {
		private int value = 0;

		public synchronized int nextValue() {
			if (this.value >= Integer.MAX_VALUE) {
				this.value = 0;
			}
			return ++this.value;
		}

		public synchronized void resetValue() {
			this.value = 0;
		}
	}
}
