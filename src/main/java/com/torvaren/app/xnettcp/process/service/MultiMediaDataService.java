/*
 * Sends current traffic text for each provided section to every connected roadside controller and
 * queues a history row for each section that was sent. makeMultimediaData first reloads section
 * and traffic data from the database through the two load methods. It then builds one message per
 * controller from the sections that have traffic rows, encodes it with makeEndApplicationMessage,
 * wraps it in the publication and authenticated-message layers, and blocks until the channel write
 * finishes. History rows collect in offrInfrHsList during a run and are handed to the database job
 * queue at the end of it.
 */
package com.torvaren.app.xnettcp.process.service;

import com.beanit.asn1bean.ber.ReverseByteArrayOutputStream;
import com.beanit.asn1bean.ber.types.BerAny;
import com.beanit.asn1bean.ber.types.BerBoolean;
import com.beanit.asn1bean.ber.types.BerInteger;
import com.beanit.asn1bean.ber.types.BerObjectIdentifier;
import com.beanit.asn1bean.ber.types.BerOctetString;
import com.beanit.asn1bean.ber.types.string.BerUTF8String;
import com.beanit.asn1bean.ber.types.string.BerVisibleString;
import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.dsrc.CharObjectData;
import com.belvario.asn1dsrc.dsrc.EndApplicationMessage;
import com.belvario.asn1dsrc.dsrc.MultiMediaData;
import com.belvario.asn1dsrc.dsrc.MultiMediaDataList;
import com.belvario.asn1dsrc.dsrc.PDUs;
import com.belvario.asn1dsrc.dsrc.Publication;
import com.belvario.asn1dsrc.dsrc.PublicationData;
import com.belvario.asn1dsrc.dsrc.PublicationType;
import com.belvario.asn1dsrc.dsrc.PublishFormat;
import com.belvario.asn1dsrc.enums.eAuthInfo;
import com.belvario.asn1dsrc.util.DsrcAsn1Utils;
import com.torvaren.app.config.AppUtils;
import com.torvaren.app.mapper.MultimediaMapper;
import com.torvaren.app.process.DbmsJobData;
import com.torvaren.app.process.DbmsJobProcess;
import com.torvaren.app.process.DbmsJobType;
import com.torvaren.app.repository.AppRepository;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voDsrcOffrInfrHs;
import com.torvaren.app.vo.voDsrcOffrSect;
import com.torvaren.app.vo.voDsrcOffrSectTraf;
import com.torvaren.utils.SysUtils;

