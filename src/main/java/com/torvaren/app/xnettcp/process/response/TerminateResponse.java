/*
 * Handles a Terminate request by sending a Terminate back to the controller with the
 * Terminate_Other reason through ControlDeviceService.
 */
package com.torvaren.app.xnettcp.process.response;

import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.enums.eTerminate;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.xnettcp.process.service.ControlDeviceService;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TerminateResponse implements DsrcAsn1Response {
	
	private final static Logger log = LoggerFactory.getLogger(TerminateResponse.class);
	
	private voDsrcCtlr obj;
	private ChannelHandlerContext ctx;
	private C2CAuthenticatedMessage c2c;
	
	public TerminateResponse(voDsrcCtlr obj, ChannelHandlerContext ctx, C2CAuthenticatedMessage c2c) {
		this.obj = obj;
		this.ctx = ctx;
		this.c2c = c2c;
	}
	
	@Override
	public boolean response() {
		// Without controller state nothing is sent and false is returned. The null check comes
		// before ctx is read.
		if(obj == null) {
			return false;
		}
		
		String ipAddress = NettyUtils.getRemoteIpAddress(ctx.channel());
		log.info("TerminateResponse.response: {}", ipAddress);
		
		// The received message is not inspected; the reply always carries Terminate_Other.
		ControlDeviceService.getInstance().sendTerminate(obj, ctx.channel(), eTerminate.Terminate_Other.getValue());
		
		return true;
	}
}
