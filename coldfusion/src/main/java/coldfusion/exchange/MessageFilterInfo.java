/*
 * Holds the criteria EWSConnection.getMessages and moveMessages use to pick mail. Ids are bound
 * one by one; otherwise the search runs in folderId, else the folder path, else the Inbox, and
 * each set field adds one condition joined by And. Only the header flag changes what is read
 * rather than what is picked.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * Selects mail messages. When id (a comma-separated list) is set, the other conditions are
 * ignored; every other null field adds no condition. folderId wins over the folder path, and with
 * neither the whole mailbox is searched. A maxRows of -1 returns all matches.
 */
public class MessageFilterInfo {

	/**
	 * Split on commas and trimmed, one bind per id; a blank string counts as unset.
	 */
	private String id;
	/**
	 * A "/"-separated display-name path from the mailbox root; its first segment may be a
	 * well-known name, and a segment no child matches is taken as a folder id.
	 */
	private String folder;
	private String folderId;
	/**
	 * A positive value reads a single page of that size.
	 */
	private int maxRows = -1;
	private boolean getHeaders = false;
	/**
	 * With several addresses, any one of them may be the sender; for to, cc and bcc every listed
	 * address must be present.
	 */
	private String fromId;
	private String toId;
	private String cc;
	private String bcc;
	private String subject;
	/**
	 * When both are set, message is searched for in the body and htmlMessage is not.
	 */
	private String message;
	private String htmlMessage;
	/**
	 * Matched to the library's importance names ignoring case and spaces.
	 */
	private String importance;
	private Boolean read;
	private Boolean hasAttachment;
	// the message type codes of ExchangeMessage, 2 meaning any meeting message
	private Integer messageType;
	/**
	 * Either bound of a pair may be set alone.
	 */
	private Date fromTimeReceived;
	private Date toTimeReceived;
	private Date fromTimeSent;
	private Date toTimeSent;
	private Date fromLastModifiedDate;
	private Date toLastModifiedDate;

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

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public boolean getGetHeaders() {
		return getHeaders;
	}

	public void setGetHeaders(boolean getHeaders) {
		this.getHeaders = getHeaders;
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

	public Integer getMessageType() {
		return messageType;
	}

	public void setMessageType(Integer messageType) {
		this.messageType = messageType;
	}

	public Date getFromTimeReceived() {
		return fromTimeReceived;
	}

	public void setFromTimeReceived(Date fromTimeReceived) {
		this.fromTimeReceived = fromTimeReceived;
	}

	public Date getToTimeReceived() {
		return toTimeReceived;
	}

	public void setToTimeReceived(Date toTimeReceived) {
		this.toTimeReceived = toTimeReceived;
	}

	public Date getFromTimeSent() {
		return fromTimeSent;
	}

	public void setFromTimeSent(Date fromTimeSent) {
		this.fromTimeSent = fromTimeSent;
	}

	public Date getToTimeSent() {
		return toTimeSent;
	}

	public void setToTimeSent(Date toTimeSent) {
		this.toTimeSent = toTimeSent;
	}

	public Date getFromLastModifiedDate() {
		return fromLastModifiedDate;
	}

	public void setFromLastModifiedDate(Date fromLastModifiedDate) {
		this.fromLastModifiedDate = fromLastModifiedDate;
	}

	public Date getToLastModifiedDate() {
		return toLastModifiedDate;
	}

	public void setToLastModifiedDate(Date toLastModifiedDate) {
		this.toLastModifiedDate = toLastModifiedDate;
	}
}
