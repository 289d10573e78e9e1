/*
 * Builds, decodes and sends the BER-encoded control-device messages exchanged with roadside
 * controllers. Each payload (a status report, station base info, a device command or an info
 * request) is encoded into the octet string of a ControlDevice. That device is encoded, alone or
 * in a one-element ControlDeviceList, into the BerAny of an EndApplicationMessage that carries a
 * fixed object identifier. The two send methods go further, wrapping the message in Publication or
 * Terminate PDUs and a C2CAuthenticatedMessage written to a Netty channel. Packet and serial
 * numbers come from each controller's own sequence. Station data comes from the shared
 * AppRepository lists and maps, and failures are logged and returned as null or false.
 */
package com.torvaren.app.xnettcp.process.service;

import com.beanit.asn1bean.ber.ReverseByteArrayOutputStream;
import com.beanit.asn1bean.ber.types.BerAny;
import com.beanit.asn1bean.ber.types.BerBoolean;
import com.beanit.asn1bean.ber.types.BerEnum;
import com.beanit.asn1bean.ber.types.BerGeneralizedTime;
import com.beanit.asn1bean.ber.types.BerInteger;
import com.beanit.asn1bean.ber.types.BerObjectIdentifier;
import com.beanit.asn1bean.ber.types.BerOctetString;
import com.belvario.asn1dsrc.dsrc.BasicBaseInfo;
import com.belvario.asn1dsrc.dsrc.BeaconID;
import com.belvario.asn1dsrc.dsrc.BeaconInfo;
import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.ControlDevice;
import com.belvario.asn1dsrc.dsrc.ControlDeviceList;
import com.belvario.asn1dsrc.dsrc.CryptObu;
import com.belvario.asn1dsrc.dsrc.DITSRoadStationCommandInfo;
import com.belvario.asn1dsrc.dsrc.DSRCTrafficInfoRequest;
import com.belvario.asn1dsrc.dsrc.DataOfNonCryptoObu;
import com.belvario.asn1dsrc.dsrc.DeviceCommand;
import com.belvario.asn1dsrc.dsrc.DirectionBeaconInfo;
import com.belvario.asn1dsrc.dsrc.DirectionDecisionInfo;
import com.belvario.asn1dsrc.dsrc.EndApplicationMessage;
import com.belvario.asn1dsrc.dsrc.PDUs;
import com.belvario.asn1dsrc.dsrc.Publication;
import com.belvario.asn1dsrc.dsrc.PublicationData;
import com.belvario.asn1dsrc.dsrc.PublicationType;
import com.belvario.asn1dsrc.dsrc.PublishFormat;
import com.belvario.asn1dsrc.dsrc.StatusOfDeviceInfo;
import com.belvario.asn1dsrc.dsrc.Terminate;
import com.belvario.asn1dsrc.dsrc.WorkMode;
import com.belvario.asn1dsrc.enums.eAuthInfo;
import com.belvario.asn1dsrc.enums.eControlCommand;
import com.belvario.asn1dsrc.enums.eControlDevice;
import com.belvario.asn1dsrc.enums.eControlDeviceId;
import com.belvario.asn1dsrc.enums.eControlRequest;
import com.belvario.asn1dsrc.enums.eWorkMode;
import com.belvario.asn1dsrc.util.DsrcAsn1Utils;
import com.torvaren.app.config.AppUtils;
import com.torvaren.app.process.DbmsJobData;
import com.torvaren.app.process.DbmsJobProcess;
import com.torvaren.app.process.DbmsJobType;
import com.torvaren.app.repository.AppRepository;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voDsrcOffrDrct;
import com.torvaren.app.vo.voObuNonCrypt;
import com.torvaren.utils.SysUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-call state of its own: every method works only from its arguments, the repository
 * singleton and the controller's sequence.
 */
