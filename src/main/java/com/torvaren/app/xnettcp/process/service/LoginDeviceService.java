/*
 * Sends the opening messages to a DSRC controller that has just logged in over a Netty channel.
 * initLoginDevice runs the steps in a fixed order: publish the non-crypto OBU list, subscribe to
 * periodic controller status, subscribe to event-driven OBU traffic info, then send a
 * wireless-start command to each antenna. Each message is built as nested asn1bean BER objects. A
 * ControlDeviceList is encoded to bytes and carried as raw content in an EndApplicationMessage,
 * which goes into a Subscription or Publication PDU inside a C2CAuthenticatedMessage. Every send
 * waits for the write to finish, so messages leave in call order. Serial numbers come from the
 * controller's own sequence.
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
import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.ControlDevice;
import com.belvario.asn1dsrc.dsrc.ControlDeviceList;
import com.belvario.asn1dsrc.dsrc.CryptObu;
import com.belvario.asn1dsrc.dsrc.DataOfNonCryptoObu;
import com.belvario.asn1dsrc.dsrc.EndApplicationMessage;
import com.belvario.asn1dsrc.dsrc.PDUs;
import com.belvario.asn1dsrc.dsrc.Publication;
import com.belvario.asn1dsrc.dsrc.PublicationData;
import com.belvario.asn1dsrc.dsrc.PublicationType;
import com.belvario.asn1dsrc.dsrc.PublishFormat;
import com.belvario.asn1dsrc.dsrc.Registered;
import com.belvario.asn1dsrc.dsrc.Subscription;
import com.belvario.asn1dsrc.dsrc.SubscriptionData;
import com.belvario.asn1dsrc.dsrc.SubscriptionMode;
import com.belvario.asn1dsrc.dsrc.SubscriptionType;
import com.belvario.asn1dsrc.enums.eAuthInfo;
import com.belvario.asn1dsrc.enums.eControlCommand;
import com.belvario.asn1dsrc.enums.eControlDevice;
import com.belvario.asn1dsrc.enums.eControlDeviceId;
import com.belvario.asn1dsrc.enums.eControlRequest;
import com.belvario.asn1dsrc.util.DsrcAsn1Utils;
import com.torvaren.app.repository.AppRepository;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voObuNonCrypt;
import com.torvaren.utils.NettyUtils;
import com.torvaren.utils.SysUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.math.BigInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared single instance that keeps no per-connection state; the controller object and channel are
 * passed into every call.
 */
public class LoginDeviceService {

    private static final Logger log = LoggerFactory.getLogger(LoginDeviceService.class);
    private static LoginDeviceService _instance = null;

    /**
     * Double-checked creation: the outer check skips locking once the instance exists, and the
     * inner check stops a thread that waited on the lock from building a second instance.
     */
    public static LoginDeviceService getInstance() {
        if (_instance == null) {
            synchronized (LoginDeviceService.class) {
                if (_instance == null) {
                    _instance = new LoginDeviceService();
                }
            }
        }
        return _instance;
    }

    /**
     * Each enabled step blocks until its write completes, so the controller receives them in this
     * order. The result is true even when a step fails or is skipped. subscriptionStatusCycle
     * becomes the status subscription's update delay, while the traffic subscription always gets
     * 0. For example, antennaCnt 3 sends Wireless_Start to device ids 1, 2 and 3, and 0 or a
     * negative count sends none.
     */
    public boolean initLoginDevice(voDsrcCtlr obj, Channel channel, boolean isObuNonCrypt, boolean isDsrcStatus, boolean isTraffic, int subscriptionStatusCycle, int antennaCnt) {
        log.info("LoginDeviceService.initLoginDevice");

        if (isObuNonCrypt) requestPublicationNonCryptObu(obj, channel);

        //Subscription data type(0x01) : 정주기 수신을 위하여 단말 제어 장치 정보 전송 요청
        if (isDsrcStatus) requestSubscriptions(obj, channel, subscriptionStatusCycle, 1);

        //Subscription data type(0x02) : OBU 교통정보 수신 요청
        if (isTraffic) requestSubscriptions(obj, channel, 0, 2);

        // 무선제어시작 메시지 보냄
        if (antennaCnt > 0) {
            for (int antennaId=1; antennaId<=antennaCnt; antennaId++) {
                requestSubscriptionDeviceCommand(obj, channel, antennaId, eControlCommand.ControlCommand_Wireless_Start.getValue());
            }
        }

        return true;
    }

