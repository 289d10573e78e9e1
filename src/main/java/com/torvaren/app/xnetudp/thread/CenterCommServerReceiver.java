/*
 * Handles center communication packets asynchronously and turns a DSRC control request into a
 * device command for one roadside controller. A control request's body is decoded into
 * CENTER_DSRC_REQ_CONTROL and copied into a voDsrcCtlrCntl record together with the sender's
 * address. The controller is then looked up in AppRepository, and its connection state and the
 * requested codes are checked. If all checks pass, the command goes through ControlDeviceService.
 * Once a request is decoded, every outcome sends a reply through CenterCommResponseService with
 * error flag 0 for success or 1 for failure.
 */
package com.torvaren.app.xnetudp.thread;

import com.belvario.asn1dsrc.enums.eControlCommand;
import com.belvario.asn1dsrc.enums.eControlDeviceId;
import com.torvaren.app.config.AppUtils;
import com.torvaren.app.repository.AppRepository;
import com.torvaren.app.service.UnitSystService;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voDsrcCtlrCntl;
import com.torvaren.app.vo.voUnitSyst;
import com.torvaren.app.xnettcp.process.service.ControlDeviceService;
import com.torvaren.app.xnetudp.protocol.CENTER_COMM_MESSAGE;
import com.torvaren.app.xnetudp.protocol.CENTER_DSRC_REQ_CONTROL;
import com.torvaren.app.xnetudp.service.CenterCommResponseService;
import com.torvaren.utils.SysUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Slf4j
@Service("centerCommServerReceiver")
public class CenterCommServerReceiver extends AbstractCenterCommServerReceiver {

