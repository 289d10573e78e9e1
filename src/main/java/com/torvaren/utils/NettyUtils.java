/*
 * Gives the remote IP text of a Netty channel, falling back to an empty string for a null channel,
 * a non-IP address or an unresolved one.
 */
package com.torvaren.utils;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Netty 관련 유틸리티
 */
public class NettyUtils {

	/**
	 * 채널의 원격지 IP 주소 문자열. 주소가 없으면 "".
	 */
	public static String getRemoteIpAddress(Channel channel) {
		if (channel == null) {
			return "";
		}
		SocketAddress address = channel.remoteAddress();
		if (address instanceof InetSocketAddress && ((InetSocketAddress) address).getAddress() != null) {
			return ((InetSocketAddress) address).getAddress().getHostAddress();
		}
		return "";
	}
}
