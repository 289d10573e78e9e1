/*
 * Contract for per-message handlers: a false result makes TcpServerDataProcess.process disconnect
 * the controller's channel.
 */
package com.torvaren.app.xnettcp.process.response;

public interface DsrcAsn1Response {
	boolean response();
}
