/*
 * Names a BER UTF8String type; the byte constructor hands the given octets straight to the library
 * parent class.
 */
package com.belvario.asn1dsrc.dsrc;

import com.beanit.asn1bean.ber.types.string.BerUTF8String;

public class CharObjectData extends BerUTF8String {

	private static final long serialVersionUID = 1L;

	public CharObjectData() {
	}

	public CharObjectData(byte[] value) {
		super(value);
	}

}
