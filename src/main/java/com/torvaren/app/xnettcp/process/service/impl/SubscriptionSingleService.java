/*
 * Answers a single-data request on the control-device object. It BER-decodes the subscription's
 * ControlDeviceList; for each info-request device it decodes the DSRCTrafficInfoRequest and asks
 * ControlDeviceService for a reply device and end-application message for the requested query
 * type. Each reply is wrapped in a guaranteed Publication tied to the subscription's serial
 * number, and the last one built is sent in a C2CAuthenticatedMessage whose authentication byte
 * depends on whether the query asked for multicast info. The message is registered on the
 * controller object before a blocking write and removed again if the write fails. False comes back
 * when the object id is wrong or no publication was built.
 */
package com.torvaren.app.xnettcp.process.service.impl;

import com.beanit.asn1bean.ber.types.BerBoolean;
import com.beanit.asn1bean.ber.types.BerInteger;
import com.beanit.asn1bean.ber.types.BerOctetString;
import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.ControlDevice;
import com.belvario.asn1dsrc.dsrc.ControlDeviceList;
import com.belvario.asn1dsrc.dsrc.DSRCTrafficInfoRequest;
import com.belvario.asn1dsrc.dsrc.EndApplicationMessage;
import com.belvario.asn1dsrc.dsrc.PDUs;
import com.belvario.asn1dsrc.dsrc.Publication;
import com.belvario.asn1dsrc.dsrc.PublicationData;
import com.belvario.asn1dsrc.dsrc.PublicationType;
import com.belvario.asn1dsrc.dsrc.PublishFormat;
import com.belvario.asn1dsrc.dsrc.Subscription;
import com.belvario.asn1dsrc.dsrc.SubscriptionData;
import com.belvario.asn1dsrc.enums.eAuthInfo;
import com.belvario.asn1dsrc.enums.eControlDevice;
import com.belvario.asn1dsrc.enums.eControlRequest;
import com.belvario.asn1dsrc.enums.eObjectId;
import com.belvario.asn1dsrc.util.DsrcAsn1Utils;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.xnettcp.process.service.ControlDeviceService;
import com.torvaren.app.xnettcp.process.service.SubscriptionService;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * com.torvaren.app.xnettcp.process.service.impl
 *    |_ SubscriptionSingleService.java
 * Single Data Request 처리 
 * </pre>
 *
 **/
public class SubscriptionSingleService implements SubscriptionService {
	private static final Logger log = LoggerFactory.getLogger(SubscriptionSingleService.class);

	private static SubscriptionSingleService _instance = null;
	/**
	 * instance
	 * 
	 * @return
	 */
	public static SubscriptionSingleService getInstance() {
		// Checks once without the lock and again inside it, so two threads racing on the first
		// call do not both construct an instance.
		if (_instance == null) {
			synchronized (SubscriptionSingleService.class) {
				if (_instance == null) {
					_instance = new SubscriptionSingleService();
				}
			}
		}
		return _instance;
	}
	
