package coldfusion.exchange.webservice;

import coldfusion.exchange.ExchangeLoginInfo;

/**
 * Login settings for an Exchange server reached through EWS; the version string picks the EWS
 * request version.
 */
public class EWSLoginInfo extends ExchangeLoginInfo {

	public EWSLoginInfo(String version) {
		setExchangeVersion(version);
	}
}
