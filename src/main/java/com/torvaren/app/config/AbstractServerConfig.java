package com.torvaren.app.config;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.annotation.Value;

/**
 * Process, scheduler and network settings that ServerConfig inherits. Every field falls back to
 * its default when the property is absent.
 */
public abstract class AbstractServerConfig {

	/**
	 * This server's unit id (its SYST_ID in TB_UNIT_SYST).
	 */
	@Value("${dsrc.server.processId:DSRC01}") private String processId;
	private String bootingDateTime;
	/**
	 * Set by the start once every master is loaded and the listeners are open; the scheduled
	 * jobs do nothing before that.
	 */
	private volatile boolean startSchedule = false;

	/**
	 * Kept as text like the other switches: "true" turns the statistics job on.
	 */
	@Value("${dsrc.task.statistics:false}") private String taskStatistics;

	@Value("${dsrc.tcp.bindAddress:0.0.0.0}") private String tcpBindAddress;
	@Value("${dsrc.tcp.bindPort:#{7000}}") private int tcpBindPort;
	@Value("${dsrc.tcp.backlog:#{1024}}") private int tcpBacklog;
	@Value("${dsrc.tcp.rcvBuf:#{65536}}") private int tcpRcvBuf;
	/**
	 * 0 lets Netty choose (twice the CPU cores).
	 */
	@Value("${dsrc.tcp.threads.accept:#{1}}") private int tcpThreadsAccept;
	@Value("${dsrc.tcp.threads.worker:#{0}}") private int tcpThreadsWorker;
	@Value("${dsrc.tcp.threads.data:#{8}}") private int serverDataThreads;
	@Value("${dsrc.tcp.connectTimeoutSec:#{5}}") private int connectTimeoutSec;
	/**
	 * Idle times in seconds; 0 switches that check off. A controller that sends nothing for
	 * readerIdleTime is disconnected.
	 */
	@Value("${dsrc.tcp.readerIdleTime:#{180}}") private int readerIdleTime;
	@Value("${dsrc.tcp.writerIdleTime:#{0}}") private int writerIdleTime;
	@Value("${dsrc.tcp.allIdleTime:#{0}}") private int allIdleTime;

	/**
	 * UDP port on which the traffic center's control requests arrive.
	 */
	@Value("${dsrc.center.port:#{4602}}") private int centerCommPort;

	protected void postConstruct() {
		this.processId = this.processId.trim();
		this.bootingDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public String getProcessId() {
		return this.processId;
	}

	public String getBootingDateTime() {
		return this.bootingDateTime;
	}

	public boolean isStartSchedule() {
		return this.startSchedule;
	}

	public void setStartSchedule(final boolean startSchedule) {
		this.startSchedule = startSchedule;
	}

	public String getTaskStatistics() {
		return this.taskStatistics;
	}

	public String getTcpBindAddress() {
		return this.tcpBindAddress;
	}

	public int getTcpBindPort() {
		return this.tcpBindPort;
	}

	public int getTcpBacklog() {
		return this.tcpBacklog;
	}

	public int getTcpRcvBuf() {
		return this.tcpRcvBuf;
	}

	public int getTcpThreadsAccept() {
		return this.tcpThreadsAccept;
	}

	public int getTcpThreadsWorker() {
		return this.tcpThreadsWorker;
	}

	public int getServerDataThreads() {
		return this.serverDataThreads;
	}

	public int getConnectTimeoutSec() {
		return this.connectTimeoutSec;
	}

	public int getReaderIdleTime() {
		return this.readerIdleTime;
	}

	public int getWriterIdleTime() {
		return this.writerIdleTime;
	}

	public int getAllIdleTime() {
		return this.allIdleTime;
	}

	public int getCenterCommPort() {
		return this.centerCommPort;
	}
}