public class ControlDeviceService {
	private static final Logger log = LoggerFactory.getLogger(ControlDeviceService.class);
	/**
	 * Created lazily by getInstance on first use.
	 */
	private static ControlDeviceService _instance = null;
	public static ControlDeviceService getInstance(){
		// The outer check skips locking once the instance exists; the inner check inside the lock
		// stops two racing threads from each constructing one.
		if( _instance == null ){
			synchronized ( ControlDeviceService.class ) {
				if( _instance == null ){
					_instance = new ControlDeviceService();
				}
			}
		}
		return _instance;
	}
	/**
	 * 수신된 정기 주기 상태 추출
	 *
	 * @param obj
	 * @param controlDevice
	 * @return
	 */
	public boolean decoding_ControlDevice_Status(voDsrcCtlr obj, ControlDevice controlDevice) {
		// Reads the inner bytes of the received device as a StatusOfDeviceInfo, rebuilds obj's
		// status from them and queues that status for the database. It returns true whether or not
		// decoding succeeded, because failures are only logged, so callers cannot use the result
		// to detect a bad report.
		try {
			// 정기 주기 상태 추출 및 상태 DB 저장
			StatusOfDeviceInfo deviceInfo = new StatusOfDeviceInfo();
			ByteArrayInputStream deviceStream = new ByteArrayInputStream(controlDevice.getVpbdControlDeviceData().value);
			deviceInfo.decode(deviceStream);
			log.debug("ControlDeviceService.decoding_ControlDevice_Status: controlDevice{}, deviceInfo: {}", controlDevice.toString(), deviceInfo.toString());

			// Runs before any setter, so the values copied below override what initNormal assigns,
			// and fields for antennas missing from the report keep initNormal's values.
			obj.getStts().initNormal();

			// The status bytes become text in the platform default charset and are normalised
			// through an int parse: "03" is stored as "3", while empty, spaced (" 3") or
			// non-numeric text throws in the parse and leaves the default "0".
			String statusInfo = new String(deviceInfo.getStatusInfo().value);
			String CNTL_DEVC_STTS = "0";
			try{
				int statusVal = Integer.valueOf(statusInfo);
				CNTL_DEVC_STTS = String.valueOf(statusVal);
			}catch(Exception e){}

			obj.getStts().setCNTL_DEVC_STTS(CNTL_DEVC_STTS);

			// The beacon list is optional; when it is absent, every antenna field stays as
			// initNormal left it.
			if( deviceInfo.getDataOfBeaconInfoList() != null ){
				StatusOfDeviceInfo.DataOfBeaconInfoList beacon = deviceInfo.getDataOfBeaconInfoList();
				List<BeaconInfo> bList = beacon.getBeaconInfo();
				for( int ii = 0; ii < bList.size(); ii++ ){
					BeaconInfo bInfo = bList.get(ii);
					// Any non-zero status counts as "1", so status 5 gives "1" and 0 gives "0";
					// the mode is the enum's numeric value as text.
					String antennaStatus = (bInfo.getStatus().intValue() != 0 ) ? "1" : "0";
					String antennaMode   = bInfo.getWorkMode().value.toString();
					// List position ii fills antenna ii+1, so the first entry goes to antenna 1.
					// With no default branch, a fifth or later entry is read but ignored.
					switch(ii){
					case 0:
						obj.getStts().setATN_1_STTS(antennaStatus);
						obj.getStts().setATN_1_MTNS(antennaMode);
						break;
					case 1:
						obj.getStts().setATN_2_STTS(antennaStatus);
						obj.getStts().setATN_2_MTNS(antennaMode);
						break;
					case 2:
						obj.getStts().setATN_3_STTS(antennaStatus);
						obj.getStts().setATN_3_MTNS(antennaMode);
						break;
					case 3:
						obj.getStts().setATN_4_STTS(antennaStatus);
						obj.getStts().setATN_4_MTNS(antennaMode);
						break;
					}
				}
			}

			// 컨트롤러 상태정보 DB 전송
			DbmsJobProcess dbmsJobProcess = AppUtils.getBean(DbmsJobProcess.class);
			dbmsJobProcess.add(new DbmsJobData(DbmsJobType.DATA_TYPE_CTLR_STTS, false, obj.getStts()));
			log.info("ControlDeviceService.decoding_ControlDevice_Status: {}", obj.getStts().toString());
		} catch (Exception e) {
			log.error("ControlDeviceService.decoding_ControlDevice_Status: {}", e.toString() );
		}
		return true;
	}
	/**
	 * 장치 제어 명령 개별 정보 송신
	 *
	 * @param fromOperator
	 * @param obj
	 * @param channel
	 * @param controlDeviceId
	 * @param commandType
	 * @return
	 */
	public boolean requestSubscriptionDeviceCommand(boolean fromOperator, voDsrcCtlr obj, Channel channel, int controlDeviceId, int commandType) {
		log.info("ControlDeviceService.requestSubscriptionDeviceCommand: {}, {}, operator: {}, controlDeviceId: {}, commandType: {}"
				,obj.getID(), obj.getRSE_ID(), fromOperator, controlDeviceId, commandType );
		// Sends only when obj has a channel, its net state is exactly 2 and that channel is
		// active; otherwise it logs and returns false without drawing a sequence number.
		try{
			if( obj.getChannel() != null && obj.getNetState() == 2 && obj.getChannel().isActive() ){
				// The same six-arc object identifier is used by every message builder in this
				// class, so a change here must be repeated in all of them.
				int[] messageId = new int[] { 1, 0, 15784, 4, 0, 7 };
				// 장치 제어 명령 인텍스 설정
				byte[] controlId = new byte[] { (byte)eControlDevice.Control_Command.getValue() };	// 장치 제어 명령
				// One sequence value is drawn per send and reused as the packet number and as both
				// publication serial numbers, keeping the three equal in each packet.
				int subscribeSerialNbr = obj.getSeq().nextValue();

				DITSRoadStationCommandInfo commandInfo = new DITSRoadStationCommandInfo();

				// Wireless start and stop are sent as a work-mode-only command with no device
				// list, and controlDeviceId is ignored. Any other commandType becomes a one-entry
				// device list of controlDeviceId and commandType, with no work mode.
				if( commandType == eControlCommand.ControlCommand_Wireless_Start.getValue() ){
					WorkMode workMode = new WorkMode( eWorkMode.WorkMode_Start.getValue() );
					commandInfo.setWorkMode( workMode );
				}else if( commandType == eControlCommand.ControlCommand_Wireless_Stop.getValue() ){
					WorkMode workMode = new WorkMode( eWorkMode.WorkMode_Stop.getValue() );
					commandInfo.setWorkMode( workMode );
				}else{
					DITSRoadStationCommandInfo.DeviceCommandList commandList = new DITSRoadStationCommandInfo.DeviceCommandList();
					// 각 명령 디바이스 추가
					DeviceCommand deviceCommand = new DeviceCommand();
					deviceCommand.setDeviceID(new BerInteger(controlDeviceId));				// 장치 번호
					deviceCommand.setCommand(new BerInteger(commandType));					// 제어 명령 유형
					commandList.getDeviceCommand().add(deviceCommand);
					commandInfo.setDeviceCommandList(commandList);
				}

				// BER is encoded back to front into this buffer, and getArray yields just the
				// bytes written, which become the device's data octet string.
				ReverseByteArrayOutputStream deviceBuff = new ReverseByteArrayOutputStream(2048);
				commandInfo.encode(deviceBuff);

				// The command bytes are nested twice: first inside a ControlDevice, then inside a
				// one-element ControlDeviceList, whose encoding is the BerAny payload. This
				// matches makeEndApplicationMessageList, not makeEndApplicationMessage.
				ControlDevice controlDevice = new ControlDevice();
				controlDevice.setVpbdControlID(new BerOctetString(controlId));
				controlDevice.setVpbdControlDeviceData(new BerOctetString(deviceBuff.getArray()));

				ReverseByteArrayOutputStream deviceListBuff = new ReverseByteArrayOutputStream(2048);
				ControlDeviceList controlDeviceList = new ControlDeviceList();
				controlDeviceList.getControlDevice().add(controlDevice);
				controlDeviceList.encode(deviceListBuff);

				EndApplicationMessage endApplicationMessage = new EndApplicationMessage();
				endApplicationMessage.setEndApplicationMessageId(new BerObjectIdentifier(messageId));
				endApplicationMessage.setEndApplicationMessageMsg(new BerAny(deviceListBuff.getArray()));

				// From here the message is wrapped layer by layer: publication type, publication
				// data with the serial numbers, publish format, publication and finally PDUs.
				PublicationType publicationType = new PublicationType();
				publicationType.setDatexPublishData( endApplicationMessage );

				PublicationData publicationData = new PublicationData();
				publicationData.setDatexPublishSubscribeSerialNbr(new BerInteger(subscribeSerialNbr));
				publicationData.setDatexPublishSerialNbr(new BerInteger(subscribeSerialNbr));
				publicationData.setDatexPublishLatePublicationFlag(new BerBoolean(true));
				publicationData.setDatexPublishType(publicationType);

				PublishFormat.DatexPublishData publishData = new PublishFormat.DatexPublishData();
				publishData.getPublicationData().add(publicationData);

				PublishFormat publishFormat = new PublishFormat();
				publishFormat.setDatexPublishData(publishData);

				Publication publication = new Publication();
				publication.setDatexPublishFormat(publishFormat);
				publication.setDatexPublishGuaranteedBool(new BerBoolean(true));

				PDUs pdus = new PDUs();
				pdus.setPublication(publication);

				// The authentication text is one byte naming the PDU kind: the publication value
				// here, and the terminate value in sendTerminate.
				byte[] auth = new byte[] { (byte) eAuthInfo.AI_Publication.getValue() };

				C2CAuthenticatedMessage c2c = new C2CAuthenticatedMessage();
				c2c.setDatexDataPacketNumber(new BerInteger(subscribeSerialNbr));
				c2c.setDatexDataPacketPriorityNumber(new BerInteger(1));
				c2c.setDatexAuthenticationInfoText(new BerOctetString(auth));
				// The header options come from obj after passing through swapHeaderOptions, the
				// same as in sendTerminate.
				c2c.setOptions( DsrcAsn1Utils.swapHeaderOptions( obj.getHeaderOptions() ));
				c2c.setPdu(pdus);
				// The caller blocks until the write finishes. If it is called on this channel's
				// own event loop thread, Netty throws BlockingOperationException from the wait,
				// which the catch logs before returning false.
				ChannelFuture f = channel.writeAndFlush(c2c);
				f.awaitUninterruptibly();
				// After the uninterruptible wait the future is done, so isSuccess alone decides
				// between true and the failure log.
				if(f.isDone() && f.isSuccess()){
					log.info("ControlDeviceService.requestSubscriptionDeviceCommand: {}, {}, operator: {}, send ok",
							obj.getID(), obj.getRSE_ID(), fromOperator );
					return true;
				}else{
					log.error("ControlDeviceService.requestSubscriptionDeviceCommand: {}, {}, operator: {}, send failed."
							, obj.getID(), obj.getRSE_ID(), fromOperator  );
				}
			}else{
				log.error("ControlDeviceService.requestSubscriptionDeviceCommand: {}, {}, operator: {}, is not active"
						,obj.getID(), obj.getRSE_ID(), fromOperator );
			}
		}catch(Exception e){
			log.error("ControlDeviceService.requestSubscriptionDeviceCommand: {}, {}, operator: {}, Exception: {}"
					,obj.getID(), obj.getRSE_ID(), fromOperator, e.toString());
		}
		// Reached on an inactive channel, a failed write or any exception.
		return false;
	}
	/**
	 * 노변 기기 정보 생성
	 *
	 * @param obj
	 * @param type
	 * @return
	 */
	public ControlDevice makeControlDevice_BasicBaseInfo( voDsrcCtlr obj, eControlRequest type ){
		// Returns null in three cases: obj has no ROAD_SPOT_ID, type is not one of the four
		// base-info requests, or building fails. Otherwise it returns one ControlDevice carrying
		// the encoded BasicBaseInfo.
		ControlDevice device = null;
		BasicBaseInfo info = null;
		byte[] controlId = new byte[] { (byte)eControlDevice.Control_BasicInfo.getValue()};	// 노변 기기 정보 제어
		String roadStationId = obj.getROAD_SPOT_ID();

		// 노변 지약 ID가 없으면 에러
		if( roadStationId == null || roadStationId.equals("") ) return null;

		try{
			int updateNo = 0;
			// Every OBU in the non-crypt list is sent with this same single operation code.
			byte[] operCode = new byte[] { 0x00 } ;	//추가(00) / 삭제(01) / 변경(02)

			// The three direction-style requests share one branch, and the non-crypt request has
			// its own. Any other value leaves info null, so the method returns null.
			switch(type){
			case Request_BasicInfo:
			case Request_BasicInfo_Collect:
			case Request_BasicInfo_Direction: {
				info = new BasicBaseInfo();
				// The station ID is sent as its bytes in the platform default charset.
				info.setRoadStationID(new BerOctetString(roadStationId.getBytes()));				// 노변 장치 ID
				info.setRoadStationType(new BerInteger(104L));		// 노변 장치 유형

				BasicBaseInfo.DataOfDirectionDecisionInfoList data =
						new BasicBaseInfo.DataOfDirectionDecisionInfoList();

				DirectionDecisionInfo decisionInfo = new DirectionDecisionInfo();
				// The info ID is always the Direction request value, even when type is
				// Request_BasicInfo or Request_BasicInfo_Collect.
				decisionInfo.setInfoID(new BerInteger(eControlRequest.Request_BasicInfo_Direction.getValue()));	// 정보 ID
				decisionInfo.setUpdateNo(new BerInteger(updateNo));										// 갱신 번호 (0: 최초 유입, 최초 유출 / 1~ 255: 신규, 변경)
				decisionInfo.setGenerationTime(new BerGeneralizedTime(SysUtils.getSysTime()));			// Generation Time

				BeaconID beaconID = new BeaconID();
				// Long.valueOf throws NumberFormatException if the company code or RSE ID is not
				// numeric. The catch then logs it and the method returns null.
				beaconID.setManufacturerid(new BerInteger(Long.valueOf(obj.getMNFC_CMPY_CD())));
				beaconID.setIndividualid(new BerInteger(Long.valueOf(obj.getRSE_ID())));

				decisionInfo.setTargetBeaconID(beaconID);												// TargetBeacon ID
				decisionInfo.setInCommingDirectionEnterBaseInfo(null);

				// Each entry-direction record for this RSE names a previous RSE, which is looked
				// up in the controller map to build its beacon ID.
				List<voDsrcOffrDrct> list = AppRepository.getInstance().getRseOffrDrctList(obj.getRSE_ID());

				if( list != null && list.size() != 0 ){
					DirectionDecisionInfo.InCommingDirectionBeaconInfo beacons = new DirectionDecisionInfo.InCommingDirectionBeaconInfo();
					for( voDsrcOffrDrct vo : list ){
						DirectionBeaconInfo directionBeaconInfo = new DirectionBeaconInfo();
						directionBeaconInfo.setDirectionInfo(new BerInteger(Long.valueOf(vo.getOBU_ENTR_DRCT_NMBR())));

						BeaconID beaconID2 = new BeaconID();
						voDsrcCtlr dsrcObj = AppRepository.getInstance().getCtlrMap().get(vo.getPRE_RSE_ID());
						// A record whose previous RSE is not in the controller map is dropped,
						// direction number included. For example, three records with one unknown
						// previous RSE give two direction entries, and if all are unknown an empty
						// beacon container is still set.
						if(dsrcObj != null){
							beaconID2.setIndividualid(new BerInteger(Long.valueOf( dsrcObj.getRSE_ID()) ));
							beaconID2.setManufacturerid(new BerInteger(Long.valueOf( dsrcObj.getMNFC_CMPY_CD()) ));
							directionBeaconInfo.setPreviousBeaconID(new DirectionBeaconInfo.PreviousBeaconID());
							directionBeaconInfo.getPreviousBeaconID().getBeaconID().add(beaconID2);
							beacons.getDirectionBeaconInfo().add(directionBeaconInfo);
						}
					}
					decisionInfo.setInCommingDirectionBeaconInfo(beacons);
				}else{
					// A null or empty list leaves the incoming beacon info absent rather than
					// empty.
					decisionInfo.setInCommingDirectionBeaconInfo(null);
				}
				data.getDirectionDecisionInfo().add(decisionInfo);
				info.setDataOfDirectionDecisionInfoList(data);
				break;
			}
			case Request_BasicInfo_NonCrypt:{
				// 비암호화 OBU 목록
				DataOfNonCryptoObu dataObu = new DataOfNonCryptoObu();
				DataOfNonCryptoObu.CryptObuList obuList = new DataOfNonCryptoObu.CryptObuList();

				// The repository's list field is read directly on each call. An empty list still
				// produces a DataOfNonCryptoObu, but with an empty OBU list.
				for( voObuNonCrypt vo : AppRepository.getInstance().obuNonCryptList ){
					CryptObu obu = new CryptObu();
					obu.setOperCode(new BerOctetString(operCode));
					obu.setObuID(new BerOctetString(vo.getOBU_ID().getBytes()));
					obuList.getCryptObu().add(obu);
				}

				dataObu.setInfoID(new BerInteger(eControlRequest.Request_BasicInfo_NonCrypt.getValue()));
				dataObu.setUpdateNo(new BerInteger(updateNo));
				dataObu.setGenerationTime(new BerGeneralizedTime(SysUtils.getSysTime()));
				dataObu.setCryptObuList(obuList);

				info = new BasicBaseInfo();
				info.setRoadStationID(new BerOctetString(roadStationId.getBytes()));				// 노변 장치 ID
				info.setRoadStationType(new BerInteger(107L));		// 노변 장치 유형
				info.setDataOfNonCryptoObuList(dataObu);
				break;
			}
			default:
				break;
			}
			// info stays null only in the default branch, in which case device stays null and is
			// returned as such.
			if( info != null ){
				ReverseByteArrayOutputStream msgBuff = new ReverseByteArrayOutputStream(1024);
				info.encode(msgBuff);
				device = new ControlDevice();
				device.setVpbdControlID(new BerOctetString(controlId));
				device.setVpbdControlDeviceData(new BerOctetString(msgBuff.getArray()));
			}
			return device;

		}catch(Exception e){
			log.error("ControlDeviceService.makeControlDevice_BasicBaseInfo: {}, eControlType: {}, Exception: {}",obj.getID(), type, e );
		}
		return null;
	}
	/**
	 * 장치 명령 컨드롤 정보 생성
	 *
	 * @param obj
	 * @param command
	 * @param deviceId
	 * @return
	 */
	public ControlDevice makeControlDevice_DeviceCommand(voDsrcCtlr obj, eControlCommand command, eControlDeviceId deviceId) {
		// Builds a ControlDevice for the six listed commands and returns null for any other
		// command or on failure. Unlike requestSubscriptionDeviceCommand, the result always
		// carries both a work mode and a one-entry device list.
		ControlDevice controlDevice = null;
		DITSRoadStationCommandInfo commandInfo = null;

		// Start is the default work mode. Only Wireless_Stop replaces it, so a Reset command, for
		// example, is sent with WorkMode_Start plus a device command carrying the Reset value.
		WorkMode workMode = new WorkMode(eWorkMode.WorkMode_Start.getValue());
		byte[] controlId = new byte[] { (byte)eControlDevice.Control_Command.getValue()};				// 장치 제어 명령
		// This call sits outside the try, so a null command or deviceId throws
		// NullPointerException to the caller instead of returning null.
		log.info("ControlDeviceService.makeControlDevice_DeviceCommand: {}, {}, {}", obj.getID(), command.toString(), deviceId.toString() );
		try{
			// 장치 제어 명령 인텍스 설정
			switch(command){
			case ControlCommand_Status_Request:
			case ControlCommand_Reset:
			case ControlCommand_Push_Broadcast_Delete:
			case ControlCommand_Broadcast_Delete:
			case ControlCommand_Wireless_Stop:
			case ControlCommand_Wireless_Start:{

				commandInfo = new DITSRoadStationCommandInfo();

				DITSRoadStationCommandInfo.DeviceCommandList commandList = new DITSRoadStationCommandInfo.DeviceCommandList();
				// 각 명령 디바이스 추가
				DeviceCommand deviceCommand = new DeviceCommand();
				deviceCommand.setDeviceID(new BerInteger(deviceId.getValue()));				// 장치 번호
				deviceCommand.setCommand(new BerInteger(command.getValue()));
				commandList.getDeviceCommand().add(deviceCommand);
				commandInfo.setWorkMode( workMode );
				commandInfo.setDeviceCommandList( commandList );
				// The comparisons are by numeric value. The Wireless_Start branch reassigns the
				// same Start mode that was already set.
				if( command.getValue() == eControlCommand.ControlCommand_Wireless_Stop.getValue() ){
					commandInfo.setWorkMode(new WorkMode(eWorkMode.WorkMode_Stop.getValue()));
				}else if( command.getValue() == eControlCommand.ControlCommand_Wireless_Start.getValue() ){
					commandInfo.setWorkMode(new WorkMode(eWorkMode.WorkMode_Start.getValue()));
				}
				break;
			}
			default: break;
			}

			if( commandInfo != null ){
				ReverseByteArrayOutputStream msgBuff = new ReverseByteArrayOutputStream(1024);
				commandInfo.encode(msgBuff);
				controlDevice = new ControlDevice();
				controlDevice.setVpbdControlID(new BerOctetString(controlId));
				controlDevice.setVpbdControlDeviceData(new BerOctetString(msgBuff.getArray()));
			}
			return controlDevice;
		}catch(Exception e){
			log.error("ControlDeviceService.makeControlDevice_DeviceCommand: {}, eControlCommand: {}, eControlDeviceId: {}, Exception: {}",obj.getID(), command, deviceId, e );
		}
		return null;
	}
	/**
	 * 기본 어플리케이션 메시지 생성 ( 노변 기기 정보 )
	 *
	 * @param obj
	 * @param type
	 * @return
	 */
	public EndApplicationMessage makeEndApplicationMessage_BasicBaseInfo(voDsrcCtlr obj, eControlRequest type ) {
		// Wraps a bare ControlDevice from makeControlDevice_BasicBaseInfo, not a list, in an
		// EndApplicationMessage. A null device, an unhandled type or an exception all give null.
		EndApplicationMessage endApplicationMessage = null;
		try{
			ControlDevice device;
			switch(type){
			case Request_BasicInfo:
			case Request_BasicInfo_Collect:
			case Request_BasicInfo_Direction:
			case Request_BasicInfo_NonCrypt:{
				device = makeControlDevice_BasicBaseInfo( obj, type);
				if( device != null ){
					// This identifier must stay in step with the other builders in this class.
					int[] messageId = new int[] { 1, 0, 15784, 4, 0, 7 };
					ReverseByteArrayOutputStream msgBuff = new ReverseByteArrayOutputStream(1024);
					device.encode(msgBuff);
					endApplicationMessage = new EndApplicationMessage();
					endApplicationMessage.setEndApplicationMessageId(new BerObjectIdentifier(messageId));
					endApplicationMessage.setEndApplicationMessageMsg(new BerAny(msgBuff.getArray()));
				}
				break;
			}
			default: break;
			}
			return endApplicationMessage;
		}catch(Exception e){
			log.error("ControlDeviceService.makeEndApplicationMessage_BasicBaseInfo: {}, eControlType: {}, Exception: {}",obj.getID(), type, e );
		}
		return null;
	}
	/**
	 * 기본 어플리케이션 메시지 생성 ( 장치 명령 정보 )
	 *
	 * @param obj
	 * @param command
	 * @param deviceId
	 * @return
	 */
	public EndApplicationMessage makeEndApplicationMessage_DeviceCommandInfo(voDsrcCtlr obj, eControlCommand command, eControlDeviceId deviceId) {
		// Same wrapping as the base-info variant, applied to a bare device from
		// makeControlDevice_DeviceCommand. Commands outside its six cases give null.
		EndApplicationMessage endApplicationMessage = null;
		ControlDevice device;
		try{
			// 장치 제어 명령 인텍스 설정
			switch(command){
			case ControlCommand_Status_Request:
			case ControlCommand_Reset:
			case ControlCommand_Push_Broadcast_Delete:
			case ControlCommand_Broadcast_Delete:
			case ControlCommand_Wireless_Stop:
			case ControlCommand_Wireless_Start:{
				device = makeControlDevice_DeviceCommand( obj, command, deviceId );
				if( device != null ){
					int[] messageId = new int[] { 1, 0, 15784, 4, 0, 7 };
					ReverseByteArrayOutputStream msgBuff = new ReverseByteArrayOutputStream(1024);
					device.encode(msgBuff);

					endApplicationMessage = new EndApplicationMessage();
					endApplicationMessage.setEndApplicationMessageId(new BerObjectIdentifier(messageId));
					endApplicationMessage.setEndApplicationMessageMsg(new BerAny(msgBuff.getArray()));
				}
				break;
			}
			default: break;
			}
			return endApplicationMessage;
		}catch(Exception e){
			log.error("ControlDeviceService.makeEndApplicationMessage_DeviceCommandInfo: {}, eControlCommand: {}, eControlDeviceId: {}, Exception: {}",obj.getID(), command, deviceId, e );
		}
		return null;
	}
	/**
	 * 장치 정보 요청 생성
	 *
	 * @param obj
	 * @param request
	 * @return controlDevice
	 */
	public ControlDevice makeControlDevice_DSRCTrafficInfoRequest(voDsrcCtlr obj, eControlRequest request ) {
		// The query type is simply the request's own enum value. Only Request_TrafficInfo adds a
		// beacon ID, and requests outside the listed ones return null.
		ControlDevice device = null;
		DSRCTrafficInfoRequest infoRequest = null;
		byte[] controlId = new byte[] { (byte)eControlDevice.Control_InfoRequest.getValue() };	// 교통 정보 요청

		try{
			switch(request){
				case Request_BasicInfo:
				case Request_BasicInfo_Collect:
				case Request_BasicInfo_Direction:
				case Request_BasicInfo_NonCrypt:
				case Request_MulticastInfo:
				case Request_ObuRequestInfo:
				case Request_ObuPushInfo:
				case Request_TrafficInfo:
				case Request_ObuEndConnect:
				case Request_ObuEnterDirect:{
						infoRequest = new DSRCTrafficInfoRequest();
						// The query type is the request's own enum value.
						infoRequest.setQueryType(new BerEnum( request.getValue() ) );
						if( request.getValue() == eControlRequest.Request_TrafficInfo.getValue() ){
							BeaconID beaconID = new BeaconID();

							// The individual ID here is built from obj.getID(), whereas the
							// base-info builders use obj.getRSE_ID().
							beaconID.setIndividualid(new BerInteger(Long.valueOf(obj.getID())));
							beaconID.setManufacturerid(new BerInteger(Long.valueOf(obj.getMNFC_CMPY_CD())));
							infoRequest.setBeaconID( beaconID );
						}
				}
				default: break;
			}
			if( infoRequest != null ){
				ReverseByteArrayOutputStream msgBuff = new ReverseByteArrayOutputStream(1024);
				infoRequest.encode(msgBuff);
				device = new ControlDevice();
				device.setVpbdControlID(new BerOctetString(controlId));
				device.setVpbdControlDeviceData(new BerOctetString(msgBuff.getArray()));
			}
			return device;
		}catch(Exception e){
			log.error("ControlDeviceService.makeControlDevice_DSRCTrafficInfoRequest: {}, eControlRequest: {}, Exception: {}"
					 ,obj.getID(), request, e );
		}
		return null;
	}
	/**
	 * 기본 어플리케이션 메시지 생성 ( 장치 명령 정보 )
	 *
	 * @param obj
	 * @param controlDevice
	 * @return
	 */
	public EndApplicationMessage makeEndApplicationMessage(voDsrcCtlr obj, ControlDevice controlDevice) {
		// Wraps any prebuilt ControlDevice encoded on its own. For a null device it logs at debug
		// level and returns null, and an encoding failure also returns null.
		EndApplicationMessage endApplicationMessage = null;
		try{
			if( controlDevice != null ){
				int[] messageId = new int[] { 1, 0, 15784, 4, 0, 7 };
				ReverseByteArrayOutputStream msgBuff = new ReverseByteArrayOutputStream(1024);
				controlDevice.encode(msgBuff);

				endApplicationMessage = new EndApplicationMessage();
				endApplicationMessage.setEndApplicationMessageId(new BerObjectIdentifier(messageId));
				endApplicationMessage.setEndApplicationMessageMsg(new BerAny(msgBuff.getArray()));
			}
		}catch(Exception e){
			log.error("ControlDeviceService.makeEndApplicationMessage: {}, ControlDevice: {}, Exception: {}"
					,obj.getID(), controlDevice, e);
			return null;
		}
		log.debug("ControlDeviceService.makeEndApplicationMessage: {}, ControlDevice: {}, EndApplicationMessage: {}"
				,obj.getID(), controlDevice, endApplicationMessage);

		return endApplicationMessage;
	}

