package com.torvaren.app.xnettcp.process;

import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.enums.eAuthInfo;
import com.torvaren.app.config.AppUtils;
import com.torvaren.app.repository.AppRepository;
import com.torvaren.app.thread.ItsThreadPoolInitializer;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.xnettcp.handler.DsrcAsn1ServerIdleStateHandler;
import com.torvaren.app.xnettcp.process.response.AcceptResponse;
import com.torvaren.app.xnettcp.process.response.DsrcAsn1Response;
import com.torvaren.app.xnettcp.process.response.FredResponse;
import com.torvaren.app.xnettcp.process.response.InitiateResponse;
import com.torvaren.app.xnettcp.process.response.LoginResponse;
import com.torvaren.app.xnettcp.process.response.LogoutResponse;
import com.torvaren.app.xnettcp.process.response.NullResponse;
import com.torvaren.app.xnettcp.process.response.PublicationResponse;
import com.torvaren.app.xnettcp.process.response.RejectResponse;
import com.torvaren.app.xnettcp.process.response.SubscriptionResponse;
import com.torvaren.app.xnettcp.process.response.TerminateResponse;
import com.torvaren.app.xnettcp.process.response.TransferDoneResponse;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Service;

@Service("tcpServerDataProcess")
public class TcpServerDataProcess {
	private static final Logger log = LoggerFactory.getLogger(TcpServerDataProcess.class);

	//TCP Server Channel로 부터 수집된 Packet을 처리하기 위한 Queue
	public static LinkedBlockingQueue<TcpServerData> SERVER_DATA_QUEUE = new LinkedBlockingQueue<TcpServerData>(1000);
	//수집된 Packet을 Process Task로 생성하여 Parallel로 Process 가능
	private ThreadPoolExecutor taskExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
	//Process Task 최대수량 설정(최소 8개 수행)
	int MAX_CORE = Runtime.getRuntime().availableProcessors();
	
	@PostConstruct
	private void init() {
	}

	/**
	 * Sizes taskExecutor to executePool threads and submits as many consumer loops, so all of them
	 * run. Each loop never returns and blocks on take() while the queue is empty.
	 */
	public void run() {
		log.info("TcpServerDataProcess.run: Start.");
		// Floor of 8. On a 4-core host MAX_CORE becomes 8, and executePool is then max(8,
		// configured work threads).
		if (MAX_CORE < 8) {
			MAX_CORE = 8;
		}
		ItsThreadPoolInitializer poolInitializer = AppUtils.getBean(ItsThreadPoolInitializer.class);
		//동시 실행 최대수(Core 갯수와 내부 설정 중 큰 값)
		int executePool =  Math.max(MAX_CORE, poolInitializer.getThreadPoolWork());
		this.taskExecutor.setMaximumPoolSize(executePool);
		this.taskExecutor.setCorePoolSize(executePool);
		//Task 생성
		for (int ii = 0; ii < executePool; ii++) {
			log.info("TcpServerDataProcess.Task: {}", ii);
			this.taskExecutor.execute(() -> {
				for (;;) {
					try {
						// take() waits until an item arrives and never returns null. The null
						// branch is only a guard.
						TcpServerData data = SERVER_DATA_QUEUE.take();
						if (data != null) {
							// The bean is fetched for every item. Its run is @Async, so this loop
							// only hands the item off and goes straight back to take().
							TcpServerDataTask handler = AppUtils.getBean(TcpServerDataTask.class);
							handler.run(this, data);
						} else {
							log.error("TcpServerDataProcess.Task: Received data null");
						}
					} catch (Exception e) {
						//일단, Exception이 발생되어도 멈추지 않게 한다
						log.error("TcpServerDataProcess.Task: Exception: {}", e.getMessage(), e);
					}
				}
			});
		}
		log.info("TcpServerDataProcess.run: ..End.");
	}
	
