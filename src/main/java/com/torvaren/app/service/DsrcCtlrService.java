/*
 * Loads the controller masters from the database into the shared AppRepository and reports every
 * controller's communication state. loadMaster and loadObjNonCrypt fill the repository maps and
 * lists that the network threads read. updateCtlrStts does not write itself: it queues one job for
 * the single DBMS worker. The mappers are looked up in init, so these methods only work after
 * Spring has run it.
 */
package com.torvaren.app.service;

import com.torvaren.app.config.AppUtils;
import com.torvaren.app.mapper.DsrcCtlrMapper;
import com.torvaren.app.mapper.DsrcOffrMapper;
import com.torvaren.app.process.DbmsJobData;
import com.torvaren.app.process.DbmsJobProcess;
import com.torvaren.app.process.DbmsJobType;
import com.torvaren.app.repository.AppRepository;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voDsrcCtlrStts;
import com.torvaren.app.vo.voDsrcOffrDrct;
import com.torvaren.app.vo.voObuNonCrypt;
import com.torvaren.utils.SysUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The controller masters: TB_RSE_CTLR into AppRepository, their offer directions, the non-crypt
 * OBU list, and the controllers' communication state.
 */
@Service("dsrcCtlrService")
@Transactional(rollbackFor = {Exception.class})
public class DsrcCtlrService {
	private static final Logger log = LoggerFactory.getLogger(DsrcCtlrService.class);
	private DsrcCtlrMapper dsrcCtlrMapper;
	private DsrcOffrMapper dsrcOffrMapper;

	@PostConstruct
	private void init() {
		// Needs AppUtils to already hold the context; otherwise getBean meets a null context and
		// init fails.
		this.dsrcCtlrMapper = AppUtils.getBean(DsrcCtlrMapper.class);
		this.dsrcOffrMapper = AppUtils.getBean(DsrcOffrMapper.class);
	}

	/**
	 * Controllers by ID and by IP, an (empty) section list per controller, the offer directions
	 * by RSE_ID, and a status row for each controller.
	 */
	public void loadMaster() {
		AppRepository repo = AppRepository.getInstance();
		// Each of the three steps has its own try, so a failing controller query is logged and the
		// direction and status steps still run.
		try {
			List<voDsrcCtlr> list = dsrcCtlrMapper.selectAll();
			for (voDsrcCtlr vo : list) {
				// The map is not cleared, so a reload overwrites entries by ID and keeps
				// controllers no longer returned by the query.
				repo.getCtlrMap().put(vo.getID(), vo);
				// A blank or whitespace-only address gets no IP entry; a padded address is keyed
				// without its spaces.
				if (vo.getIP_ADDR() != null && !vo.getIP_ADDR().trim().equals("")) {
					repo.getCtlrIpMap().put(vo.getIP_ADDR().trim(), vo);
				} else {
					log.warn("DsrcCtlrService.loadMaster: {}, {}, no IP address.", vo.getID(), vo.getRSE_ID());
				}
				// putIfAbsent keeps an existing list on reload, so section IDs that
				// DsrcSectService already added stay attached.
				repo.dsrcSectStartMap.putIfAbsent(vo.getID(), new CopyOnWriteArrayList<String>());
				repo.dsrcSectEndMap.putIfAbsent(vo.getID(), new CopyOnWriteArrayList<String>());
			}
		} catch (Exception e) {
			log.error("DsrcCtlrService.loadMaster: Exception: {}", e.toString());
		}
		log.info("DsrcCtlrService.loadMaster: {} EA.", repo.getCtlrMap().size());

		try {
			List<voDsrcOffrDrct> list = dsrcOffrMapper.selectRseOffrDrctAll();
			// Cleared only after the query returned, so a failing query leaves the previous
			// directions; between clear and refill readers can find none.
			repo.getRseOffrDrctMap().clear();
			for (voDsrcOffrDrct vo : list) {
				repo.getRseOffrDrctMap().computeIfAbsent(vo.getRSE_ID(), k -> new CopyOnWriteArrayList<voDsrcOffrDrct>()).add(vo);
			}
			log.info("DsrcCtlrService.loadMaster: offer directions {} EA.", list.size());
		} catch (Exception e) {
			log.error("DsrcCtlrService.loadMaster: RseOffrDrct Exception: {}", e.toString());
		}

		try {
			// Inserts only the missing status rows, so calling it on every load adds no
			// duplicates; the count is 0 once every controller has one.
			int cnt = dsrcCtlrMapper.insertRseCtlrSttsMissing(SysUtils.getSysTime());
			log.info("DsrcCtlrService.loadMaster: status rows created {} EA.", cnt);
		} catch (Exception e) {
			log.error("DsrcCtlrService.loadMaster: RseCtlrStts Exception: {}", e.toString());
		}
	}

	public void loadObjNonCrypt() {
		try {
			List<voObuNonCrypt> list = dsrcCtlrMapper.selectObuNonCryptAll();
			// Queried first, so a failure keeps the old list; readers may briefly see it empty
			// between clear and addAll.
			AppRepository.getInstance().obuNonCryptList.clear();
			AppRepository.getInstance().obuNonCryptList.addAll(list);
		} catch (Exception e) {
			log.error("DsrcCtlrService.loadObjNonCrypt: Exception: {}", e.toString());
		}
		log.info("DsrcCtlrService.loadObjNonCrypt: {} EA.", AppRepository.getInstance().obuNonCryptList.size());
	}

	/**
	 * Queues every controller's status with its communication state (up when logged in, down
	 * when isRun is false) for the status row and a history row.
	 */
	public void updateCtlrStts(boolean isRun) {
		String updtDt = SysUtils.getSysTime();
		List<voDsrcCtlrStts> list = new ArrayList<>();
		for (voDsrcCtlr obj : AppRepository.getInstance().getCtlrMap().values()) {
			voDsrcCtlrStts stts = obj.getStts();
			// Only net state 2 counts as up, and isRun false gives "0" for every controller
			// whatever its state.
			stts.setCMNC_STTS((isRun && obj.getNetState() == 2) ? "1" : "0");
			stts.setUPDT_DT(updtDt);
			list.add(stts);
		}
		// With no controllers loaded nothing is queued.
		if (list.size() > 0) {
			AppUtils.getBean(DbmsJobProcess.class).add(new DbmsJobData(DbmsJobType.DATA_TYPE_CTLR_STTS_LIST, true, list));
		}
	}
}
