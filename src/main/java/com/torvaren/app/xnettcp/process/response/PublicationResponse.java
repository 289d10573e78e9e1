/*
 * Handles a publication from a controller. Each inline publish entry is decoded by the object ID
 * of its end-application message. Control device status lists go to ControlDeviceService and OBU
 * gather lists go to OBUGatherInfoService, each with the controller object. When the publication
 * is marked guaranteed, an acknowledgement built by DsrcAsn1Accept is written and awaited
 * afterwards. Only a missing publication makes the response return false.
 */
package com.torvaren.app.xnettcp.process.response;

import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.ControlDevice;
import com.belvario.asn1dsrc.dsrc.ControlDeviceList;
import com.belvario.asn1dsrc.dsrc.EndApplicationMessage;
import com.belvario.asn1dsrc.dsrc.OBUGatherInfo;
import com.belvario.asn1dsrc.dsrc.OBUGatherInfoList;
import com.belvario.asn1dsrc.dsrc.PDUs;
import com.belvario.asn1dsrc.dsrc.Publication;
import com.belvario.asn1dsrc.dsrc.PublicationData;
import com.belvario.asn1dsrc.dsrc.PublishFormat;
import com.belvario.asn1dsrc.enums.eControlDevice;
import com.belvario.asn1dsrc.enums.eObjectId;
import com.belvario.asn1dsrc.util.DsrcAsn1Utils;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.xnettcp.process.service.ControlDeviceService;
import com.torvaren.app.xnettcp.process.service.OBUGatherInfoService;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublicationResponse implements DsrcAsn1Response {
	private static final Logger log = LoggerFactory.getLogger(PublicationResponse.class);
	
	private voDsrcCtlr obj;
	private ChannelHandlerContext ctx;
	private C2CAuthenticatedMessage c2c;

	public PublicationResponse(voDsrcCtlr obj, final ChannelHandlerContext ctx, C2CAuthenticatedMessage c2c) {
		this.obj = obj;
		this.ctx = ctx;
		this.c2c = c2c;
	}

	@Override
	public boolean response() {
		String ipAddress = NettyUtils.getRemoteIpAddress(ctx.channel());
		log.debug("PublicationResponse.response: {}", ipAddress);

		PDUs pdu = c2c.getPdu();
		Publication pub = pdu.getPublication();
		
		// Returning false here skips both decoding and the acknowledgement.
		if (pub == null) {
			log.error("PublicationResponse.response: {}, Publication data null", ipAddress);
			return false;
		}

		boolean guaranteed = pub.getDatexPublishGuaranteedBool().value;
		PublishFormat pubFormat = pub.getDatexPublishFormat();
		// Inline data is handled; a file name publication is only logged, and a guaranteed one is
		// still acknowledged below.
		if (pubFormat.getDatexPublishData() != null ) {
			List<PublicationData> pubData = pubFormat.getDatexPublishData().getPublicationData();
			log.info("PublicationResponse.response: {}. Publication PublishData. size: {} EA", ipAddress, pubData.size());
			for (PublicationData p : pubData) {
				// Entries without inline data are skipped without a log line.
				if (p.getDatexPublishType().getDatexPublishData() != null)
					try {
						responsePublicationData(p.getDatexPublishType().getDatexPublishData() );
					} catch (IOException e) {
						// An IOException while decoding one entry is logged, and the loop goes on
						// with the next entry.
						log.error("PublicationResponse.response: Exception: {}", e.toString());
					}
			}
		} else if (pubFormat.getDatexPublishFileNameTxt() != null) {
			log.warn("PublicationResponse.response: {}. Publication PublishFileName.", ipAddress);		
		}
		
		// response
		if (guaranteed) {
			log.info("PublicationResponse.response: {}. guaranteed: true", ipAddress);	
			C2CAuthenticatedMessage resC2c = DsrcAsn1Accept.makeC2CAuthenticatedMessage(obj, ctx.channel(), c2c);
			if (resC2c != null) {
				ChannelFuture f = ctx.channel().writeAndFlush(resC2c);
				f.awaitUninterruptibly();
				// A failed acknowledgement is only logged, and the response still returns true.
				if (!f.isDone() || !f.isSuccess()) {
					log.info("PublicationResponse.response: {}. guaranteed: response send failed.", ipAddress);	
				}
			}
		}
		return true;
	}
	
	
	private void responsePublicationData(EndApplicationMessage endMsg) throws IOException {
		// The object ID taken from the message ID picks the decoder; any other ID is only logged.
		int objectId = DsrcAsn1Utils.getObjectId(endMsg.getEndApplicationMessageId().value);
		
		if (objectId == eObjectId.OBJ_ControlDevice.getValue()) {
			// The message body is BER-decoded as a ControlDeviceList from an in-memory stream.
			ByteArrayInputStream dataStream = new ByteArrayInputStream(endMsg.getEndApplicationMessageMsg().value);
			
			ControlDeviceList vpbdControlDevices = new ControlDeviceList();
			vpbdControlDevices.decode(dataStream);
			List<ControlDevice> vpbdControlDevice = vpbdControlDevices.getControlDevice();
			log.info("PublicationResponse.responsePublicationData: DSRC Status, objectId: {}, {} EA.", objectId, vpbdControlDevice.size());

			for (ControlDevice controlDevice : vpbdControlDevice) {

				// Devices without data are skipped, so the remaining devices in the same list are
				// still processed.
				if (controlDevice.getVpbdControlDeviceData() == null) {
					log.error("PublicationResponse.responsePublicationData: VpbdControlDeviceData Data Null");
					continue;
				}

				// Only the first byte of the control ID is used to look up the control type.
				eControlDevice e = eControlDevice.getByValue(controlDevice.getVpbdControlID().value[0]);
				
				// Only status requests are decoded; every other control type is logged as unknown.
				if (e == eControlDevice.Control_StatusRequest) {
					// 장치 상태 정보
					ControlDeviceService.getInstance().decoding_ControlDevice_Status(obj, controlDevice);
				} else {
					log.error("PublicationResponse.responsePublicationData: Unknown: {}", e.toString());
				}
			}
		} else if (objectId == eObjectId.OBJ_OBUGatherInfo.getValue()) {
			ByteArrayInputStream dataStream = new ByteArrayInputStream(endMsg.getEndApplicationMessageMsg().value);
			OBUGatherInfoList obuGatherInfos = new OBUGatherInfoList();
			obuGatherInfos.decode(dataStream);
			List<OBUGatherInfo> obuGatherInfo = obuGatherInfos.getOBUGatherInfo();

			log.info("PublicationResponse.responsePublicationData: DSRC OBU Traffic, OBU: {} EA", obuGatherInfo.size());
			
			// 단말기 정보 
			OBUGatherInfoService.getInstance().decoding_OBUGatherInfo(obj, obuGatherInfo);

		} else {
			log.error("PublicationResponse.responsePublicationData: Unknown ObjectId: {}", objectId);
		}
		
	}

}
