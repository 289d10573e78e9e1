package com.torvaren.app.xnettcp;

import com.torvaren.app.config.SystemInfo;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.EventLoopGroup;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * TCP Server Configuration
 */
@Getter
@Setter
@ToString
public abstract class TcpServerAbstract {
	private static final Logger log = LoggerFactory.getLogger(TcpServerAbstract.class);

	@Autowired
	SystemInfo systemInfo;

	protected EventLoopGroup workerGroups = null;	// 워커스레드 (소켓별 IO 이벤트 처리 스레드 입니다.)
	protected EventLoopGroup acceptGroups = null;	// accept 스레드 (리슨 역할)
	protected ServerBootstrap serverBootstrap = null;

	/**
	 * 워커스레드 사용 갯수
	 */
	protected int getWorkerThreads() {
		return systemInfo.getCpuCores() * 2;
	}

	/**
	 * 수락 스레드 사용 갯수
	 */
	protected int getAcceptThreads() {
		int acceptThreads = getWorkerThreads() / 4;
		if ( acceptThreads == 0 ) {
			acceptThreads = 1;
		}
		return acceptThreads;
	}
}
