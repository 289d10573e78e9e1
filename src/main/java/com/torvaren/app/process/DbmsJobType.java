/*
 * Defines the job-type codes 1 to 8 that DbmsJobProcess switches on, plus a mutable holder of a
 * type code, a history flag and an untyped payload.
 */
package com.torvaren.app.process;

public class DbmsJobType {
	public static final int DATA_TYPE_CTLR_STTS_LIST = 1;
	public static final int DATA_TYPE_CTLR_STTS = 2;
	public static final int DATA_TYPE_LOG_HS = 3;
	public static final int DATA_TYPE_CNTL_LOG = 4;
	public static final int DATA_TYPE_MULTIMEDIA_HS = 5;
	public static final int DATA_TYPE_OBUGATHER_LOG = 6;
	public static final int DATA_TYPE_SECT_TRAF_HS = 7;
	public static final int DATA_TYPE_SECT_PASS_HS = 8;
	
	private int    type;
	private boolean isHistory;
	/**
	 * The payload's runtime class must match what the type code implies, for example a List of
	 * controller statuses for code 1, because the consumer casts it unchecked.
	 */
	private Object data;

	public DbmsJobType(int type, boolean isHistory, Object data) {
		this.type = type;
		this.isHistory = isHistory;
		this.data = data;
	}
	
	public int getType() {
		return type;
	}

	public boolean isHistory() {
		return isHistory;
	}

	public Object getData() {
		return data;
	}

	public void setType(final int type) {
		this.type =type;
	}
	
	public void setHistory(final boolean isHistory) {
		this.isHistory = isHistory;
	}
	
	public void setData(final Object data) {
		this.data = data;
	}
}
