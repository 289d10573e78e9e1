/*
 * Names a BER ENUMERATED type; PDUs carries it as the primitive context-tagged alternative 4, and
 * the constructors pass encoded bytes or a number to the parent.
 */
package com.belvario.asn1dsrc.dsrc;

import com.beanit.asn1bean.ber.types.BerEnum;

import java.math.BigInteger;

public class Logout extends BerEnum {

	private static final long serialVersionUID = 1L;

	public Logout() {
	}

	public Logout(byte[] code) {
		super(code);
	}

	public Logout(BigInteger value) {
		super(value);
	}

	public Logout(long value) {
		super(value);
	}

}
