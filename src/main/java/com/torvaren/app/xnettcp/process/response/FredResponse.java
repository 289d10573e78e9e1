/*
 * Answers a received FrED message with a FrED reply. The reply reuses the received PDU as it is,
 * takes a new packet number from the controller's sequence and uses the default header options.
 * The write blocks until it completes, and its outcome is only logged. Because response always
 * returns true, a failed send never causes process to close the channel.
 */
package com.torvaren.app.xnettcp.process.response;

import com.beanit.asn1bean.ber.types.BerInteger;
import com.beanit.asn1bean.ber.types.BerOctetString;
import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.PDUs;
import com.belvario.asn1dsrc.enums.eAuthInfo;
import com.belvario.asn1dsrc.util.DsrcAsn1Utils;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//확인 응답
public class FredResponse implements DsrcAsn1Response {
	private static final Logger log = LoggerFactory.getLogger(FredResponse.class);

	private voDsrcCtlr obj;
	private ChannelHandlerContext ctx;
	private C2CAuthenticatedMessage c2c;
	
	public FredResponse(voDsrcCtlr obj, ChannelHandlerContext ctx, C2CAuthenticatedMessage c2c) {
		this.obj = obj;
		this.ctx = ctx;
		this.c2c = c2c;
	}

	@Override
	public boolean response() {
		String ipAddress = NettyUtils.getRemoteIpAddress(ctx.channel());
		log.debug("FredResponse.response: {}", ipAddress);
		
		//패킷 정보 구조체
		PDUs 				pdus = c2c.getPdu();
		
		//ACK/NACK(FRED) 정보를 응답해 준다.
		byte[] 				auth = { (byte) eAuthInfo.AI_FrED.getValue() };
		C2CAuthenticatedMessage resC2c = new C2CAuthenticatedMessage();
		resC2c.setDatexDataPacketNumber(new BerInteger(obj.getSeq().nextValue()));
		resC2c.setDatexDataPacketPriorityNumber(new BerInteger(1));
		resC2c.setDatexAuthenticationInfoText(new BerOctetString(auth));
		resC2c.setOptions(DsrcAsn1Utils.getDefaultOptions());
		// The received PDUs object is reused without being rebuilt, so the reply carries exactly
		// the content that arrived.
		resC2c.setPdu(pdus);
		//컨트롤러에 대한 응답 처리
		ChannelFuture f = ctx.channel().writeAndFlush(resC2c);
		// Blocks the calling worker thread until the write completes, with no timeout.
		f.awaitUninterruptibly();
		if (!f.isDone() || !f.isSuccess()) {
			log.error("FredResponse.response: {}, Send Failed", ipAddress);
		}
		else {
			log.info("FredResponse.response: {}, Send OK", ipAddress);
		}
		return true;
	}

}
