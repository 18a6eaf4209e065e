/*
 * Holds the settings needed to reach a mailbox: credentials, host, protocol, port, proxy, server
 * language, form login options, folder name mapping and server version. Besides plain accessors,
 * it derives two URLs from these fields: getExchangeUrl for the mailbox and
 * getUrlForFormedBasedAuthentication for the form login. It also fills in the mailbox name lazily
 * from the mail id. The version constants are the strings ExchangeConnectionFactory switches on,
 * and equals compares the identity fields case-insensitively.
 */
package coldfusion.exchange;

import java.util.Map;

public abstract class ExchangeLoginInfo {

	/**
	 * Accepted values for exchangeVersion. The factory compares them by exact String equality, so
	 * callers must use these spellings and this case.
	 */
	public static final String _2007 = "2007";
	public static final String _2010 = "2010";
	public static final String _2010_SP1="2010_SP1";
	public static final String _2010_SP2="2010_SP2";
	public static final String _2003 = "2003";
	public static final String _2013="2013";
	public static final String _2016="2016";
	public static final String _2019="2019";
	public static final String ONLINE="online";

	private String mailId;
	private String exchangeHost;
	private String userPassword;
	private String domainName;
	private String proxyHost;
	/**
	 * -1 marks an unset port in both port fields. The URL builders then leave out the ":port"
	 * part, getMetadata leaves out ProxyPort, and it reports Port as 80.
	 */
	private int proxyPort = -1;
	private String protocol = "http";
	private int port = -1;
	/**
	 * Stays null until it is set or until getMailBoxName derives it from mailId.
	 */
	private String mailBoxName = null;
    /**
     * This default makes getExchangeServerDecimalSeperator return a dot and
     * isEnglishExchangeServer return true.
     */
    private String exchangeServerLanguage="english";
    private boolean formBasedAuthentication=false;
	private String exchangeAppName="exchange";
	private String formBasedAuthenticationUrl = null;
	
	private Map folderNameMapping=null;
	/**
	 * Defaults to 2010, so when no version is set the factory builds an EWS connection pinned to
	 * Exchange2010.
	 */
	private String exchangeVersion = _2010;
	
	
	public int getPort() {
		return port;
	}
	public String getProtocol() {
		return protocol;
	}
	public String getProxyHost() {
		return proxyHost;
	}
	public int getProxyPort() {
		return proxyPort;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}
	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	/**
	 * Compares domain, host, mail id, password and mailbox name, ignoring case; protocol, ports,
	 * proxy and version play no part. Each of these getters on the other object is dereferenced,
	 * so those values must be non-null.
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj instanceof ExchangeLoginInfo == false) {
			return false;
		}
		ExchangeLoginInfo info = (ExchangeLoginInfo) obj;
		if (info.getDomainName().equalsIgnoreCase(getDomainName()) == false) {
			return false;
		}
		if (info.getExchangeHost().equalsIgnoreCase(getExchangeHost()) == false) {
			return false;
		}
		if (info.getMailId().equalsIgnoreCase(getMailId()) == false) {
			return false;
		}
		if (info.getUserPassword().equalsIgnoreCase(getUserPassword()) == false) {
			return false;
		}
		if (info.getMailBoxName().equalsIgnoreCase(getMailBoxName()) == false) {
			return false;
		}
		return true;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getExchangeHost() {
		return exchangeHost;
	}

	public void setExchangeHost(String exchangeHost) {
		this.exchangeHost = exchangeHost;
	}

	public String getMailId() {
		return mailId;
	}

	public void setMailId(String mailId) {
		this.mailId = mailId;
	}

	public String getUserPassword() {
		return userPassword;
	}

	public void setUserPassword(String userPassword) {
		this.userPassword = userPassword;
	}

	public String getExchangeUrl() {
		StringBuffer buf = new StringBuffer(protocol);
		buf.append("://");
		buf.append(exchangeHost);
		if (port != -1) {
			buf.append(":" + port);
		}
		buf.append("/"+getExchangeAppName() + "/");
		buf.append( getMailBoxName());
		return buf.toString();
	}
	
	/**
	 * An explicitly set URL wins. Otherwise the URL is built from the same protocol, host and port
	 * as getExchangeUrl, with the /exchweb/bin/auth/owaauth.dll path.
	 */
	public String getUrlForFormedBasedAuthentication() {
		if (getFormBasedAuthenticationUrl() != null) {
			return getFormBasedAuthenticationUrl();	
		}
		StringBuffer buf = new StringBuffer(protocol);
		buf.append("://");
		buf.append(exchangeHost);
		if (port != -1) {
			buf.append(":" + port);
		}
		buf.append("/exchweb/bin/auth/owaauth.dll");
		return buf.toString();
		
	}

	/**
	 * Derives the mailbox from mailId on first use and caches it, keeping the text after the first
	 * backslash: "DOM\jo" gives "jo", and a mail id without a backslash is used whole. mailId must
	 * be set when no mailbox was given. Once cached, later setMailId calls no longer change the
	 * mailbox.
	 */
	public String getMailBoxName() {
		if (mailBoxName == null) {
			mailBoxName=mailId;
			int index = -1;
			if ((index = mailBoxName.indexOf('\\')) >= 0) {
				mailBoxName=mailBoxName.substring(index+1);
			}			
		}
		return mailBoxName;
	}
	
	public void setMailBoxName(String mailBoxName) {
		this.mailBoxName = mailBoxName;
	}
    public String getExchangeServerLanguage() {
        return exchangeServerLanguage;
    }
    public void setExchangeServerLanguage(final String reqLanguage) {
        // Null is ignored and the previous language is kept; other values are trimmed before being
        // stored.
        if(reqLanguage != null) 
            this.exchangeServerLanguage = reqLanguage.trim();
    }
    
    
	public Map getFolderNameMapping() {
		return folderNameMapping;
	}
	public void setFolderNameMapping(Map folderNameMapping) {
		this.folderNameMapping = folderNameMapping;
	}
	
	public boolean isEnglishExchangeServer(){
		// The comparison is exact and case-insensitive, so unlike
		// getExchangeServerDecimalSeperator, an empty language does not count as English here.
		if(getExchangeServerLanguage().equalsIgnoreCase ("english"))return true;
		return false ;
	}
	public boolean isFormBasedAuthentication() {
		return formBasedAuthentication;
	}
	public void setFormBasedAuthentication(boolean formBasedAuthentication) {
		this.formBasedAuthentication = formBasedAuthentication;
	}
	
	public String getExchangeAppName() {
		return exchangeAppName;
	}
	public void setExchangeAppName(String exchangeAppName) {
		this.exchangeAppName = exchangeAppName;
	}
	
	public String getFormBasedAuthenticationUrl() {
		return this.formBasedAuthenticationUrl;
	}
	public void setFormBasedAuthenticationUrl(String formBasedAuthenticationUrl) {
		this.formBasedAuthenticationUrl = formBasedAuthenticationUrl;
	}
	
    public void setExchangeVersion(String exchangeVersion) {
        this.exchangeVersion = exchangeVersion;
    }
    
    public String getExchangeVersion() {
        return this.exchangeVersion;
    }
	
}
