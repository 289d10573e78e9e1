/*
 * Mutable holder for one item received on a TCP channel. It carries a type code, the controller
 * record, the Netty channel context and the decoded payload. Producers put it on SERVER_DATA_QUEUE
 * through TcpServerDataProcess.add, and consumer loops hand it on to process.
 */
package com.torvaren.app.xnettcp.process;

import com.torvaren.app.vo.voDsrcCtlr;

import io.netty.channel.ChannelHandlerContext;

public class TcpServerData {
	public static final int DATA_TYPE_PACKET = 0;

	private int type = DATA_TYPE_PACKET;
	private voDsrcCtlr obj;
	private ChannelHandlerContext ctx;
	/**
	 * Kept as Object, but process casts it to C2CAuthenticatedMessage, so any other payload type
	 * ends up in that method's catch block.
	 */
	private Object data;

	public TcpServerData(int type, voDsrcCtlr obj, ChannelHandlerContext ctx, Object data) {
		super();
		this.type = type;
		this.obj = obj;
		this.ctx = ctx;
		this.data = data;
	}
	
	//Getter SETTER
	public int getType() {
		return type;
	}
	public voDsrcCtlr getObj() {
		return obj;
	}
	public ChannelHandlerContext getCtx() {
		return ctx;
	}
	public Object getData() {
		return data;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setObj(voDsrcCtlr obj) {
		this.obj = obj;
	}

	public void setCtx(ChannelHandlerContext ctx) {
		this.ctx = ctx;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
