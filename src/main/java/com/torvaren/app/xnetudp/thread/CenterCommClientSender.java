package com.torvaren.app.xnetudp.thread;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 센터로 UDP 메시지 전송
 */
@Service("centerCommClientSender")
public class CenterCommClientSender {
	private static final Logger log = LoggerFactory.getLogger(CenterCommClientSender.class);

	/**
	 * buffer 의 내용을 하나의 datagram 으로 전송한다.
	 * 응답 패킷의 buffer 는 flip() 없이 전달되므로 backing array 전체를 전송한다.
	 */
	public void run(String ip, int port, ByteBuffer buffer) {
		byte[] data = buffer.array();
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
			log.info("CenterCommClientSender.run: send OK. {}:{}, {} bytes.", ip, port, data.length);
		} catch (Exception e) {
			log.error("CenterCommClientSender.run: send Failed. {}:{}, {}", ip, port, e.toString());
		}
	}
}
