/*
 * Handles a login request from a DSRC controller. It checks that the message is a login and closes
 * any channel the controller is already logged in on. It then checks the user name and password
 * against the server configuration and answers with an accept or a reject PDU. The reply is
 * written and awaited before anything else; a failed send turns an accept into a failure, after
 * which the controller is logged out and the channel closed. A history record is queued for the
 * database on every path past the message check. Only an accepted login resets the sequence,
 * stores the login and starts the subscriptions.
 */
package com.torvaren.app.xnettcp.process.response;

import com.beanit.asn1bean.ber.types.BerEnum;
import com.beanit.asn1bean.ber.types.BerInteger;
import com.beanit.asn1bean.ber.types.BerOctetString;
import com.beanit.asn1bean.ber.types.string.BerUTF8String;
import com.belvario.asn1dsrc.dsrc.Accept;
import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.HeaderOptions;
import com.belvario.asn1dsrc.dsrc.Login;
import com.belvario.asn1dsrc.dsrc.PDUs;
import com.belvario.asn1dsrc.dsrc.Reject;
import com.belvario.asn1dsrc.dsrc.RejectType;
import com.belvario.asn1dsrc.enums.eAuthInfo;
import com.belvario.asn1dsrc.enums.ePdusPr;
import com.belvario.asn1dsrc.util.DsrcAsn1Utils;
import com.torvaren.app.config.AppUtils;
import com.torvaren.app.config.ServerConfig;
import com.torvaren.app.process.DbmsJobData;
import com.torvaren.app.process.DbmsJobProcess;
import com.torvaren.app.process.DbmsJobType;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voDsrcCtlrLog;
import com.torvaren.app.xnettcp.handler.DsrcAsn1ServerIdleStateHandler;
import com.torvaren.app.xnettcp.process.service.LoginDeviceService;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginResponse implements DsrcAsn1Response {
	private static final Logger log = LoggerFactory.getLogger(LoginResponse.class);

	private voDsrcCtlr obj;
	private ChannelHandlerContext ctx;
	private C2CAuthenticatedMessage c2c;

	private ServerConfig dsrcServerConfig;
	private DbmsJobProcess dbmsJobProcess;

	public LoginResponse(voDsrcCtlr obj, final ChannelHandlerContext ctx, C2CAuthenticatedMessage c2c) {
		this.obj = obj;
		this.ctx = ctx;
		this.c2c = c2c;

		dsrcServerConfig = AppUtils.getBean(ServerConfig.class);
		dbmsJobProcess = AppUtils.getBean(DbmsJobProcess.class);
	}

	@Override
	public boolean response() {
		String ipAddress = NettyUtils.getRemoteIpAddress(ctx.channel());
		log.info("LoginResponse.response: {}", ipAddress);

		PDUs pdu = c2c.getPdu();
		// Only the first byte of the authentication info text is read as the command code.
		eAuthInfo cmd = eAuthInfo.getByValue(c2c.getDatexAuthenticationInfoText().value[0]);
		ePdusPr pduCh = DsrcAsn1Utils.getPduChoice(pdu);

		// An unrecognised command or PDU choice returns false before any reply is built, so
		// nothing is sent and nothing is logged to the database.
		if (cmd == null || pduCh == null) {
			log.error("LoginResponse.response: {}. AuthInfo: {}, PDUs: {}", ipAddress, cmd, pduCh);
			return false;
		} else if (cmd != eAuthInfo.AI_Login || pduCh != ePdusPr.PDUs_PR_login) {
			log.error("LoginResponse.response: {}. LOGIN WAIT, Miss Matched Login Message. will be closed.", ipAddress);
			return false;
		}

		boolean real_accept = false;
		int LOG_TYPE = voDsrcCtlrLog.LOG_TYPE_OTHER;
		Login login = pdu.getLogin();

		PDUs pdus = new PDUs();
		byte[] acks = new byte[1];
		
		// 현재 Login 되어 있고 연결 문제가 없는 경우 
		// Login Conncection 문제 : 해당 Channel을 먼저 종료 시킨다.
		if (obj.getNetState() > 1 && obj.getChannel() != null) {
			log.warn("LoginResponse.response: {}. already login. older channel will be closed.", ipAddress);
			obj.setDupLogin(true);
			obj.setDupChannel(obj.getChannel());
			
			// 연결 종료
			DsrcAsn1ServerIdleStateHandler.disconnectChannel(obj, obj.getDupChannel());
		}

		// heartbeat 시간을 30 ~ 120 초 범위로 제한
		int hb = login.getDatexLoginHeartbeatDurationMaxQty().value.intValue();
		if (hb == 0 || hb > 120) {
			hb = 120;
		}

		if (hb < 30) {
			hb = 30;
		}
		
		// Login Packet 정상 여부 확인
		LOG_TYPE = checkValidLoginInfo(ipAddress, login);
		
		if (LOG_TYPE == voDsrcCtlrLog.LOG_TYPE_LOGIN) {
			real_accept = true;
			
			// accept (aI_Accept)
			acks[0] = (byte) eAuthInfo.AI_Accept.getValue();

			Accept acpt = new Accept();
			Accept.DatexAcceptType acptType = new Accept.DatexAcceptType();

			// The accept echoes the first component of the encoding rules object identifier that
			// the peer sent.
			acptType.setLogIn(login.getDatexLoginEncodingRulesId().getBerObjectIdentifier().get(0));

			// The request's packet number is echoed so the peer can match this accept to its
			// login.
			acpt.setDatexAcceptPacketNbr(c2c.getDatexDataPacketNumber());
			acpt.setDatexAcceptType(acptType);

			pdus.setAccept(acpt);
		}

		// The record is filled now, but its LOG_TYPE may be overwritten below after a failed send
		// or a duplicate login.
		voDsrcCtlrLog voLog = new voDsrcCtlrLog();
		voLog.setID(obj.getID());
		voLog.setLOG_ADDRESS(ipAddress);
		voLog.setLoginInfo(c2c);
		voLog.setLOG_ID(new String(login.getDatexLoginUserNameTxt().value));
		voLog.setLOG_TYPE(Integer.toString(LOG_TYPE));

		obj.setLOG_ID(voLog.getLOG_ID());

		if (real_accept) {
			// Accept 시
			// DSRC : Header Options 설정
			HeaderOptions loginHdr = DsrcAsn1Utils.getHeaderOptions(new BerUTF8String("DSRC Main Control Unit"), // sender 
					new BerUTF8String("DSRC Main Control Unit"), // senderAlias
					new BerUTF8String("DSRC Center Unit"), // Dest 
					new BerUTF8String("DSRC Center Unit")); // destAlias
			// Login Device 설정
			obj.channelLogin(ctx.channel(), loginHdr, login);
			
		} else {
			// reject (aI_Reject)
			acks[0] = (byte) eAuthInfo.AI_Reject.getValue();

			Reject rjt = new Reject();
			RejectType rjtType = new RejectType();
			// The reject always carries login reject code 0, whatever the reason for rejecting.
			rjtType.setDatexRejectLoginCd(new BerEnum(0));

			rjt.setDatexRejectPacketNbr(c2c.getDatexDataPacketNumber());

			rjt.setDatexRejectType(rjtType);

			// Clearing accept keeps reject as the only PDU choice set on this path.
			pdus.setAccept(null);
			pdus.setReject(rjt);
			
			log.error("LoginResponse.response: {}. Login Reject: {}, **** Pdus: {}", ipAddress, rjt.toString(), pdus.toString());
		}

		// response
		// DSRC : Header Options
		HeaderOptions hdrOpts = DsrcAsn1Utils.getHeaderOptions(new BerUTF8String("DSRC Center Unit"), // sender 
				new BerUTF8String("DSRC Center Unit"), // senderAlias
				new BerUTF8String("DSRC Main Control Unit"), // Dest 
				new BerUTF8String("DSRC Main Control Unit")); // destAlias

		// C2C 생성 
		C2CAuthenticatedMessage resC2c = new C2CAuthenticatedMessage();

		resC2c.setDatexAuthenticationInfoText(new BerOctetString(acks)); 
		// The reply takes the next value of the controller's sequence, before the reset that
		// follows an accepted login.
		resC2c.setDatexDataPacketNumber(new BerInteger(obj.getSeq().nextValue())); 
		resC2c.setDatexDataPacketPriorityNumber(new BerInteger(1)); 
		resC2c.setOptions(hdrOpts);
		resC2c.setPdu(pdus);

		ChannelFuture f = ctx.channel().writeAndFlush(resC2c);
		// The write is awaited, so the send result is known before deciding whether to keep the
		// connection.
		f.awaitUninterruptibly();
		// A failed send downgrades even an accepted login, so the peer never stays connected
		// without having received its reply.
		if (!f.isDone() || !f.isSuccess()) {
			log.error("LoginResponse.response: {}. Login Result, packet send Failed.", ipAddress);
			real_accept = false;
		} else {
			log.info("LoginResponse.response: {}. Login Result, packet send OK.", ipAddress);
		}

		if (real_accept == false) {
			log.error("LoginResponse.response: {}, Remote: {}. Login Reject. tcp channel will be closed.", ipAddress, ipAddress);

			// Failed logins are recorded as LOG_TYPE_OTHER, which also replaces LOG_TYPE_LOGIN
			// when only the send failed.
			voLog.setLOG_TYPE(Integer.toString(voDsrcCtlrLog.LOG_TYPE_OTHER));
			
			// login 실패인 경우 연결 해제
			obj.channelLogout();
			ctx.channel().disconnect();
			ctx.channel().close();
		}
		
		// This runs after the failure branch, so a duplicate login is recorded as
		// LOG_TYPE_DUP_LOGIN even when the new login was rejected.
		if (obj.isDupLogin()) {
			voLog.setLOG_TYPE(Integer.toString(voDsrcCtlrLog.LOG_TYPE_DUP_LOGIN)); 
		}
		
		// Database 저장 작업 등록
		dbmsJobProcess.add(new DbmsJobData(DbmsJobType.DATA_TYPE_LOG_HS, false, voLog));

		if (real_accept) {
			obj.getSeq().resetValue(); // Sequence No

			obj.setLogin(login);

			// Subscription
			log.info("LoginResponse.response: {}, Request Subscriptions", ipAddress);
			// Each flag is true only when its config value is exactly the lowercase string true;
			// for example, True or TRUE disables it.
			LoginDeviceService.getInstance().initLoginDevice(obj, ctx.channel()
					, dsrcServerConfig.getPublicationNonCryptObu().equals("true")
					, dsrcServerConfig.getSubscriptionStatus().equals("true")
					, dsrcServerConfig.getSubscriptionTraffic().equals("true")
					, dsrcServerConfig.getSubscriptionStatusCycle()
					, dsrcServerConfig.getPublicationAntenna());
		}

		// True only when the credentials matched and the reply was sent successfully.
		return real_accept;
	}
	
	
	/**
	 * Logs the fields of the Login packet; the login is accepted only with the configured user name
	 * and password.
	 * @param ipAddress
	 * @param login
	 */
	private int checkValidLoginInfo(String ipAddress, Login login) {
		// The login is accepted by default and downgraded only on a credential mismatch.
		int ret = voDsrcCtlrLog.LOG_TYPE_LOGIN;
		
		// 각 항목별 처리 예정 
		// login.getDatexSenderTxt() : End Application Message Sender
		// login.getDatexDestinationTxt() : End Application Message Destination

		String senderTxt, destinationTxt, loginUserName, loginUserPswd;
		// The byte arrays are turned into strings with the platform default charset.
		senderTxt = new String(login.getDatexSenderTxt().value);
		destinationTxt = new String(login.getDatexDestinationTxt().value);
		loginUserName = new String(login.getDatexLoginUserNameTxt().value);
		loginUserPswd = new String(login.getDatexLoginPasswordTxt().value);
		
		BigInteger durationMaxQty = login.getDatexLoginHeartbeatDurationMaxQty().value;
		BigInteger loginInitCd = login.getDatexLoginInitiatorCd().value;
		BigInteger responseTimeout = login.getDatexLoginResponseTimeOutQty().value;
		BigInteger datagramSize = login.getDatexLoginDatagramSizeQty().value;
		
		// The password is masked in the log, while the other fields are logged as received.
		log.debug("LoginResponse.response: {}. senderTxt: {}, destinationTxt: {}, loginUserName: {}, loginUserPswd: ****, durationMaxQty: {}, loginInitCd: {}, responseTimeout: {}, datagramSize: {}", 
				ipAddress, senderTxt, destinationTxt, loginUserName, 
				durationMaxQty, loginInitCd, responseTimeout, datagramSize);
		
		// Both comparisons are exact and case-sensitive; a mismatch in either the user name or the
		// password rejects the login.
		if (!loginUserName.equals(dsrcServerConfig.getAuthUser()) || !loginUserPswd.equals(dsrcServerConfig.getAuthPassword())) {
			ret = voDsrcCtlrLog.LOG_TYPE_OTHER;
		}
		
		return ret;
	}


}
