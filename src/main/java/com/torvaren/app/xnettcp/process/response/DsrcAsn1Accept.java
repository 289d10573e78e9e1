/*
 * Builds the automatic Accept reply to a message received from a controller. The received PDU
 * choice picks the accept type: login, single or registered subscription, subscription cancel, or
 * publication. The reply echoes the received packet number as the accepted packet number and takes
 * a fresh packet number from the controller's sequence. A null result means no Accept should be
 * sent, either because an argument was null, the PDU kind has no automatic Accept, or a
 * subscription named no known mode.
 */
package com.torvaren.app.xnettcp.process.response;

import com.beanit.asn1bean.ber.types.BerEnum;
import com.beanit.asn1bean.ber.types.BerInteger;
import com.beanit.asn1bean.ber.types.BerNull;
import com.beanit.asn1bean.ber.types.BerOctetString;
import com.belvario.asn1dsrc.dsrc.Accept;
import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.Login;
import com.belvario.asn1dsrc.dsrc.PDUs;
import com.belvario.asn1dsrc.dsrc.Registered;
import com.belvario.asn1dsrc.dsrc.Subscription;
import com.belvario.asn1dsrc.dsrc.SubscriptionData;
import com.belvario.asn1dsrc.dsrc.SubscriptionMode;
import com.belvario.asn1dsrc.dsrc.SubscriptionType;
import com.belvario.asn1dsrc.enums.eAuthInfo;
import com.belvario.asn1dsrc.enums.ePdusPr;
import com.belvario.asn1dsrc.util.DsrcAsn1Utils;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DsrcAsn1Accept {
	private static final Logger log = LoggerFactory.getLogger(DsrcAsn1Accept.class);

	//제어기로 부터 수신하는 Packet에 대한 자동 응답을 생성하기 위한 정보를 구성한다.
	static C2CAuthenticatedMessage makeC2CAuthenticatedMessage(voDsrcCtlr obj, Channel channel, C2CAuthenticatedMessage c2c) {
		// A null argument yields no reply; this is logged at info level only, so the caller must
		// handle the null.
		if (obj == null || channel == null || c2c == null) {
			log.info("{}. {} {}, {}", "makeC2CAuthenticatedMessage", obj, channel, c2c);
			return null;
		}
		String				ipAddress = NettyUtils.getRemoteIpAddress(channel);
		C2CAuthenticatedMessage resC2c = null;
		PDUs 				pdus = c2c.getPdu();
		// Only login, subscription and publication set resC2c below; every other PDU choice falls
		// through to a null return.
		ePdusPr				pdu = DsrcAsn1Utils.getPduChoice(pdus);
		byte[] 				accept = { (byte) eAuthInfo.AI_Accept.getValue() };
		PDUs 				resPdus = new PDUs();
		Accept   			acpt = new Accept();
		Accept.DatexAcceptType acptType = new Accept.DatexAcceptType();
		
		log.debug("DsrcAsn1Accept.makeC2CAuthenticatedMessage: {}, {}", ipAddress, pdu.toString());

		switch (pdu) {
			case PDUs_PR_login:					//LOGIN 수신 시 대한 응답(LOGIN ACCEPT)
				resC2c = new C2CAuthenticatedMessage();
				Login 		 login = pdus.getLogin();
				// The login Accept carries the first object identifier component of the
				// controller's encoding rules id.
				acptType.setLogIn(login.getDatexLoginEncodingRulesId().getBerObjectIdentifier().get(0));
				break;
			case PDUs_PR_subscripiton:			//SUBCRIPTION 수신 시 대한 응답(accept)
				resC2c = new C2CAuthenticatedMessage();
				Subscription subscription = c2c.getPdu().getSubscription();
				SubscriptionType   subscriptionType = subscription.getDatexSubscribeType();
				// Read up front because a subscription message carries either a subscription
				// request or a cancel reason, and the branches below test them in that order.
				BerEnum		cancelReasonCd = subscriptionType.getDatexSubscribeCancelReasonCd();
				if (subscriptionType.getSubscription() != null) {
					//지원되는지 여부만 확인(APPLICATION, SENSOR, USER 명령을 아직은 사용하지 않으므로 연결하지 않는다.)
					SubscriptionData    subscriptionData = subscriptionType.getSubscription();
					SubscriptionMode    subscriptionMode = subscriptionData.getDatexSubscribeMode();
					BerNull				single = subscriptionMode.getSingle(); 					//--> singleSubscription
					Registered eventDriven = subscriptionMode.getEventDriven(); 				//--> waiting event data
					Registered periodic    = subscriptionMode.getPeriodic(); 				//--> polling
					//SINGLE인 경우
					if (single != null) {
						//등록된 정보가 없어 즉시성으로 동작신청이 등록되기 때문에(우선 HANDLING으로 전송) 등록되기 전에 Accept를 보낸다.
						acptType.setSingleSubscription(new BerNull());
					}
					//이벤트 등록: 조건 충족 때까지 등록
					else if (eventDriven != null) {
						// A continuous registration is acknowledged with its update delay
						// quantity; otherwise the subscription serial number is used. The periodic
						// branch below repeats the same rule.
						Registered.Continuous cont = eventDriven.getContinuous();
						if (cont != null) {
							acptType.setRegisteredSubscription(cont.getDatexRegisteredUpdateDelayQty());
						}
						else {
							acptType.setRegisteredSubscription(subscription.getDatexSubscribeSerialNbr());
						}
					}
					//폴링 등록
					else if (periodic != null) {
						Registered.Continuous cont = periodic.getContinuous();
						if (cont != null) {
							acptType.setRegisteredSubscription(cont.getDatexRegisteredUpdateDelayQty());
						}
						else {
							acptType.setRegisteredSubscription(subscription.getDatexSubscribeSerialNbr());
						}
					}
					else {
						// A subscription with none of single, event-driven or periodic set gets no
						// Accept at all.
						return null;
					}
				}
				else if (cancelReasonCd != null) {
					// A cancel request is acknowledged by its subscription serial number.
					acptType.setRegisteredSubscription(subscription.getDatexSubscribeSerialNbr());
				}
				break;
			case PDUs_PR_publication:			//PUBLICATION 수신 시 대한 응답(accept)
				resC2c = new C2CAuthenticatedMessage();
				acptType.setPublication(new BerNull());
				break;
			default:							//다시 전송을 위해서 아무 응답 처리 하지 않는다.
				break;
		}
		if (resC2c != null) {
			// Echoing the received packet number lets the controller match this Accept to its
			// request; for example, a login sent as packet 5 gets an Accept whose accept packet
			// number is 5.
			acpt.setDatexAcceptPacketNbr(c2c.getDatexDataPacketNumber());
			acpt.setDatexAcceptType(acptType);
			resPdus.setAccept(acpt);
			
			resC2c.setDatexAuthenticationInfoText(new BerOctetString(accept));
			// Every reply built consumes one value from the controller's shared sequence, so the
			// sequence advances only when a reply is actually built.
			resC2c.setDatexDataPacketNumber(new BerInteger(obj.getSeq().nextValue()));
			resC2c.setDatexDataPacketPriorityNumber(new BerInteger(0));
			resC2c.setOptions(DsrcAsn1Utils.swapHeaderOptions(obj.getHeaderOptions()));
			resC2c.setPdu(resPdus);
		}
		return resC2c;
	}
}
