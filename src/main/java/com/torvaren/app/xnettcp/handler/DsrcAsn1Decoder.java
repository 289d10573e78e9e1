/*
 * Splits the TCP byte stream into whole BER TLV frames and decodes each as one
 * C2CAuthenticatedMessage. Header bytes are read by absolute index, so an incomplete frame leaves
 * the buffer untouched and Netty calls decode again once more bytes arrive.
 */
package com.torvaren.app.xnettcp.handler;

import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

/**
 * TCP 스트림에서 BER TLV 프레임(tag, definite length, content) 단위로 C2CAuthenticatedMessage 를 디코딩한다.
 * 프레임 전체가 수신될 때까지 대기한다.
 */
public class DsrcAsn1Decoder extends ByteToMessageDecoder {

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		// Only get calls are used until the frame is complete, so the reader index moves just
		// once, at readBytes.
		int start = in.readerIndex();
		int end = in.writerIndex();
		int idx = start;

		// tag
		if (idx >= end) {
			return;
		}
		int tag = in.getUnsignedByte(idx++);
		if ((tag & 0x1F) == 0x1F) {
			// 다중 바이트 tag: 상위 비트가 0 인 바이트까지
			int b;
			do {
				if (idx >= end) {
					return;
				}
				b = in.getUnsignedByte(idx++);
			} while ((b & 0x80) != 0);
		}

		// length
		if (idx >= end) {
			return;
		}
		int lengthByte = in.getUnsignedByte(idx++);
		long length;
		if (lengthByte < 0x80) {
			length = lengthByte;
		} else {
			int lengthSize = lengthByte & 0x7F;
			// A lone 0x80 (the indefinite form) and length fields over four bytes throw, and the
			// connection handler's exceptionCaught turns that into a close.
			if (lengthSize == 0 || lengthSize > 4) {
				throw new CorruptedFrameException("unsupported BER length: 0x" + Integer.toHexString(lengthByte));
			}
			if (end - idx < lengthSize) {
				return;
			}
			length = 0;
			for (int ii = 0; ii < lengthSize; ii++) {
				length = (length << 8) | in.getUnsignedByte(idx++);
			}
		}

		// Example: 30 82 01 00 gives a 4-byte header and a length of 256, so the frame is 260
		// bytes.
		long frameLength = (idx - start) + length;
		if (frameLength > Integer.MAX_VALUE) {
			throw new CorruptedFrameException("BER frame too long: " + frameLength);
		}
		if (in.readableBytes() < frameLength) {
			return;
		}

		byte[] frame = new byte[(int) frameLength];
		in.readBytes(frame);

		C2CAuthenticatedMessage c2c = new C2CAuthenticatedMessage();
		try {
			c2c.decode(new ByteArrayInputStream(frame));
		} catch (IOException e) {
			throw new CorruptedFrameException("C2CAuthenticatedMessage decode error: " + e.getMessage(), e);
		}
		out.add(c2c);
	}
}
