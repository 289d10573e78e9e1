package com.torvaren.app.xnettcp.process.response;

import com.belvario.asn1dsrc.dsrc.Accept;
import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.PDUs;
import com.torvaren.app.config.AppUtils;
import com.torvaren.app.process.DbmsJobProcess;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voDsrcCtlrCntl;
import com.torvaren.app.xnetudp.service.CenterCommResponseService;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//RECEIVE_PUBLICATION 이나 SINGLESUBSCRIPTION의 결과
public class AcceptResponse implements DsrcAsn1Response {
	private static final Logger log = LoggerFactory.getLogger(AcceptResponse.class);
	
	private voDsrcCtlr obj;
	private ChannelHandlerContext ctx;
	private C2CAuthenticatedMessage c2c;
	private DbmsJobProcess dbmsJobProcess;
	
	public AcceptResponse(voDsrcCtlr obj, ChannelHandlerContext ctx, C2CAuthenticatedMessage c2c) {
		this.obj = obj;
		this.ctx = ctx;
		this.c2c = c2c;
		this.dbmsJobProcess = AppUtils.getBean(DbmsJobProcess.class);
	}

	@Override
	public boolean response() {
		String ipAddress = NettyUtils.getRemoteIpAddress(ctx.channel());
		log.debug("AcceptResponse.response: {}", ipAddress);

		//패킷 정보 구조체
		PDUs 				pdus = c2c.getPdu();
		
		//ACCEPT 정보가 올바르지 않은 경우 에러
		Accept accept = pdus.getAccept();
		if (accept == null) {
			log.error("AcceptResponse.response: {}, accept data null", ipAddress);
			return false;
		}
		
		voDsrcCtlrCntl command = null;
		
		long 	dataPacketNmbr = c2c.getDatexDataPacketNumber().value.longValue();			//컨트롤러에서 보내온 패킷 번호
		// Key into the controller's registered and user command tables. intValue() keeps only the
		// low 32 bits of the value.
		int		acceptPacketNmbr = accept.getDatexAcceptPacketNbr().value.intValue(); 		//유저에서 할당한 데이터 패킷 번호
		Accept.DatexAcceptType  acceptType = accept.getDatexAcceptType();		//응답의 구분 타입(로그인, 서브스크립션, ...)
		
		// Checked in this order: login, single subscription, publication, registered subscription.
		// The first set choice wins. Login, registered subscription and any other kind leave
		// command null, so no reply is sent.
		if (acceptType.getLogIn() != null) {									//LOGIN 응답은 로그만 남긴다.
			log.info("AcceptResponse.response: {}. Login: {} {}", ipAddress, dataPacketNmbr, acceptPacketNmbr);
		}
		else if (acceptType.getSingleSubscription() != null) {					//단일 응답 등록 확인(즉시성 User Command)
			//사용자로 부터 등록된 Command를 Response로 돌려 보낸다.
			//단일 조회 등록건 삭제 
			obj.removeRegisteredCommands(acceptPacketNmbr, true);
			// Read after the registered entry for the same number has been removed.
			command = obj.getUserCommands(acceptPacketNmbr);
			
			log.info("AcceptResponse.response: {}. SingleSubscription: {} {}", ipAddress, dataPacketNmbr, acceptPacketNmbr);
		}
		else if (acceptType.getPublication() != null) {							//populate지만 이걸로 넘어옴(상태 전송)(현장 단말기)
			//한번 정보를 지우고, 검색한 정보에 Command가 있다면 해당 정보를 보내준다.
			obj.removeRegisteredCommands(acceptPacketNmbr, true);
			command = obj.getUserCommands(acceptPacketNmbr);
			
			log.info("AcceptResponse.response: {}. Publication: {} {}", ipAddress, dataPacketNmbr, acceptPacketNmbr);
		}
		else if (acceptType.getRegisteredSubscription() != null) {				//다중요청(RFID, populate)
			//보내온 Accept 응답 번호를 기준으로 등록되어 있는 정보를 삭제한다.
			obj.removeRegisteredCommands(acceptPacketNmbr, true);
			
			log.info("AcceptResponse.response: {}. RegisteredSubscription: {} {}", ipAddress, dataPacketNmbr, acceptPacketNmbr);
		}
		
		//컨트롤러에 대한 응답 처리
		if (command != null) {
			//등록된 명령이 있기 때문에 삭제한다.
			log.info("AcceptResponse.response: {}. Accept User Command: {} {}", ipAddress, dataPacketNmbr, acceptPacketNmbr);
			// Dropped from the user command table before the reply goes back to the requester.
			obj.removeUserCommands(acceptPacketNmbr);
			//Response Data Sender에 대한 응답을 돌려준다.
			CenterCommResponseService responseService = AppUtils.getBean(CenterCommResponseService.class);
			responseService.response(obj, command, (byte) 0); 
		}
		return true;
	}
}
