/*
 * Names a BER ENUMERATED type; PDUs carries it as the primitive context-tagged alternative 3, and
 * the constructors pass encoded bytes or a BigInteger or long value to the parent.
 */
package com.belvario.asn1dsrc.dsrc;

import com.beanit.asn1bean.ber.types.BerEnum;

import java.math.BigInteger;

public class Terminate extends BerEnum {

	private static final long serialVersionUID = 1L;

	public Terminate() {
	}

	public Terminate(byte[] code) {
		super(code);
	}

	public Terminate(BigInteger value) {
		super(value);
	}

	public Terminate(long value) {
		super(value);
	}

}
