/*
 * Runs four Spring cron jobs on seconds-first six-field schedules: unit-system and controller
 * status each minute, then section traffic, multimedia publication and OBU statistics every five
 * minutes on staggered seconds. Each job returns at once unless the server config enables
 * scheduling, and logs its elapsed milliseconds with the thread name. On shutdown the unit system
 * is updated with false, the opposite of the true each minute sends.
 */
package com.torvaren.app.scheduler;

import com.torvaren.app.config.ServerConfig;
import com.torvaren.app.service.DsrcCtlrService;
import com.torvaren.app.service.DsrcSectService;
import com.torvaren.app.service.StatisticsServices;
import com.torvaren.app.service.UnitSystService;
import com.torvaren.app.xnettcp.process.service.MultiMediaDataService;
import com.torvaren.utils.Elapsed;
import com.torvaren.utils.StatisticsTime;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@EnableScheduling
@Component("schedulerTask")
public class SchedulerTask {
	private static final Logger log = LoggerFactory.getLogger(SchedulerTask.class);
	private final ServerConfig serverConfig;
	private final UnitSystService unitSystService;
	private final DsrcCtlrService rseCtlrService;
	private final DsrcSectService dsrcSectService;
	private final StatisticsServices statisticsServices;
			
	public SchedulerTask(ServerConfig serverConfig,
	         UnitSystService unitSystService,
	         DsrcCtlrService rseCtlrService,
	         DsrcSectService dsrcSectService,
	         StatisticsServices statisticsServices) {
	    this.serverConfig = serverConfig;
	    this.unitSystService = unitSystService;
	    this.rseCtlrService = rseCtlrService;
	    this.dsrcSectService = dsrcSectService;
	    this.statisticsServices = statisticsServices;
	}
	
	@PreDestroy
	public void onShutDown() {
		log.info("onShutDown updateUnitSyst");
		// Runs before the bean is destroyed, so the last write leaves the unit system state false
		// rather than the true sent each minute.
		this.unitSystService.updateUnitSyst(false);
	}
	
	/*=============================================================================================================================
	 * 설  명 : RSE 관리
	 *        1. System 상태 정보 Update 
	 =============================================================================================================================*/
	@Scheduled(cron="2 * * * * *")
	public void UnitSystSchedule() {
		// Fires at second 2 of every minute, e.g. 10:15:02; with scheduling disabled nothing is
		// updated or logged.
		if(!this.serverConfig.isStartSchedule()) return;
		Elapsed elapsed = new Elapsed();
		log.info("              UnitSystSchedule: start. {}" , Thread.currentThread().getName());

		// The unit system is refreshed before controller status on each tick, and both receive
		// true.
		this.unitSystService.updateUnitSyst(true);
		this.rseCtlrService.updateCtlrStts(true);

		long ms = elapsed.milliSeconds();
		log.info("              UnitSystSchedule: ..end. {} ms. {}", ms, Thread.currentThread().getName());
	}
	
	@Scheduled(cron="50 4,9,14,19,24,29,34,39,44,49,54,59 * * * *")
	public void MakeDsrcSectTrafficJobSchedule() {
		// Fires at second 50 of minutes 4, 9, ... 59, i.e. ten seconds before each five-minute
		// mark, e.g. 10:14:50 ahead of 10:15:00.
		if(!this.serverConfig.isStartSchedule()) return;
		Elapsed elapsed = new Elapsed();
		log.info("MakeDsrcSectTrafficJobSchedule: start. {}" , Thread.currentThread().getName());
		
		this.dsrcSectService.makeDsrcSectTraffic();
		
		long ms = elapsed.milliSeconds();
		log.info("MakeDsrcSectTrafficJobSchedule: ..end. {} ms. {}", ms, Thread.currentThread().getName());
	}
	
	/*=============================================================================================================================
	* 설  명 : 멀티미디어 데이터 전송
	*  1. xNetTcp로 멀티미디어 데이터 보냄.
	=============================================================================================================================*/
	
	@Scheduled(cron="30 0/5 * * * *") //5분 간격
	public void MakeMultimediaJobSchedule() {
		// Fires at second 30 of minutes 0, 5, ... 55, e.g. 10:15:30, forty seconds after the
		// section traffic job.
		if(!serverConfig.isStartSchedule()) return;
		// Only the exact string "true" enables publication; "TRUE" or "yes" skips it, and then
		// nothing is logged either.
		if(serverConfig.getPublicationMultimedia().equals("true")) {
			Elapsed elapsed = new Elapsed();
			log.info("     MakeMultimediaJobSchedule: start. {}" , Thread.currentThread().getName());
			
			MultiMediaDataService.getInstance().makeMultimediaData();
			 
			long ms = elapsed.milliSeconds();
			log.info("     MakeMultimediaJobSchedule: ..end. {} ms. {}", ms, Thread.currentThread().getName());
		}
				
	}
	
	/*=============================================================================================================================
	 * 설  명 : OBU 수집 통계 작성
	 *        1. 시 단위 통계
	 *        2. 일 단위 통계
	 =============================================================================================================================*/
	@Scheduled(cron="40 0/5 * * * *") //5분 간격
	public void StatisticsSchedule() {
		// Fires at second 40 of every fifth minute, ten seconds after the multimedia job; unlike
		// it, start and end are logged even when statistics are disabled.
		if(!serverConfig.isStartSchedule()) return;
		Elapsed elapsed = new Elapsed();
		log.info("            StatisticsSchedule: start. {}" , Thread.currentThread().getName());

        if(serverConfig.getTaskStatistics().equals("true")) {
        	// StatisticsTime decides whether an hour or a day statistic is due and supplies its
        	// time bounds; both, one or neither may run in a single pass.
        	StatisticsTime its = new StatisticsTime();
        	its.init();
        	its.setProcessing(true);
        	
        	// The hourly call passes the hour time as both of its first two arguments, followed by
        	// the hour end.
        	if(its.isStatHour()) // 시 단위 통계
        		this.statisticsServices.CRT_TB_RSE_OBU_CLCT_HH_STAT(its.getStatHourTime(), its.getStatHourTime(), its.getStatHourTo());
        	// The daily call likewise passes the day start twice, then the day end.
        	if(its.isStatDay()) // 일 단위 통계
        		this.statisticsServices.CRT_TB_RSE_OBU_CLCT_DD_STAT(its.getStatDayFrom(), its.getStatDayFrom(), its.getStatDayTo());
        }
		long ms = elapsed.milliSeconds();
		log.info("            StatisticsSchedule: ..end. {} ms. {}", ms, Thread.currentThread().getName());
	}
	
	
}
