/*
 * Keeps TB_UNIT_SYST in memory keyed by SYST_ID and writes this server's own communication state
 * to its row. loadMaster must run before updateUnitSyst for the cached copy to follow the
 * database; without it only the row is written.
 */
package com.torvaren.app.service;

import com.torvaren.app.config.AppUtils;
import com.torvaren.app.config.ServerConfig;
import com.torvaren.app.mapper.UnitSystMapper;
import com.torvaren.app.vo.voUnitSyst;
import com.torvaren.utils.SysUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The units of TB_UNIT_SYST. This server's own row is the one whose SYST_ID is the process id.
 */
@Service("unitSystService")
@Transactional(rollbackFor = {Exception.class})
public class UnitSystService {
	private static final Logger log = LoggerFactory.getLogger(UnitSystService.class);
	private UnitSystMapper unitSystMapper;
	private ConcurrentHashMap<String, voUnitSyst> unitSystMap = null;

	@PostConstruct
	private void init() {
		this.unitSystMapper = AppUtils.getBean(UnitSystMapper.class);
		this.unitSystMap = new ConcurrentHashMap<>();
	}

	public ConcurrentHashMap<String, voUnitSyst> getUnitSystMap() {
		return this.unitSystMap;
	}

	public void loadMaster() {
		try {
			List<voUnitSyst> list = unitSystMapper.selectAll();
			// Cleared only after the query succeeded, so a failing query keeps the previous units.
			unitSystMap.clear();
			for (voUnitSyst vo : list) {
				unitSystMap.put(vo.getSYST_ID(), vo);
			}
		} catch (Exception e) {
			log.error("UnitSystService.loadMaster: Exception: {}", e.toString());
		}
		log.info("UnitSystService.loadMaster: {} EA.", unitSystMap.size());
	}

	/**
	 * Writes this server's communication state: "1" while running, "0" when it stops.
	 */
	public void updateUnitSyst(boolean isRun) {
		// The process id is trimmed at startup and must equal SYST_ID exactly, or no row matches.
		String systId = AppUtils.getBean(ServerConfig.class).getProcessId();
		voUnitSyst vo = new voUnitSyst();
		vo.setSYST_ID(systId);
		vo.setCMNC_STTS(isRun ? "1" : "0");
		vo.setUPDT_DT(SysUtils.getSysTime());
		try {
			int cnt = unitSystMapper.updateUnitSyst(vo);
			// Zero rows means no unit with this id; the server keeps running and only warns.
			if (cnt == 0) {
				log.warn("UnitSystService.updateUnitSyst: {}, unit not found in TB_UNIT_SYST.", systId);
			}
			// Inside the same try, so an update that throws leaves the cached copy unchanged; a
			// missing cache entry is skipped.
			voUnitSyst unit = unitSystMap.get(systId);
			if (unit != null) {
				unit.setCMNC_STTS(vo.getCMNC_STTS());
				unit.setUPDT_DT(vo.getUPDT_DT());
			}
		} catch (Exception e) {
			log.error("UnitSystService.updateUnitSyst: {}, {}, Exception: {}", systId, isRun, e.toString());
		}
	}
}
