/*
 * Closes controller channels, either on an idle event from the preceding handler or on demand
 * through disconnectChannel.
 */
package com.torvaren.app.xnettcp.handler;

import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleStateEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IdleStateHandler 의 IdleStateEvent 를 받아 유휴 채널을 종료한다.
 * 제어기 상태 정리는 채널 종료 시 DsrcAsn1ServerConnectionHandler.channelInactive 에서 처리한다.
 */
public class DsrcAsn1ServerIdleStateHandler extends ChannelInboundHandlerAdapter {
	private static final Logger log = LoggerFactory.getLogger(DsrcAsn1ServerIdleStateHandler.class);

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		// Idle events stop here, and any other user event is passed on to the next handler.
		if (evt instanceof IdleStateEvent) {
			log.warn("DsrcAsn1ServerIdleStateHandler.userEventTriggered: {}, {}. will be closed.",
					NettyUtils.getRemoteIpAddress(ctx.channel()), ((IdleStateEvent) evt).state());
			// Closing fires channelInactive in DsrcAsn1ServerConnectionHandler, which logs the
			// controller out if this was its channel.
			ctx.close();
			return;
		}
		ctx.fireUserEventTriggered(evt);
	}

	/**
	 * 제어기 채널 종료
	 */
	public static void disconnectChannel(voDsrcCtlr obj, Channel channel) {
		// A null channel is a no-op, so callers can pass a controller that has no channel.
		if (channel == null) {
			return;
		}
		log.warn("DsrcAsn1ServerIdleStateHandler.disconnectChannel: {}, {}. will be closed.", obj.getID(), NettyUtils.getRemoteIpAddress(channel));
		channel.close();
	}
}
