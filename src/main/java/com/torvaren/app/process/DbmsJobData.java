package com.torvaren.app.process;

/**
 * One queued database job: the type code (see DbmsJobType), the history flag and the payload.
 */
public class DbmsJobData extends DbmsJobType {

	public DbmsJobData(int type, boolean isHistory, Object data) {
		super(type, isHistory, data);
	}
}
