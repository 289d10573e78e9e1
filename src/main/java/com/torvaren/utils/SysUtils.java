package com.torvaren.utils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * 시스템 공통 유틸리티
 */
public class SysUtils {
	private static final DateTimeFormatter SYS_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	/**
	 * 현재 시각 (yyyyMMddHHmmss)
	 */
	public static String getSysTime() {
		return LocalDateTime.now().format(SYS_TIME_FORMAT);
	}

	/**
	 * 고정 길이 바이트 배열을 문자열로 변환한다. 첫 0 바이트 앞까지만 사용하고 앞뒤 공백을 제거한다.
	 */
	public static String byteArrayToString(byte[] data) {
		int len = 0;
		while (len < data.length && data[len] != 0) {
			len++;
		}
		return new String(data, 0, len).trim();
	}
}
