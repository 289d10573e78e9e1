/*
 * Handles a null message by logging the remote IP address and reporting success, with no reply or
 * state change.
 */
package com.torvaren.app.xnettcp.process.response;

import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NullResponse implements DsrcAsn1Response {
	private static final Logger log = LoggerFactory.getLogger(NullResponse.class);

	private voDsrcCtlr obj;
	private ChannelHandlerContext ctx;
	private C2CAuthenticatedMessage c2c;

	public NullResponse(voDsrcCtlr obj, final ChannelHandlerContext ctx, C2CAuthenticatedMessage c2c) {
		this.obj = obj;
		this.ctx = ctx;
		this.c2c = c2c;
	}

	@Override
	public boolean response() {
		String ipAddress = NettyUtils.getRemoteIpAddress(ctx.channel());
		log.info("NullResponse.response: {}", ipAddress);

		// Always succeeds, so a null message never affects the connection.
		return true;
	}

}
