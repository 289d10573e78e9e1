package com.torvaren.app.service;

import com.torvaren.app.config.AppUtils;
import com.torvaren.app.mapper.DsrcSectMapper;
import com.torvaren.app.mapper.ObuGatherMapper;
import com.torvaren.app.vo.voDsrcSectPass;
import com.torvaren.app.vo.voDsrcSectTraf;
import com.torvaren.app.vo.voOBUGatherInfo;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Writes the OBU reports and the section traffic that the DBMS job queue hands over. Each list is
 * written in one transaction and emptied afterwards, like MultimediaService's history list.
 */
@Service("obuGatherService")
@Transactional(rollbackFor = {Exception.class})
public class ObuGatherService {
	private static final Logger log = LoggerFactory.getLogger(ObuGatherService.class);
	private ObuGatherMapper obuGatherMapper;
	private DsrcSectMapper dsrcSectMapper;

	@PostConstruct
	private void init() {
		this.obuGatherMapper = AppUtils.getBean(ObuGatherMapper.class);
		this.dsrcSectMapper = AppUtils.getBean(DsrcSectMapper.class);
	}

	/**
	 * The OBU reports need no master of their own; the count of sections they feed is logged.
	 */
	public void loadMaster() {
		try {
			log.info("ObuGatherService.loadMaster: sections {} EA.", dsrcSectMapper.selectCount());
		} catch (Exception e) {
			log.error("ObuGatherService.loadMaster: Exception: {}", e.toString());
		}
	}

	/**
	 * A history row for each report and the OBU's present row.
	 */
	public int insertOBUGatherInfoHs(List<voOBUGatherInfo> list) {
		for (voOBUGatherInfo vo : list) {
			obuGatherMapper.insertOBUGatherInfoHs(vo);
			obuGatherMapper.updateOBUGatherInfoPnst(vo);
		}
		int jobCnt = list.size();
		list.clear();
		return jobCnt;
	}

	public int insertDsrcSectTraf(List<voDsrcSectTraf> list) {
		for (voDsrcSectTraf vo : list) {
			dsrcSectMapper.insertRseSectTrafHs(vo);
		}
		int jobCnt = list.size();
		list.clear();
		return jobCnt;
	}

	public int insertDsrcSectPassHs(List<voDsrcSectPass> list) {
		for (voDsrcSectPass vo : list) {
			dsrcSectMapper.insertRseSectPassHs(vo);
		}
		int jobCnt = list.size();
		list.clear();
		return jobCnt;
	}
}
