package com.torvaren.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * 5분 주기 통계 작업이 작성할 통계 시간 산출.
 * 매시 첫 주기(0~4분)에 직전 1시간의 시 통계를, 자정 이후 첫 주기(00시 0~4분)에 전일의 일 통계를 작성한다.
 */
public class StatisticsTime {
	private static final DateTimeFormatter HOUR_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHH");
	private static final DateTimeFormatter DAY_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd");

	private boolean processing;

	private boolean statHour;
	private String statHourTime;		// 직전 시 시작 (yyyyMMddHH0000)
	private String statHourTo;			// 직전 시 종료 (yyyyMMddHH5959)

	private boolean statDay;
	private String statDayFrom;			// 전일 시작 (yyyyMMdd000000)
	private String statDayTo;			// 전일 종료 (yyyyMMdd235959)

	/**
	 * 현재 시각으로 통계 시간을 산출한다.
	 */
	public void init() {
		init(LocalDateTime.now());
	}

	/**
	 * 주어진 시각으로 통계 시간을 산출한다.
	 */
	public void init(LocalDateTime now) {
		String hour = now.truncatedTo(ChronoUnit.HOURS).minusHours(1).format(HOUR_FORMAT);
		this.statHour = now.getMinute() < 5;
		this.statHourTime = hour + "0000";
		this.statHourTo = hour + "5959";

		String day = LocalDate.from(now).minusDays(1).format(DAY_FORMAT);
		this.statDay = now.getHour() == 0 && now.getMinute() < 5;
		this.statDayFrom = day + "000000";
		this.statDayTo = day + "235959";
	}

	public void setProcessing(boolean processing) {
		this.processing = processing;
	}

	public boolean isStatHour() {
		return this.statHour;
	}

	public String getStatHourTime() {
		return this.statHourTime;
	}

	public String getStatHourTo() {
		return this.statHourTo;
	}

	public boolean isStatDay() {
		return this.statDay;
	}

	public String getStatDayFrom() {
		return this.statDayFrom;
	}

	public String getStatDayTo() {
		return this.statDayTo;
	}
}
