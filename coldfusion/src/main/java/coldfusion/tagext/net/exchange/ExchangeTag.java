/*
 * Shared base for the Exchange tags: it holds the common connection attributes, turns them into
 * EWS or Graph login details, opens, reuses and closes connections, and reads, lists and deletes
 * attachments. createConnection picks the login type from the server version, fills it from the
 * tag's fields, logs in, and can store the connection as a page attribute under the connection
 * name. getConnection(boolean) and closeConnection find that attribute again, so a connection
 * opened by one tag can serve later tags on the page. The map helpers check and convert values
 * from struct attributes, and release puts every field back to its initial value.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeConnectionFactory;
import coldfusion.exchange.ExchangeLoginInfo;
import coldfusion.exchange.microsoft.graph.GraphLoginInfo;
import coldfusion.exchange.webservice.EWSException;
import coldfusion.exchange.webservice.EWSLoginInfo;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.RequiredAttributesException;
import coldfusion.vfs.VFSFileFactory;

import jakarta.servlet.jsp.JspException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;

import javax.net.ssl.SSLHandshakeException;

/**
 * Subclasses supply the actions. All attribute state lives in the protected fields at the end of
 * the class, and release resets it so a reused instance starts from the defaults.
 */
public abstract class ExchangeTag extends GenericTag
	implements ExchangeConstants {

    public String getName() {
    	return name;
    }

    /**
     * Null or blank names are rejected here, so a null name later can only mean the attribute was
     * never set.
     */
    public void setName(String s) {
    	if (s == null || s.trim().length() == 0) {
    		ExchangeExceptions.throwInvalidAttributeValueException("name");
    	}

		name = s;
    }

    public String getConnection() {

	return connection;
    }

    public String getPassword() {

	return password;
    }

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

    public String getServer() {

	return server;
    }

    public String getUsername() {

    	return username;
    }

    /**
     * An explicit tag value wins. Otherwise the current application's settings are read on every
     * call and never cached, so the result can be null when there is no application scope, no
     * settings map or no such key.
     */
    public String getServerVersion() {
        if(null == serverVersion) {
    		/*
    			If no server version is set on the tag, read it
    			from the current application's settings
    		 */
    		ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(
    								FusionContext.getCurrent().getApplicationName());
    		if(null != appScope) {
    			Map appSettings = appScope.getApplicationSettingsMap();
    			if(null != appSettings)
    				return (String) appSettings.get(EXCHANGE_SERVER_VERSION);
    		}
    	}
    	return serverVersion;
    }

    /**
     * Blank names are rejected here, so closeConnection and getConnection(boolean) only see null
     * (not given) or a non-blank name.
     */
    public void setConnection(String s) {
		if (s == null || s.trim().length() == 0) {
			ExchangeExceptions.throwInvalidConnectionException("connection", "\"\"");
		}
		connection = s;
    }

    public void setPassword(String s) {

	password = s;
    }

    public void setPort(int port) {

	this.port = port;
    }

    /**
     * Only the two protocols are accepted, in any case, and they are stored in lower case; "HTTPS"
     * is stored as "https".
     */
    public void setProtocol(String s) {
    	if (s.equalsIgnoreCase("http")){
    		protocol = "http";
    	}
    	else if (s.equalsIgnoreCase("https")){
    		protocol = "https";
    	}
    	else {
    		ExchangeExceptions.throwInvalidProtocolException("protocol");
    	}
    }

    public void setProxyHost( String s ) {
    
        proxyHost = s;
    }

    public void setProxyPort( int i ) {
    
        proxyPort = i;
    }
    
    public void setServer(String s) {

    	server = s;
    }

    public void setUsername(String name) {

		username = name;
    }

    /**
     * Set the server version. Supported values are 2010, 2010_SP1, 2010_SP2,
     * 2013, 2016, 2019 and online. 2010 is used when no version is set.
     * @param serverVersion
     */
    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getAction() {

	return action;
    }

    public void setAction(String action) {

	this.action = action;
    }

    public String getNotify() {

	return notify;
    }

    public String getResult() {

	return result;
    }

    /**
     * Null or blank results are rejected, as with name and uid.
     */
    public void setResult(String result) {

    	if (result == null || result.trim().length() == 0) {
    		ExchangeExceptions.throwInvalidAttributeValueException("result");
    	}

		this.result = result;
    }

    public void setNotify(String notify) {

	this.notify = notify;
    }

    public String getUid() {

    	return uid;
    }

    /**
     * Since blank values are rejected here, getAttachments and deleteAttachments only need to
     * check uid for null.
     */
    public void setUid(String uid) {
    	if (uid == null || uid.trim().length() == 0) {
    		ExchangeExceptions.throwInvalidAttributeValueException("uid");
    	}
		this.uid = uid;
    }

    public String getAttachmentPath() {

    	return attachmentPath;
    }

    /**
     * A blank path is rejected, so getAttachments treats null as "no directory to save into".
     */
    public void setAttachmentPath(String path) {
	    if (path == null || path.trim().length() == 0) {
	        ExchangeExceptions.throwInvalidAttributeValueException("attachmentPath");
	    }
		this.attachmentPath = path;
    }

    public void setGenerateuniquefilenames(boolean b) {
        generateuniquefilenames = b;
    }

    public boolean isGenerateuniquefilenames() {
        return generateuniquefilenames;
    }
    public String getMailBoxName() {
        return mailBoxName;
    }

    public void setMailBoxName(String mailBoxName) {
        this.mailBoxName = mailBoxName;
    }
	public String getExchangeServerLanguage() {
		return exchangeServerLanguage;
	}
	public void setExchangeServerLanguage(String language) {
		exchangeServerLanguage = language;
	}
	public boolean isFormBasedAuthentication() {
		return formBasedAuthentication;
	}
	public void setFormBasedAuthentication(boolean formBasedAuthentication) {
		this.formBasedAuthentication = formBasedAuthentication;
	}
	public String getExchangeApplicationName() {
		return this.exchangeApplicationName;
	}
	/**
	 * @return the formBasedAuthenticationUrl
	 */
	public String getFormBasedAuthenticationUrl() {
		return formBasedAuthenticationUrl;
	}

	/**
	 * @param formBasedAuthenticationUrl the formBasedAuthenticationUrl to set
	 */
	public void setFormBasedAuthenticationUrl(String formBasedAuthenticationUrl) {
		this.formBasedAuthenticationUrl = formBasedAuthenticationUrl;
	}

	public void setExchangeApplicationName(String websiteName) {

		this.exchangeApplicationName = websiteName;
	}
	/**
	 * A token changes how createConnection works: server becomes optional and the version defaults
	 * to online.
	 */
	public void setAccess_token(String access_token) {
		this.access_token = access_token;
	}

	public String getAccess_token() {
		return access_token;
	}
	
    
    //---- utility methods 
    protected ExchangeConnection createConnection() {
	// setup LoginInfo from attributes
	if(getUsername() == null && getAccess_token() == null){
		// At least one credential is needed: a user name for EWS, or a token that
		// setupMSGraphLogin can also read the user name from.
		throw new RequiredAttributesException(getTagPublicName(), "username or access_token");
	}
	
	// Only an EWS login needs an explicit server; the Graph login provides its own host.
	if(getAccess_token() == null && getServer() == null)
		throw new RequiredAttributesException(getTagPublicName(),"server");

	// getServerVersion already falls back to the application setting, so that setting overrides
	// this default. For example, a token plus an application version of "2016" gives an EWS 2016
	// login, and the token is not used.
	if(getAccess_token() != null && getServerVersion() == null)
		setServerVersion(ExchangeLoginInfo.ONLINE);

    // The version is matched without regard to case against the ExchangeLoginInfo constants; null
    // falls back to an EWS 2010 login.
    String version = getServerVersion();
	ExchangeLoginInfo loginInfo = null;

    if (null != version) {
		if (version.equalsIgnoreCase(ExchangeLoginInfo._2010)) {
			loginInfo = new EWSLoginInfo(ExchangeLoginInfo._2010);
		} else if (version.equalsIgnoreCase(ExchangeLoginInfo._2010_SP2)) {
			loginInfo = new EWSLoginInfo(ExchangeLoginInfo._2010_SP2);
		} else if (version.equalsIgnoreCase(ExchangeLoginInfo._2010_SP1)) {
			loginInfo = new EWSLoginInfo(ExchangeLoginInfo._2010_SP1);
		} else if (version.equalsIgnoreCase(ExchangeLoginInfo._2013)) {
			loginInfo = new EWSLoginInfo(ExchangeLoginInfo._2013);
		} else if (version.equalsIgnoreCase(ExchangeLoginInfo._2016)) {
			loginInfo = new EWSLoginInfo(ExchangeLoginInfo._2016);
		} else if (version.equalsIgnoreCase(ExchangeLoginInfo._2019)) {
			loginInfo = new EWSLoginInfo(ExchangeLoginInfo._2019);
		} else if (version.equalsIgnoreCase(ExchangeLoginInfo.ONLINE)) {
			// setupMSGraphLogin can change server, username and protocol on the tag, so it must
			// run before the tag's values are copied into loginInfo below.
			loginInfo = setupMSGraphLogin();
		} else {
			ExchangeExceptions
					.throwInvalidAttributeValueException("serverversion");
		}
	}
	else {
		loginInfo = new EWSLoginInfo(ExchangeLoginInfo._2010);
	}

    // These values are copied only after the login type is chosen, so values filled in for a Graph
    // login are included.
    loginInfo.setExchangeHost(getServer());
    loginInfo.setMailId(getUsername());
    loginInfo.setUserPassword(getPassword());
    loginInfo.setProtocol(getProtocol());
    loginInfo.setPort(getPort());
    loginInfo.setProxyHost(getProxyHost());
	loginInfo.setMailBoxName(getMailBoxName());
	loginInfo.setExchangeServerLanguage(exchangeServerLanguage);
	loginInfo.setFormBasedAuthentication(formBasedAuthentication);
	loginInfo.setExchangeAppName(exchangeApplicationName);
	loginInfo.setFormBasedAuthenticationUrl(formBasedAuthenticationUrl);

    // The proxy port is passed on only when positive; the default of -1 leaves the login info's
    // own setting as it is.
    if (getProxyPort() > 0){
        loginInfo.setProxyPort(getProxyPort());
    }

	ExchangeConnection con = null;

	try {
		// Any failure while building the connection object becomes the same generic connection
		// error, and its cause is not kept.
		con = ExchangeConnectionFactory.createExchangeConnection(loginInfo);
	}
	catch (Throwable t) {
		ExchangeExceptions.throwExchangeConnectionException();
	}

	// SSLHandshakeException, ConnectException and UnknownHostException are all IOException
	// subclasses, so their catches must come before the IOException catch or they would never run.
	// EWSException is rethrown unchanged.
	try {
		con.login();
	}
	catch (SSLHandshakeException hse) {
		ExchangeExceptions.throwExchangeSSLHandshakeException(getServer());
	}
	catch (ConnectException ce) {
		// The message text chooses the error: "Connection refused" maps to the refused error, text
		// with "timeout" maps to the timeout error, and anything else keeps the original message.
		String msg = ce.getMessage();
		if (msg.indexOf("refused") >= 0) {
			ExchangeExceptions.throwConnectionRefusedException(getServer());
		}
		else if (msg.indexOf("timeout") >= 0) {
			ExchangeExceptions.throwConnectionTimeoutException(getServer());
		}
		else {
			ExchangeExceptions.throwConnectionException(getServer(), ce.getMessage());
		}
	}
	catch (UnknownHostException uhe) {
		ExchangeExceptions.throwUnknownExchangeHostException(getServer());
	}
	catch (IOException ioe) {
		ExchangeExceptions.throwExchangeLoginException();
	}
	catch(EWSException ewsE) {
		throw ewsE;
	}
	catch (Throwable t) {
		// Other failures are split by protocol, so HTTPS login problems get their own error.
		if (loginInfo.getProtocol().equalsIgnoreCase("https")) {
			ExchangeExceptions.throwExchangeHttpsLoginException();
		}
		else {
			ExchangeExceptions.throwExchangeLoginException();
		}
	}

	// set connection variable
	if (getConnection() != null) {
		// Storing the connection lets later tags name it in their connection attribute and skip
		// logging in again.
		pageContext.setAttribute(getConnection(), con);
	}
	return con;
	}

	/**
	 * Builds a Graph login from the token. The server is taken from the login info's host and the
	 * user name from the token, but each only when the tag has none. The protocol is always
	 * replaced by the Graph one through setProtocol, so it must be http or https.
	 */
	private GraphLoginInfo setupMSGraphLogin() {
		GraphLoginInfo loginInfo = new GraphLoginInfo(ExchangeLoginInfo.ONLINE);
		loginInfo.setAccessToken(getAccess_token());

		if(Objects.isNull(this.server))
			setServer(loginInfo.getExchangeHost());

		if(Objects.isNull(this.username))
			setUsername(retrieveUPNFromAccessToken(access_token));

		/* use the protocol required by the Graph login */
		setProtocol(loginInfo.getProtocol());
		return loginInfo;
	}

	/**
	 * Reads the token as a JWT: it splits on dots, base64url-decodes the second part (the payload)
	 * with the platform charset, parses it as JSON and returns the "upn" claim.
	 */
	private String retrieveUPNFromAccessToken(String accessToken) {
		String[] chunks = accessToken.split("\\.");

		Base64.Decoder decoder = Base64.getUrlDecoder();
		String jsonPayload = new String(decoder.decode(chunks[1]));
		Map payload = (Struct) JSONUtils.deserializeJSON(jsonPayload);
		return (String) payload.get(USER_PRINCIPAL_NAME);
	}

    /**
     * The connection must be named and must resolve to an ExchangeConnection. findAttribute
     * searches the page, request, session and application scopes in turn, and the one-argument
     * removeAttribute removes the name from all scopes. Errors from closing are ignored, so the
     * attribute is removed anyway.
     */
    protected void closeConnection(){
	String connectionName = getConnection();
	if (connectionName == null) {
		throw new RequiredAttributesException(getTagPublicName(), "connection");
	}
	if (connectionName.trim().length() == 0) {
		ExchangeExceptions.throwInvalidConnectionException("connection", connectionName);
	}

	Object conObj;
	conObj = pageContext.findAttribute(connectionName);
	if (conObj != null && conObj instanceof ExchangeConnection) {
		try{
			((ExchangeConnection)conObj).closeConnection();
		}
		catch(Throwable e){
			// eat the exception
		}
		pageContext.removeAttribute(connectionName);
	}
	else {
		ExchangeExceptions.throwInvalidConnectionVariableException(getConnection());
	}
    }

    /**
     * A named connection must exist, be an ExchangeConnection and still be open, and it is then
     * returned as is. With no name, create decides between null and a new connection. That new
     * connection is not stored, because it has no name.
     */
    protected ExchangeConnection getConnection(boolean create) {
    	// check to see if connection variable is passed
    	String conVar = getConnection();
    	if (conVar != null) {
    		Object conObj = pageContext.findAttribute(getConnection());
    		if (conObj == null) {
    			ExchangeExceptions.throwInvalidConnectionVariableException(conVar);
    		}
    		// If you're not exchangeconnection, then throw an exception
    		if (!(conObj instanceof ExchangeConnection)) {
    			ExchangeExceptions.throwInvalidConnectionException("connection", conVar);
    		}
    		// If the connection is not open then throw an exception.
    		ExchangeConnection con = (ExchangeConnection) conObj;
    		if (!con.isOpen()) {
    			ExchangeExceptions.throwConnectionClosedException("connection", conVar);
    		}
    		// Else return the open connection object.
    		return con;
    	}

    	// if create is false, then you don't need a connection. So return null
    	if (!create) {
    		return null;
    	}

    	// create temp connection
    	return createConnection();
    }

    /**
     * Gives three results: null when the key is missing and not required, and TRUE or FALSE when
     * the value passes CFPage.IsBoolean. A missing required key raises
     * RequiredAttributesException.
     */
    protected Boolean getBooleanAttribute(Map aMap, String key, boolean required){
    	if (!aMap.containsKey(key)){
    		if (required){
    			throw new RequiredAttributesException(getTagPublicName(), key);
    		}
    		else{
    			return null;
    		}
    	}

    	if (!CFPage.IsBoolean(aMap.get(key))){
    		ExchangeExceptions.throwInvalidBooleanValueException(key);
    	}

    	return Cast._boolean(aMap.get(key)) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Missing keys are treated as in getBooleanAttribute; the value must pass CFPage.IsNumeric
     * before Cast._int converts it.
     */
    protected Integer getIntAttribute(Map aMap, String key, boolean required){
    	if (!aMap.containsKey(key)){
    		if (required){
    			throw new RequiredAttributesException(getTagPublicName(), key);
    		}
    		else{
    			return null;
    		}
    	}

    	if (!CFPage.IsNumeric(aMap.get(key))){
    		ExchangeExceptions.throwInvalidNumericValueException(key);
    	}

    	return new Integer(Cast._int(aMap.get(key)));
    }

    /**
     * The value is read as a double and narrowed to float, so digits past about seven significant
     * places are lost.
     */
    protected Float getFloatAttribute(Map aMap, String key, boolean required){
    	if (!aMap.containsKey(key)){
    		if (required){
    			throw new RequiredAttributesException(getTagPublicName(), key);
    		}
    		else{
    			return null;
    		}
    	}

    	if (!CFPage.IsNumeric(aMap.get(key))){
    		ExchangeExceptions.throwInvalidNumericValueException(key);
    	}

    	return new Float((float)Cast._double(aMap.get(key)));
    }

    /**
     * The value must pass CFPage.IsDate before Cast._Date converts it.
     */
    protected Date getDateAttribute(Map aMap, String key, boolean required){
    	if (!aMap.containsKey(key)){
    		if (required){
    			throw new RequiredAttributesException(getTagPublicName(), key);
    		}
    		else{
    			return null;
    		}
    	}

    	if (!CFPage.IsDate(aMap.get(key))){
    		ExchangeExceptions.throwInvalidDateValueException(key);
    	}

    	return Cast._Date(aMap.get(key));
    }

    /**
     * The type is not checked; any value present is returned through its toString.
     */
    protected String getStringAttribute(Map aMap, String key, boolean required){
    	if (!aMap.containsKey(key)){
    		if (required){
    			throw new RequiredAttributesException(getTagPublicName(), key);
    		}
    		else{
    			return null;
    		}
    	}
    	else{
    		return aMap.get(key).toString();
    	}
    }

    /**
     * An omitted notify attribute means true; any other value must be a valid boolean string.
     */
    protected boolean isNotify() {
		String strValue = getNotify();
		if (strValue == null) return true;
		if (!CFPage.IsBoolean(strValue)) {
			ExchangeExceptions.throwInvalidBooleanValueException("notify");
		}
		return Cast._boolean(strValue);
    }

    /**
     * Runtime exceptions, including errors the tags have already raised, pass through unchanged. A
     * ConnectException becomes the connection error, and anything else is written to the
     * application log before a generic "Unknown" action error is raised.
     */
    public void processException(Throwable t) throws ApplicationException {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else if (t instanceof ConnectException) {
            ExchangeExceptions.throwExchangeConnectionException();
        } else {
            CFLogs.APPLICATION_LOG.error(t);
            ExchangeExceptions.throwGenericExchangeActionException("Unknown");
        }
    }

    /**
     * A temporary connection is opened only when no connection name was given, and it is closed
     * when the method ends, also when it fails.
     */
    protected void getAttachments(int folderType) {
        ExchangeConnection con = null;
		boolean getTempConnection = false;

		// Calling with false, rather than true, lets this method know whether it opened the
		// connection itself and so must close it in the finally block.
		con = getConnection(false);
		if (con == null) {
			con = createConnection();
			getTempConnection = true;
		}
		// uid and name are checked only after a connection is open; the finally block still closes
		// a temporary one.
		try {
			// validate mandatory attributes
			String uid = getUid();
			if (uid == null) {
				throw new RequiredAttributesException(getTagPublicName(), "uid");
			}

			String name = getName();
			if (name == null) {
				throw new RequiredAttributesException(getTagPublicName(), "name");
			}
			String path = getAttachmentPath();
			File pathDir = null;

			// The directory is resolved through the VFS layer. An existing non-directory is
			// rejected, and a missing one is created along with its parents.
			if (path != null){
				pathDir = VFSFileFactory.getFileObject(path);
				if (pathDir.exists() && !pathDir.isDirectory()){
					ExchangeExceptions.throwInvalidAttachmentDirectoryException("attachmentPath", pathDir.getAbsolutePath());
				}
				else if (!pathDir.exists()){
					pathDir.mkdirs();
				}
			}

			ArrayList attachments = null;

			try {
				switch (folderType) {
					case CALENDAR_FOLDER :
					// The second argument only says whether an attachment path was given.
					attachments = con.getAppointmentAttachments(uid, path != null);
					break;
					case CONTACT_FOLDER :
					attachments = con.getContactAttachments(uid, path != null);
					break;
					case TASK_FOLDER :
					attachments = con.getTaskAttachments(uid, path != null);
					break;
					case MAIL_FOLDER :
						// Only a mail tag supplies a folder, and a blank folder becomes null.
						String folder = null;
						if(this instanceof ExchangeMailTag){
							folder = ((ExchangeMailTag)this).getFolder();
							if(folder!=null && folder.trim().length()==0)
								folder = null;
						}
						attachments = con.getMessageAttachments(uid, path != null,folder);
				}
			}
			catch (Throwable t) {
				processException(t);
		   	 }

			String dirPath = null;
			// The canonical path of the directory is handed to the query; it is null when no
			// directory was given.
			try{
				if (pathDir != null){
					dirPath = pathDir.getCanonicalPath();
				}
			}
			catch (IOException ie){
				ExchangeExceptions.throwInvalidAttachmentDirectoryException("attachmentPath", path);
			}

			// The result query is published as a page attribute under the name attribute.
			AttachmentQuery query = new AttachmentQuery();
			query.populate(attachments, dirPath, isGenerateuniquefilenames());
			pageContext.setAttribute(name, query);
		} finally {
			// Only a connection opened here is closed; a named, shared connection stays open.
			if (getTempConnection){
				con.closeConnection();
			}
		}
    }  	 	

    protected void deleteAttachments(int folderType) {
        ExchangeConnection con = null;
		boolean getTempConnection = false;

		// Same temporary-connection pattern as getAttachments: it opens only when no connection is
		// named and is closed in the finally block.
		con = getConnection(false);
		if (con == null) {
			con = createConnection();
			getTempConnection = true;
		}
		try {
			// validate mandatory attributes
			String uid = getUid();
			if (uid == null) {
				throw new RequiredAttributesException(getTagPublicName(), "uid");
			}

			try {
				switch (folderType) {
					case CALENDAR_FOLDER :
						// Each delete call passes null as the second argument for every folder
						// type.
						con.deleteAppointmentAttachments(uid, null);
						break;
					case CONTACT_FOLDER :
						con.deleteContactAttachments(uid, null);
						break;
					case TASK_FOLDER :
						con.deleteTaskAttachments(uid, null);
						break;
					case MAIL_FOLDER :
						String folder = null;
						if(this instanceof ExchangeMailTag){
							folder = ((ExchangeMailTag)this).getFolder();
							if(folder!=null && folder.trim().length()==0)
								folder = null;
						}
						con.deleteMessageAttachments(uid, null, folder);
				}
			}
			catch (Throwable t) {
				processException(t);
			}
		} finally {
			if (getTempConnection){
				con.closeConnection();
			}
		}
    }

    /**
     * Paths are split on File.pathSeparator, which is ";" on Windows and ":" elsewhere, and each
     * path is trimmed. On Windows, "a.txt; b.pdf" gives {["a.txt","b.pdf"], [bytes, bytes]}, two
     * parallel arrays in input order. A null argument returns null.
     */
    protected Object[] readAttachmentFiles(String attachmentPaths){
    	if (attachmentPaths == null) return null;

    	StringTokenizer tokenizer = new StringTokenizer(attachmentPaths, File.pathSeparator);
    	// A string made only of separators has no tokens and is rejected.
    	int numTokens = tokenizer.countTokens();
    	if (numTokens == 0){
    		ExchangeExceptions.throwInvalidAttributeValueException("attachmentPath");
    	}

    	String[] fileNames = new String[numTokens];
    	Object[] fileContents = new Object[numTokens];
    	Object[] fileInfo;
    	String path;
    	int i=0;

    	while (tokenizer.hasMoreTokens()){
    		path = tokenizer.nextToken().trim();
    		fileInfo = readAttachmentFile(path);
	    	fileNames[i] = (String)fileInfo[1];
	    	fileContents[i] = fileInfo[0];
	    	i++;
    	}

    	return new Object[]{fileNames, fileContents};
    }
    
    /**
     * Each key is looked up in upper case, so the valid-attribute map must use upper-case keys;
     * "subject" is checked as "SUBJECT". A null or empty struct is rejected.
     */
    public void validateStruct(Map msg, HashMap validMessageAttributes, String tagName, String attribName)
	{
		if (msg == null || msg.size() == 0) {
			ExchangeExceptions.throwInvalidStructValueException(attribName);
		}
		Set keys = msg.keySet();
		for (Iterator it = keys.iterator(); it.hasNext();){
			String currKey = (String)it.next();
			if (!validMessageAttributes.containsKey(currKey.toUpperCase())){
				ExchangeExceptions.throwInvalidAttributeKeyException(currKey,	tagName);
			}
		}
		
	}
    
    /**
     * Uses the same upper-case lookup as validateStruct.
     */
    public boolean isValidAttributeKey(String attribName,HashMap validFilterAttributes)
	{
		return validFilterAttributes.containsKey(attribName.toUpperCase());
	}
    
	/**
	 * Returns {file bytes, file name}. The path must be an existing, readable regular file. Any
	 * failure, including the check above, is reported as an attachment IO error for that path.
	 */
	private Object[] readAttachmentFile(String path){
		InputStream inStream = null;
		try{
			File attachFile = VFSFileFactory.getFileObject(path);
			if (!attachFile.exists() || !attachFile.isFile() || !attachFile.canRead()){
				ExchangeExceptions.throwExchangeAttachmentIOException(path);
			}
			inStream = VFSFileFactory.getInputStream(attachFile);
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int bytesRead = 0;

			// The whole file is read into memory in 1 KB chunks until read returns -1.
			while ((bytesRead = inStream.read(buf)) > 0){
				outStream.write(buf, 0, bytesRead);
			}

			byte[] fileContent = outStream.toByteArray();
			outStream.close();

			return new Object[]{fileContent, attachFile.getName()};
		}
		catch (Exception e){
			ExchangeExceptions.throwExchangeAttachmentIOException(path);
		}
		finally{
			// The stream is closed in all cases, and errors while closing are ignored.
			if (inStream != null){
				try{
					inStream.close();
				}
				catch (IOException e){
				}
			}
		}
		return null;
	}
	
	/**
	 * Conversion failures are reported as an invalid numeric value and name the attribute.
	 */
	public static int castInt(Object value, String attributeName){
		try{
			return Cast._int(value);
		}
		catch (Exception e){
			ExchangeExceptions.throwInvalidNumericValueException(attributeName);
		}
		return -1;
	}
	
	/**
	 * Conversion failures are reported as an invalid boolean and name the attribute.
	 */
	public static boolean castBoolean(Object value, String attributeName){
		try{
			return Cast._boolean(value);
		}
		catch (Exception e){
			ExchangeExceptions.throwInvalidBooleanValueException(attributeName);
		}
		return false;
	}
	
	/**
	 * Conversion failures are reported as an invalid date and name the attribute.
	 */
	public static Date castDate(Object value, String attributeName){
		try{
			return Cast._Date(value);
		} catch (Exception e){
			ExchangeExceptions.throwInvalidDateValueException(attributeName);
		}
		return null;
	}
	
	/**
	 * Accepts only high, low or normal, in any case.
	 */
	protected boolean validateImportance(String importance) {
		if (importance.equalsIgnoreCase("high")
				|| importance.equalsIgnoreCase("low")
				|| importance.equalsIgnoreCase("normal")) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Accepts only the four sensitivity levels, in any case.
	 */
	protected boolean validateSensitivity(String sensitivity) {
		if (sensitivity.equalsIgnoreCase("private")
				|| sensitivity.equalsIgnoreCase("personal")
				|| sensitivity.equalsIgnoreCase("company-confidential")
				|| sensitivity.equalsIgnoreCase("normal")) {
			return true;
		} else {
			return false;
		}
	}
	//----- lifecycle methods
    public int doStartTag() throws JspException {
	super.doStartTag();

	// The body is evaluated, so nested content inside the tag is processed.
	return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
	super.doEndTag();

	// Tag use is reported to the feature router under the name derived from the class, after the
	// superclass end-tag handling.
	FeatureRouter.getInstance().allowFeature(EFRConstants.exchange_server_integration, this.tagNameFromClass(), null);
	return EVAL_PAGE;
    }

    public void release() {

	// Every field goes back to its initializer value so a reused instance keeps nothing from
	// earlier use. A new field must be reset here as well.
	super.release();
	action = null;
	attachmentPath = null;
	connection = null;
	name = null;
	notify = null;
	password = null;
	port = -1;
	protocol = "http";
	proxyHost = null;
	proxyPort = -1;
	result = null;
	server = null;
	uid = null;
	username = null;
	mailBoxName = null;
	generateuniquefilenames = false;
	exchangeServerLanguage = "english";
	formBasedAuthentication = false;
	exchangeApplicationName="exchange";
	formBasedAuthenticationUrl = null;
	serverVersion = null;
	access_token = null;
    
    }
    /**
     * Folder codes chosen by subclasses and switched on in getAttachments and deleteAttachments.
     */
    protected static final int CALENDAR_FOLDER = 1;
	protected static final int CONTACT_FOLDER = 2;
	protected static final int TASK_FOLDER = 3;
	protected static final int MAIL_FOLDER = 4;

    protected String action = null;
    protected String username = null;
    protected String mailBoxName = null;
    protected String password = null;
    protected String server = null;
    protected String protocol = "http";
    /**
     * -1 means no port was given.
     */
    protected int port = -1;
    protected String proxyHost = null;
    /**
     * -1 means unset; createConnection forwards only positive values.
     */
    protected int proxyPort = -1;
    protected String connection = null;
    protected String name = null;
    protected String notify = null;
    protected String result = null;
    protected String uid = null;
    protected String attachmentPath = null;
    protected boolean generateuniquefilenames = false;
    protected String exchangeServerLanguage = "english";
    protected boolean formBasedAuthentication = false;
    protected String exchangeApplicationName="exchange";
    protected String formBasedAuthenticationUrl = null;
    /**
     * Key in the application settings map used by getServerVersion.
     */
    private static final String EXCHANGE_SERVER_VERSION = "exchangeserverversion";
    /**
     * Payload claim that gives the user name when no username attribute is set.
     */
    private static final String USER_PRINCIPAL_NAME = "upn";

    /**
     * Null makes getServerVersion read the application setting.
     */
    protected String serverVersion = null;

	protected String access_token = null;
}