	/**
	 * 기본 어플리케이션 메시지 생성 ( 장치 명령 정보 )
	 *
	 * @param obj
	 * @param controlDevice
	 * @return
	 */
	public EndApplicationMessage makeEndApplicationMessageList(voDsrcCtlr obj, ControlDevice controlDevice) {
		// Like makeEndApplicationMessage, but the device is first placed in a one-element
		// ControlDeviceList. This gives the same payload layout as
		// requestSubscriptionDeviceCommand.
		EndApplicationMessage endApplicationMessage = null;
		try{
			if( controlDevice != null ){
				int[] messageId = new int[] { 1, 0, 15784, 4, 0, 7 };
				ReverseByteArrayOutputStream msgBuff = new ReverseByteArrayOutputStream(1024);
				ControlDeviceList controlDeviceList = new ControlDeviceList();
				controlDeviceList.getControlDevice().add( controlDevice );
				controlDeviceList.encode(msgBuff);
				endApplicationMessage = new EndApplicationMessage();
				endApplicationMessage.setEndApplicationMessageId(new BerObjectIdentifier(messageId));
				endApplicationMessage.setEndApplicationMessageMsg(new BerAny(msgBuff.getArray()));
			}
		}catch(Exception e){
			log.error("ControlDeviceService.makeEndApplicationMessageList: {}, ControlDevice: {}, Exception: {}"
					,obj.getID(), controlDevice, e);
			return null;
		}
		log.debug("ControlDeviceService.makeEndApplicationMessageList: {}, ControlDevice: {}, EndApplicationMessage: {}"
				,obj.getID(), controlDevice, endApplicationMessage);

		return endApplicationMessage;
	}
	/**
	 * 노변 기기 정보
	 *
	 * @param obj
	 * @param type
	 * @return
	 */
	public ControlDeviceList controlDevice_BasicBaseInfo( voDsrcCtlr obj, eControlRequest type ){
		// Builds the same BasicBaseInfo as makeControlDevice_BasicBaseInfo, line for line, but
		// returns it inside a one-element ControlDeviceList. Both copies must be changed together.
		ControlDeviceList controlDeviceList = null;
		ControlDevice device = null;
		BasicBaseInfo info = null;
		byte[] controlId = new byte[] { (byte)eControlDevice.Control_BasicInfo.getValue()};	// 노변 기기 정보 제어
		String roadStationId = obj.getROAD_SPOT_ID();

		// 노변 지약 ID가 없으면 에러
		if( roadStationId == null || roadStationId.equals("") ) return null;

		try{
			int updateNo = 0;
			byte[] operCode = new byte[] { 0x00 } ;	//추가(00) / 삭제(01) / 변경(02)

			switch(type){
			case Request_BasicInfo:
			case Request_BasicInfo_Collect:
			case Request_BasicInfo_Direction: {
				info = new BasicBaseInfo();
				info.setRoadStationID(new BerOctetString(roadStationId.getBytes()));				// 노변 장치 ID
				info.setRoadStationType(new BerInteger(104L));		// 노변 장치 유형

				BasicBaseInfo.DataOfDirectionDecisionInfoList data =
						new BasicBaseInfo.DataOfDirectionDecisionInfoList();

				DirectionDecisionInfo decisionInfo = new DirectionDecisionInfo();
				decisionInfo.setInfoID(new BerInteger(eControlRequest.Request_BasicInfo_Direction.getValue()));	// 정보 ID
				decisionInfo.setUpdateNo(new BerInteger(updateNo));										// 갱신 번호 (0: 최초 유입, 최초 유출 / 1~ 255: 신규, 변경)
				decisionInfo.setGenerationTime(new BerGeneralizedTime(SysUtils.getSysTime()));			// Generation Time

				BeaconID beaconID = new BeaconID();
				beaconID.setManufacturerid(new BerInteger(Long.valueOf(obj.getMNFC_CMPY_CD())));
				beaconID.setIndividualid(new BerInteger(Long.valueOf(obj.getRSE_ID())));

				decisionInfo.setTargetBeaconID(beaconID);												// TargetBeacon ID
				decisionInfo.setInCommingDirectionEnterBaseInfo(null);

				List<voDsrcOffrDrct> list = AppRepository.getInstance().getRseOffrDrctList(obj.getRSE_ID());

				if( list != null && list.size() != 0 ){
					DirectionDecisionInfo.InCommingDirectionBeaconInfo beacons = new DirectionDecisionInfo.InCommingDirectionBeaconInfo();
					for( voDsrcOffrDrct vo : list ){
						DirectionBeaconInfo directionBeaconInfo = new DirectionBeaconInfo();
						directionBeaconInfo.setDirectionInfo(new BerInteger(Long.valueOf(vo.getOBU_ENTR_DRCT_NMBR())));

						BeaconID beaconID2 = new BeaconID();
						voDsrcCtlr dsrcObj = AppRepository.getInstance().getCtlrMap().get(vo.getPRE_RSE_ID());
						if(dsrcObj != null){
							beaconID2.setIndividualid(new BerInteger(Long.valueOf( dsrcObj.getRSE_ID()) ));
							beaconID2.setManufacturerid(new BerInteger(Long.valueOf( dsrcObj.getMNFC_CMPY_CD()) ));
							directionBeaconInfo.setPreviousBeaconID(new DirectionBeaconInfo.PreviousBeaconID());
							directionBeaconInfo.getPreviousBeaconID().getBeaconID().add(beaconID2);
							beacons.getDirectionBeaconInfo().add(directionBeaconInfo);
						}
					}
					decisionInfo.setInCommingDirectionBeaconInfo(beacons);
				}else{
					decisionInfo.setInCommingDirectionBeaconInfo(null);
				}
				data.getDirectionDecisionInfo().add(decisionInfo);
				info.setDataOfDirectionDecisionInfoList(data);
				break;
			}
			case Request_BasicInfo_NonCrypt:{
				// 비암호화 OBU 목록
				DataOfNonCryptoObu dataObu = new DataOfNonCryptoObu();
				DataOfNonCryptoObu.CryptObuList obuList = new DataOfNonCryptoObu.CryptObuList();

				for( voObuNonCrypt vo : AppRepository.getInstance().obuNonCryptList ){
					CryptObu obu = new CryptObu();
					obu.setOperCode(new BerOctetString(operCode));
					obu.setObuID(new BerOctetString(vo.getOBU_ID().getBytes()));
					obuList.getCryptObu().add(obu);
				}

				dataObu.setInfoID(new BerInteger(eControlRequest.Request_BasicInfo_NonCrypt.getValue()));
				dataObu.setUpdateNo(new BerInteger(updateNo));
				dataObu.setGenerationTime(new BerGeneralizedTime(SysUtils.getSysTime()));
				dataObu.setCryptObuList(obuList);

				info = new BasicBaseInfo();
				info.setRoadStationID(new BerOctetString(roadStationId.getBytes()));				// 노변 장치 ID
				info.setRoadStationType(new BerInteger(107L));		// 노변 장치 유형
				info.setDataOfNonCryptoObuList(dataObu);
				break;
			}
			default:
				break;
			}
			// The list is created only when info was built, so an unhandled type returns null
			// rather than an empty list.
			if( info != null ){
				ReverseByteArrayOutputStream msgBuff = new ReverseByteArrayOutputStream(1024);
				info.encode(msgBuff);
				device = new ControlDevice();
				device.setVpbdControlID(new BerOctetString(controlId));
				device.setVpbdControlDeviceData(new BerOctetString(msgBuff.getArray()));
				controlDeviceList = new ControlDeviceList();
				controlDeviceList.getControlDevice().add(device);
			}
			return controlDeviceList;

		}catch(Exception e){
			log.error("ControlDeviceService.controlDevice_BasicBaseInfo: {}, eControlType: {}, Exception: {}",obj.getID(), type, e );
		}
		return null;
	}

