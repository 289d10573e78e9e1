/*
 * Writes each outgoing C2CAuthenticatedMessage as its BER bytes, which DsrcAsn1Decoder reads back
 * as one frame.
 */
package com.torvaren.app.xnettcp.handler;

import com.beanit.asn1bean.ber.ReverseByteArrayOutputStream;
import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * C2CAuthenticatedMessage 를 BER 로 인코딩하여 전송한다.
 */
public class DsrcAsn1Encoder extends MessageToByteEncoder<C2CAuthenticatedMessage> {

	@Override
	protected void encode(ChannelHandlerContext ctx, C2CAuthenticatedMessage c2c, ByteBuf out) throws Exception {
		// The stream grows on demand, so 1024 is only its starting size, and getArray yields just
		// the encoded bytes.
		ReverseByteArrayOutputStream os = new ReverseByteArrayOutputStream(1024, true);
		c2c.encode(os);
		out.writeBytes(os.getArray());
	}
}
