/*
 * Builds hourly and daily statistics for collected roadside-unit data by passing a statistics date
 * and a from/to range to the statistics mapper. Each build runs asynchronously on the
 * statisticsExecutor pool, tags its log lines through the MDC and logs its start and end with the
 * elapsed milliseconds.
 */
package com.torvaren.app.service;

import com.torvaren.app.config.AppUtils;
import com.torvaren.app.mapper.DsrcStatMapper;
import com.torvaren.app.vo.voStatisticsTime;
import com.torvaren.utils.Elapsed;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("statisticsServices")
@Transactional(rollbackFor = {Exception.class})
public class StatisticsServices {
	private static final Logger log = LoggerFactory.getLogger(StatisticsServices.class);
	private DsrcStatMapper statMapper;
	private final String logKey = "statistics";

	@PostConstruct
	private void init() {
		this.statMapper = AppUtils.getBean(DsrcStatMapper.class);
	}
	@PreDestroy
	public void destroyService() {
	}
	// The caller returns at once. The work runs on a pool thread, so the MDC setup and cleanup
	// below apply to that thread.
	@Async("statisticsExecutor")
	public void CRT_TB_RSE_OBU_CLCT_HH_STAT(String statDt, String fromDt, String toDt) {
		MDC.put("id", logKey);
		Elapsed elapsed = new Elapsed();
		// Bundles the three date strings into the single parameter object that the mapper call
		// takes.
		voStatisticsTime statTime = new voStatisticsTime(statDt, fromDt, toDt);
		log.info("CRT_TB_RSE_OBU_CLCT_HH_STAT :: start. [{}], {}", statTime.toString(), Thread.currentThread().getName());
		statMapper.CRT_TB_RSE_OBU_CLCT_HH_STAT(statTime);
		log.info("CRT_TB_RSE_OBU_CLCT_HH_STAT :: ..end. [{}], {} ms. {}", statTime.toString(), elapsed.milliSeconds(), Thread.currentThread().getName());
		MDC.remove(logKey);
		// Empties this pooled thread's MDC, so the id tag does not carry over into the next task
		// run on the same thread.
		MDC.clear();
	}
	@Async("statisticsExecutor")
	public void CRT_TB_RSE_OBU_CLCT_DD_STAT(String statDt, String fromDt, String toDt) {
		// Same sequence as the hourly build, but it calls the daily statistics statement.
		MDC.put("id", logKey);
		Elapsed elapsed = new Elapsed();
		voStatisticsTime statTime = new voStatisticsTime(statDt, fromDt, toDt);
		log.info("CRT_TB_RSE_OBU_CLCT_DD_STAT :: start. [{}], {}", statTime.toString(), Thread.currentThread().getName());
		statMapper.CRT_TB_RSE_OBU_CLCT_DD_STAT(statTime);
		log.info("CRT_TB_RSE_OBU_CLCT_DD_STAT :: ..end. [{}], {} ms. {}", statTime.toString(), elapsed.milliSeconds(), Thread.currentThread().getName());
		MDC.remove(logKey);
		MDC.clear();
	}
}
