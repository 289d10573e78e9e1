/*
 * Names a BER ENUMERATED type whose constructors pass either already encoded bytes or a BigInteger
 * or long value to the library parent class.
 */
package com.belvario.asn1dsrc.dsrc;

import com.beanit.asn1bean.ber.types.BerEnum;

import java.math.BigInteger;

public class WorkMode extends BerEnum {

	private static final long serialVersionUID = 1L;

	public WorkMode() {
	}

	public WorkMode(byte[] code) {
		super(code);
	}

	public WorkMode(BigInteger value) {
		super(value);
	}

	public WorkMode(long value) {
		super(value);
	}

}
