package com.torvaren.app.xnettcp.process.service;

import com.belvario.asn1dsrc.dsrc.Subscription;
import com.torvaren.app.vo.voDsrcCtlr;

import io.netty.channel.Channel;

/**
 * Handles a Subscription from a controller on its channel; the object id of the subscribed
 * message comes from the caller.
 */
public interface SubscriptionService {

	public boolean response(voDsrcCtlr obj, Channel channel, int objectId, Subscription subscription);
	
}
