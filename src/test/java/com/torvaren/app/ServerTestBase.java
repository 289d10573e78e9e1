package com.torvaren.app;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.belvario.asn1dsrc.enums.eAuthInfo;
import com.torvaren.app.config.ServerConfig;
import com.torvaren.app.repository.AppRepository;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.stubs.ControllerStub;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * One running program for all tests: H2 in PostgreSQL mode with the stand-ins' master rows
 * (stubs/masters.sql: controller 1 at 127.0.0.2, controller 2 at 127.0.0.3), TCP and UDP on test
 * ports. Tests talk to it as the controller and the center do, through the stand-ins. H2 does not
 * reuse query results: a poll that falls inside a commit would otherwise keep its stale count.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"spring.datasource.url=jdbc:h2:mem:dsrc;MODE=PostgreSQL;DB_CLOSE_DELAY=-1;DB_CLOSE_ON_EXIT=FALSE;OPTIMIZE_REUSE_RESULTS=FALSE",
		"spring.datasource.username=sa",
		"spring.datasource.password=",
		"spring.sql.init.data-locations=file:stubs/masters.sql",
		"dsrc.tcp.bindPort=" + ServerTestBase.TCP_PORT,
		"dsrc.center.port=" + ServerTestBase.UDP_PORT })
public abstract class ServerTestBase {
	public static final int TCP_PORT = 17000;
	public static final int UDP_PORT = 14602;
	public static final String CTLR1_IP = "127.0.0.2";
	public static final String CTLR2_IP = "127.0.0.3";

	@Autowired
	protected JdbcTemplate jdbc;
	@Autowired
	protected ServerConfig serverConfig;

	private final List<ControllerStub> stubs = new ArrayList<>();

	/** A controller connected from the given loopback address, not yet logged in. */
	protected ControllerStub connect(String ip) throws Exception {
		ControllerStub stub = new ControllerStub(ip, "127.0.0.1", TCP_PORT);
		stubs.add(stub);
		return stub.connect();
	}

	/** A controller logged in from the given address (the server's login Accept received). */
	protected ControllerStub login(String ip, int responseTimeoutSec) throws Exception {
		ControllerStub stub = connect(ip);
		stub.send(eAuthInfo.AI_Login, ControllerStub.login(serverConfig.getAuthUser(), serverConfig.getAuthPassword(), responseTimeoutSec));
		assertNotNull(stub.await(m -> m.getPdu().getAccept() != null, 5000), "login accepted");
		return stub;
	}

	protected static voDsrcCtlr ctlr(String id) {
		return AppRepository.getInstance().getCtlrMap().get(id);
	}

	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 8000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Waits until the query counts at least n rows (the database jobs are queued). */
	protected void waitRows(String sql, int n, Object... args) throws InterruptedException {
		waitFor(sql, () -> jdbc.queryForObject(sql, Integer.class, args) >= n);
	}

	protected static boolean is(C2CAuthenticatedMessage m, eAuthInfo auth) {
		return m.getDatexAuthenticationInfoText().value[0] == auth.getValue();
	}

	@AfterEach
	void closeControllers() throws Exception {
		for (ControllerStub stub : stubs) {
			stub.close();
		}
		stubs.clear();
		waitFor("controllers closed", () -> AppRepository.getInstance().getCtlrMap().values().stream()
				.allMatch(c -> c.getNetState() == 0 && c.getChannel() == null));
	}
}
