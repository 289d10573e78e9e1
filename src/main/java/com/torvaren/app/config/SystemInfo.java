package com.torvaren.app.config;

import org.springframework.stereotype.Component;

/**
 * Facts of the machine the server runs on.
 */
@Component("systemInfo")
public class SystemInfo {

	public int getCpuCores() {
		return Runtime.getRuntime().availableProcessors();
	}
}
