/*
 * Forwards one dequeued item to TcpServerDataProcess.process; the @Async annotation lets Spring
 * run that call on the executor named appJobExecutor rather than on the consumer thread.
 */
package com.torvaren.app.xnettcp.process;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service("tcpServerDataTask")
public class TcpServerDataTask {
	private static final Logger log = LoggerFactory.getLogger(TcpServerDataTask.class);
	
	@Async("appJobExecutor")
	public void run(TcpServerDataProcess serverDataProcess, TcpServerData serverData) {
		serverDataProcess.process(serverData);
	}
}