import io.netty.channel.ChannelFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class MultiMediaDataService {
	
	private static final Logger log 	= LoggerFactory.getLogger(MultiMediaDataService.class);
	
	/**
	 * Taken from the application context at construction and used only by the two load methods.
	 */
	private MultimediaMapper multimediaMapper;
	private ConcurrentHashMap<String, voDsrcOffrSect> offrSectInfoMap = null;		// OFFR_SECT_ID 기준 제공구간 정보
	private ConcurrentHashMap<String, voDsrcOffrSectTraf> offrSectTrafMap = null;	// OFFR_SECT_ID 기준 교통 정보
	/**
	 * Collects history rows during one run of makeMultimediaData, but only from controllers whose
	 * write succeeded.
	 */
	private List<voDsrcOffrInfrHs> offrInfrHsList = null;
	
	private static volatile MultiMediaDataService _instance = null;
	/**
	 * Uses double-checked locking on the volatile field so only one instance is created. The
	 * constructor is still public, and instances made with new do not share these maps.
	 */
	public static MultiMediaDataService getInstance(){
		if ( _instance == null ) {
			synchronized(MultiMediaDataService.class){
				if ( _instance == null ) {
					_instance = new MultiMediaDataService();
				}
			}
		}

		return _instance;
	}
	
	public MultiMediaDataService(){
		multimediaMapper = AppUtils.getBean(MultimediaMapper.class);
		offrSectInfoMap = new ConcurrentHashMap<String, voDsrcOffrSect>();
		offrSectTrafMap = new ConcurrentHashMap<String, voDsrcOffrSectTraf>();
		// Handed to the DB job at the end of makeMultimediaData, which then starts a new list for
		// the next run.
		offrInfrHsList = Collections.synchronizedList(new ArrayList<voDsrcOffrInfrHs>());
	}
	
	/**
	 * Once the query returns, empties every controller's section map, then refills from the DB. A
	 * section whose controller ID is not in the controller map is only kept in offrSectInfoMap. If
	 * the query throws, every map keeps its old contents. Always returns true.
	 */
	private boolean loadOffrSectInfo() {
		try {
			List<voDsrcOffrSect> list = multimediaMapper.selectDsrcOffrSectInfo();
			
			Iterator<Map.Entry<String, voDsrcCtlr>> it = AppRepository.getInstance().getCtlrMap().entrySet().iterator();
			while(it.hasNext()){	
				voDsrcCtlr obj = it.next().getValue();
				obj.getOffrSectMap().clear();
				offrInfrHsList.clear();
			}
			offrSectInfoMap.clear();
			for ( voDsrcOffrSect vo : list){
				// If two rows share a section ID, the later row replaces the earlier one, both
				// here and in the controller's map.
				offrSectInfoMap.put(vo.getOFFR_SECT_ID(), vo);
				
				voDsrcCtlr obj = AppRepository.getInstance().getCtlrMap().get(vo.getID());
				if ( obj == null ) {
					log.error("MultiMediaDataService.loadOffrSectInfo: DSRC Not Found: {}", vo.getID());
					continue;
				}
				obj.getOffrSectMap().put(vo.getOFFR_SECT_ID(), vo);
			}
		} catch (Exception e) {
			log.error("MultiMediaDataService.loadOffrSectInfo: Exception: {}", e.toString());
		}
		
		log.info("MultiMediaDataService.loadOffrSectInfo: {} EA.", offrSectInfoMap.size());

		return true;
	}
	
	/**
	 * Replaces offrSectTrafMap with the rows from the traffic query, keyed by section ID, and the
	 * last row wins on duplicates. The map is cleared only after the query returns, so a failed
	 * query leaves the previous traffic in place. The method always returns true.
	 */
	private boolean loadOffrSectTraf() {
		try {
			List<voDsrcOffrSectTraf> list = multimediaMapper.selectDsrcOffrSectTraf();
			
			offrSectTrafMap.clear();
			for ( voDsrcOffrSectTraf vo : list){
				offrSectTrafMap.put(vo.getOFFR_SECT_ID(), vo);
			}
		} catch (Exception e) {
			log.error("MultiMediaDataService.loadOffrSectTraf: Exception: {}", e.toString());
		}
		
		log.info("MultiMediaDataService.loadOffrSectTraf: {} EA.", offrSectTrafMap.size());

		return true;
	}
	
	/**
	 * Runs one full send cycle. Both maps are reloaded before any controller is visited, so every
	 * controller in a run sees the same snapshot. The caller's thread blocks on each channel write
	 * in turn.
	 */
	public void makeMultimediaData(){
		MultiMediaData multiMediaData 				= null;
		MultiMediaData.LinkLinkIDNumber linkDESC 	= null;
		MultiMediaData.DataType dataType			= null;
		
		loadOffrSectInfo();
		loadOffrSectTraf();
		
		// These are overwritten for every section. They are declared here only so that the message
		// and its history row share the same values.
		String offrDt = "";
		String offrCont = "";
		
		String logKey = "x";
		Iterator<Map.Entry<String, voDsrcCtlr>> it = AppRepository.getInstance().getCtlrMap().entrySet().iterator();
		while(it.hasNext()){	
			voDsrcCtlr obj = it.next().getValue();
			// "x" marks that no controller has been visited yet, so there is no earlier logging
			// context to drop.
			if ( !logKey.equals("x") ){
				MDC.remove(logKey);
				MDC.clear();
			}
			logKey = obj.getLogKey();
			MDC.put("id", logKey);
			
			// A controller is served only when it has a channel, its net state is 2 and the
			// channel is active. Otherwise only a warning is logged.
			if ( obj.getChannel() != null && obj.getNetState() == 2 ) {
				if ( obj.getChannel().isActive() ) {
					// An empty section map can come from loadOffrSectInfo finding no rows for this
					// controller.
					if ( obj.getOffrSectMap().size() == 0 ) {
						log.warn("MultiMediaDataService.makeMultimediaData: {}, {}, multimedia data not found.", obj.getID(), obj.getRSE_ID());
						continue;
					}

					MultiMediaDataList multiMediaDataList = null;
					List<voDsrcOffrInfrHs> ctlrHsList = new ArrayList<voDsrcOffrInfrHs>();
					Iterator<Map.Entry<String, voDsrcOffrSect>> it2 = obj.getOffrSectMap().entrySet().iterator();
					while (it2.hasNext()) {
						voDsrcOffrSect vo = it2.next().getValue();

						voDsrcOffrSectTraf traf = offrSectTrafMap.get(vo.getOFFR_SECT_ID());
						// Sections with no traffic row are left out of the message, and no history
						// row is written for them.
						if ( traf == null ) { continue; }
						
						// The list is created lazily, so a controller whose sections all lack
						// traffic is caught by the null check below and sends nothing.
						if ( multiMediaDataList == null ) {
							multiMediaDataList = new MultiMediaDataList();
						}

						// Each section is stamped separately. The same string goes into the
						// message and into its history row.
						offrDt = SysUtils.getSysTime();
						// The text joins the direction name, a fixed literal and the grade name,
						// each separated by a space.
						offrCont = traf.getOFFR_DRCT_NM() + " 방향 " + traf.getCMTR_GRAD_NM();

						byte infoTypeid[] = { 0x01};

						multiMediaData = new MultiMediaData();
						linkDESC 	= new MultiMediaData.LinkLinkIDNumber();
						linkDESC.getBerUTF8String().add( new BerUTF8String( traf.getOFFR_SECT_ID() ) );
						
						// String.getBytes() without a charset uses the platform default encoding.
						// The same applies to the character data below.
						multiMediaData.setDirectionID(new BerOctetString(traf.getOBU_ENTR_DRCT_NMBR().getBytes()));
						multiMediaData.setTrntMessageCreativeGeneralizedTime(new BerVisibleString( offrDt ));
						multiMediaData.setLinkLinkIDNumber( linkDESC );
						multiMediaData.setInfoTypeID( new BerOctetString( infoTypeid ) );

						dataType = new MultiMediaData.DataType();
						dataType.setMmdCharData( new CharObjectData( offrCont.getBytes() ) );
						multiMediaData.setDataType( dataType );
						
						multiMediaDataList.getMultiMediaData().add( multiMediaData );
						
						// History rows are kept aside and recorded only once the message is sent.
						ctlrHsList.add(new voDsrcOffrInfrHs(obj.getID(), traf.getOFFR_SECT_ID(), offrDt, offrCont));
					}
					
					if ( multiMediaDataList == null) {
						log.warn("MultiMediaDataService.makeMultimediaData: {}, {}, multimedia traffic data not found.", obj.getID(), obj.getRSE_ID());
						continue;
					}

					// This returns null when encoding throws, so reaching the next step means the
					// list was encoded.
					EndApplicationMessage endMsg = makeEndApplicationMessage(obj, multiMediaDataList);
					// An encoding failure skips this controller and its history rows.
					if (endMsg == null) {
						continue;
					} 

					// send multimedia data
					byte[] auth = { (byte)eAuthInfo.AI_Multimedia.getValue() };

					// Packet Number 처리
					int packetNmbr = obj.getSeq().nextValue();
					
					PublicationType publicationType = new PublicationType();
					publicationType.setDatexPublishData(endMsg);

					PublicationData publicationData = new PublicationData();
					// The same sequence value fills both serial numbers here and the packet number
					// below. For example, if nextValue returns 7, all three fields are 7.
					publicationData.setDatexPublishSubscribeSerialNbr(new BerInteger(packetNmbr));
					publicationData.setDatexPublishSerialNbr(new BerInteger(packetNmbr));
					publicationData.setDatexPublishLatePublicationFlag(new BerBoolean(true));
					publicationData.setDatexPublishType(publicationType);

					PublishFormat.DatexPublishData publishData = new PublishFormat.DatexPublishData();
					publishData.getPublicationData().add(publicationData);

					PublishFormat publishFormat = new PublishFormat();
					publishFormat.setDatexPublishData(publishData);

					Publication publication = new Publication();
					publication.setDatexPublishFormat(publishFormat);
					publication.setDatexPublishGuaranteedBool(new BerBoolean(true));

					C2CAuthenticatedMessage c2c = new C2CAuthenticatedMessage();
					PDUs pdus = new PDUs();
					pdus.setPublication(publication);

					c2c.setDatexDataPacketNumber(new BerInteger(packetNmbr));
					c2c.setDatexDataPacketPriorityNumber(new BerInteger(1L));
					c2c.setDatexAuthenticationInfoText(new BerOctetString(auth));
					// The controller's own header options are passed through swapHeaderOptions
					// before they are set on the outgoing message.
					c2c.setOptions(DsrcAsn1Utils.swapHeaderOptions(obj.getHeaderOptions()));
					c2c.setPdu(pdus);

					// send
					ChannelFuture f = obj.getChannel().writeAndFlush(c2c);
					// Blocking until the write completes makes isSuccess reliable on the next
					// line. It also means controllers are written to one after another.
					f.awaitUninterruptibly();

					if (!f.isSuccess()) {
						log.error("MultiMediaDataService.makeMultimediaData: {}, {}, multimedia data: {} EA, send failed. isDone: {}, isSuccess: {}",
								obj.getID(), obj.getRSE_ID(), multiMediaDataList.getMultiMediaData().size(), f.isDone(), f.isSuccess());
					} else {
						// Only here do this controller's history rows join the shared list, so
						// failed sends leave no history.
						offrInfrHsList.addAll(ctlrHsList);
						log.info("MultiMediaDataService.makeMultimediaData: {}, {}, multimedia data: {} EA, send ok", 
								obj.getID(), obj.getRSE_ID(), multiMediaDataList.getMultiMediaData().size());
					}
				} else {
					log.warn("MultiMediaDataService.makeMultimediaData: {}, {}, is not connected.", obj.getID(), obj.getRSE_ID());
				}
			} else {
				log.warn("MultiMediaDataService.makeMultimediaData: {}, {}, is not connected.", obj.getID(), obj.getRSE_ID());
			}
		}

		// Drops the logging context of the last controller visited, if any.
		if ( !logKey.equals("x") ){
			MDC.remove(logKey);
			MDC.clear();
		}
		
		// insert jobQueue
		DbmsJobProcess dbmsJobProcess = AppUtils.getBean(DbmsJobProcess.class);
		// The list is queued even when no send succeeded. It is then replaced so that rows from
		// the next run do not go into the list already queued.
		dbmsJobProcess.add(new DbmsJobData(DbmsJobType.DATA_TYPE_MULTIMEDIA_HS, false, offrInfrHsList));
		offrInfrHsList = Collections.synchronizedList(new ArrayList<voDsrcOffrInfrHs>());
	}
	
	/**
	 * Encodes the list to BER bytes and wraps them under a fixed object identifier. It returns
	 * null when the list is null or when encoding throws, and the exception is logged.
	 */
	public EndApplicationMessage makeEndApplicationMessage(voDsrcCtlr obj, MultiMediaDataList multiMediaDataList) {
		EndApplicationMessage endApplicationMessage = null;
		
		MDC.put("id", obj.getLogKey());
		
		try {
			if( multiMediaDataList != null ){
				int messageId[] = { 1, 0, 15784, 5, 0, 1 };

				ReverseByteArrayOutputStream msgBuff = new ReverseByteArrayOutputStream(2048);
				// asn1bean's ReverseByteArrayOutputStream writes from the end of its buffer
				// backwards. getArray then yields only the encoded bytes.
				multiMediaDataList.encode(msgBuff);
				
				endApplicationMessage = new EndApplicationMessage();
				endApplicationMessage.setEndApplicationMessageId(new BerObjectIdentifier(messageId));
				endApplicationMessage.setEndApplicationMessageMsg(new BerAny(msgBuff.getArray()));
			}
		} catch(Exception e){
			log.error("MultiMediaDataService.makeEndApplicationMessage: {}, MultiMediaDataList: {}, Exception: {}",
					obj.getID(), multiMediaDataList, e);
			return null;
		}
		
		log.debug("MultiMediaDataService.makeEndApplicationMessage: {}, MultiMediaDataList: {}, EndApplicationMessage: {}", 
				obj.getID(), multiMediaDataList, endApplicationMessage);
		
		// Clears the logging context set at the top of this method, which also removes the context
		// makeMultimediaData had set for the controller.
		MDC.remove(obj.getLogKey());
		MDC.clear();
		
		return endApplicationMessage;
	}
}