    /**
     * Forwards to ControlDeviceService with false as its first argument; building and sending
     * happen there.
     */
    public boolean requestSubscriptionDeviceCommand(voDsrcCtlr obj, Channel channel, int controlDeviceId, int commandType) {
        return ControlDeviceService.getInstance().requestSubscriptionDeviceCommand(false, obj, channel, controlDeviceId, commandType);
    }

    /**
     * Type 1 sends a periodic controller status request with the given update delay. Type 2 sends
     * an event-driven traffic info request. Any other type leaves the payload null and returns
     * false without sending. Once a message is attempted, the result is true whether the write
     * succeeded or threw, because failures are only logged.
     */
    public boolean requestSubscriptions(voDsrcCtlr obj, Channel channel, int registeredUpdateDelayQty, int subscriptionsType) {
        String ipAddress = NettyUtils.getRemoteIpAddress(channel);
        log.info("LoginDeviceService.requestSubscriptions: {}, {}, registeredUpdateDelayQty: {}, subscriptionsType: {}", obj.getID(), obj.getRSE_ID(), registeredUpdateDelayQty, subscriptionsType);
        // The same identifier components are used for the publication in
        // requestPublicationNonCryptObu.
        int[] messageId = {1, 0, 15784, 4, 0, 7};
        // The serial is taken before the type is checked, so an unknown type still advances the
        // sequence. It also becomes the data packet number in the outer message.
        int subscribeSerialNbr = obj.getSeq().nextValue();

        try {
            ControlDevice msgBinContent = null;
            Registered registeredType = new Registered();
            Registered.Continuous continuous = new Registered.Continuous();
            SubscriptionMode subscriptionMode = new SubscriptionMode();
            // Both branches fill the same continuous registration window. They differ only in the
            // payload and in whether the mode is set as periodic or event-driven.
            if (subscriptionsType == 1) {
                msgBinContent = ControlDeviceService.getInstance().makeControlDevice_DeviceCommand(obj, eControlCommand.ControlCommand_Status_Request, eControlDeviceId.ControlDeviceId_Controller);
                continuous.setDatexRegisteredUpdateDelayQty(new BerInteger(registeredUpdateDelayQty));
                continuous.setDatexRegisteredStartTime(DsrcAsn1Utils.getRegisterStartTime());
                continuous.setDatexRegisteredEndTime(DsrcAsn1Utils.getRegisterEndTime());
                registeredType.setContinuous(continuous);
                subscriptionMode.setPeriodic(registeredType);
                log.info("LoginDeviceService.requestSubscriptions: {}, DSRC Status_Request, subscribeSerialNbr: {}", ipAddress, subscribeSerialNbr);
            } else if (subscriptionsType == 2) {
                msgBinContent = ControlDeviceService.getInstance().makeControlDevice_DSRCTrafficInfoRequest(obj, eControlRequest.Request_TrafficInfo);
                continuous.setDatexRegisteredUpdateDelayQty(new BerInteger(registeredUpdateDelayQty));
                continuous.setDatexRegisteredStartTime(DsrcAsn1Utils.getRegisterStartTime());
                continuous.setDatexRegisteredEndTime(DsrcAsn1Utils.getRegisterEndTime());
                registeredType.setContinuous(continuous);
                subscriptionMode.setEventDriven(registeredType);
                log.info("LoginDeviceService.requestSubscriptions: {}, DSRC OBU TrafficInfo_Request, subscribeSerialNbr: {}", ipAddress, subscribeSerialNbr);
            }

            if (msgBinContent ==null) {
                return false;
            }


            // The control list is encoded to bytes first because EndApplicationMessage carries it
            // as an untyped BerAny value. asn1bean encodes backwards into this stream, and
            // getArray returns only the written bytes.
            ReverseByteArrayOutputStream msgBuffTemp = new ReverseByteArrayOutputStream(1024);
            ControlDeviceList controlDeviceList = new ControlDeviceList();
            controlDeviceList.getControlDevice().add(msgBinContent);
            controlDeviceList.encode(msgBuffTemp);

            EndApplicationMessage endApplicationMessage = new EndApplicationMessage();
            endApplicationMessage.setEndApplicationMessageId(new BerObjectIdentifier(messageId));
            endApplicationMessage.setEndApplicationMessageMsg(new BerAny(msgBuffTemp.getArray()));

            // Fixed subscription settings: not persistent, status code 0, publish format 3,
            // priority 1 and guaranteed delivery.
            SubscriptionData subscShort = new SubscriptionData();
            subscShort.setDatexSubscribePersistentBool(new BerBoolean(false));
            subscShort.setDatexSubscribeStatusCd(new BerEnum(0));
            subscShort.setDatexSubscribeMode(subscriptionMode);
            subscShort.setDatexSubscribePublishFormatCd(new BerEnum(3));
            subscShort.setDatexSubscriptionPriorityNbr(new BerInteger(1));
            subscShort.setDatexSubscribeGuaranteeBool(new BerBoolean(true));
            subscShort.setDatexSubscribePdu(endApplicationMessage);

            SubscriptionType subscriptionType = new SubscriptionType();
            subscriptionType.setSubscription(subscShort);

            Subscription subscription = new Subscription();
            subscription.setDatexSubscribeSerialNbr(new BerInteger(subscribeSerialNbr));
            subscription.setDatexSubscribeType(subscriptionType);

            PDUs pdus = new PDUs();
            pdus.setSubscription(subscription);

            // The authentication text is a single byte holding the subscription code from
            // eAuthInfo.
            byte[] authInfoText = new byte[1];
            authInfoText[0] = (byte)eAuthInfo.AI_Subscription.getValue();
            C2CAuthenticatedMessage c2CAuthenticatedMessage = new C2CAuthenticatedMessage();
            c2CAuthenticatedMessage.setDatexAuthenticationInfoText(new BerOctetString(authInfoText));
            c2CAuthenticatedMessage.setDatexDataPacketNumber(new BerInteger(subscribeSerialNbr));
            c2CAuthenticatedMessage.setDatexDataPacketPriorityNumber(new BerInteger(1));
            // Header options come from the controller record and are passed through
            // swapHeaderOptions before being attached.
            c2CAuthenticatedMessage.setOptions(DsrcAsn1Utils.swapHeaderOptions(obj.getHeaderOptions()));
            c2CAuthenticatedMessage.setPdu(pdus);

            // The pipeline must be able to encode a C2CAuthenticatedMessage. awaitUninterruptibly
            // blocks the caller and ignores interrupts until the write completes. Netty's default
            // future rejects such waiting on the channel's own event-loop thread with
            // BlockingOperationException.
            ChannelFuture f = channel.writeAndFlush(c2CAuthenticatedMessage);
            f.awaitUninterruptibly();
            if (!f.isSuccess()) {
                log.error("LoginDeviceService.requestSubscriptions: {}, {}, subscriptionsType: {}, send failed.", obj.getID(), obj.getRSE_ID(), subscriptionsType);
            } else {
                log.info("LoginDeviceService.requestSubscriptions: {}, {}, subscriptionsType: {}, send ok", obj.getID(), obj.getRSE_ID(), subscriptionsType);
            }
        } catch(Exception e) {
            // Build, encode and send errors all end here and are logged as text only. The method
            // still returns true below.
            log.error("LoginDeviceService.requestSubscriptions: {}, {}, subscriptionsType: {}, Exception: {}", obj.getID(), obj.getRSE_ID(), subscriptionsType, e.toString());
        }
        return true;
    }

