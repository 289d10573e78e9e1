package com.torvaren.app.xnetudp.service;

import com.torvaren.app.config.AppUtils;
import com.torvaren.app.process.DbmsJobData;
import com.torvaren.app.process.DbmsJobProcess;
import com.torvaren.app.process.DbmsJobType;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voDsrcCtlrCntl;
import com.torvaren.app.xnetudp.protocol.CENTER_DSRC_RES_CONTROL;
import com.torvaren.app.xnetudp.thread.CenterCommClientSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("centerCommResponseService")
public class CenterCommResponseService {
	private final static Logger log = LoggerFactory.getLogger(CenterCommResponseService.class);
	
	/**
	 * 응답 및 응답이력 생성.
	 *    이력 저장은 DBMS 작업 큐에 넣어 처리.
	 * 응답 data 생성.
	 *    설정 파라미터 작성.
	 * 응답 전송.
	 *    요청지 주소로 전송.
	 * @param obj - 제어대상
	 * @param ctlrCntl - 제어이력
	 * @param result - 결과
	 * @return 항상 0
	 */
	public int response(voDsrcCtlr obj, voDsrcCtlrCntl ctlrCntl, byte result) {
		// Widening the byte sign-extends it, so a result of (byte) 0xFF is stored as "-1".
		int rspsType = result;
		ctlrCntl.setRSPS_TYPE(String.valueOf(rspsType));
		DbmsJobProcess dbmsJobProcess = AppUtils.getBean(DbmsJobProcess.class);
		// The history is queued before the reply is sent, so it is recorded whatever the send
		// outcome.
		dbmsJobProcess.add(new DbmsJobData(DbmsJobType.DATA_TYPE_CNTL_LOG, false, ctlrCntl));
		
		CENTER_DSRC_RES_CONTROL res = new CENTER_DSRC_RES_CONTROL(ctlrCntl.getReq().getMsgSeq());
		res.setMsgSeq(ctlrCntl.getReq().getMsgSeq());
		// The controller number is held as a string and parsed back here; a non-decimal value
		// throws NumberFormatException.
		res.setCtlrNmbr(Integer.valueOf(ctlrCntl.getReq().getCtlrNmbr()));
		res.setReqSeq(ctlrCntl.getReq().getReqSeq());
		res.setResCode(result);
		
		CenterCommClientSender response = AppUtils.getBean(CenterCommClientSender.class);
		// The reply goes to the address and port the request came from, as kept in the control
		// history.
		response.run(ctlrCntl.getReqIpAddress(), ctlrCntl.getReqPort(), res.getBuffer());
		
		return 0;
	}
}
