package com.torvaren.app.xnettcp;

import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * TCP 서버 매니저
 */
@Component("tcpServerManager")
public class TcpServerManager {
	private static final Logger log = LoggerFactory.getLogger(TcpServerManager.class);

	/**
	 * ChannelGroup 을 통해 연결된 Client 들을 관리합니다.
	 * 관리의 편의성을 위하여 사용
	 */
	private ChannelGroup channelGroup;

	/**
	 * 접속된 제어기 아이디를 이용하여 접속 관번호를 관리 한다.
	 */
	private static ConcurrentHashMap<String, Object> CONNECTION_LIST = new ConcurrentHashMap<String, Object>();



	/**
	 * Initialize TcpServerManager
	 */
	@PostConstruct
	public void init() {
		log.info("TcpServerManager-init");
		channelGroup = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
	}

	/**
	 * 채널그룹을 리턴한다.
	 */
	public ChannelGroup getChannelGroup() {
		return channelGroup;
	}

	/**
	 * 채널을 추가한다.
	 */
	public void addChannel(String ipAddress, Object obj) {
		CONNECTION_LIST.put(ipAddress, obj);
		log.info("TcpServerManager-Add Channel: {}, {} Connections.", ipAddress, CONNECTION_LIST.size());
	}

	/**
	 * 채널을 제거한다.
	 */
	public void delChannel(String ipAddress) {
		CONNECTION_LIST.remove(ipAddress);
		log.info("TcpServerManager-Del Channel: {}, {} Connections.", ipAddress, CONNECTION_LIST.size());
	}

	/**
	 * 접속 채널 Map 은 리턴한다.
	 */
	public ConcurrentHashMap<String, Object> getConnectionList() {
		return CONNECTION_LIST;
	}
}
