package com.belvario.asn1dsrc.util;

import com.beanit.asn1bean.ber.types.BerGeneralizedTime;
import com.beanit.asn1bean.ber.types.string.BerUTF8String;
import com.belvario.asn1dsrc.dsrc.HeaderOptions;
import com.belvario.asn1dsrc.dsrc.PDUs;
import com.belvario.asn1dsrc.enums.ePdusPr;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Static helpers around the DSRC message classes.
 */
public class DsrcAsn1Utils {

	private static final String CENTER_UNIT = "DSRC Center Unit";
	private static final String CONTROL_UNIT = "DSRC Main Control Unit";

	// GeneralizedTime in local time without zone, the same text as the server's system time.
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	/**
	 * The alternative that is set, tested in tag order; PDUs_PR_NOTHING for none or a null PDUs.
	 */
	public static ePdusPr getPduChoice(PDUs pdus) {
		if (pdus == null) {
			return ePdusPr.PDUs_PR_NOTHING;
		}
		if (pdus.getDatexInitiateNull() != null) {
			return ePdusPr.PDUs_PR_datex_Initiate_null;
		}
		if (pdus.getLogin() != null) {
			return ePdusPr.PDUs_PR_login;
		}
		if (pdus.getFred() != null) {
			return ePdusPr.PDUs_PR_fred;
		}
		if (pdus.getTerminate() != null) {
			return ePdusPr.PDUs_PR_terminate;
		}
		if (pdus.getLogout() != null) {
			return ePdusPr.PDUs_PR_logout;
		}
		if (pdus.getSubscription() != null) {
			return ePdusPr.PDUs_PR_subscripiton;
		}
		if (pdus.getPublication() != null) {
			return ePdusPr.PDUs_PR_publication;
		}
		if (pdus.getTransferDone() != null) {
			return ePdusPr.PDUs_PR_transfer_done;
		}
		if (pdus.getAccept() != null) {
			return ePdusPr.PDUs_PR_accept;
		}
		if (pdus.getReject() != null) {
			return ePdusPr.PDUs_PR_reject;
		}
		return ePdusPr.PDUs_PR_NOTHING;
	}

	/**
	 * The eObjectId value of an end application message id, e.g. {1,0,15784,4,0,7} gives 407.
	 * An id of fewer than six arcs gives 0, which no object has.
	 */
	public static int getObjectId(int[] oid) {
		if (oid == null || oid.length < 6) {
			return 0;
		}
		return oid[3] * 100 + oid[5];
	}

	public static HeaderOptions getHeaderOptions(BerUTF8String sender, BerUTF8String senderAlias, BerUTF8String destination, BerUTF8String destinationAlias) {
		HeaderOptions options = new HeaderOptions();
		options.setSender(sender);
		options.setSenderAlias(senderAlias);
		options.setDestination(destination);
		options.setDestinationAlias(destinationAlias);
		return options;
	}

	/**
	 * A new HeaderOptions with sender and destination (and their aliases) exchanged, so the
	 * options a controller logged in with address the reply to it. Without options (controller
	 * not logged in) the default options are returned.
	 */
	public static HeaderOptions swapHeaderOptions(HeaderOptions h) {
		if (h == null) {
			return getDefaultOptions();
		}
		return getHeaderOptions(h.getDestination(), h.getDestinationAlias(), h.getSender(), h.getSenderAlias());
	}

	/**
	 * The center as sender, the controller as destination.
	 */
	public static HeaderOptions getDefaultOptions() {
		return getHeaderOptions(new BerUTF8String(CENTER_UNIT), new BerUTF8String(CENTER_UNIT),
				new BerUTF8String(CONTROL_UNIT), new BerUTF8String(CONTROL_UNIT));
	}

	/**
	 * A continuous registration starts now.
	 */
	public static BerGeneralizedTime getRegisterStartTime() {
		return new BerGeneralizedTime(LocalDateTime.now().format(TIME_FORMAT));
	}

	/**
	 * A continuous registration ends ten years from now, i.e. it never runs out while the
	 * connection lasts; the server registers anew at every login.
	 */
	public static BerGeneralizedTime getRegisterEndTime() {
		return new BerGeneralizedTime(LocalDateTime.now().plusYears(10).format(TIME_FORMAT));
	}
}
