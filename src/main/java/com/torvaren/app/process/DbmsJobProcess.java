/*
 * Dispatches queued database jobs by their numeric type: each job's payload is cast to the value
 * type that code implies, then written through the controller mapper or through the multimedia or
 * OBU-gather service. The two mappers are looked up in postConstruct rather than injected through
 * the constructor, so process depends on that hook having run. Any exception inside a job is
 * logged and not passed on to the caller.
 */
package com.torvaren.app.process;

import com.torvaren.app.config.AppUtils;
import com.torvaren.app.mapper.DsrcCtlrMapper;
import com.torvaren.app.mapper.UnitSystMapper;
import com.torvaren.app.service.MultimediaService;
import com.torvaren.app.service.ObuGatherService;
import com.torvaren.app.vo.voDsrcCtlrCntl;
import com.torvaren.app.vo.voDsrcCtlrLog;
import com.torvaren.app.vo.voDsrcCtlrStts;
import com.torvaren.app.vo.voDsrcOffrInfrHs;
import com.torvaren.app.vo.voDsrcSectPass;
import com.torvaren.app.vo.voDsrcSectTraf;
import com.torvaren.app.vo.voOBUGatherInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("dbmsJobProcess")
public class DbmsJobProcess extends AbstractDbmsJobProcess {
	private static final Logger log = LoggerFactory.getLogger(DbmsJobProcess.class);
	private UnitSystMapper unitSystMapper;
	private DsrcCtlrMapper dsrcCtlrMapper;
	private final ObuGatherService obuGatherService;
	private final MultimediaService multimediaService;
	
	public DbmsJobProcess(ObuGatherService obuGatherService, MultimediaService multimediaService) {
	    this.obuGatherService = obuGatherService;
	    this.multimediaService = multimediaService;
	}
	
	@Override
	protected void postConstruct() {
		// Both mapper fields stay null until this runs; a controller status, log or control job
		// handled earlier would fail inside process and only be logged.
		unitSystMapper = AppUtils.getBean(UnitSystMapper.class);
		dsrcCtlrMapper = AppUtils.getBean(DsrcCtlrMapper.class);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void process(DbmsJobData data) {
		try {
			int type = data.getType();
			switch (type) { 				
			case DbmsJobType.DATA_TYPE_CTLR_STTS_LIST:
				// Every status row is updated, and with the history flag set each is also appended
				// to history, so a list of 3 with the flag makes 6 mapper calls.
				List<voDsrcCtlrStts> ctlrSttsList = (List<voDsrcCtlrStts>) data.getData();
				for(voDsrcCtlrStts vo : ctlrSttsList) {	
					log.debug("CTLR_STTS_LIST: {}", vo.toString());
					dsrcCtlrMapper.updateRseCtlrStts(vo);
					if(data.isHistory()) {
						dsrcCtlrMapper.insertRseCtlrSttsHs(vo);
					}
				}
				// Empties the list that was passed in, so whoever built the job sees it empty
				// afterwards.
				ctlrSttsList.clear();
				break;
								
			case DbmsJobType.DATA_TYPE_CTLR_STTS:
				// Unlike the list case, a single status is never written to history, whatever the
				// flag says.
				voDsrcCtlrStts ctlrStts = (voDsrcCtlrStts) data.getData();
				log.debug("CTLR_STTS: {}", ctlrStts.toString());
				dsrcCtlrMapper.updateRseCtlrStts(ctlrStts);
				break;									
								
			case DbmsJobType.DATA_TYPE_LOG_HS:
				dsrcCtlrMapper.insertRseCtlrLogHs((voDsrcCtlrLog) data.getData());
				break;
								
			case DbmsJobType.DATA_TYPE_CNTL_LOG:
				dsrcCtlrMapper.insertRseCtlrCntlHs((voDsrcCtlrCntl) data.getData());	
				break;
				
			case DbmsJobType.DATA_TYPE_MULTIMEDIA_HS:
				List<voDsrcOffrInfrHs> dsrcOffrInfrHs = (List<voDsrcOffrInfrHs>) data.getData();
				multimediaService.insertDsrcOffrInfrHs(dsrcOffrInfrHs);
				break;
			
			case DbmsJobType.DATA_TYPE_OBUGATHER_LOG:
				List<voOBUGatherInfo> obuGatherInfos = (List<voOBUGatherInfo>) data.getData();
				obuGatherService.insertOBUGatherInfoHs(obuGatherInfos);
				break;
			
			case DbmsJobType.DATA_TYPE_SECT_TRAF_HS:
				List<voDsrcSectTraf> sectTrafInfos = (List<voDsrcSectTraf>) data.getData();
				obuGatherService.insertDsrcSectTraf(sectTrafInfos);
				break;
				
			case DbmsJobType.DATA_TYPE_SECT_PASS_HS:
				List<voDsrcSectPass> sectPassInfos = (List<voDsrcSectPass>) data.getData();
				obuGatherService.insertDsrcSectPassHs(sectPassInfos);
			default:;
			}
				
		} catch (Exception e) {
			// A payload that does not match its type code ends here as a ClassCastException; only
			// its toString is logged, with no stack trace, and the job is not retried.
			log.error("DbmsJobProcess.process: Exception: {}", e.toString());
		}				
	}
}
