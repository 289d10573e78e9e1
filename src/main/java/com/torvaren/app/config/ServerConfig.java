/*
 * Holds the server settings that Spring injects from properties, with a fallback value for most of
 * them, and then runs the base class's postConstruct. Startup reads it to print the process id and
 * boot time and to set the schedule flag. The remaining getters expose sender text, publication
 * and subscription switches, the status cycle and the speed-filter bounds. The setters let code
 * change these values at runtime on the single shared bean.
 */
package com.torvaren.app.config;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

/**
 * The bean is named "serverConfig". Every field falls back to its default when the property is
 * absent, except the login user and password, which must be set.
 */
@Configuration("serverConfig")
public class ServerConfig extends AbstractServerConfig {
	private static final Logger log = LoggerFactory.getLogger(ServerConfig.class);

	/**
	 * Falls back to the text dsrcsender when dsrc.server.senderText is missing.
	 */
	@Value("${dsrc.server.senderText:dsrcsender}") private String senderText;
	@Value("${dsrc.server.authuser}") private String authUser;
	@Value("${dsrc.server.authpassword}") private String authPassword;

	/**
	 * The publication and subscription switches are kept as strings, so their default is the text
	 * "false" and callers must compare or parse the text themselves.
	 */
	@Value("${dsrc.publication.multimedia:false}") private String publicationMultimedia;
	@Value("${dsrc.publication.nonCryptObu:false}") private String publicationNonCryptObu;
	/**
	 * The antenna value defaults to 0 when the property is absent.
	 */
	@Value("${dsrc.publication.antenna:0}") private int publicationAntenna;

	@Value("${dsrc.subscription.status:false}") private String subscriptionStatus;
	@Value("${dsrc.subscription.traffic:false}") private String subscriptionTraffic;
	/**
	 * The #{30} default is a SpEL expression that yields the integer 30, and the filtering
	 * defaults below work the same way.
	 */
	@Value("${dsrc.subscription.status.cycle:#{30}}") private int subscriptionStatusCycle;

	/**
	 * The speed filter bounds default to 3 and 140, and nothing here checks that the minimum stays
	 * below the maximum.
	 */
	@Value("${dsrc.filtering.minSpeed:#{3}}") private int filteringMinSpeed;
	@Value("${dsrc.filtering.maxSpeed:#{140}}") private int filteringMaxSpeed;
	/**
	 * The history window defaults to 60, and the algorithm selector defaults to 1.
	 */
	@Value("${dsrc.filtering.historyMinute:#{60}}") private int filteringHistoryMinute;
	@Value("${dsrc.filtering.algorithm:#{1}}") private int filteringAlgorithm;

	@PostConstruct
	private void init() {
		postConstruct();
	}

	public String getSenderText() {
		return this.senderText;
	}

	public String getAuthUser() {
		return this.authUser;
	}

	public String getAuthPassword() {
		return this.authPassword;
	}

	public String getPublicationMultimedia() {
		return this.publicationMultimedia;
	}

	public String getPublicationNonCryptObu() {
		return this.publicationNonCryptObu;
	}

	public int getPublicationAntenna() {
		return this.publicationAntenna;
	}

	public String getSubscriptionStatus() {
		return this.subscriptionStatus;
	}

	public String getSubscriptionTraffic() {
		return this.subscriptionTraffic;
	}

	public int getSubscriptionStatusCycle() {
		return this.subscriptionStatusCycle;
	}

	public int getFilteringMinSpeed() {
		return this.filteringMinSpeed;
	}

	public int getFilteringMaxSpeed() {
		return this.filteringMaxSpeed;
	}

	public int getFilteringHistoryMinute() {
		return this.filteringHistoryMinute;
	}

	public int getFilteringAlgorithm() {
		return this.filteringAlgorithm;
	}

	/**
	 * Setters change the shared singleton, so a new value is seen by every bean that later reads
	 * this config.
	 */
	public void setSenderText(final String senderText) {
		this.senderText = senderText;
	}

	public void setAuthUser(final String authUser) {
		this.authUser = authUser;
	}

	public void setAuthPassword(final String authPassword) {
		this.authPassword = authPassword;
	}

	public void setPublicationMultimedia(final String publicationMultimedia) {
		this.publicationMultimedia = publicationMultimedia;
	}

	public void setPublicationNonCryptObu(final String publicationNonCryptObu) {
		this.publicationNonCryptObu = publicationNonCryptObu;
	}

	public void setPublicationAntenna(final int publicationAntenna) {
		this.publicationAntenna = publicationAntenna;
	}

	public void setSubscriptionStatus(final String subscriptionStatus) {
		this.subscriptionStatus = subscriptionStatus;
	}

	public void setSubscriptionTraffic(final String subscriptionTraffic) {
		this.subscriptionTraffic = subscriptionTraffic;
	}

	public void setSubscriptionStatusCycle(final int subscriptionStatusCycle) {
		this.subscriptionStatusCycle = subscriptionStatusCycle;
	}

	public void setFilteringMinSpeed(final int filteringMinSpeed) {
		this.filteringMinSpeed = filteringMinSpeed;
	}

	public void setFilteringMaxSpeed(final int filteringMaxSpeed) {
		this.filteringMaxSpeed = filteringMaxSpeed;
	}

	public void setFilteringHistoryMinute(final int filteringHistoryMinute) {
		this.filteringHistoryMinute = filteringHistoryMinute;
	}

	public void setFilteringAlgorithm(final int filteringAlgorithm) {
		this.filteringAlgorithm = filteringAlgorithm;
	}

	@Override
	public String toString() {
		// Builds its text from the getters, so a subclass overriding a getter changes what is
		// printed.
		return "ServerConfig(senderText=" + this.getSenderText() + ", authUser=" + this.getAuthUser() + ", authPassword=" + this.getAuthPassword() + ", publicationMultimedia=" + this.getPublicationMultimedia() + ", publicationNonCryptObu=" + this.getPublicationNonCryptObu() + ", publicationAntenna=" + this.getPublicationAntenna() + ", subscriptionStatus=" + this.getSubscriptionStatus() + ", subscriptionTraffic=" + this.getSubscriptionTraffic() + ", subscriptionStatusCycle=" + this.getSubscriptionStatusCycle() + ", filteringMinSpeed=" + this.getFilteringMinSpeed() + ", filteringMaxSpeed=" + this.getFilteringMaxSpeed() + ", filteringHistoryMinute=" + this.getFilteringHistoryMinute() + ", filteringAlgorithm=" + this.getFilteringAlgorithm() + ")";
	}

}
