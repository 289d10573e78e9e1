/*
 * Turns a batch of OBU gather reports from one controller into log rows and pass records. Each
 * report's OBU ID and generation time are recorded as a start pass in every section that begins at
 * this controller. They also close or open an end pass in every section that ends there, in a pass
 * map shared through DsrcSectService. The collected log rows are then queued as one database job.
 */
package com.torvaren.app.xnettcp.process.service;

import com.belvario.asn1dsrc.dsrc.OBUGatherInfo;
import com.torvaren.app.config.AppUtils;
import com.torvaren.app.process.DbmsJobData;
import com.torvaren.app.process.DbmsJobProcess;
import com.torvaren.app.process.DbmsJobType;
import com.torvaren.app.repository.AppRepository;
import com.torvaren.app.service.DsrcSectService;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voDsrcObuPassInfo;
import com.torvaren.app.vo.voOBUGatherInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OBUGatherInfoService {

	private static final Logger log = LoggerFactory.getLogger(OBUGatherInfoService.class);
	
	private DsrcSectService dsrcSectService; 
	/**
	 * Set while the instance is created, at field initialisation time, before the constructor body
	 * runs.
	 */
	private DbmsJobProcess dbmsJobProcess = AppUtils.getBean(DbmsJobProcess.class);
	
	private static volatile OBUGatherInfoService _instance = null;
	public static OBUGatherInfoService getInstance(){
		if ( _instance == null ) {
			synchronized(OBUGatherInfoService.class){
				if ( _instance == null ) {
					_instance = new OBUGatherInfoService();
				}
			}
		}

		return _instance;
	}

	public OBUGatherInfoService() {
		dsrcSectService = AppUtils.getBean(DsrcSectService.class);
	}

	/**
	 * Processes the reports in list order. A report with no individual ID stops the method with
	 * false, and nothing is queued, including reports already decoded. Any exception ends the
	 * loop, but the rows collected so far are still queued and true is returned.
	 */
	public boolean decoding_OBUGatherInfo(voDsrcCtlr obj,
			List<OBUGatherInfo> list) {
		
		List<voOBUGatherInfo> obuGatherInfos = Collections.synchronizedList(new ArrayList<voOBUGatherInfo>());
		
		log.debug("OBUGatherInfoService.decoding_OBUGatherInfo: {}, {}, {} EA", 
				obj.getID(), obj.getRSE_ID(), list.size());

		OBUGatherInfo obuGatherInfo;
		Iterator<OBUGatherInfo> it = list.iterator();

		String dsrcId = obj.getID();
		try {
			while (it.hasNext()) {
				obuGatherInfo = it.next();

				String individualId = "";
				String manufacturerId = "";

				if (obuGatherInfo.getRseIDNumber().getIndividualid() == null) {
					log.warn("{}, ObuGatherInfo.getIndividualid NULL", obj.getID());
					return false;
				}

				// A missing manufacturer ID is only logged. The report is still processed.
				if (obuGatherInfo.getRseIDNumber().getManufacturerid() == null) {
					log.warn("{}, ObuGatherInfo.getManufacturerid NULL", obj.getID());
				}

				individualId = obuGatherInfo.getRseIDNumber().getIndividualid().toString();
				if (obuGatherInfo.getRseIDNumber().getManufacturerid() != null) manufacturerId = obuGatherInfo.getRseIDNumber().getManufacturerid().toString();

				// A field missing from the report keeps the "0" default.
				String obuType      = "0";
				String vehicleType  = "0";
				String obuIdNumber  = "0";
				String generationDate = "0";
				String generationTime = "0";
				
				if (obuGatherInfo.getObuType() != null) obuType = obuGatherInfo.getObuType().toString();

				if (obuGatherInfo.getVehicleType() != null) vehicleType = obuGatherInfo.getVehicleType().toString();

				if (obuGatherInfo.getObuIdNumber() != null) obuIdNumber = obuGatherInfo.getObuIdNumber().toString();

				if (obuGatherInfo.getGenerationDate() != null) generationDate = obuGatherInfo.getGenerationDate().toString();

				if (obuGatherInfo.getGenerationTime() != null) generationTime = obuGatherInfo.getGenerationTime().toString();

				// Date and time strings are joined directly. With both missing, the result is
				// "00"; with date "D" and time "T", it is "DT".
				String generationTm = generationDate + generationTime;
					
				voOBUGatherInfo voObu = new voOBUGatherInfo(obj.getID(),
										generationTm,
										obuIdNumber, vehicleType, obuType);
				obuGatherInfos.add(voObu);
				log.debug("OBUGatherInfoService.decoding_OBUGatherInfo: {}, {}, {}, {}, voObu: {}",
						obj.getID(), obj.getRSE_ID(), generationDate, generationTime, voObu.toString());

				
				// 차량 통과 정보 저장 (시작 구간 기준)
				Iterator<String> startDsrcSectIds = AppRepository.getInstance().dsrcSectStartMap.get(dsrcId).iterator();
				
				// Locking on the shared pass map keeps the start-section updates for this OBU from
				// interleaving with other code that holds the same lock.
				synchronized (dsrcSectService.getDsrcObuPassMap()) {
					while (startDsrcSectIds.hasNext()) {
						String startDsrcSectId = startDsrcSectIds.next();
						
						if (startDsrcSectId == null || startDsrcSectId.equals(""))	continue;
						
						// A new record is always created, so an earlier start pass for this OBU in
						// that section is replaced and any end time on it is lost.
						voDsrcObuPassInfo obuStartPassInfo = new voDsrcObuPassInfo();
						obuStartPassInfo.setObuId(obuIdNumber);
						obuStartPassInfo.setStartDsrcPassTm(generationTm);
						
						// 기존 시작 구간에 등록 된 차량이여도 덮어씀
						dsrcSectService.getDsrcObuPassMap().computeIfAbsent(startDsrcSectId, k -> new ConcurrentHashMap<String, voDsrcObuPassInfo>()).put(obuIdNumber, obuStartPassInfo);
					}
				}

				// 차량 통과 정보 저장 (종료 구간 기준)
				Iterator<String> endDsrcSectIds = AppRepository.getInstance().dsrcSectEndMap.get(dsrcId).iterator();
				
				synchronized (dsrcSectService.getDsrcObuPassMap()) {
					while (endDsrcSectIds.hasNext()) {
						String endDsrcSectId = endDsrcSectIds.next();
						
						if (endDsrcSectId == null || endDsrcSectId.equals(""))	continue;
						
						Map<String, voDsrcObuPassInfo> passInfo = dsrcSectService.getDsrcObuPassMap().get(endDsrcSectId);
						
						// If the OBU already has a record in this end section, only its end time
						// is set. Otherwise a record with only an end time is stored.
						if (passInfo != null && passInfo.containsKey(obuIdNumber)) {
							passInfo.get(obuIdNumber).setEndDsrcPassTm(generationTm);
						}
						else {
							voDsrcObuPassInfo obuEndPassInfo = new voDsrcObuPassInfo();
							obuEndPassInfo.setObuId(obuIdNumber);
							obuEndPassInfo.setEndDsrcPassTm(generationTm);
							
							dsrcSectService.getDsrcObuPassMap().computeIfAbsent(endDsrcSectId, k -> new ConcurrentHashMap<String, voDsrcObuPassInfo>()).put(obuIdNumber, obuEndPassInfo);
						}
					}
				}
			} // end of while
		} catch (Exception e) {
			log.error("{}", e.toString());
		}
		
		// Empty batches, such as those where the first report failed, produce no database job.
		if(obuGatherInfos.size() > 0 ) {
			dbmsJobProcess.add(new DbmsJobData(DbmsJobType.DATA_TYPE_OBUGATHER_LOG, false, obuGatherInfos));
		}

		return true;
	}
	
	public DsrcSectService getDsrcSectService() {
		return dsrcSectService;
	}
	
	public DbmsJobProcess getDbmsJobProcess() {
		return dbmsJobProcess;
	}
}
