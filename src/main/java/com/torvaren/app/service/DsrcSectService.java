package com.torvaren.app.service;

import com.torvaren.app.config.AppUtils;
import com.torvaren.app.config.ServerConfig;
import com.torvaren.app.mapper.DsrcSectMapper;
import com.torvaren.app.process.DbmsJobData;
import com.torvaren.app.process.DbmsJobProcess;
import com.torvaren.app.process.DbmsJobType;
import com.torvaren.app.repository.AppRepository;
import com.torvaren.app.vo.voDsrcObuPassInfo;
import com.torvaren.app.vo.voDsrcSect;
import com.torvaren.app.vo.voDsrcSectPass;
import com.torvaren.app.vo.voDsrcSectTraf;
import com.torvaren.utils.SysUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Sections between two controllers and their travel times, from the pass times of the OBUs seen
 * at the start and at the end controller.
 */
@Service("dsrcSectService")
@Transactional(rollbackFor = {Exception.class})
public class DsrcSectService {
	private static final Logger log = LoggerFactory.getLogger(DsrcSectService.class);
	private static final DateTimeFormatter PASS_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	private DsrcSectMapper dsrcSectMapper;
	private ServerConfig serverConfig;
	// section ID -> section
	private ConcurrentHashMap<String, voDsrcSect> dsrcSectMap = null;
	// section ID -> (OBU id -> pass times)
	private ConcurrentHashMap<String, Map<String, voDsrcObuPassInfo>> dsrcObuPassMap = null;

	@PostConstruct
	private void init() {
		this.dsrcSectMapper = AppUtils.getBean(DsrcSectMapper.class);
		this.serverConfig = AppUtils.getBean(ServerConfig.class);
		this.dsrcSectMap = new ConcurrentHashMap<>();
		this.dsrcObuPassMap = new ConcurrentHashMap<>();
	}

	public ConcurrentHashMap<String, Map<String, voDsrcObuPassInfo>> getDsrcObuPassMap() {
		return this.dsrcObuPassMap;
	}

	/**
	 * Sections, each added to the start / end section list of its controllers (DsrcCtlrService
	 * made one for every controller), and a pass map per section.
	 */
	public void loadMaster() {
		AppRepository repo = AppRepository.getInstance();
		try {
			for (voDsrcSect vo : dsrcSectMapper.selectAll()) {
				dsrcSectMap.put(vo.getSECT_ID(), vo);
				repo.dsrcSectStartMap.computeIfAbsent(vo.getSTRT_ID(), k -> new CopyOnWriteArrayList<String>()).add(vo.getSECT_ID());
				repo.dsrcSectEndMap.computeIfAbsent(vo.getEND_ID(), k -> new CopyOnWriteArrayList<String>()).add(vo.getSECT_ID());
				dsrcObuPassMap.put(vo.getSECT_ID(), new ConcurrentHashMap<String, voDsrcObuPassInfo>());
			}
		} catch (Exception e) {
			log.error("DsrcSectService.loadMaster: Exception: {}", e.toString());
		}
		log.info("DsrcSectService.loadMaster: {} EA.", dsrcSectMap.size());
	}

	/**
	 * For each section, every OBU with a start and a later end pass time gives a travel time and
	 * a speed (section length in meters / seconds * 3.6 = km/h). The pass is used for the
	 * section's traffic when its speed lies within filteringMinSpeed..filteringMaxSpeed. Every
	 * OBU with both times is removed once evaluated; an OBU whose last pass time is older than
	 * filteringHistoryMinute minutes (or unreadable) is dropped. Pass rows are queued as type 8
	 * and the sections' traffic as type 7.
	 */
	public void makeDsrcSectTraffic() {
		String clctDt = SysUtils.getSysTime();
		long now = System.currentTimeMillis();
		long historyMs = serverConfig.getFilteringHistoryMinute() * 60L * 1000L;
		int minSpeed = serverConfig.getFilteringMinSpeed();
		int maxSpeed = serverConfig.getFilteringMaxSpeed();

		List<voDsrcSectPass> passList = new ArrayList<>();
		List<voDsrcSectTraf> trafList = new ArrayList<>();

		synchronized (dsrcObuPassMap) {
			for (Map.Entry<String, Map<String, voDsrcObuPassInfo>> sectEntry : dsrcObuPassMap.entrySet()) {
				String sectId = sectEntry.getKey();
				voDsrcSect sect = dsrcSectMap.get(sectId);
				int passCnt = 0;
				long speedSum = 0;
				long travelSum = 0;

				Iterator<Map.Entry<String, voDsrcObuPassInfo>> it = sectEntry.getValue().entrySet().iterator();
				while (it.hasNext()) {
					voDsrcObuPassInfo pass = it.next().getValue();
					long startMs = toMillis(pass.getStartDsrcPassTm());
					long endMs = toMillis(pass.getEndDsrcPassTm());

					if (startMs > 0 && endMs > startMs) {
						it.remove();
						if (sect == null || sect.getSECT_LNTH() <= 0) {
							continue;
						}
						int travelSec = (int) ((endMs - startMs) / 1000L);
						if (travelSec <= 0) {
							continue;
						}
						int speed = (int) Math.round(sect.getSECT_LNTH() * 3.6 / travelSec);
						if (speed < minSpeed || speed > maxSpeed) {
							log.debug("makeDsrcSectTraffic: {}, {}, speed {} km/h filtered.", sectId, pass.getObuId(), speed);
							continue;
						}
						voDsrcSectPass row = new voDsrcSectPass();
						row.setSECT_ID(sectId);
						row.setOBU_ID(pass.getObuId());
						row.setCLCT_DT(clctDt);
						row.setSTRT_PASS_DT(pass.getStartDsrcPassTm());
						row.setEND_PASS_DT(pass.getEndDsrcPassTm());
						row.setTRVL_TM(travelSec);
						row.setSPED(speed);
						passList.add(row);

						passCnt++;
						speedSum += speed;
						travelSum += travelSec;
					} else {
						long lastMs = Math.max(startMs, endMs);
						if (lastMs <= 0 || now - lastMs > historyMs) {
							it.remove();
						}
					}
				}

				if (passCnt > 0) {
					voDsrcSectTraf traf = new voDsrcSectTraf();
					traf.setSECT_ID(sectId);
					traf.setCLCT_DT(clctDt);
					traf.setPASS_CNT(passCnt);
					traf.setAVRG_SPED((int) Math.round((double) speedSum / passCnt));
					traf.setAVRG_TRVL_TM((int) Math.round((double) travelSum / passCnt));
					trafList.add(traf);
				}
			}
		}

		log.info("DsrcSectService.makeDsrcSectTraffic: sections {} EA, passes {} EA.", trafList.size(), passList.size());
		DbmsJobProcess dbmsJobProcess = AppUtils.getBean(DbmsJobProcess.class);
		if (passList.size() > 0) {
			dbmsJobProcess.add(new DbmsJobData(DbmsJobType.DATA_TYPE_SECT_PASS_HS, false, passList));
		}
		if (trafList.size() > 0) {
			dbmsJobProcess.add(new DbmsJobData(DbmsJobType.DATA_TYPE_SECT_TRAF_HS, false, trafList));
		}
	}

	/**
	 * A pass time (yyyyMMddHHmmss, further characters ignored) as epoch milliseconds, 0 when
	 * absent or unreadable.
	 */
	private long toMillis(String passTm) {
		if (passTm == null || passTm.length() < 14) {
			return 0;
		}
		try {
			return LocalDateTime.parse(passTm.substring(0, 14), PASS_TIME_FORMAT)
					.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		} catch (Exception e) {
			return 0;
		}
	}
}
