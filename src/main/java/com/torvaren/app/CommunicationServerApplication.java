/*
 * Starts the Spring Boot communication server and writes its pid file to
 * ./conf/dsrc-comm-server.pid. Once the context is ready, run() brings components up in a fixed
 * order: the database job and TCP data processes start first, then the services load master data
 * and mark unit and controller status as up. Only after that do the TCP and UDP servers open, and
 * the schedule flag is set last. When the context closes, unit and controller status are marked
 * down and the Netty event loop groups of both servers are shut down.
 */
package com.torvaren.app;

import com.torvaren.app.config.AppUtils;
import com.torvaren.app.config.ServerConfig;
import com.torvaren.app.process.DbmsJobProcess;
import com.torvaren.app.service.DsrcCtlrService;
import com.torvaren.app.service.DsrcSectService;
import com.torvaren.app.service.MultimediaService;
import com.torvaren.app.service.ObuGatherService;
import com.torvaren.app.service.UnitSystService;
import com.torvaren.app.xnettcp.TcpServerDsrcComm;
import com.torvaren.app.xnettcp.process.TcpServerDataProcess;
import com.torvaren.app.xnetudp.UdpServerCenterComm;

import org.apache.catalina.connector.Connector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.scheduling.annotation.EnableAsync;

/**
 * Boot entry point. Scanning "com.torvaren" already covers the config and mapper packages. Startup work
 * runs in run() once the context is ready, and ContextClosedEvent handles shutdown.
 */
@EnableAsync
@Configuration
@SpringBootApplication
@ComponentScan(basePackages = { "com.torvaren.app.config", "com.torvaren.app.mapper", "com.torvaren" })
public class CommunicationServerApplication implements CommandLineRunner, ApplicationListener<ContextClosedEvent>, InitializingBean, DisposableBean {
	private final static Logger log = LoggerFactory.getLogger(CommunicationServerApplication.class);

	private Connector connector;

	public static void main(String[] args) {
		// The builder's own SpringApplication is run and left to Spring, so the resource warning
		// is suppressed here rather than closing it.
		@SuppressWarnings("resource")
		SpringApplication application = new SpringApplicationBuilder()
					.sources(CommunicationServerApplication.class)
					.listeners(new ApplicationPidFileWriter("./conf/dsrc-comm-server.pid"))
					.build();
	
		// The pid file path is relative to the working directory, so the process must be started
		// from the directory holding conf.
		application.run(args);
	}

	@Override
	public void run(final String... args) throws Exception {
		// Beans are fetched through the AppUtils lookup instead of injection, which requires the
		// context to be fully built, as it is by the time CommandLineRunner.run is called.
		final ServerConfig serverConfig = AppUtils.getBean(ServerConfig.class);

		log.info("");
		log.info("");
		log.info("************************************************************************************");
		log.info("**                                                                                **");
		log.info("**                         Intelligent Traffic System                             **");
		log.info("**                  DSRC(ASN.1) Communication Server Program.                     **");
		log.info("**                                                                                **");
		log.info("**                                                                   [ver.1.0]    **");
		log.info("**          {}", serverConfig.getProcessId());
		log.info("** startup: {}", serverConfig.getBootingDateTime());
		log.info("************************************************************************************");

		final DbmsJobProcess dbmsJobProcess = AppUtils.getBean(DbmsJobProcess.class);
		// Both processors are started before any master data loads and before either server below
		// is opened.
		dbmsJobProcess.run();
		
		final TcpServerDataProcess tcpServerDataProcess = AppUtils.getBean(TcpServerDataProcess.class);
		tcpServerDataProcess.run();
		
		final UnitSystService unitSystService = AppUtils.getBean(UnitSystService.class);
		unitSystService.loadMaster();
		// Unit status is marked up at startup and marked down again in onApplicationEvent, so
		// these two calls form a pair.
		unitSystService.updateUnitSyst(true);
		
		final DsrcCtlrService ctlrService = AppUtils.getBean(DsrcCtlrService.class);
		ctlrService.loadMaster();
		// Controller master data loads first, then the non-crypt object data, and only then is
		// controller status marked up.
		ctlrService.loadObjNonCrypt();
		ctlrService.updateCtlrStts(true);
		
		final DsrcSectService dsrcSectService = AppUtils.getBean(DsrcSectService.class);
		dsrcSectService.loadMaster();
		
		final MultimediaService multimediaService = AppUtils.getBean(MultimediaService.class);
		multimediaService.loadMaster();
		
		final ObuGatherService obuGatherService = AppUtils.getBean(ObuGatherService.class);
		obuGatherService.loadMaster();

		
		
		// The TCP and UDP servers open only after every service above has loaded its master data.
		final TcpServerDsrcComm tcpServersComm = AppUtils.getBean(TcpServerDsrcComm.class);
		tcpServersComm.run();
		
		final UdpServerCenterComm udpServerCenterComm = AppUtils.getBean(UdpServerCenterComm.class);
		udpServerCenterComm.run();

		
		// start schedule
		serverConfig.setStartSchedule(true);
	}

	@Override
	public void onApplicationEvent(ContextClosedEvent event) {
		// Logged at error level, so the termination line still appears when info logging is
		// filtered out.
		log.error("Application Terminated: {}", event.getTimestamp());
		
		final UnitSystService unitSystService = AppUtils.getBean(UnitSystService.class);
		// Status rows are marked down before the network loops stop, while the context's beans are
		// still reachable.
		unitSystService.updateUnitSyst(false);
		
		final DsrcCtlrService ctlrService = AppUtils.getBean(DsrcCtlrService.class);
		ctlrService.updateCtlrStts(false);		
		
		
		final TcpServerDsrcComm tcpServersComm = AppUtils.getBean(TcpServerDsrcComm.class);
		// Netty's shutdownGracefully returns a future without waiting, so this handler does not
		// block until the accept and worker groups have finished.
		tcpServersComm.getAcceptGroups().shutdownGracefully();
		tcpServersComm.getWorkerGroups().shutdownGracefully();
		
		final UdpServerCenterComm udpServerCenterComm = AppUtils.getBean(UdpServerCenterComm.class);
		udpServerCenterComm.getNioEventLoopGroup().shutdownGracefully();
	}

	@Override
	public void afterPropertiesSet() throws Exception {
	}

	@Override
	public void destroy() throws Exception {
	}

}
