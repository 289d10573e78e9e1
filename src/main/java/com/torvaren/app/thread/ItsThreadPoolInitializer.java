package com.torvaren.app.thread;

import com.torvaren.app.config.ServerConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The executors that @Async names: appJobExecutor runs the received TCP packets,
 * statisticsExecutor the statistics statements, centerCommExecutor the center's UDP requests.
 */
@Configuration("itsThreadPoolInitializer")
public class ItsThreadPoolInitializer {

	private final ServerConfig serverConfig;

	public ItsThreadPoolInitializer(ServerConfig serverConfig) {
		this.serverConfig = serverConfig;
	}

	/**
	 * Number of threads that process the received packets.
	 */
	public int getThreadPoolWork() {
		return serverConfig.getServerDataThreads();
	}

	@Bean(name = "appJobExecutor")
	public ThreadPoolTaskExecutor appJobExecutor() {
		return makeExecutor("appJob-", getThreadPoolWork(), getThreadPoolWork());
	}

	@Bean(name = "statisticsExecutor")
	public ThreadPoolTaskExecutor statisticsExecutor() {
		return makeExecutor("statistics-", 1, 2);
	}

	@Bean(name = "centerCommExecutor")
	public ThreadPoolTaskExecutor centerCommExecutor() {
		return makeExecutor("centerComm-", 2, 4);
	}

	private ThreadPoolTaskExecutor makeExecutor(String prefix, int corePoolSize, int maxPoolSize) {
		ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
		executor.setThreadNamePrefix(prefix);
		executor.setCorePoolSize(corePoolSize);
		executor.setMaxPoolSize(maxPoolSize);
		executor.setQueueCapacity(1000);
		// Spring initializes and shuts down the pool as the bean's lifecycle.
		return executor;
	}
}
