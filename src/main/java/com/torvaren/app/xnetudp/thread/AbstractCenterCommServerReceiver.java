package com.torvaren.app.xnetudp.thread;

import com.torvaren.app.xnetudp.protocol.CENTER_COMM_MESSAGE;

/**
 * 센터 통신 수신 메시지 처리
 */
public abstract class AbstractCenterCommServerReceiver {

	public abstract void run(CENTER_COMM_MESSAGE data);
}
