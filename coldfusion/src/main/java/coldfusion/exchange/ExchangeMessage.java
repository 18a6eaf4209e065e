/*
 * Mutable holder for one mail item, with plain getter and setter pairs and no logic between them.
 * All fields start null except messageType, a primitive int that starts at 0. The InternetHeaders
 * object and the three Dates are stored by reference, so later edits to them change the message.
 */
package coldfusion.exchange;

import coldfusion.exchange.webservice.InternetHeaders;

import java.util.Date;

/**
 * One mail message. Address fields hold comma-separated addresses. Unset fields stay null, and a
 * modify sends only the fields that are set.
 */
public class ExchangeMessage {

	private String id;
	/**
	 * Folder and folderId are separate fields, and setting one does not update the other.
	 */
	private String folder;
	private String folderId;
	private String fromId;
	/**
	 * Recipient strings are stored whole; nothing here splits or checks the addresses.
	 */
	private String toId;
	private String cc;
	private String bcc;
	private String subject;
	/**
	 * The plain-text and HTML bodies are kept apart, and either may be set alone.
	 */
	private String message;
	private String htmlMessage;
	private String importance;
	private String sensitivity;
	/**
	 * A Boolean, so null stays distinct from false; its getter isRead returns the wrapper, and
	 * unboxing a null result throws NullPointerException.
	 */
	private Boolean read;
	private Boolean hasAttachment;
	/**
	 * The received, sent and last-modified times are independent, and nothing orders them or fills
	 * one from another.
	 */
	private Date timeReceived;
	private Date timeSent;
	private Date lastModified;
	/**
	 * Held by reference and null until setHeaders is called.
	 */
	private InternetHeaders headers;
	/**
	 * 1 mail, 3 meeting request, 4 meeting response, 5 meeting cancellation; 0 for other meeting
	 * messages and while unset.
	 */
	private int messageType;
	/**
	 * A free string; nothing here checks that it is set only for meeting messages.
	 */
	private String meetingUID;
	// Accept, Tentative or Decline for a meeting response, Cancel for a cancellation
	private String meetingResponseType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getFolderId() {
		return folderId;
	}

	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public String getToId() {
		return toId;
	}

	public void setToId(String toId) {
		this.toId = toId;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getHtmlMessage() {
		return htmlMessage;
	}

	public void setHtmlMessage(String htmlMessage) {
		this.htmlMessage = htmlMessage;
	}

	public String getImportance() {
		return importance;
	}

	public void setImportance(String importance) {
		this.importance = importance;
	}

	public String getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(String sensitivity) {
		this.sensitivity = sensitivity;
	}

	public Boolean isRead() {
		return read;
	}

	public void setRead(Boolean read) {
		this.read = read;
	}

	public Boolean getHasAttachment() {
		return hasAttachment;
	}

	public void setHasAttachment(Boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}

	public Date getTimeReceived() {
		return timeReceived;
	}

	public void setTimeReceived(Date timeReceived) {
		this.timeReceived = timeReceived;
	}

	public Date getTimeSent() {
		return timeSent;
	}

	public void setTimeSent(Date timeSent) {
		this.timeSent = timeSent;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public InternetHeaders getHeaders() {
		return headers;
	}

	public void setHeaders(InternetHeaders headers) {
		this.headers = headers;
	}

	public int getMessageType() {
		return messageType;
	}

	/**
	 * Any int is stored, and values outside the listed ones are not rejected.
	 */
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public String getMeetingUID() {
		return meetingUID;
	}

	public void setMeetingUID(String meetingUID) {
		this.meetingUID = meetingUID;
	}

	public String getMeetingResponseType() {
		return meetingResponseType;
	}

	/**
	 * Stored as given; the listed words are not enforced.
	 */
	public void setMeetingResponseType(String meetingResponseType) {
		this.meetingResponseType = meetingResponseType;
	}
}
