/*
 * Gives the SubscriptionType encoding its own Java type; the byte constructor forwards already
 * encoded bytes to the parent.
 */
package com.belvario.asn1dsrc.dsrc;

public class AlternateRequest extends SubscriptionType {

	private static final long serialVersionUID = 1L;

	public AlternateRequest() {
	}

	public AlternateRequest(byte[] code) {
		super(code);
	}

}
