/*
 * Listens on the configured center port for UDP datagrams from the traffic center. Each datagram
 * is cut into an 8-byte header and a body, and every complete message is handed to
 * CenterCommServerReceiver. run must be called to bind, and the event loop group it creates is
 * exposed so it can be shut down. Malformed datagrams are logged and dropped without a reply.
 */
package com.torvaren.app.xnetudp;

import com.torvaren.app.config.AppUtils;
import com.torvaren.app.config.ServerConfig;
import com.torvaren.app.xnetudp.protocol.CENTER_COMM_MESSAGE;
import com.torvaren.app.xnetudp.thread.CenterCommServerReceiver;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 센터 통신 UDP Server
 */
@Component("udpServerCenterComm")
public class UdpServerCenterComm {
	private static final Logger log = LoggerFactory.getLogger(UdpServerCenterComm.class);

	private NioEventLoopGroup nioEventLoopGroup;

	/**
	 * UDP 리스너 실행
	 */
	public void run() {
		ServerConfig serverConfig = AppUtils.getBean(ServerConfig.class);

		// datagram 채널 하나만 사용하므로 스레드 1개
		nioEventLoopGroup = new NioEventLoopGroup(1);
		try {
			Bootstrap bootstrap = new Bootstrap();
			bootstrap.group(nioEventLoopGroup);
			bootstrap.channel(NioDatagramChannel.class);
			bootstrap.handler(new SimpleChannelInboundHandler<DatagramPacket>() {
				@Override
				protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket packet) {
					// SimpleChannelInboundHandler releases the datagram after this method returns,
					// so parse copies the body out first.
					CENTER_COMM_MESSAGE msg = parse(packet.content(), packet.sender());
					if (msg != null) {
						AppUtils.getBean(CenterCommServerReceiver.class).run(msg);
					}
				}

				@Override
				public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
					// Errors are only logged, and the channel is not closed here.
					log.error("UdpServerCenterComm.exceptionCaught: {}", cause.toString());
				}
			});

			// sync waits for the bind, and a failure is thrown here. The catch then shuts the
			// group down, leaving no listener.
			Channel channel = bootstrap.bind(serverConfig.getCenterCommPort()).sync().channel();
			log.info("UdpServerCenterComm.run: bind port: {}", ((InetSocketAddress) channel.localAddress()).getPort());
		} catch (Exception e) {
			log.error("UdpServerCenterComm.run: bind port: {}, Exception: {}", serverConfig.getCenterCommPort(), e.toString());
			nioEventLoopGroup.shutdownGracefully();
		}
	}

	public NioEventLoopGroup getNioEventLoopGroup() {
		return nioEventLoopGroup;
	}

	/**
	 * 수신 datagram 을 header + body 로 분리한다. header 또는 body 길이가 부족하면 null.
	 */
	static CENTER_COMM_MESSAGE parse(ByteBuf buf, InetSocketAddress sender) {
		if (buf.readableBytes() < CENTER_COMM_MESSAGE.CENTER_HEADER_SIZE) {
			log.error("UdpServerCenterComm.parse: {}, short header: {} bytes. dropped.", sender, buf.readableBytes());
			return null;
		}

		CENTER_COMM_MESSAGE msg = new CENTER_COMM_MESSAGE();
		msg.setSendId(buf.readByte());
		msg.setRecvId(buf.readByte());
		msg.setTotalFrame(buf.readByte());
		msg.setCurrentFrame(buf.readByte());
		msg.setMsgSeq(buf.readByte());
		msg.setOpCode(buf.readByte());
		// The body length is two unsigned little-endian bytes, 0 to 65535; for example, bytes 10
		// 00 mean a 16-byte body.
		msg.setLength(buf.readUnsignedShortLE());

		// Bytes beyond the stated length are left unread and ignored.
		if (buf.readableBytes() < msg.getLength()) {
			log.error("UdpServerCenterComm.parse: {}, short body: {}/{} bytes. dropped.", sender, buf.readableBytes(), msg.getLength());
			return null;
		}

		// The body is copied into its own array so the message stays valid after the datagram is
		// released.
		byte[] body = new byte[msg.getLength()];
		buf.readBytes(body);
		msg.setBody(body);
		msg.setSender(sender);
		return msg;
	}
}