	/**
	 * Single Data Request 처리 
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
		
		log.info("SubscriptionSingleService.response: {}. SubscriptionSingleService: ObjectId: {}, Subscription: {}", ipAddress, objectId, subscription.toString());
		
		//상세정보요청만 처리
		if (objectId != eObjectId.OBJ_ControlDevice.getValue()) {
			log.error("{}. SubscriptionSingleService.response: unknown ObjectId: {}, Subscription: {}", ipAddress, objectId, subscription.toString());
			return false;
		}
		
		//계측기 Query Type
		boolean isMultimedia = false;
		
		Publication publication = null;
		// Echoed into each publication's subscribe serial number; it is read before the try, so a
		// missing serial number throws out of the method.
		int serialNmbr = subscription.getDatexSubscribeSerialNbr().value.intValue();
		
		// Follows the publication that is sent: multimedia for a multicast info query, else
		// non-crypt OBU.
		byte[] auth = new byte[1];
		auth[0] = (byte)eAuthInfo.AI_NonCryptObu.getValue();
		
		try {
			SubscriptionData subscriptionData = subscription.getDatexSubscribeType().getSubscription();
			ControlDeviceList list = new ControlDeviceList();
			byte[] inBytes = subscriptionData.getDatexSubscribePdu().getEndApplicationMessageMsg().value;
			// A decode failure here goes to the outer catch and leaves publication null, so the
			// method returns false.
			list.decode(new ByteArrayInputStream(inBytes, 0, inBytes.length));
			List<ControlDevice> objs = list.getControlDevice();
			for(ControlDevice device : objs) {
				// Only devices whose first control-id byte maps to the info-request kind are
				// answered; the rest are skipped without a log line.
				eControlDevice requestType = eControlDevice.getByValue(device.getVpbdControlID().value[0]);
				if(requestType != null && requestType.getValue() == eControlDevice.Control_InfoRequest.getValue()) {
					try {
						DSRCTrafficInfoRequest request = new DSRCTrafficInfoRequest();
						byte[] datas = device.getVpbdControlDeviceData().value;
						
						request.decode(new ByteArrayInputStream(datas, 0, datas.length));
						
						// The query type shapes the reply device and, further down, the
						// authentication byte.
						eControlRequest queryType = eControlRequest.getByValue(request.getQueryType().value.intValue());
						
						ControlDevice resDevice = ControlDeviceService.getInstance().makeControlDevice_BasicBaseInfo(obj, queryType);
						
						EndApplicationMessage endMsg = ControlDeviceService.getInstance().makeEndApplicationMessage(obj, resDevice);
						
						if(endMsg == null) {
							log.error("{}. SubscriptionSingleService: EndApplicationMessage error, DSRCTrafficInfoRequest: {}", ipAddress, request.toString());
							// A device whose reply cannot be built is skipped, and a publication
							// built for an earlier device is kept.
							continue;
						}
						
						PublicationType publicationType = new PublicationType();
						publicationType.setDatexPublishData(endMsg);
						
						PublicationData publicationData = new PublicationData();
						publicationData.setDatexPublishSubscribeSerialNbr(new BerInteger(serialNmbr));
						// The publish serial number and, later, the packet number come from
						// separate calls on the controller's sequence.
						publicationData.setDatexPublishSerialNbr(new BerInteger(obj.getSeq().nextValue()));
						publicationData.setDatexPublishLatePublicationFlag(new BerBoolean(true));
						publicationData.setDatexPublishType(publicationType);
						
						PublishFormat.DatexPublishData publishData = new PublishFormat.DatexPublishData();
						publishData.getPublicationData().add(publicationData);
						
						PublishFormat publishFormat = new PublishFormat();
						publishFormat.setDatexPublishData(publishData);
						
						// Each info-request device overwrites publication and auth, so only the
						// last one is sent: an info request followed by a multicast-info request
						// sends just the multicast reply, with the multimedia byte.
						publication = new Publication();
						publication.setDatexPublishFormat(publishFormat);
						publication.setDatexPublishGuaranteedBool(new BerBoolean(true));
						
						if(queryType.getValue() == eControlRequest.Request_MulticastInfo.getValue()) {
							auth[0] = (byte)eAuthInfo.AI_Multimedia.getValue();
							isMultimedia = true;
						} else {
							auth[0] = (byte)eAuthInfo.AI_NonCryptObu.getValue();
							isMultimedia = false;
						}
						
					} catch(Exception e) {
						// A failure on one device is logged and the loop goes on with the next.
						log.error("{}. SubscriptionSingleService: SubscriptionData: {}, ControlDevice: {}, Exception: {}", ipAddress, subscriptionData.toString(), device.toString(), e);
					}
				}
			}
		} catch(Exception e) {
			log.error("{}. SubscriptionSingleService: Subscription: {}, Exception: {}", ipAddress, subscription.toString(), e);
		}
		
		if(publication == null) {
			return false;
		}
		
		// This number also keys the registered command, so it is what a failed write removes
		// below.
		int packetNmbr = obj.getSeq().nextValue();
		
		C2CAuthenticatedMessage c2c = new C2CAuthenticatedMessage();
		PDUs pdus = new PDUs();
		pdus.setPublication(publication);
		
		c2c.setDatexDataPacketNumber(new BerInteger(packetNmbr));
		c2c.setDatexDataPacketPriorityNumber(new BerInteger(0));
		c2c.setDatexAuthenticationInfoText(new BerOctetString(auth));
		c2c.setOptions(DsrcAsn1Utils.swapHeaderOptions(obj.getHeaderOptions()));
		c2c.setPdu(pdus);

		log.info("SubscriptionSingleService: {}, C2CAuth: {}", obj.getID(), c2c.toString());
		
		// The reply is stored through putRegisteredCommands before it is written, so that the
		// controller's Accept finds it; a failed write drops it again.
		obj.putRegisteredCommands(c2c);
		ChannelFuture f = channel.writeAndFlush(c2c);
		// Blocks the calling thread until the write finishes, so the check below sees the final
		// result; Netty refuses this wait on the channel's own event loop.
		f.awaitUninterruptibly();
		if(!f.isSuccess()) {
			obj.removeRegisteredCommands(packetNmbr, true);
			log.error("{}. SubscriptionSingleService: {}, Exception: {}", obj.getID(), c2c.toString());
		}
		
		// True once a publication was built, whether or not the write succeeded.
		return true;
	}
	
}
