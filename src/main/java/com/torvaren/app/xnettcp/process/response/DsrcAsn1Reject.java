/*
 * Builds an automatic Reject reply to a login, subscription or publication message, placing the
 * caller's rejectType code in the reject field that matches the PDU kind. The reply echoes the
 * received packet number and draws a new packet number from the controller's sequence. It returns
 * null for null arguments or for any other PDU kind.
 */
package com.torvaren.app.xnettcp.process.response;

import com.beanit.asn1bean.ber.types.BerEnum;
import com.beanit.asn1bean.ber.types.BerInteger;
import com.beanit.asn1bean.ber.types.BerOctetString;
import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.PDUs;
import com.belvario.asn1dsrc.dsrc.Reject;
import com.belvario.asn1dsrc.dsrc.RejectType;
import com.belvario.asn1dsrc.enums.eAuthInfo;
import com.belvario.asn1dsrc.enums.ePdusPr;
import com.belvario.asn1dsrc.util.DsrcAsn1Utils;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsrcAsn1Reject {
	private static final Logger log = LoggerFactory.getLogger(DsrcAsn1Reject.class);

	//제어기로 부터 수신하는 Packet에 대한 자동 응답을 생성하기 위한 정보를 구성한다.
	static C2CAuthenticatedMessage makeC2CAuthenticatedMessage(voDsrcCtlr obj, Channel channel, C2CAuthenticatedMessage c2c, int rejectType) {
		if (obj == null || channel == null || c2c == null) {
			log.info("{}. {} {}, {}", "makeC2CAuthenticatedMessage", obj, channel, c2c);
			return null;
		}
		String				ipAddress = NettyUtils.getRemoteIpAddress(channel);
		log.info("DsrcAsn1Reject.makeC2CAuthenticatedMessage: {}", ipAddress);
		C2CAuthenticatedMessage resC2c = null;
		ePdusPr				pdu = DsrcAsn1Utils.getPduChoice(c2c.getPdu());
		byte[] 				reject = { (byte) eAuthInfo.AI_Reject.getValue() };
		PDUs 				resPdus = new PDUs();
		Reject   			rjt = new Reject();
		RejectType 			rjtType = new RejectType();

		// The same rejectType integer is wrapped as a BerEnum whichever field it lands in, so the
		// caller must pass a code valid for that PDU kind.
		switch (pdu) {
			case PDUs_PR_login:			//LOGIN 메시지에 대한 응답시, 정보가 문제가 있는 경우 REJCT 메시지 보냄
				resC2c = new C2CAuthenticatedMessage();
				rjtType.setDatexRejectLoginCd(new BerEnum(rejectType));
				break;
			case PDUs_PR_subscripiton:  //구독 신청에 대한 응답시, 정보가 문제가 있는 경우
				resC2c = new C2CAuthenticatedMessage();
				rjtType.setDatexRejectSubscriptionCd(new BerEnum(rejectType));
				break;
			case PDUs_PR_publication:	//장치 상태정보에 대한 응답, 정보가 문제가 있는 경우
				resC2c = new C2CAuthenticatedMessage();
				rjtType.setDatexRejectPublicationCd(new BerEnum(rejectType));
				break;
			// Any other PDU kind gets no Reject, and the null result tells the caller to send
			// nothing.
			default:					//다시 전송을 위해서 아무 응답 처리 하지 않는다.
				break;
		}
		if (resC2c != null) {
			// The rejected packet number is the one the controller sent, so it can tell which
			// request failed.
			rjt.setDatexRejectPacketNbr(c2c.getDatexDataPacketNumber());
			rjt.setDatexRejectType(rjtType);
			resPdus.setReject(rjt);
			
			resC2c.setDatexAuthenticationInfoText(new BerOctetString(reject));
			resC2c.setDatexDataPacketNumber(new BerInteger(obj.getSeq().nextValue()));
			// Rejects go out with priority 1, whereas Accepts built by DsrcAsn1Accept use priority
			// 0.
			resC2c.setDatexDataPacketPriorityNumber(new BerInteger(1));
			resC2c.setOptions(DsrcAsn1Utils.swapHeaderOptions(obj.getHeaderOptions()));
			resC2c.setPdu(resPdus);
		}
		return resC2c;
	}
}
