/*
 * Declares the operations every Exchange backend connection must provide: appointments, contacts,
 * tasks, messages, folders, rooms, availability and conversations, all driven by the
 * ExchangeLoginInfo held in loginInfo. The few concrete members share that login info.
 * formBasedLogin posts the credentials to a form login URL and returns a session cookie.
 * getMetadata and getLabel supply what the CFDumpable dump shows, and
 * getExchangeServerDecimalSeperator picks a decimal separator from the configured server language.
 * ExchangeConnectionFactory chooses the concrete subclass from the login info's version string.
 */
package coldfusion.exchange;

import coldfusion.exchange.webservice.AvailabilityData;
import coldfusion.exchange.webservice.CFConversationFilter;
import coldfusion.exchange.webservice.CFUserAvailability;
import coldfusion.exchange.webservice.EmailAddress;
import coldfusion.runtime.Struct;
import coldfusion.util.CFDumpable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

abstract public class ExchangeConnection implements CFDumpable {
	
	/**
	 * The two separators returned by getExchangeServerDecimalSeperator: the dot for English, empty
	 * and unlisted languages, the comma for the listed ones.
	 */
	public static final char dotSeperator = '.';
	public final static char commaSeperator = ',';
	public static final String CALENDAR_FOLDER_CLASS = "IPF.Appointment";

	
	/**
	 * The helpers below read this at call time, so a setLoginInfo swap takes effect on their next
	 * call.
	 */
	protected ExchangeLoginInfo loginInfo;
	
	public ExchangeConnection(ExchangeLoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}
	
	public abstract void closeConnection();
	
	/**
	 * Like most operations here it is declared to throw Throwable, so callers have to catch
	 * broadly.
	 */
	public abstract void login() throws Throwable;
	
	public abstract void logoff();

	public abstract ArrayList getAppointments(AppointmentFilterInfo appointmentFilterInfo ) throws Throwable;
	
	public abstract ArrayList getAppointmentOccurences(AppointmentFilterInfo appointmentFilterInfo)  throws Throwable;

	public abstract void createAppointment(ExchangeAppointment eAppointment, boolean sendNotification) throws Throwable;
	
	public abstract void deleteAppointments(String[] messageIds, boolean sendCommunications, String suppliedSelectedTimeZone) throws Throwable;
	
	public abstract void modifyAppointments(AppointmentFilterInfo filterInfo, String[] attributes,
			ExchangeAppointment appointment, String[] messageIds, Object[] oldAttendees,
			boolean sendCommunications) throws Throwable;

	public abstract void modifyAppointment(AppointmentFilterInfo filterInfo,
			ExchangeAppointment appointment, boolean sendCommunications) throws Throwable;

	public abstract void deleteAppointment(String appointmentId) throws Throwable;

	public abstract void createAppointment(ExchangeAppointment eAppointment, String[] attributes,
			Object[] attachments, boolean sendNotification) throws Throwable;

	public abstract void modifyAppointment(AppointmentFilterInfo filterInfo, ExchangeAppointment appointment,
			String[] attributes, Object[] attatchments, boolean sendCommunications) throws Throwable;

	public abstract ArrayList getAppointmentAttachments(String appointmentId, boolean returnContent) throws Throwable;
	
	public abstract void deleteAppointmentAttachments(String appointmentId, String[] attachmentIds) throws Throwable;
	
	public abstract ArrayList getContacts(ContactFilterInfo filterInfo) throws Throwable ;
	
	public abstract void createContact(ExchangeContact contact) throws Throwable;
	
	public abstract void modifyContacts(String[] messageIds, ExchangeContact contact)  throws Throwable;
	
	public abstract void deleteContacts(String[] messageIds) throws Throwable;
	
	
	public ExchangeLoginInfo getLoginInfo() {
		return loginInfo;
	}
	
