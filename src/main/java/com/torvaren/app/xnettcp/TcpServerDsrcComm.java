/*
 * Starts the Netty TCP listener that accepts DSRC connections. run() fetches the ServerConfig bean
 * and picks epoll or NIO event loop groups, storing them with the bootstrap in the fields
 * inherited from TcpServerAbstract. It then sets listener and per-connection socket options and
 * gives each new connection an idle-state handler followed by a connection handler. Last, it binds
 * the configured address and port, waiting only until the bind completes.
 */
package com.torvaren.app.xnettcp;

import com.torvaren.app.config.AppUtils;
import com.torvaren.app.config.ServerConfig;
import com.torvaren.app.xnettcp.handler.DsrcAsn1ServerConnectionHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * DSRC TCP Server
 */
@Component("tcpServerDsrcComm")
@ToString
public class TcpServerDsrcComm extends TcpServerAbstract {
	private static final Logger log = LoggerFactory.getLogger(TcpServerDsrcComm.class);

	/**
	 * This is looked up at the start of run() rather than injected, so it stays null until run()
	 * is called.
	 */
	private ServerConfig serverConfig;
	/**
	 * This records which transport was chosen and appears in the toString output logged when run()
	 * ends.
	 */
	private String socketType;

	@PostConstruct
	private void init() {
	}

	/**
	 * TCP 리스너 실행
	 */
	public void run() {
		log.info("TcpServerDsrcComm.run: Start.");

		serverConfig = AppUtils.getBean(ServerConfig.class);

		try {
			serverBootstrap = new ServerBootstrap();
			// Epoll is used only when the native transport is available; otherwise NIO is used.
			// The event loop groups and the server channel class must come from the same
			// transport.
			if ( !Epoll.isAvailable() ) {
				socketType = "NioEventLoopGroup";

				acceptGroups = new NioEventLoopGroup(serverConfig.getTcpThreadsAccept());
				workerGroups = new NioEventLoopGroup(serverConfig.getTcpThreadsWorker());
				serverBootstrap.group(acceptGroups, workerGroups);
				serverBootstrap.channel(NioServerSocketChannel.class);
			}
			else {
				socketType = "EpollEventLoopGroup";

				acceptGroups = new EpollEventLoopGroup(serverConfig.getTcpThreadsAccept());
				workerGroups = new EpollEventLoopGroup(serverConfig.getTcpThreadsWorker());
				serverBootstrap.group(acceptGroups, workerGroups);
				serverBootstrap.channel(EpollServerSocketChannel.class);
			}

			serverBootstrap.option(ChannelOption.AUTO_READ, true);							// 데이터가 들어오면 바로 읽어 들임.
			// option() settings apply to the listening socket, and childOption() settings apply to
			// each accepted connection.
			serverBootstrap.option(ChannelOption.SO_BACKLOG, serverConfig.getTcpBacklog());		// 대기할 수 있는 최대 연결 갯수
			serverBootstrap.option(ChannelOption.SO_RCVBUF, serverConfig.getTcpRcvBuf());		// 서버 소켓의 Receive Buffer 크기를 지정
			serverBootstrap.option(ChannelOption.SO_REUSEADDR, true);						// 서버 소켓의 주소를 재사용
			// The configured seconds are turned into milliseconds, so 5 becomes 5000.
			serverBootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, serverConfig.getConnectTimeoutSec() * 1000); // 접속 Timeout 설정

			// A linger of 0 makes close reset the connection at once and discard any unsent data.
			serverBootstrap.childOption(ChannelOption.SO_LINGER, 0);						// 소켓 shutdown Linger 0:사용안함
			serverBootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);					// KEEPALIVE TRUE:사용, FALSE:사용안함 (TCP 연결에 대해 비정상 오류를 모니터)
			serverBootstrap.childOption(ChannelOption.SO_REUSEADDR, true);					// TIME_WAIT를 즉시 재활용
			serverBootstrap.childOption(ChannelOption.TCP_NODELAY, true);					// 이 옵션 값이 설정되는 EndPoint는 데이터가 축적 여부와 관계없이 네트워크로 바로보내진다.
			// This sets SO_KEEPALIVE on the same key again, and the later false value replaces the
			// true set above.
			serverBootstrap.childOption(ChannelOption.SO_KEEPALIVE, false);

			// initChannel runs once for each accepted connection and creates a new connection
			// handler for each one. The idle handler is added first so the idle events it fires
			// pass to the connection handler after it.
			serverBootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
				@Override
				public void initChannel(SocketChannel ch) throws Exception {
					// IdleStateHandler
					ch.pipeline().addLast("connectionIdleStateHandler", new IdleStateHandler(
							serverConfig.getReaderIdleTime(),
							serverConfig.getWriterIdleTime(),
							serverConfig.getAllIdleTime(), TimeUnit.SECONDS));

					// Connection Handler
					ch.pipeline().addLast("dsrcAsn1ServerConnectionHandler", new DsrcAsn1ServerConnectionHandler());
				}
			});

		}
		catch (Exception e) {
			// A setup failure is only logged; the code still goes on to print the banner and try
			// to bind.
			log.error("TcpServerDsrcComm.run: Exception: {}", e.toString());
		}

		log.info("===============================================================");
		log.info("=  DSRC Communication Server Start.............................");
		log.info("=   bindAddress: {}", serverConfig.getTcpBindAddress());
		log.info("=      bindPort: {}", serverConfig.getTcpBindPort());
		log.info("=       backlog: {}", serverConfig.getTcpBacklog());
		log.info("= acceptThreads: {}", serverConfig.getTcpThreadsAccept());
		log.info("= workerThreads: {}", serverConfig.getTcpThreadsWorker());
		log.info("=   dataThreads: {}", serverConfig.getServerDataThreads());
		log.info("===============================================================");

		try {
			if(serverConfig.getTcpBindAddress().equals("0.0.0.0")) {
				serverBootstrap.bind(serverConfig.getTcpBindPort()).sync();
			}
			else {
				serverBootstrap.bind(serverConfig.getTcpBindAddress(), serverConfig.getTcpBindPort()).sync();
			}
		} catch (Exception e) {
			log.error("{}", e);
			// If the bind fails, both groups are shut down so their threads stop.
			acceptGroups.shutdownGracefully();
			workerGroups.shutdownGracefully();
		}

		// After a successful bind, run() returns while the event loop threads keep serving
		// connections.
		log.info("TcpServerDsrcComm.run: ..End. {}", this.toString());
	}
}
