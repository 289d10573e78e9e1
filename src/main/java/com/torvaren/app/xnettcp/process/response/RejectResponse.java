/*
 * Handles a Reject PDU received from a connected controller. A login reject closes the channel. A
 * subscription or publication reject drops the registered command keyed by the rejected packet
 * number. If a user command waits under that same number, it is removed and reported through
 * CenterCommResponseService.
 */
package com.torvaren.app.xnettcp.process.response;

import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.PDUs;
import com.belvario.asn1dsrc.dsrc.Reject;
import com.belvario.asn1dsrc.dsrc.RejectType;
import com.torvaren.app.config.AppUtils;
import com.torvaren.app.process.DbmsJobProcess;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voDsrcCtlrCntl;
import com.torvaren.app.xnettcp.handler.DsrcAsn1ServerIdleStateHandler;
import com.torvaren.app.xnetudp.service.CenterCommResponseService;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RejectResponse implements DsrcAsn1Response {
	
    private final static Logger log = LoggerFactory.getLogger(RejectResponse.class);
    
    private voDsrcCtlr obj;
    private ChannelHandlerContext ctx;
    private C2CAuthenticatedMessage c2c;
    
	private DbmsJobProcess dbmsJobProcess;
    
    /**
     * Captures the controller state, the channel context and the decoded message; response() reads
     * them later.
     */
    public RejectResponse(voDsrcCtlr obj, ChannelHandlerContext ctx, C2CAuthenticatedMessage c2c) {
    	this.obj = obj;
    	this.ctx = ctx;
    	this.c2c = c2c;
		this.dbmsJobProcess = AppUtils.getBean(DbmsJobProcess.class);
    }
    
    @Override
    public boolean response() {
    	String ipAddress = NettyUtils.getRemoteIpAddress(ctx.channel());
    	log.info("RejectResponse.response: {}", ipAddress);
    	
    	PDUs pdus = c2c.getPdu();
    	Reject reject = pdus.getReject();
    	// This is the only path that returns false: the PDU held no Reject choice.
    	if(reject == null) {
    		log.error("RejectResponse.response: {}, reject data null", ipAddress);
    		return false;
    	}
    	
    	// The data packet number only feeds the log lines; the rejected packet number is the key
    	// used against the controller's command tables.
    	long dataPacketNmbr = c2c.getDatexDataPacketNumber().value.longValue();
    	int rejectPacketNmbr = reject.getDatexRejectPacketNbr().value.intValue();
    	RejectType rejectType = reject.getDatexRejectType();
    	
    	voDsrcCtlrCntl command = null;
    	int rejectCode = 0;
    	// The three codes are tested in order: login, subscription, publication. Only the first
    	// one present is handled. If none is set, no table is touched and the method still returns
    	// true.
    	if(rejectType.getDatexRejectLoginCd() != null) {
    		rejectCode = rejectType.getDatexRejectLoginCd().value.intValue();
    		log.error("RejectResponse.response: {}. RejectLoginCd: dataPacketNmbr: {}, rejectPacketNmbr: {}, rejectCode: {}", ipAddress, dataPacketNmbr, rejectPacketNmbr, rejectCode);
    		
    		// 접속 연결 오류 종료.
    		DsrcAsn1ServerIdleStateHandler.disconnectChannel(obj, ctx.channel());
    	}
    	else if(rejectType.getDatexRejectSubscriptionCd() != null) {
    		rejectCode = rejectType.getDatexRejectSubscriptionCd().value.intValue();
    		log.error("RejectResponse.response: {}. RejectSubscription: dataPacketNmbr: {}, rejectPacketNmbr: {}, rejectCode: {}", ipAddress, dataPacketNmbr, rejectPacketNmbr, rejectCode);
    		
        	// Drops the registered command for the rejected packet before the user-command lookup
        	// below; both tables are keyed by the same packet number.
        	obj.removeRegisteredCommands(rejectPacketNmbr, true);
        	
    		// Only the subscription and publication branches can set command. A login reject
    		// therefore never produces a center response.
    		command = obj.getUserCommands(rejectPacketNmbr);
    	}
    	else if(rejectType.getDatexRejectPublicationCd() != null) {
    		rejectCode = rejectType.getDatexRejectPublicationCd().value.intValue();
    		log.error("RejectResponse.response: {}. RejectPublication: dataPacketNmbr: {}, rejectPacketNmbr: {}, rejectCode: {}", ipAddress, dataPacketNmbr, rejectPacketNmbr, rejectCode);
    		
        	obj.removeRegisteredCommands(rejectPacketNmbr, true);
        	
    		command = obj.getUserCommands(rejectPacketNmbr);
    	}
    	
    	// The command is fetched before removeUserCommands runs, so it is still available to pass
    	// to the center response after its table entry is gone.
    	if(command != null) {
    		log.error("RejectResponse.response: {}. Reject User Command: dataPacketNmbr: {}, rejectPacketNmbr: {}, rejectCode: {}", ipAddress, dataPacketNmbr, rejectPacketNmbr, rejectCode);
    		
        	obj.removeUserCommands(rejectPacketNmbr);
        	
        	CenterCommResponseService responseService = AppUtils.getBean(CenterCommResponseService.class);
        	// Forwards the rejected user command to the center with the status byte 0x01.
        	responseService.response(obj, command, (byte) 0x01);
    	}
    	
    	// Returns true whether or not a branch matched or a user command was found.
    	return true;
    }
}
