/*
 * Handles a logout message by queuing a history record with the controller ID, remote address and
 * message for the database. It always reports success and leaves the channel open.
 */
package com.torvaren.app.xnettcp.process.response;

import com.belvario.asn1dsrc.dsrc.C2CAuthenticatedMessage;
import com.torvaren.app.config.AppUtils;
import com.torvaren.app.process.DbmsJobData;
import com.torvaren.app.process.DbmsJobProcess;
import com.torvaren.app.process.DbmsJobType;
import com.torvaren.app.vo.voDsrcCtlr;
import com.torvaren.app.vo.voDsrcCtlrLog;
import com.torvaren.utils.NettyUtils;

import io.netty.channel.ChannelHandlerContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutResponse implements DsrcAsn1Response {
	private static final Logger log = LoggerFactory.getLogger(LogoutResponse.class);

	private voDsrcCtlr obj;
	private ChannelHandlerContext ctx;
	private C2CAuthenticatedMessage c2c;

	private DbmsJobProcess dbmsJobProcess;

	public LogoutResponse(voDsrcCtlr obj, final ChannelHandlerContext ctx, C2CAuthenticatedMessage c2c) {
		this.obj = obj;
		this.ctx = ctx;
		this.c2c = c2c;

		dbmsJobProcess = AppUtils.getBean(DbmsJobProcess.class);
	}

	@Override
	public boolean response() {
		String ipAddress = NettyUtils.getRemoteIpAddress(ctx.channel());
		log.info("LogoutResponse.response: {}", ipAddress);

		// The record is queued only when the bean lookup in the constructor found a
		// DbmsJobProcess; otherwise the logout is only logged.
		if (dbmsJobProcess != null) {
			voDsrcCtlrLog voLog = new voDsrcCtlrLog();
			voLog.setID(obj.getID());
			voLog.setLOG_ADDRESS(NettyUtils.getRemoteIpAddress(ctx.channel()));
			// Unlike the login record, neither LOG_TYPE nor LOG_ID is set here.
			voLog.setLoginInfo(c2c);

			// Database 저장 작업 등록
			dbmsJobProcess.add(new DbmsJobData(DbmsJobType.DATA_TYPE_LOG_HS, false, voLog));
		}

		return true;
	}

}
