/*
 * Checks the program started by the shared test base: masters loaded into the repository and the
 * unit and section services, and both listening ports taken. A second case builds a bare Spring
 * context from ServerConfig to show that a missing login setting stops startup, then runs another
 * TCP server whose bind cannot succeed and checks that its event loop groups are shut down.
 */
package com.torvaren.app;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvaren.app.config.ServerConfig;
import com.torvaren.app.repository.AppRepository;
import com.torvaren.app.service.DsrcSectService;
import com.torvaren.app.service.UnitSystService;
import com.torvaren.app.xnettcp.TcpServerDsrcComm;

import java.net.BindException;
import java.net.DatagramSocket;
import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.PropertyPlaceholderAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class ApplicationStartTest extends ServerTestBase {

	@Autowired
	UnitSystService unitSystService;
	@Autowired
	DsrcSectService dsrcSectService;

	@Test
	void startsWithMastersLoadedAndListenersOpen() throws Exception {
		assertTrue(serverConfig.isStartSchedule());
		assertEquals(2, AppRepository.getInstance().getCtlrMap().size());
		assertEquals("1", AppRepository.getInstance().getCtlrIpMap().get(CTLR1_IP).getID());
		assertEquals(1, AppRepository.getInstance().obuNonCryptList.size());
		assertTrue(unitSystService.getUnitSystMap().containsKey("DSRC01"));
		assertTrue(dsrcSectService.getDsrcObuPassMap().containsKey("S12"));

		// Opening a socket on either port must throw BindException, which holds only while the
		// running program keeps the TCP and UDP ports bound.
		assertThrows(BindException.class, () -> new ServerSocket(TCP_PORT).close());
		assertThrows(BindException.class, () -> new DatagramSocket(UDP_PORT).close());
	}

	@Test
	void settingsWithoutLoginCredentialsAreRefusedAndAFailedTcpBindReleasesItsThreads() {
		// Only placeholder support and ServerConfig are loaded, so the test properties do not
		// reach this context; startup must fail with a stack trace naming dsrc.server.authuser.
		new ApplicationContextRunner()
				.withConfiguration(AutoConfigurations.of(PropertyPlaceholderAutoConfiguration.class))
				.withUserConfiguration(ServerConfig.class)
				.run(ctx -> assertThat(ctx).getFailure().hasStackTraceContaining("dsrc.server.authuser"));

		// the running program holds the port
		TcpServerDsrcComm second = new TcpServerDsrcComm();
		second.run();
		// run() returns rather than throwing, and both groups must already be shutting down so no
		// threads stay behind after the failed bind.
		assertTrue(second.getAcceptGroups().isShuttingDown());
		assertTrue(second.getWorkerGroups().isShuttingDown());
	}
}
