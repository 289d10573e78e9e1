package com.torvaren.utils;

import java.util.concurrent.TimeUnit;

/**
 * 경과 시간 측정. 생성 시점부터 측정을 시작한다.
 */
public class Elapsed {
	private final long startTime;

	public Elapsed() {
		this.startTime = System.nanoTime();
	}

	/**
	 * 생성 이후 경과한 시간(ms)
	 */
	public long milliSeconds() {
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startTime);
	}
}
