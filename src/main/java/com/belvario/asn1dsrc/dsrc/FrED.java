/*
 * Names a BER INTEGER type; PDUs carries it as its primitive alternative with context tag 2, and
 * values arrive as BigInteger, long or already encoded bytes.
 */
package com.belvario.asn1dsrc.dsrc;

import com.beanit.asn1bean.ber.types.BerInteger;

import java.math.BigInteger;

public class FrED extends BerInteger {

	private static final long serialVersionUID = 1L;

	public FrED() {
	}

	public FrED(byte[] code) {
		super(code);
	}

	public FrED(BigInteger value) {
		super(value);
	}

	public FrED(long value) {
		super(value);
	}

}