	/**
	 * Runs on the async executor. It finds the controller by remote IP and picks a handler from
	 * the first authentication byte. The channel is closed when the handler returns false or no
	 * handler matches. Exceptions are logged without a stack trace and swallowed.
	 */
	public void process(TcpServerData data) {
		try {
			//Packet 읽어들일 정보 구성
			ChannelHandlerContext ctx = data.getCtx();
			Channel 			  channel = ctx.channel();
			String  			  ipAddress = NettyUtils.getRemoteIpAddress(channel);
			// Only addresses present in the controller IP map are served. Any other address stops
			// here with a log and no disconnect.
			voDsrcCtlr   		  obj = AppRepository.getInstance().getCtlrIpMap().get(ipAddress);
			C2CAuthenticatedMessage c2c = (C2CAuthenticatedMessage) data.getData();
	
			//Packet 정보가 올바르지 않으면 Error
			if (obj == null || channel == null || c2c == null) {
				log.error("TcpServerDataProcess.process: {}, data null. controller: {}, channel: {}, c2c: {}", ipAddress, obj, channel, c2c);
				return;
			}
			//제어기 로그 처리용 MDC id 설정
			MDC.put("id", obj.getLogKey());
			//Packet의 DSRC Information 정보
			eAuthInfo cmd = eAuthInfo.getByValue(c2c.getDatexAuthenticationInfoText().value[0]);
			log.info("TcpServerDataProcess.process: {}, {}, ThreadId: {}", ipAddress, cmd, Thread.currentThread().getId());
			
			//Packet 타입별로 구분하여 처리한다. 
			DsrcAsn1Response response = null;
			// An authentication byte of no known type, or any type not listed, leaves response null,
			// which closes the channel below.
			if (cmd != null) switch (cmd) {
				case AI_FrED :				//ACK/NAK
					response = new FredResponse(obj, ctx, c2c);
					break;
				case AI_Terminate :			//TERMINATION
					response = new TerminateResponse(obj, ctx, c2c);
					break;
				case AI_Logout :			//LOGOUT
					response = new LogoutResponse(obj, ctx, c2c);
					break;
				case AI_Subscription :		//SUBSCRIPTION
					response = new SubscriptionResponse(obj, ctx, c2c);
					break;
				case AI_Publication :		//PUBLICATION
					response = new PublicationResponse(obj, ctx, c2c);
					break;
				case AI_Accept :			//ACCEPT
					response = new AcceptResponse(obj, ctx, c2c);
					break;
				case AI_Reject :			//REJECTION
					response = new RejectResponse(obj, ctx, c2c);
					break;
				case AI_TransferDone :		//TRANSFERDONE
					response = new TransferDoneResponse(obj, ctx, c2c);
					break;
				case AI_Null :				//NULL
					response = new NullResponse(obj, ctx, c2c);
					break;
				case AI_Initiate :			//INITIATE
					response = new InitiateResponse(obj, ctx, c2c);
					break;
				case AI_Login :				//LOGIN
					response = new LoginResponse(obj, ctx, c2c);
					break;
				default :
					log.warn("{}. process: Unknown packet: {}, {}", ipAddress, cmd.toString(), obj.toString());
					break;
			}
			//Response 처리
			if (response != null) {
				if (response.response() == false) {
					log.error("TcpServerDataProcess.process: {}, response error. will be closed.", ipAddress);
					DsrcAsn1ServerIdleStateHandler.disconnectChannel(obj, ctx.channel());
				}
			}
			else {
				log.error("TcpServerDataProcess.process: {}, unknown packet. will be closed.", ipAddress);
				DsrcAsn1ServerIdleStateHandler.disconnectChannel(obj, ctx.channel());
			}
			//Proc 처리용 객체 MDC 클리어
			MDC.remove(obj.getLogKey());
			// Clears the "id" key set above together with every other MDC entry on this thread.
			// This line is reached only when no exception occurs.
			MDC.clear();
		} catch (Exception e) {
			log.error("TcpServerDataProcess.process: Exception: {}", e.toString());
		}
	}
	
	/**
	 * Does not block. When 1000 items are already queued, the item is dropped and only logged.
	 */
	public void add(TcpServerData data) {
		try {
			if (!SERVER_DATA_QUEUE.offer(data)) {
				log.error("TcpServerDataProcess-QueueFull: {}", SERVER_DATA_QUEUE.size());
			}
		} catch (Exception e) {
			log.error("TcpServerDataProcess-QueueAddError: {}", e.getMessage(), e);
		}
	}
}