	/**
	 * Disconnect 발신
	 *
	 * @param obj
	 * @param channel
	 * @param reason
	 * @return
	 */
	public boolean sendTerminate(voDsrcCtlr obj, Channel channel, int reason ){
		// obj is checked first because every later log line and the channel test dereference it.
		if( obj == null ) {
			log.info("ControlDeviceService.sendTerminate: reason: {}, DSRC Object null...", reason);
			return false;
		}

		log.info("ControlDeviceService.sendTerminate: {}, {}, reason: {}", obj.getID(), obj.getRSE_ID(), reason );
		try{
			// 장치 접속 중 일때만 전송 가능
			if( obj.getChannel() != null && obj.getChannel().isOpen() && obj.getChannel().isActive() ){
				// The drawn sequence value is used only as the packet number, since a Terminate
				// carries no serial numbers.
				int subscribeSerialNbr = obj.getSeq().nextValue();

				// reason is passed through to the Terminate PDU without any range check.
				Terminate terminate	= new Terminate(reason);

				PDUs pdus = new PDUs();
				pdus.setTerminate(terminate);

				byte[] auth = new byte[] { (byte) eAuthInfo.AI_Terminate.getValue() };

				C2CAuthenticatedMessage c2c = new C2CAuthenticatedMessage();
				c2c.setDatexDataPacketNumber(new BerInteger(subscribeSerialNbr));
				c2c.setDatexDataPacketPriorityNumber(new BerInteger(1));
				c2c.setDatexAuthenticationInfoText(new BerOctetString(auth));
				c2c.setOptions( DsrcAsn1Utils.swapHeaderOptions( obj.getHeaderOptions()));
				c2c.setPdu(pdus);
				// This blocks exactly as the command send does: a wait on the channel's own event
				// loop throws, and the catch turns that into false.
				ChannelFuture f = channel.writeAndFlush(c2c);
				f.awaitUninterruptibly();
				if(f.isDone() && f.isSuccess()){
					log.info("ControlDeviceService.sendTerminate: {}, {}, reason: {}, send ok", obj.getID(), obj.getRSE_ID(), reason );
					return true;
				}else{
					log.error("ControlDeviceService.sendTerminate: {}, {}, reason: {}, send failed.", obj.getID(), obj.getRSE_ID(), reason );
				}
			}else{
				log.error("ControlDeviceService.sendTerminate: {}, {}, reason: {}, is not active", obj.getID(), obj.getRSE_ID(), reason );
			}
		}catch(Exception e){
			log.error("ControlDeviceService.sendTerminate: {}, {}, reason: {}, Exception: {}", obj.getID(), obj.getRSE_ID(), reason, e.toString() );
		}
		// Reached when the channel is not usable, the write fails or an exception is caught.
		return false;
	}

}
