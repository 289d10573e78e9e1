package com.torvaren.app.process;

import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database jobs are queued by the network and scheduler threads and written by one worker thread,
 * in the order they were queued.
 */
public abstract class AbstractDbmsJobProcess {
	private static final Logger log = LoggerFactory.getLogger(AbstractDbmsJobProcess.class);

	private final LinkedBlockingQueue<DbmsJobData> jobQueue = new LinkedBlockingQueue<DbmsJobData>();
	private Thread worker = null;

	@PostConstruct
	private void init() {
		postConstruct();
	}

	protected abstract void postConstruct();

	public abstract void process(DbmsJobData data);

	/**
	 * Starts the worker that takes each queued job and processes it. A second call does nothing.
	 */
	public synchronized void run() {
		if (worker != null) {
			return;
		}
		worker = new Thread(() -> {
			for (;;) {
				try {
					process(jobQueue.take());
				} catch (InterruptedException e) {
					log.info("AbstractDbmsJobProcess.run: interrupted, worker stops.");
					return;
				} catch (Exception e) {
					log.error("AbstractDbmsJobProcess.run: Exception: {}", e.toString());
				}
			}
		}, "dbmsJobProcess");
		worker.setDaemon(true);
		worker.start();
		log.info("AbstractDbmsJobProcess.run: worker started.");
	}

	/**
	 * Queues the job without blocking; the queue has no bound.
	 */
	public void add(DbmsJobData data) {
		if (!jobQueue.offer(data)) {
			log.error("AbstractDbmsJobProcess.add: queue full, job type {} dropped.", data.getType());
		}
	}
}
