/*
 * Ties each accepted TCP channel to a controller found by its remote IP. It records the channel in
 * the controller's state and in TcpServerManager, then forwards decoded messages to the data
 * process queue. One instance serves one channel, so obj and ipAddress hold that channel's
 * controller. Codecs are added only after the controller is known. On close, the channel is
 * compared with the stored ones to decide whether the controller logs out or a superseded channel
 * simply goes away.
 */
package com.torvaren.app.xnettcp.handler;

import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.torvaren.app.config.AppUtils;
import com.torvaren.app.repository.AppRepository;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.xnettcp.TcpServerManager;
import com.torvaren.app.xnettcp.process.TcpServerData;
import com.torvaren.app.xnettcp.process.TcpServerDataProcess;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 제어기 연결 관리 (채널별 생성).
 * 접속 시 원격지 IP 로 제어기를 찾아 연결 상태로 만들고, BER codec 과 유휴 처리 handler 를 추가한다.
 * pipeline: connectionIdleStateHandler -> dsrcAsn1ServerIdleStateHandler -> dsrcAsn1Encoder -> dsrcAsn1Decoder -> dsrcAsn1ServerConnectionHandler
 */
public class DsrcAsn1ServerConnectionHandler extends SimpleChannelInboundHandler<C2CAuthenticatedMessage> {
	private static final Logger log = LoggerFactory.getLogger(DsrcAsn1ServerConnectionHandler.class);

	private voDsrcCtlr obj;
	private String ipAddress;

	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		Channel channel = ctx.channel();
		ipAddress = NettyUtils.getRemoteIpAddress(channel);

		// An unknown IP is closed before any codec is added, so obj stays null and channelInactive
		// does nothing.
		obj = AppRepository.getInstance().getCtlrIpMap().get(ipAddress);
		if (obj == null) {
			log.error("DsrcAsn1ServerConnectionHandler.channelActive: {}, unknown controller. will be closed.", ipAddress);
			ctx.close();
			return;
		}

		obj.addConnectCount();
		// Below 2, not yet logged in, the newest connection simply replaces any earlier one.
		if (obj.getNetState() < 2) {
			obj.setChannel(channel);
			obj.setNetState(1);
			log.info("DsrcAsn1ServerConnectionHandler.channelActive: {}, {}, connected. connectCount: {}", ipAddress, obj.getID(), obj.getConnectCount());
		} else {
			// 이미 로그인 상태: 기존 채널은 유지하고, 새 채널의 로그인 시 LoginResponse 에서 이전 채널을 종료한다.
			log.warn("DsrcAsn1ServerConnectionHandler.channelActive: {}, {}, already login. connectCount: {}", ipAddress, obj.getID(), obj.getConnectCount());
		}
		AppUtils.getBean(TcpServerManager.class).addChannel(ipAddress, channel);

		ChannelPipeline pipeline = ctx.pipeline();
		pipeline.addAfter("connectionIdleStateHandler", "dsrcAsn1ServerIdleStateHandler", new DsrcAsn1ServerIdleStateHandler());
		// Both go just before this handler, encoder then decoder, so decoded messages reach
		// channelRead0.
		pipeline.addBefore(ctx.name(), "dsrcAsn1Encoder", new DsrcAsn1Encoder());
		pipeline.addBefore(ctx.name(), "dsrcAsn1Decoder", new DsrcAsn1Decoder());

		ctx.fireChannelActive();
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		Channel channel = ctx.channel();
		if (obj != null) {
			// The channel is compared with both stored channels, so closing a stale one never logs
			// out the live session.
			if (obj.getDupChannel() == channel) {
				// 중복 로그인으로 종료된 이전 채널: 새 세션은 로그인 상태 유지
				obj.setDupChannel(null);
				log.warn("DsrcAsn1ServerConnectionHandler.channelInactive: {}, {}, duplicated older channel closed.", ipAddress, obj.getID());
			} else if (obj.getChannel() == channel) {
				obj.channelLogout();
				log.warn("DsrcAsn1ServerConnectionHandler.channelInactive: {}, {}, disconnected.", ipAddress, obj.getID());
			} else {
				log.warn("DsrcAsn1ServerConnectionHandler.channelInactive: {}, {}, closed.", ipAddress, obj.getID());
			}

			TcpServerManager tcpServerManager = AppUtils.getBean(TcpServerManager.class);
			// The manager entry is removed only if it still points at this channel, since a newer
			// connection from the same IP may have replaced it.
			if (tcpServerManager.getConnectionList().get(ipAddress) == channel) {
				tcpServerManager.delChannel(ipAddress);
			}
		}
		ctx.fireChannelInactive();
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, C2CAuthenticatedMessage c2c) throws Exception {
		// The message is queued for TcpServerDataProcess together with the controller and the
		// context it arrived on.
		AppUtils.getBean(TcpServerDataProcess.class).add(new TcpServerData(TcpServerData.DATA_TYPE_PACKET, obj, ctx, c2c));
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// Closing fires channelInactive, which does the controller cleanup.
		log.error("DsrcAsn1ServerConnectionHandler.exceptionCaught: {}, {}. will be closed.", ipAddress, cause.toString());
		ctx.close();
	}

	/**
	 * 채널 종료 (로그인 전 연결 상태의 채널)
	 */
	public static void disconnectChannel(Channel channel) {
		log.warn("DsrcAsn1ServerConnectionHandler.disconnectChannel: {}. will be closed.", NettyUtils.getRemoteIpAddress(channel));
		channel.close();
	}
}