	/**
	 * Runs on the executor named centerCommExecutor, so the caller's thread returns at once and
	 * gets no result or exception back.
	 */
	@Async("centerCommExecutor")
	public void run(CENTER_COMM_MESSAGE data) {

		// A null packet, or one whose receiver id is not 6, is only logged; no reply is sent
		// because no request has been decoded yet.
		if(data == null) {
			log.error("CenterCommServerReceiver: RECV Data Packet NULL");
			return;
		}
		
		if (data.getRecvId() != 6) {
			log.error("CenterCommServerReceiver: UDP RECV UNKNOWN SERVER ID: {}", data.getRecvId());
			return;
		}

		String reqIpAddr = data.getSenderIp();
		int reqPort = 4603;

		/*	CENTER_COMM 포트 번호 획득	*/
		UnitSystService unitSystService = AppUtils.getBean(UnitSystService.class);
		ConcurrentHashMap<String, voUnitSyst> unitSystMap = unitSystService.getUnitSystMap();
		for(Map.Entry<String, voUnitSyst> e : unitSystMap.entrySet()) {
			if(reqIpAddr.equals(e.getValue().getSYST_IP_1())) {
				reqPort = e.getValue().getPRGM_PORT();
				break;
			}
		}

		// Only opcode 96 is handled here; any other opcode is logged and gets no reply.
		byte opCode = data.getOpCode();
		if (opCode == 96) {
			CENTER_DSRC_REQ_CONTROL req = new CENTER_DSRC_REQ_CONTROL(data.getBody());
			// The sequence number comes from the message envelope rather than the body and is
			// stored on the request that cntl carries to the response service.
			req.setMsgSeq(data.getMsgSeq());
			
			log.info("DSRC REQ CONTROL: [{}] [{},{},{},{}], {}", req.getCtlrNmbr(), req.getOperId(), req.getCmdTime(), req.getDeviceType(), req.getControlType(), Thread.currentThread().getName());
			
			int devcType = req.getDeviceType();
			int cntlType = req.getControlType();

			voDsrcCtlrCntl cntl = new voDsrcCtlrCntl();
			cntl.setReq(req);
			// The reply target is the packet's sender socket address and port.
			cntl.setReqIpAddress(data.getSender().getAddress().getHostAddress());
			cntl.setReqPort(data.getSender().getPort());
			cntl.setID(req.getCtlrNmbr());
			cntl.setCNTL_DT(SysUtils.getSysTime());
			cntl.setDEVC_TYPE(String.valueOf(devcType));
			cntl.setCNTL_TYPE(String.valueOf(cntlType));

			// Looks up the controller by its number; an unknown number gets error 1 with a null
			// controller.
			voDsrcCtlr dsrcCtlr = AppRepository.getInstance().getCtlrMap().get(req.getCtlrNmbr());
			if(dsrcCtlr == null) {
				log.info("DSRC REQ CONTROL Unknown DSRC ID: [{}] [{},{},{},{}]", req.getCtlrNmbr(), req.getOperId(), req.getCmdTime(), req.getDeviceType(), req.getControlType());
				responseOperator(null, cntl, (byte) 1);
				return;
			} 
			
			// A command can be sent only when the controller has a channel and a net state of
			// exactly 2; otherwise the reply carries error 1.
			if( dsrcCtlr.getChannel() == null || dsrcCtlr.getNetState() != 2) {
				log.error("DSRC REQ CONTROL Not Connect: [{}] [{},{},{},{}]", req.getCtlrNmbr(), req.getOperId(), req.getCmdTime(), req.getDeviceType(), req.getControlType());
				responseOperator(dsrcCtlr, cntl, (byte) 1);
				return;
			} 
			
			
			
			eControlDeviceId controlDeviceId = eControlDeviceId.getByValue(devcType);
			eControlCommand commandType = eControlCommand.getByValue(cntlType);
			
			// A null from either enum lookup counts as an invalid device or command code and is
			// answered with error 1.
			if( controlDeviceId == null || commandType == null) {
				log.error("DSRC REQ CONTROL Value Error: [{}] [{},{},{},{}]", req.getCtlrNmbr(), req.getOperId(), req.getCmdTime(), req.getDeviceType(), req.getControlType());
				responseOperator(dsrcCtlr, cntl, (byte) 1);
				return;
			} 
			
			log.warn("{}, {}, controlDeviceId: {}, commandType: {}", dsrcCtlr.getID(), dsrcCtlr.getRSE_ID(), controlDeviceId.toString(), commandType.toString());
			// The boolean result alone selects the reply: true gives flag 0, false gives flag 1,
			// even for a connected controller with valid codes.
			boolean res = ControlDeviceService.getInstance().requestSubscriptionDeviceCommand(true, dsrcCtlr, dsrcCtlr.getChannel(), controlDeviceId.getValue(), commandType.getValue());
			
			if (res) {
				log.info("DSRC REQ CONTROL SEND OK: [{}] [{},{},{},{}]", req.getCtlrNmbr(), req.getOperId(), req.getCmdTime(), req.getDeviceType(), req.getControlType());
				responseOperator(dsrcCtlr, cntl, (byte) 0);
			} else {
				log.error("DSRC REQ CONTROL SEND Error: [{}] [{},{},{},{}]", req.getCtlrNmbr(), req.getOperId(), req.getCmdTime(), req.getDeviceType(), req.getControlType());
				responseOperator(dsrcCtlr, cntl, (byte) 1);
			}
			

		} else {
			log.error("UDP RECV UNKNOWN MESSAGE: {}", opCode);
		}
	}

	/**
	 * <pre>
	 * Center Communication 서버로 응답
	 * </pre>
	 * 
	 * @param obj
	 * @param cntl
	 * @param error
	 * @return
	 */
	private int responseOperator(voDsrcCtlr obj, voDsrcCtlrCntl cntl, byte error) {

		// UDP 응답 전송
		CenterCommResponseService responseService = AppUtils.getBean(CenterCommResponseService.class);
		// Returns the response service's int result; run ignores it.
		return responseService.response(obj, cntl, error);
	}
	
}
