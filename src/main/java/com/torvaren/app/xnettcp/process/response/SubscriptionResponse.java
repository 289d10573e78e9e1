/*
 * Processes a Subscription PDU from a controller and decides whether to reject it, accept it, or
 * only route it. The object id inside the subscription decides reject versus route. The mode picks
 * a single-shot or register service. Accept is sent only when the request asks for a guarantee, or
 * when it is a cancel. The chosen service runs before any reply is written. The reply is written
 * synchronously on the channel.
 */
package com.torvaren.app.xnettcp.process.response;

import com.beanit.asn1bean.ber.types.BerEnum;
import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.PDUs;
import com.belvario.asn1dsrc.dsrc.Subscription;
import com.belvario.asn1dsrc.dsrc.SubscriptionData;
import com.belvario.asn1dsrc.dsrc.SubscriptionMode;
import com.belvario.asn1dsrc.dsrc.SubscriptionType;
import com.belvario.asn1dsrc.enums.eObjectId;
import com.belvario.asn1dsrc.enums.eRejectSubscription;
import com.belvario.asn1dsrc.util.DsrcAsn1Utils;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.xnettcp.process.service.SubscriptionService;
import com.torvaren.app.xnettcp.process.service.impl.SubscriptionRegisterService;
import com.torvaren.app.xnettcp.process.service.impl.SubscriptionSingleService;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriptionResponse implements DsrcAsn1Response {
	
	private final static Logger log = LoggerFactory.getLogger(SubscriptionResponse.class);
	
	private voDsrcCtlr obj;
	private ChannelHandlerContext ctx;
	private C2CAuthenticatedMessage c2c;
	
	public SubscriptionResponse(voDsrcCtlr obj, ChannelHandlerContext ctx, C2CAuthenticatedMessage c2c) {
		this.obj = obj;
		this.ctx = ctx;
		this.c2c = c2c;
	}
	
	@Override
	public boolean response() {
		// The remote address is used only for logging.
		String ipAddress = NettyUtils.getRemoteIpAddress(ctx.channel());
		log.debug("SubscriptionResponse.response: {}", ipAddress);
		
		int dataPacketNmbr = c2c.getDatexDataPacketNumber().intValue();
		
		int objectId = 0;
		// Both stay null unless a branch below sets them. Each null skips its step after the
		// parsing block.
		SubscriptionService subscriptionService = null;
		C2CAuthenticatedMessage resC2c = null;
		PDUs pdus = c2c.getPdu();
		
		Subscription subscription = pdus.getSubscription();
		if(subscription != null) {
			int subscriptionSerialNbr = subscription.getDatexSubscribeSerialNbr().intValue();
			SubscriptionType subscriptionType = subscription.getDatexSubscribeType();
			if(subscriptionType != null) {
				// A request with subscription data takes the first branch, so a cancel reason is
				// read only when no subscription data is present.
				BerEnum cancelReasonCd = subscriptionType.getDatexSubscribeCancelReasonCd();
				SubscriptionData subscriptionData = subscriptionType.getSubscription();
				if(subscriptionData != null) {
					boolean persistentBool = subscriptionData.getDatexSubscribePersistentBool().value;
					int statusCd = subscriptionData.getDatexSubscribeStatusCd().value.intValue();
					int publishFormatCd = subscriptionData.getDatexSubscribePublishFormatCd().value.intValue();
					int priorityNbr = subscriptionData.getDatexSubscriptionPriorityNbr().value.intValue();
					boolean guaranteeBool = subscriptionData.getDatexSubscribeGuaranteeBool().value;
					
					objectId = DsrcAsn1Utils.getObjectId(subscriptionData.getDatexSubscribePdu().getEndApplicationMessageId().value);
					log.info("SubscriptionResponse.response: objectId: {}", objectId);
					
					// An id is rejected only when it is above OBJ_DSRCRecentOBUTransactionInfo and
					// also not OBJ_ProbeVehicleDetectionRoadSide. The probe-vehicle id is
					// therefore accepted even if its value lies above that limit.
					if(objectId != eObjectId.OBJ_ProbeVehicleDetectionRoadSide.getValue() && objectId > eObjectId.OBJ_DSRCRecentOBUTransactionInfo.getValue()) {
						// REJECT
						resC2c = DsrcAsn1Reject.makeC2CAuthenticatedMessage(obj, ctx.channel(), c2c, eRejectSubscription.Reject_Subscription_cd_invalidSubscriptionMsgId.getValue());
						
						log.info("SubscriptionResponse.response: {}, Reject, objectId: {}", ipAddress, objectId);
					}
					else {
						SubscriptionMode subscriptionMode = subscriptionData.getDatexSubscribeMode();
						// A missing mode yields neither a service nor an accept, so nothing is
						// sent for this request.
						if(subscriptionMode != null) {
							// Single mode goes to the single-shot service. Event-driven and
							// periodic modes both go to the register service.
							if(subscriptionMode.getSingle() != null) {
								log.info("SubscriptionResponse.response: {}, SubscriptionSingleService", ipAddress);
								
								subscriptionService = SubscriptionSingleService.getInstance();
							}
							else if(subscriptionMode.getEventDriven() != null) {
								log.info("SubscriptionResponse.response: {}, SubscriptionRegisterService[EventDriven]", ipAddress);
								
								subscriptionService = SubscriptionRegisterService.getInstance();
							}
							else if(subscriptionMode.getPeriodic() != null) {
								log.info("SubscriptionResponse.response: {}, SubscriptionRegisterService[Periodic]", ipAddress);
								
								subscriptionService = SubscriptionRegisterService.getInstance();
							}
							
							// The accept does not depend on a mode alternative being found. A
							// guaranteed request with an unrecognised mode still gets an accept
							// but no service.
							if(guaranteeBool) {
								// ACCEPT
								resC2c = DsrcAsn1Accept.makeC2CAuthenticatedMessage(obj, ctx.channel(), c2c);
							}
						}
						else {
							log.info("SubscriptionResponse.response: {}, SubscriptionMode null", ipAddress);
						}
					}
				}
				else if(cancelReasonCd != null) {
					// A cancel is always accepted, but no service is invoked for it.
					int cancelReasonId = cancelReasonCd.value.intValue();
					
					// ACCEPT
					resC2c = DsrcAsn1Accept.makeC2CAuthenticatedMessage(obj, ctx.channel(), c2c);
					
					log.info("SubscriptionResponse.response: {}, Accept, cancelReasonCd: {}", ipAddress, cancelReasonId);
				}
			}
		}
		
		if(subscriptionService != null) {
			// Runs before the reply below is written. It receives the whole Subscription PDU and
			// the object id resolved above.
			subscriptionService.response(obj, ctx.channel(), objectId, subscription);
		}
		
		if(resC2c != null) {
			ChannelFuture f = ctx.channel().writeAndFlush(resC2c);
	        // Blocks the calling thread until the write completes. A failed send is only logged
	        // and does not change the return value.
	        f.awaitUninterruptibly();
	        if(!f.isSuccess()) {
	        	log.error("SubscriptionResponse.response: {}. packet send Failed.", ipAddress);
	        }
		}
		
		// Returns true on every path, including reject, cancel and a request that is silently
		// ignored.
		return true;
	}
}
