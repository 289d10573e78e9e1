/*
 * Handles a subscription on the control-device object id whose mode is event-driven or periodic,
 * logging the mode and serial number. When either mode is set, it BER-decodes the end-application
 * message into a ControlDeviceList and walks the devices that carry data. An info-request device
 * has its data decoded as a DSRCTrafficInfoRequest. Nothing is written back on the channel, and
 * getInstance hands out one shared instance.
 */
package com.torvaren.app.xnettcp.process.service.impl;

import com.belvario.asn1dsrc.dsrc.ControlDevice;
import com.belvario.asn1dsrc.dsrc.ControlDeviceList;
import com.belvario.asn1dsrc.dsrc.DSRCTrafficInfoRequest;
import com.belvario.asn1dsrc.dsrc.Registered;
import com.belvario.asn1dsrc.dsrc.Subscription;
import com.belvario.asn1dsrc.dsrc.SubscriptionData;
import com.belvario.asn1dsrc.enums.eControlDevice;
import com.belvario.asn1dsrc.enums.eObjectId;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.xnettcp.process.service.SubscriptionService;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.Channel;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * com.torvaren.app.xnettcp.process.service.impl
 *    |_ SubscriptionRegisterService.java
 * EventDriven/Periodic Subscription 처리 
 * </pre>
 *
 **/
public class SubscriptionRegisterService implements SubscriptionService {
	private static final Logger log = LoggerFactory.getLogger(SubscriptionRegisterService.class);
	
	private static SubscriptionRegisterService _instance = null;
	/**
	 * instance
	 * 
	 * @return
	 */
	public static SubscriptionRegisterService getInstance() {
		// Checks once without the lock for the common case and again inside it, so two threads
		// racing on the first call do not both construct an instance.
		if (_instance == null) {
			synchronized (SubscriptionRegisterService.class) {
				if (_instance == null) {
					_instance = new SubscriptionRegisterService();
				}
			}
		}
		return _instance;
	}
	
	/**
	 * EventDriven/Periodic Subscription 처리 
	 * 
	 * @param voDsrcCtlr obj
	 * @param Channel channel
	 * @param int objectId
	 * @param Subscription subscription
	 * @return
	 */
	@Override
	public boolean response(voDsrcCtlr obj, Channel channel, int objectId, Subscription subscription) {
		String ipAddress = NettyUtils.getRemoteIpAddress(channel);
		log.info("SubscriptionRegisterService.response: {}. ObjectId: {}", ipAddress, objectId);
		
		// Any other object id is rejected with false before the subscription body is read; a
		// matching id ends in true below, whatever the decoding does.
		if (objectId != eObjectId.OBJ_ControlDevice.getValue()) {
			log.error("SubscriptionRegisterService.response: {}, Unknown ObjectId: {}, Subscription: {}", ipAddress, objectId, subscription.toString());
			return false;
		}
		
		try {
			Registered registered = null;

			int subscribeSerialNbr = subscription.getDatexSubscribeSerialNbr().value.intValue();
			SubscriptionData subscriptionData = subscription.getDatexSubscribeType().getSubscription();
			// Event-driven is tested first, so if both modes were set only that branch runs; with
			// neither set, registered stays null and the payload is left undecoded.
			if (subscriptionData.getDatexSubscribeMode().getEventDriven() != null) {
				registered = subscriptionData.getDatexSubscribeMode().getEventDriven();
				
				log.info("SubscriptionRegisterService.response: {}. EventDriven. subscribeSerialNbr: {}", ipAddress, subscribeSerialNbr);
				
			} else if (subscriptionData.getDatexSubscribeMode().getPeriodic() != null) {
				registered = subscriptionData.getDatexSubscribeMode().getPeriodic();
				
				log.info("SubscriptionRegisterService.response: {}. Periodic. subscribeSerialNbr: {}", ipAddress, subscribeSerialNbr);
			}
			
			if (registered != null) {
				// The payload holds the BER bytes of a ControlDeviceList inside the
				// end-application message.
				ByteArrayInputStream berInputStream = new ByteArrayInputStream(subscriptionData.getDatexSubscribePdu().getEndApplicationMessageMsg().value);
				ControlDeviceList devices = new ControlDeviceList();
				devices.decode(berInputStream);
				List<ControlDevice> list = devices.getControlDevice();
				for (ControlDevice controlDevice : list) {
					if (controlDevice.getVpbdControlDeviceData() != null) {
						// The first byte of the control id selects the device kind, and it is read
						// only for devices that carry data.
						eControlDevice e = eControlDevice.getByValue(controlDevice.getVpbdControlID().value[0]);
						
						log.info("SubscriptionRegisterService.response: {}", e.toString());
						
						switch(e) {
						case Control_InfoRequest:
							// 요청 데이터는 디코딩만 하고 사용하지 않음
							DSRCTrafficInfoRequest dsrcTrafficInfoRequest = new DSRCTrafficInfoRequest();
							
							// A malformed request throws here and ends the whole device loop
							// through the outer catch.
							ByteArrayInputStream deviceStream = new ByteArrayInputStream(controlDevice.getVpbdControlDeviceData().value);
							dsrcTrafficInfoRequest.decode(deviceStream);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("SubscriptionRegisterService.response: {}, Exception: {}", ipAddress, e.toString());
		}
		
		return true;
	}
	
}
