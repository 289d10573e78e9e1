/*
 * Keeps in-memory caches of offer sections and their traffic rows, read through the multimedia
 * mapper, and attaches each section to its controller in the shared repository. The init hook must
 * run before loadMaster, because it fetches the mapper and creates the maps and list that the load
 * methods clear and fill. loadMaster refreshes section info first and traffic second.
 * insertDsrcOffrInfrHs writes history rows one at a time and empties the list it is given.
 */
package com.torvaren.app.service;

import com.torvaren.app.config.AppUtils;
import com.torvaren.app.mapper.MultimediaMapper;
import com.torvaren.app.repository.AppRepository;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voDsrcOffrInfrHs;
import com.torvaren.app.vo.voDsrcOffrSect;
import com.torvaren.app.vo.voDsrcOffrSectTraf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("multimediaService")
@Transactional(rollbackFor = {Exception.class})
public class MultimediaService {
	private static final Logger	log = LoggerFactory.getLogger(MultimediaService.class);
	private MultimediaMapper multimediaMapper;
	private ConcurrentHashMap<String, voDsrcOffrSect> offrSectInfoMap = null;
	private ConcurrentHashMap<String, voDsrcOffrSectTraf> offrSectTrafMap = null;
	private List<voDsrcOffrInfrHs> offrInfrHsList = null;

	@PostConstruct
	private void init() {
		log.info("MultimediaService.init: Start.");
		// The mapper is taken from the application context here, so every later call depends on
		// this hook having run.
		this.multimediaMapper = AppUtils.getBean(MultimediaMapper.class);
		this.offrSectInfoMap = new ConcurrentHashMap<>();
		this.offrSectTrafMap = new ConcurrentHashMap<>();
		this.offrInfrHsList = Collections.synchronizedList(new ArrayList<voDsrcOffrInfrHs>());
		log.info("MultimediaService.init: ..End.");
	}
	// Neither loader throws, so a failed section load still lets the traffic load run.
	public void loadMaster() {
        loadOffrSectInfo();
        loadOffrSectTraf();
	}
	
	private boolean loadOffrSectInfo() {
		try {
			List<voDsrcOffrSect> list = multimediaMapper.selectDsrcOffrSectInfo();
			// Detaches every controller's sections before reloading, so sections the query no longer
			// returns do not stay attached; a failed query keeps them.
			for (Map.Entry<String, voDsrcCtlr> obj : AppRepository.getInstance().getCtlrMap().entrySet()) {
				obj.getValue().getOffrSectMap().clear();
				offrInfrHsList.clear();
			}
			// Cleared only after the query returned, so a failed query leaves the previous cache
			// in place.
			offrSectInfoMap.clear();
			for (voDsrcOffrSect vo : list) {
				// If two rows share an OFFR_SECT_ID, the later one replaces the earlier.
				offrSectInfoMap.put(vo.getOFFR_SECT_ID(), vo);
				voDsrcCtlr obj = AppRepository.getInstance().getCtlrMap().get(vo.getID());
				// A section whose controller is unknown stays in the cache but is attached to no
				// controller.
				if(obj == null) {
					log.error("loadOffrSectInfo, DSRC Not Found: {}", vo.getID());
					continue;
				}
				obj.getOffrSectMap().put(vo.getOFFR_SECT_ID(), vo);
			}
		} catch (Exception e){
			log.error("loadOffrSectInfo Error: {}", e);
		}
		log.info("loadOffrSectInfo: {} EA.", this.offrSectInfoMap.size());
		// Returns true even when the load failed and the error was only logged.
		return true;
	}
	private boolean loadOffrSectTraf() {
		try {
			List<voDsrcOffrSectTraf> list = multimediaMapper.selectDsrcOffrSectTraf();
			// As with sections, the cache is emptied only after a successful query.
			offrSectTrafMap.clear();
			for (voDsrcOffrSectTraf vo : list) {
				offrSectTrafMap.put(vo.getOFFR_SECT_ID(), vo);
			}
		} catch (Exception e){
			log.error("loadOffrSectTraf Error: {}", e);
		}
		log.info("loadOffrSectTraf: {} EA.", this.offrSectTrafMap.size());
		return true;
	}
	public int insertDsrcOffrInfrHs(List<voDsrcOffrInfrHs> list) {
		for(voDsrcOffrInfrHs vo : list) {
			multimediaMapper.insertDsrcOffrInfrHs(vo);
		}
		// The count is read before clearing, so three rows return 3; an empty list returns 0.
		int jobCnt = list.size();
		// Empties the caller's list, so it must be mutable. If an insert throws, this line is
		// never reached and the list keeps its rows.
		list.clear();
		return jobCnt;
	}
}
