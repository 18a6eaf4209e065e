/*
 * Maps the version string in ExchangeLoginInfo to a concrete ExchangeConnection. The 2010 variants
 * get an EWSConnection pinned to the matching EWS version, while 2013, 2016 and 2019 get an
 * EWSConnection built with a null version. "online" gets a GraphConnection, and 2003 and 2007 are
 * rejected with UnsupportedExchangeVersionException. Each creation is logged at debug level before
 * the constructor runs.
 */
package coldfusion.exchange;

import coldfusion.exchange.microsoft.graph.GraphConnection;
import coldfusion.exchange.webservice.EWSConnection;
import coldfusion.exchange.webservice.EWSException;
import coldfusion.log.CFLogs;
import coldfusion.tagext.net.exchange.UnsupportedExchangeVersionException;
import coldfusion.util.RB;

import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;

public class ExchangeConnectionFactory {
	
	/**
	 * A switch on a String needs a non-null version and matches by exact, case-sensitive equality.
	 * So "Online" or any unlisted string matches no case, and the method returns null.
	 */
	public static ExchangeConnection createExchangeConnection(ExchangeLoginInfo loginInfo) throws Throwable {
		ExchangeConnection exchangeConnection = null;
		switch(loginInfo.getExchangeVersion()) {
		
		case ExchangeLoginInfo._2003:
			
			// The 2003 and 2007 cases throw instead of breaking, so no connection object is ever
			// built for them.
			throw new UnsupportedExchangeVersionException(RB.getString(ExchangeConnectionFactory.class,"ExchangeConnectionFactory.unsupportedExchangeVersion"));

			
		case ExchangeLoginInfo._2007:

				throw new UnsupportedExchangeVersionException(RB.getString(ExchangeConnectionFactory.class,"ExchangeConnectionFactory.unsupportedExchangeVersion"));

			
		case ExchangeLoginInfo._2010:
			
			exchangeConnection = createEWSConnection(loginInfo,ExchangeVersion.Exchange2010);
			break;
		case ExchangeLoginInfo._2010_SP1:
			exchangeConnection=createEWSConnection(loginInfo, ExchangeVersion.Exchange2010_SP1);			
			break;
		case ExchangeLoginInfo._2010_SP2:
			exchangeConnection=createEWSConnection(loginInfo, ExchangeVersion.Exchange2010_SP2);			
			break;
		case ExchangeLoginInfo._2013:
			exchangeConnection=createEWSConnection(loginInfo);			
			break;
		case ExchangeLoginInfo._2016:
			exchangeConnection=createEWSConnection(loginInfo);			
			break;
			
			
		case ExchangeLoginInfo._2019:
			exchangeConnection=createEWSConnection(loginInfo);			
			break;
		case ExchangeLoginInfo.ONLINE:
			exchangeConnection=createGraphConnection(loginInfo);			
			break;

	
		}   
		return exchangeConnection;
	}	
	
	/**
	 * Passes a null ExchangeVersion straight into the EWSConnection constructor, used for 2013,
	 * 2016 and 2019.
	 */
	private static EWSConnection createEWSConnection(ExchangeLoginInfo loginInfo) throws EWSException{
		return createEWSConnection(loginInfo,null);
	}

	private static EWSConnection createEWSConnection(ExchangeLoginInfo loginInfo,ExchangeVersion exchangeVersion) throws EWSException{
		CFLogs.APPLICATION_LOG.debug(RB.getString(ExchangeConnectionFactory.class,"ExchangeConnectionFactory.creatingEWSConnection"));
		return new EWSConnection(loginInfo,exchangeVersion);

	}
	
	private static GraphConnection createGraphConnection(ExchangeLoginInfo loginInfo){		
		CFLogs.APPLICATION_LOG.debug(RB.getString(ExchangeConnectionFactory.class,"ExchangeConnectionFactory.creatingGraphConnection"));
		return new GraphConnection(loginInfo);
	}

}
