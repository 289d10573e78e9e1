/*
 * Models a BER CHOICE message that holds one of ten alternatives, each marked by a
 * context-specific tag number from 0 to 9. Callers set one alternative and call encode or
 * encodeAndSave, or fill an empty instance with decode and read the matched alternative through
 * its getter. encode writes backwards into a reverse stream, so each alternative's bytes go out
 * first and the one-byte tag written after them ends up in front. The code field caches a finished
 * encoding and, once set, takes precedence over the alternative fields in encode.
 */
package com.belvario.asn1dsrc.dsrc;

import com.beanit.asn1bean.ber.BerTag;
import com.beanit.asn1bean.ber.ReverseByteArrayOutputStream;
import com.beanit.asn1bean.ber.types.BerType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class PDUs implements BerType, Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Cached complete encoding; when non-null, encode emits it unchanged. Setters do not clear it,
	 * so changes made after encodeAndSave are not encoded.
	 */
	private byte[] code = null;
	private Initiate datexInitiateNull = null;
	private Login login = null;
	private FrED fred = null;
	private Terminate terminate = null;
	private Logout logout = null;
	private Subscription subscription = null;
	private Publication publication = null;
	private TransferDone transferDone = null;
	private Accept accept = null;
	private Reject reject = null;

	public PDUs() {
	}

	/**
	 * The given bytes are replayed by encode as they are; decode does not read them.
	 */
	public PDUs(byte[] code) {
		this.code = code;
	}

	public void setDatexInitiateNull(Initiate datexInitiateNull) {
		this.datexInitiateNull = datexInitiateNull;
	}

	public Initiate getDatexInitiateNull() {
		return datexInitiateNull;
	}

	public void setLogin(Login login) {
		this.login = login;
	}

	public Login getLogin() {
		return login;
	}

	public void setFred(FrED fred) {
		this.fred = fred;
	}

	public FrED getFred() {
		return fred;
	}

	public void setTerminate(Terminate terminate) {
		this.terminate = terminate;
	}

	public Terminate getTerminate() {
		return terminate;
	}

	public void setLogout(Logout logout) {
		this.logout = logout;
	}

	public Logout getLogout() {
		return logout;
	}

	public void setSubscription(Subscription subscription) {
		this.subscription = subscription;
	}

	public Subscription getSubscription() {
		return subscription;
	}

	public void setPublication(Publication publication) {
		this.publication = publication;
	}

	public Publication getPublication() {
		return publication;
	}

	public void setTransferDone(TransferDone transferDone) {
		this.transferDone = transferDone;
	}

	public TransferDone getTransferDone() {
		return transferDone;
	}

	public void setAccept(Accept accept) {
		this.accept = accept;
	}

	public Accept getAccept() {
		return accept;
	}

	public void setReject(Reject reject) {
		this.reject = reject;
	}

	public Reject getReject() {
		return reject;
	}

	/**
	 * Returns the number of bytes written. If several alternatives are set, the first non-null one
	 * from reject down to datexInitiateNull is encoded, which is the reverse of the order
	 * appendAsString checks.
	 */
	public int encode(OutputStream reverseOS) throws IOException {

		if (code != null) {
			reverseOS.write(code);
			return code.length;
		}

		int codeLength = 0;

		if (reject != null) {
			codeLength += reject.encode(reverseOS, false);
			// The tag byte is context class 0x80 plus constructed 0x20 plus the tag number, here
			// 0x80 + 0x20 + 9 = 0xA9; the alternative was encoded with false, so this is its only
			// tag, and the added 1 counts that byte.
			reverseOS.write(0xA9);
			codeLength += 1;
			return codeLength;
		}

		if (accept != null) {
			codeLength += accept.encode(reverseOS, false);
			reverseOS.write(0xA8);
			codeLength += 1;
			return codeLength;
		}

		if (transferDone != null) {
			codeLength += transferDone.encode(reverseOS, false);
			reverseOS.write(0xA7);
			codeLength += 1;
			return codeLength;
		}

		if (publication != null) {
			codeLength += publication.encode(reverseOS, false);
			reverseOS.write(0xA6);
			codeLength += 1;
			return codeLength;
		}

		if (subscription != null) {
			codeLength += subscription.encode(reverseOS, false);
			reverseOS.write(0xA5);
			codeLength += 1;
			return codeLength;
		}

		if (logout != null) {
			codeLength += logout.encode(reverseOS, false);
			// Primitive alternatives leave out the 0x20 bit: 0x80 + 4 = 0x84, which matches the
			// PRIMITIVE check for tag 4 in decode.
			reverseOS.write(0x84);
			codeLength += 1;
			return codeLength;
		}

		if (terminate != null) {
			codeLength += terminate.encode(reverseOS, false);
			reverseOS.write(0x83);
			codeLength += 1;
			return codeLength;
		}

		if (fred != null) {
			codeLength += fred.encode(reverseOS, false);
			reverseOS.write(0x82);
			codeLength += 1;
			return codeLength;
		}

		if (login != null) {
			codeLength += login.encode(reverseOS, false);
			reverseOS.write(0xA1);
			codeLength += 1;
			return codeLength;
		}

		if (datexInitiateNull != null) {
			codeLength += datexInitiateNull.encode(reverseOS, false);
			reverseOS.write(0xA0);
			codeLength += 1;
			return codeLength;
		}

		// Reached only when no code is cached and every alternative is null.
		throw new IOException(
				"Error encoding CHOICE: No element of CHOICE was selected.");
	}

	public int decode(InputStream is) throws IOException {
		return decode(is, null);
	}

	/**
	 * Returns the bytes consumed, counting the tag only when it was read here. Only the matched
	 * field is assigned and the others are not cleared, so decode into a fresh instance.
	 */
	public int decode(InputStream is, BerTag berTag) throws IOException {

		int tlvByteCount = 0;

		boolean tagWasPassed = (berTag != null);

		if (berTag == null) {
			berTag = new BerTag();
			tlvByteCount += berTag.decode(is);
		}

		if (berTag.equals(BerTag.CONTEXT_CLASS, BerTag.CONSTRUCTED, 0)) {
			datexInitiateNull = new Initiate();
			// false tells the alternative that its tag has already been consumed, so it reads on
			// from just after the tag.
			tlvByteCount += datexInitiateNull.decode(is, false);
			return tlvByteCount;
		}

		if (berTag.equals(BerTag.CONTEXT_CLASS, BerTag.CONSTRUCTED, 1)) {
			login = new Login();
			tlvByteCount += login.decode(is, false);
			return tlvByteCount;
		}

		// Tags 2, 3 and 4 match only in primitive form and the others only in constructed form; a
		// constructed encoding of tag 2, for example, matches nothing.
		if (berTag.equals(BerTag.CONTEXT_CLASS, BerTag.PRIMITIVE, 2)) {
			fred = new FrED();
			tlvByteCount += fred.decode(is, false);
			return tlvByteCount;
		}

		if (berTag.equals(BerTag.CONTEXT_CLASS, BerTag.PRIMITIVE, 3)) {
			terminate = new Terminate();
			tlvByteCount += terminate.decode(is, false);
			return tlvByteCount;
		}

		if (berTag.equals(BerTag.CONTEXT_CLASS, BerTag.PRIMITIVE, 4)) {
			logout = new Logout();
			tlvByteCount += logout.decode(is, false);
			return tlvByteCount;
		}

		if (berTag.equals(BerTag.CONTEXT_CLASS, BerTag.CONSTRUCTED, 5)) {
			subscription = new Subscription();
			tlvByteCount += subscription.decode(is, false);
			return tlvByteCount;
		}

		if (berTag.equals(BerTag.CONTEXT_CLASS, BerTag.CONSTRUCTED, 6)) {
			publication = new Publication();
			tlvByteCount += publication.decode(is, false);
			return tlvByteCount;
		}

		if (berTag.equals(BerTag.CONTEXT_CLASS, BerTag.CONSTRUCTED, 7)) {
			transferDone = new TransferDone();
			tlvByteCount += transferDone.decode(is, false);
			return tlvByteCount;
		}

		if (berTag.equals(BerTag.CONTEXT_CLASS, BerTag.CONSTRUCTED, 8)) {
			accept = new Accept();
			tlvByteCount += accept.decode(is, false);
			return tlvByteCount;
		}

		if (berTag.equals(BerTag.CONTEXT_CLASS, BerTag.CONSTRUCTED, 9)) {
			reject = new Reject();
			tlvByteCount += reject.decode(is, false);
			return tlvByteCount;
		}

		// A caller that supplied the tag gets 0, with nothing consumed, and can try that tag
		// against other components instead of failing here.
		if (tagWasPassed) {
			return 0;
		}

		throw new IOException("Error decoding CHOICE: Tag " + berTag
				+ " matched to no item.");
	}

	/**
	 * encodingSizeGuess only sizes the initial buffer. An IOException is thrown when no
	 * alternative is set; otherwise code then holds the bytes, and encode replays them.
	 */
	public void encodeAndSave(int encodingSizeGuess) throws IOException {
		ReverseByteArrayOutputStream reverseOS = new ReverseByteArrayOutputStream(
				encodingSizeGuess);
		encode(reverseOS);
		code = reverseOS.getArray();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		appendAsString(sb, 0);
		return sb.toString();
	}

	/**
	 * Prints the first non-null alternative, starting from datexInitiateNull; constructed
	 * alternatives print themselves one indent level deeper, and fred, terminate and logout are
	 * appended through their toString.
	 */
	public void appendAsString(StringBuilder sb, int indentLevel) {

		if (datexInitiateNull != null) {
			sb.append("datexInitiateNull: ");
			datexInitiateNull.appendAsString(sb, indentLevel + 1);
			return;
		}

		if (login != null) {
			sb.append("login: ");
			login.appendAsString(sb, indentLevel + 1);
			return;
		}

		if (fred != null) {
			sb.append("fred: ").append(fred);
			return;
		}

		if (terminate != null) {
			sb.append("terminate: ").append(terminate);
			return;
		}

		if (logout != null) {
			sb.append("logout: ").append(logout);
			return;
		}

		if (subscription != null) {
			sb.append("subscription: ");
			subscription.appendAsString(sb, indentLevel + 1);
			return;
		}

		if (publication != null) {
			sb.append("publication: ");
			publication.appendAsString(sb, indentLevel + 1);
			return;
		}

		if (transferDone != null) {
			sb.append("transferDone: ");
			transferDone.appendAsString(sb, indentLevel + 1);
			return;
		}

		if (accept != null) {
			sb.append("accept: ");
			accept.appendAsString(sb, indentLevel + 1);
			return;
		}

		if (reject != null) {
			sb.append("reject: ");
			reject.appendAsString(sb, indentLevel + 1);
			return;
		}

		// Printed when no alternative is set, even if code holds bytes.
		sb.append("<none>");
	}
}