    /**
     * 비암호화 OBU 기본정보 발행 메시지 전송
     * @param obj
     * @param channel
     */
    public boolean requestPublicationNonCryptObu(voDsrcCtlr obj, Channel channel) {
        log.info("LoginDeviceService.requestPublicationNonCryptObu: {}, {}", obj.getID(), obj.getRSE_ID());

        int obuCnt = AppRepository.getInstance().obuNonCryptList.size();
        if (obuCnt==0) {
            log.info("LoginDeviceService.requestPublicationNonCryptObu: {}, {}, No Data...", obj.getID(), obj.getRSE_ID());
            return true;
        }

        // One serial value is used as the subscribe serial, the publish serial and the packet
        // number.
        int subscribeSerialNbr = obj.getSeq().nextValue();
        int[] messageId = {1, 0, 15784, 4, 0, 7};
        byte[] controlID = new byte[1];
        controlID[0] = (byte)eControlDevice.Control_BasicInfo.getValue();

        byte[] operCode = new byte[1];
        // The same operation code 0 is attached to every OBU entry.
        operCode[0] = 0;
        String roadStationID = obj.getROAD_SPOT_ID();
        // The update number is always sent as 0.
        int updateNo = 0;

        try {
            DataOfNonCryptoObu dataOfNonCryptoObu = new DataOfNonCryptoObu();
            DataOfNonCryptoObu.CryptObuList cryptObuList = new DataOfNonCryptoObu.CryptObuList();
            for(voObuNonCrypt tempObuNonCryptObj : AppRepository.getInstance().obuNonCryptList) {
                String obuIdText = tempObuNonCryptObj.getOBU_ID();
                // Each pair of hex characters becomes one byte at the front of an 8-byte buffer,
                // and the remaining bytes stay zero. For example, "0A1B2C" gives 3 bytes, 0A 1B
                // 2C, followed by five zero bytes. A trailing odd character is ignored. More than
                // 16 characters or a non-hex pair throws, and the outer catch then aborts the
                // whole publication, not just that OBU.
                int obuIdLen = obuIdText.length()/2;
                byte[] obuIdBuff = new byte[8];
                // hex text -> bytes
                for (int ii=0; ii < obuIdLen; ii++) {
                    String tempText = obuIdText.substring(ii*2, ii*2 + 2);
                    // BigInteger adds a leading zero sign byte for values of 0x80 and above: "9F"
                    // yields [00, 9F]. Taking the last element always gives the intended byte.
                    byte[] tempBuff = new BigInteger(tempText, 16).toByteArray();
                    obuIdBuff[ii] = tempBuff[tempBuff.length-1];
                }

                // CryptObu type
                CryptObu cryptObuTemp = new CryptObu();
                cryptObuTemp.setOperCode(new BerOctetString(operCode));
                cryptObuTemp.setObuID(new BerOctetString(obuIdBuff));
                cryptObuList.getCryptObu().add(cryptObuTemp);
            }

            dataOfNonCryptoObu.setInfoID(new BerInteger(eControlRequest.Request_BasicInfo_NonCrypt.getValue()));
            dataOfNonCryptoObu.setUpdateNo(new BerInteger(updateNo));
            // The generation time is taken from the system clock when the message is built.
            dataOfNonCryptoObu.setGenerationTime(new BerGeneralizedTime(SysUtils.getSysTime()));
            dataOfNonCryptoObu.setCryptObuList(cryptObuList);

            BasicBaseInfo basicBaseInfo = new BasicBaseInfo();
            // getBytes with no argument uses the platform default charset for the road station id.
            basicBaseInfo.setRoadStationID(new BerOctetString(roadStationID.getBytes()));
            basicBaseInfo.setRoadStationType(new BerInteger(107));
            basicBaseInfo.setDataOfNonCryptoObuList(dataOfNonCryptoObu);

            // The payload is encoded twice. BasicBaseInfo becomes the octet string data of a
            // ControlDevice, and that ControlDevice is then encoded again inside the
            // ControlDeviceList below.
            ReverseByteArrayOutputStream deviceContByteArray = new ReverseByteArrayOutputStream(2048);
            basicBaseInfo.encode(deviceContByteArray);

            ControlDevice controlDevice = new ControlDevice();
            // A single-byte control id marks the payload as basic info.
            controlDevice.setVpbdControlID(new BerOctetString(controlID));
            controlDevice.setVpbdControlDeviceData(new BerOctetString(deviceContByteArray.getArray()));

            ReverseByteArrayOutputStream deviceAllByteArray = new ReverseByteArrayOutputStream(2048);
            ControlDeviceList deviceList = new ControlDeviceList();
            deviceList.getControlDevice().add(controlDevice);
            deviceList.encode(deviceAllByteArray);

            EndApplicationMessage endApplicationMessage = new EndApplicationMessage();
            endApplicationMessage.setEndApplicationMessageId(new BerObjectIdentifier(messageId));
            endApplicationMessage.setEndApplicationMessageMsg(new BerAny(deviceAllByteArray.getArray()));


            PublicationType publicationType = new PublicationType();
            publicationType.setDatexPublishData(endApplicationMessage);

            PublicationData publicationData = new PublicationData();
            publicationData.setDatexPublishSubscribeSerialNbr(new BerInteger(subscribeSerialNbr));
            publicationData.setDatexPublishSerialNbr(new BerInteger(subscribeSerialNbr));
            // The late publication flag is always sent as true.
            publicationData.setDatexPublishLatePublicationFlag(new BerBoolean(true));
            publicationData.setDatexPublishType(publicationType);

            // The publication chain mirrors the subscription path: EndApplicationMessage,
            // PublicationType, PublicationData, PublishFormat, Publication, PDUs.
            PublishFormat.DatexPublishData datexPublishData = new PublishFormat.DatexPublishData();
            datexPublishData.getPublicationData().add(publicationData);

            PublishFormat publishFormat = new PublishFormat();
            publishFormat.setDatexPublishData(datexPublishData);

            Publication publication = new Publication();
            publication.setDatexPublishFormat(publishFormat);
            publication.setDatexPublishGuaranteedBool(new BerBoolean(true));

            PDUs pdus = new PDUs();
            pdus.setPublication(publication);

            byte[] authInfoText = new byte[1];
            // The authentication byte here is the publication code, where requestSubscriptions
            // uses the subscription code.
            authInfoText[0] = (byte)eAuthInfo.AI_Publication.getValue();

            C2CAuthenticatedMessage c2CAuthenticatedMessage = new C2CAuthenticatedMessage();
            c2CAuthenticatedMessage.setDatexDataPacketNumber(new BerInteger(subscribeSerialNbr));
            c2CAuthenticatedMessage.setDatexDataPacketPriorityNumber(new BerInteger(1));
            c2CAuthenticatedMessage.setDatexAuthenticationInfoText(new BerOctetString(authInfoText));
            c2CAuthenticatedMessage.setOptions(DsrcAsn1Utils.swapHeaderOptions(obj.getHeaderOptions()));
            c2CAuthenticatedMessage.setPdu(pdus);

            // The write blocks the same way as in requestSubscriptions; a failed write is only
            // logged.
            ChannelFuture f = channel.writeAndFlush(c2CAuthenticatedMessage);
            f.awaitUninterruptibly();
            if (!f.isSuccess()) {
                log.error("LoginDeviceService.requestPublicationNonCryptObu: {}, {}, send failed.", obj.getID(), obj.getRSE_ID());
            } else {
                log.info("LoginDeviceService.requestPublicationNonCryptObu: {}, {}, send ok", obj.getID(), obj.getRSE_ID());
            }

        } catch(Exception e) {
            log.error("LoginDeviceService.requestPublicationNonCryptObu: {}, {}, Exception: {}", obj.getID(), obj.getRSE_ID(), e.toString());
        }
        return true;
    }

}