	public void setLoginInfo(ExchangeLoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	public abstract void responseToMeetingRequest(String messageId, int response, boolean sendResponse, String comment) throws Throwable ;

	public abstract void addContactAttachments(String contactId, String[] attributes, Object[] attachmentFullPaths) throws Throwable;
	
	public abstract ArrayList getContactAttachments(String contactId, boolean returnContent) throws Throwable;
	
	public abstract void deleteContactAttachments(String contactId, String[] attachmentIds) throws Throwable;
	
	public abstract void modifyContact(ExchangeContact contact, String[] attributes, Object[] attachmentFullPaths) throws Throwable;
	
	public abstract void createContact(ExchangeContact contact, String[] attributes, Object[] attachmentFullPaths) throws Throwable;
	
	public abstract ArrayList getTasks(TaskFilterInfo taskFilterInfo) throws Throwable;
	
	public abstract void modifyTask(ExchangeTask exchangeTask) throws Throwable;
	
	public abstract void modifyTask(ExchangeTask exchangeTask, String[] attributes, Object[] attachmentFullPaths) throws Throwable;
	
	public abstract void createTask(ExchangeTask exchangeTask) throws Throwable;

	public abstract void createTask(ExchangeTask exchangeTask, String[] attributes, Object[] attachmentFullPaths) throws Throwable;
	
	public abstract void deleteTasks(String[] messageIds) throws Throwable;

	public abstract void addTaskAttachments(String messageId, String[] attributes, Object[] attachmentFullPaths) throws Throwable;
	
	public abstract ArrayList getTaskAttachments(String taskId, boolean returnContent) throws Throwable;
	
	public abstract void deleteTaskAttachments(String taskId, String[] attachmentIds) throws Throwable;
	
	public abstract ArrayList getMessages(MessageFilterInfo messageFilterInfo) throws Throwable;
	
	public abstract void createMessage(ExchangeMessage exchangeMessage, String[] attributes, Object[] attachmentFullPaths) throws Throwable;
	
	public abstract void modifyMessage(ExchangeMessage exchangeMessage) throws Throwable;
	
	public abstract void modifyMessage(ExchangeMessage exchangeMessage, String[] attributes, Object[] attachmentFullPaths) throws Throwable;
	
	public abstract void deleteMessages(String[] messageIds) throws Throwable;

	public abstract void deleteMessages(String[] messageIds, String messageFolder) throws Throwable;

	public abstract void addMessageAttachments(String messageId, String[] attributes, Object[] attachmentFullPaths) throws Throwable;
	
	public abstract ArrayList getMessageAttachments(String messageId, boolean returnContent) throws Throwable;
	
	public abstract ArrayList getMessageAttachments(String messageId, boolean returnContent, String messageFolder) throws Throwable;
	
	public abstract void deleteMessageAttachments(String messageId, String[] attachmentIds) throws Throwable;
	
	public abstract void deleteMessageAttachments(String messageId, String[] attachmentIds, String messageFolder) throws Throwable;

	
	public abstract ArrayList getMessageMeetingInfo(String meetingUID, String mailUID) throws Throwable ;
	
	public abstract boolean isOpen();
	
	public abstract ArrayList getSubFolders(String mailBoxName, boolean returnPublicFolderID) throws Throwable;
	
	public abstract void moveMessages(MessageFilterInfo messageFilterInfo, String destinationMailFolder) throws Throwable;
	
	public abstract void createFolder(String pMailboxName, ExchangeFolderExtendedInfo pFolderInfo) throws Throwable;
	
	public abstract ExchangeFolder getExchangeFolderInfo(String mailBoxName, boolean withItemCount, String mailBoxNameOrPublicPath);
	
	public abstract ExchangeFolderExtendedInfo getExchangeExtendedFolderInfo(String mailBoxName, boolean permissions, String mailBoxNameOrPublicPath);
	
	public abstract ArrayList getSubFolders(String mailBoxName, FolderFilterInfo filterInfo);
	
	public abstract String copyFolder(String destinationPath, String targetObject);
	
	public abstract void deleteFolder(String[] folderList, DeleteType deleteType);
	
	public abstract String moveFolder(String destinationPath, String targetObject);
	
	public abstract void updateFolder(String path, ExchangeFolderExtendedInfo eFolder);
	
	public abstract void emptyFolder(String targetObject, DeleteType deleteType, boolean deleteSubFolder);
	
	public abstract ArrayList getRoomList();

	public abstract ArrayList getRooms(EmailAddress roomsEmailAddress);

	public abstract CFUserAvailability getUserAvailability(List<String> mailBoxNames, Date windowStartTime,
			Date windowEndTime, AvailabilityData mergedFreeBusyStatus);

	public abstract ArrayList getConversations(String path, CFConversationFilter conversationFilter);

	public abstract void copyConversations(String destinationPath, String targetObject, String conversationId);

	public abstract void moveConversations(String destinationPath, String targetObject, String conversationId);

	public abstract void setReadStateToConversations(String path, String conversationId, boolean setReadState);

	public abstract void deleteConversations(String folderList, String conversationId, DeleteType conversationDelete);


	/**
	 * Posts destination, username and password as a URL-encoded form to
	 * getUrlForFormedBasedAuthentication, going through the proxy if one is configured. A 200
	 * returns null, a 302 returns the value of a Set-Cookie header, and any other status throws
	 * ClientProtocolException carrying the status line. The client is built for each call and
	 * closed in finally, so no HTTP state is kept between logins.
	 */
	public String formBasedLogin() throws Throwable  {
		CloseableHttpClient httpclient =null;
		try {
			ExchangeLoginInfo loginInfo=getLoginInfo();
			String url=loginInfo.getUrlForFormedBasedAuthentication();
			HttpPost postMethod=new HttpPost(url);
			// This header matches the UrlEncodedFormEntity body set a few lines below.
			postMethod.addHeader(new BasicHeader("Content-Type", "application/x-www-form-urlencoded"));
		List<NameValuePair> params = new ArrayList<NameValuePair>();
			// destination carries the mailbox URL built by getExchangeUrl from the same login
			// info.
			params.add(new BasicNameValuePair("destination", loginInfo.getExchangeUrl()));
			params.add(new BasicNameValuePair("username", loginInfo.getMailId()));
			params.add(new BasicNameValuePair("password", loginInfo.getUserPassword()));
			postMethod.setEntity(new UrlEncodedFormEntity(params));
			String proxyHost = loginInfo.getProxyHost();
			int proxyPort = loginInfo.getProxyPort();
		HttpClientBuilder clientBuilder = HttpClientBuilder.create();
			
			// The proxy is used only when a host is set. proxyPort is passed as is, so an unset
			// port of -1 reaches HttpHost, which treats a negative port as the scheme default.
			if (proxyHost != null) {
				HttpHost proxy = new HttpHost(proxyHost, proxyPort);
				clientBuilder.setProxy(proxy);
			}
		// DefaultHttpRequestRetryHandler(1, false) retries a failed request at most once and does
		// not retry a request that was already sent.
		httpclient = clientBuilder.setRetryHandler(new DefaultHttpRequestRetryHandler(1, false)).build();
		HttpResponse response = httpclient.execute(postMethod);
			int status = response.getStatusLine().getStatusCode();
			
			// No redirect means no cookie was issued, and null tells the caller so.
			if (status == 200) {
				return null;
			}
			else if (status == 302) {
				// Only the first Set-Cookie header is returned; any others are dropped. A redirect
				// without one signed nobody in.
				Header cookie = response.getFirstHeader("Set-Cookie");
				if (cookie == null) throw new ClientProtocolException(response.getStatusLine().toString());
				return cookie.getValue();//all set.
			}
			else {// throw exception here
					throw new ClientProtocolException(response.getStatusLine().toString());
			}
		}
		catch (Throwable t) {
			throw t;
		}
		finally {
			
			if (httpclient != null) {
				try {
					httpclient.close();
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Builds the dump struct from the login info, adding each key only when its value is present.
	 * The password and domain are never included. MailBoxName appears whenever a mail id is set,
	 * because getMailBoxName derives it from mailId.
	 */
	public Object getMetadata() {
		ExchangeLoginInfo loginInfo=getLoginInfo();
		Map mp=new Struct();

		Optional.ofNullable(loginInfo.getExchangeHost())
				.ifPresent(host -> mp.put("ExchangeHost", host));

		Optional.ofNullable(loginInfo.getMailId())
				.ifPresent(mailId -> mp.put("MailId", mailId));

		Optional.ofNullable(loginInfo.getMailBoxName())
				.ifPresent(mailboxName -> mp.put("MailBoxName", mailboxName));
		
		// Port is shown only for non-online versions; the check is case-insensitive and a null
		// version also counts as non-online. An unset port of -1 is reported as 80.
		if (!ExchangeLoginInfo.ONLINE.equalsIgnoreCase(loginInfo.getExchangeVersion())) {
			Optional.of(loginInfo.getPort() == -1 ? 80 : loginInfo.getPort())
					.ifPresent(port -> mp.put("Port", port));
		}

		Optional.ofNullable(loginInfo.getProtocol())
				.ifPresent(protocol -> mp.put("Protocol", protocol));

		Optional.ofNullable(loginInfo.getProxyHost())
				.ifPresent(proxyHost -> mp.put("ProxyHost", proxyHost));
		// ProxyPort is added only when it has been set, that is, when it is not -1.
		Optional.of(loginInfo.getProxyPort()).filter(value -> value != -1)
				.ifPresent(proxyPort -> mp.put("ProxyPort", proxyPort));

		return mp;
	}
	
	/**
	 * The fixed title shown for this object in dumps, whatever the subclass.
	 */
	public String getLabel(){
		return "ExchangeConnection";
	}

	
	/**
	 * Null, "english" and the empty string give a dot. Otherwise the lowercased language is
	 * matched by prefix against the list below: a match gives a comma and anything else a dot.
	 * Because setExchangeServerLanguage trims its input, " German " arrives as "German" and
	 * becomes "german".
	 */
	public char getExchangeServerDecimalSeperator() {//by default "english"
		String language = loginInfo.getExchangeServerLanguage();
		if (language == null) {
			return dotSeperator;
		}
		else {
			language = language.toLowerCase();
			// The language has been lowercased, so both checks are case-insensitive.
			if (	language.equals("english") ||
						language.length() == 0
				) {
				return dotSeperator;
			}
			else {//all others
				// Prefix matching lets names with a suffix match: "german (switzerland)" starts
				// with "german" and yields a comma, while "japanese" matches no prefix and falls
				// through to the dot.
				if (
					language.startsWith("bulgaria")
					|| language.startsWith("spanish")
					|| language.startsWith("spain")
					|| language.startsWith("french")
					|| language.startsWith("german")
					|| language.startsWith("croatia")
					|| language.startsWith("czech")
					|| language.startsWith("danish")
					|| language.startsWith("denmark")
					|| language.startsWith("dutch")
					|| language.startsWith("netherlands")
					|| language.startsWith("greek")
					|| language.startsWith("greece")
					|| language.startsWith("hungarian")
					|| language.startsWith("hungary")
					|| language.startsWith("iceland")
					|| language.startsWith("indonesia")
					|| language.startsWith("bahasa")
					|| language.startsWith("italian")
					|| language.startsWith("italy")
					|| language.startsWith("latvia")
					|| language.startsWith("lithuania")
					|| language.startsWith("norwegian")
					|| language.startsWith("norway")
					|| language.startsWith("bokmal")
					|| language.startsWith("polish")
					|| language.startsWith("poland")
					|| language.startsWith("romania")
					|| language.startsWith("russia")
					|| language.startsWith("serbia")
					|| language.startsWith("slovak")
					|| language.startsWith("slovenia")
					|| language.startsWith("swedish")
					|| language.startsWith("sweden")
					|| language.startsWith("turkish")
					|| language.startsWith("turkey")
					|| language.startsWith("ukrain")
					|| language.startsWith("vietnam")
				   ) {
					return commaSeperator;
				}
				else {
					return dotSeperator;
				}
			}
		}
	}
}
