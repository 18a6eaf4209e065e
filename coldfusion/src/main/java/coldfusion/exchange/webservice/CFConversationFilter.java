/*
 * Holds the criteria for picking conversations of one folder. EWSConnection.getConversations reads
 * every conversation of the folder, 100 at a time, builds a CFConversation from each and keeps
 * those whose matchFilter accepts this filter; a null filter keeps them all. Nothing here is sent
 * to the server, so every page is read whatever is set. In that CFConversation each plain value
 * comes from the conversation's own property and each global one from its Global twin.
 */
package coldfusion.exchange.webservice;

import java.util.Date;

/**
 * The criteria CFConversation.matchFilter checks. Each plain criterion has a "global" twin; the
 * from/to pairs are inclusive bounds. Unset criteria are null, and -1 for the int bounds; list
 * criteria are comma-separated strings.
 */
public class CFConversationFilter {

	private String id;
	/**
	 * The conversation side is its topic, null when the server did not return it.
	 */
	private String topic;
	/**
	 * The conversation side is a list built one category at a time; an absent list gives an empty
	 * one, not null.
	 */
	private String categories;
	private String globalCategories;
	/**
	 * The conversation side holds the name of the library's flag status constant, or null when
	 * absent.
	 */
	private String flagStatus;
	private String globalFlagStatus;
	/**
	 * A Boolean so that null can mean unset; the conversation side is also null when the server
	 * sent no value.
	 */
	private Boolean hasAttachments;
	private Boolean globalHasAttachments;
	/**
	 * The conversation side holds the library's importance name, such as High, unchanged in case.
	 */
	private String importance;
	private String globalImportance;
	/**
	 * Item classes of the conversation's items, held there as a list of strings.
	 */
	private String itemClasses;
	private String globalItemClasses;
	/**
	 * The conversation side lists the unique ids of its items.
	 */
	private String itemIds;
	private String globalItemIds;
	/**
	 * Recipients, senders and unread senders are each held as a list on the conversation side,
	 * empty when absent.
	 */
	private String uniqueRecipients;
	private String globalUniqueRecipients;
	private String uniqueSenders;
	private String globalUniqueSenders;
	private String uniqueUnreadSenders;
	private String globalUniqueUnreadSenders;
	/**
	 * The conversation side holds its last delivery time, null when the server sent none.
	 */
	private Date fromLastDeliveryTime;
	private Date toLastDeliveryTime;
	/**
	 * The global delivery time is read on its own, so it may be null while the plain one is set.
	 */
	private Date fromGlobalLastDeliveryTime;
	private Date toGlobalLastDeliveryTime;
	/**
	 * -1 rather than 0 marks unset, since 0 is a usable bound. The conversation side reads a count
	 * the server did not return as 0, so such a conversation looks empty.
	 */
	private int fromMessageCount = -1;
	private int toMessageCount = -1;
	private int fromGlobalMessageCount = -1;
	private int toGlobalMessageCount = -1;
	/**
	 * Unread counts follow the same -1 and 0 rules.
	 */
	private int fromUnreadCount = -1;
	private int toUnreadCount = -1;
	private int fromGlobalUnreadCount = -1;
	private int toGlobalUnreadCount = -1;
	/**
	 * The conversation side holds its size, likewise 0 when absent.
	 */
	private int fromSize = -1;
	private int toSize = -1;
	private int fromGlobalSize = -1;
	private int toGlobalSize = -1;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	public String getGlobalCategories() {
		return globalCategories;
	}

	public void setGlobalCategories(String globalCategories) {
		this.globalCategories = globalCategories;
	}

	public String getFlagStatus() {
		return flagStatus;
	}

	public void setFlagStatus(String flagStatus) {
		this.flagStatus = flagStatus;
	}

	public String getGlobalFlagStatus() {
		return globalFlagStatus;
	}

	public void setGlobalFlagStatus(String globalFlagStatus) {
		this.globalFlagStatus = globalFlagStatus;
	}

	public Boolean getHasAttachments() {
		return hasAttachments;
	}

	public void setHasAttachments(Boolean hasAttachments) {
		this.hasAttachments = hasAttachments;
	}

	public Boolean getGlobalHasAttachments() {
		return globalHasAttachments;
	}

	public void setGlobalHasAttachments(Boolean globalHasAttachments) {
		this.globalHasAttachments = globalHasAttachments;
	}

	public String getImportance() {
		return importance;
	}

	public void setImportance(String importance) {
		this.importance = importance;
	}

	public String getGlobalImportance() {
		return globalImportance;
	}

	public void setGlobalImportance(String globalImportance) {
		this.globalImportance = globalImportance;
	}

	public String getItemClasses() {
		return itemClasses;
	}

	public void setItemClasses(String itemClasses) {
		this.itemClasses = itemClasses;
	}

	public String getGlobalItemClasses() {
		return globalItemClasses;
	}

	public void setGlobalItemClasses(String globalItemClasses) {
		this.globalItemClasses = globalItemClasses;
	}

	public String getItemIds() {
		return itemIds;
	}

	public void setItemIds(String itemIds) {
		this.itemIds = itemIds;
	}

	public String getGlobalItemIds() {
		return globalItemIds;
	}

	public void setGlobalItemIds(String globalItemIds) {
		this.globalItemIds = globalItemIds;
	}

	public String getUniqueRecipients() {
		return uniqueRecipients;
	}

	public void setUniqueRecipients(String uniqueRecipients) {
		this.uniqueRecipients = uniqueRecipients;
	}

	public String getGlobalUniqueRecipients() {
		return globalUniqueRecipients;
	}

	public void setGlobalUniqueRecipients(String globalUniqueRecipients) {
		this.globalUniqueRecipients = globalUniqueRecipients;
	}

	public String getUniqueSenders() {
		return uniqueSenders;
	}

	public void setUniqueSenders(String uniqueSenders) {
		this.uniqueSenders = uniqueSenders;
	}

	public String getGlobalUniqueSenders() {
		return globalUniqueSenders;
	}

	public void setGlobalUniqueSenders(String globalUniqueSenders) {
		this.globalUniqueSenders = globalUniqueSenders;
	}

	public String getUniqueUnreadSenders() {
		return uniqueUnreadSenders;
	}

	public void setUniqueUnreadSenders(String uniqueUnreadSenders) {
		this.uniqueUnreadSenders = uniqueUnreadSenders;
	}

	public String getGlobalUniqueUnreadSenders() {
		return globalUniqueUnreadSenders;
	}

	public void setGlobalUniqueUnreadSenders(String globalUniqueUnreadSenders) {
		this.globalUniqueUnreadSenders = globalUniqueUnreadSenders;
	}

	public Date getFromLastDeliveryTime() {
		return fromLastDeliveryTime;
	}

	public void setFromLastDeliveryTime(Date fromLastDeliveryTime) {
		this.fromLastDeliveryTime = fromLastDeliveryTime;
	}

	public Date getToLastDeliveryTime() {
		return toLastDeliveryTime;
	}

	public void setToLastDeliveryTime(Date toLastDeliveryTime) {
		this.toLastDeliveryTime = toLastDeliveryTime;
	}

	public Date getFromGlobalLastDeliveryTime() {
		return fromGlobalLastDeliveryTime;
	}

	public void setFromGlobalLastDeliveryTime(Date fromGlobalLastDeliveryTime) {
		this.fromGlobalLastDeliveryTime = fromGlobalLastDeliveryTime;
	}

	public Date getToGlobalLastDeliveryTime() {
		return toGlobalLastDeliveryTime;
	}

	public void setToGlobalLastDeliveryTime(Date toGlobalLastDeliveryTime) {
		this.toGlobalLastDeliveryTime = toGlobalLastDeliveryTime;
	}

	public int getFromMessageCount() {
		return fromMessageCount;
	}

	public void setFromMessageCount(int fromMessageCount) {
		this.fromMessageCount = fromMessageCount;
	}

	public int getToMessageCount() {
		return toMessageCount;
	}

	public void setToMessageCount(int toMessageCount) {
		this.toMessageCount = toMessageCount;
	}

	public int getFromGlobalMessageCount() {
		return fromGlobalMessageCount;
	}

	public void setFromGlobalMessageCount(int fromGlobalMessageCount) {
		this.fromGlobalMessageCount = fromGlobalMessageCount;
	}

	public int getToGlobalMessageCount() {
		return toGlobalMessageCount;
	}

	public void setToGlobalMessageCount(int toGlobalMessageCount) {
		this.toGlobalMessageCount = toGlobalMessageCount;
	}

	public int getFromUnreadCount() {
		return fromUnreadCount;
	}

	public void setFromUnreadCount(int fromUnreadCount) {
		this.fromUnreadCount = fromUnreadCount;
	}

	public int getToUnreadCount() {
		return toUnreadCount;
	}

	public void setToUnreadCount(int toUnreadCount) {
		this.toUnreadCount = toUnreadCount;
	}

	public int getFromGlobalUnreadCount() {
		return fromGlobalUnreadCount;
	}

	public void setFromGlobalUnreadCount(int fromGlobalUnreadCount) {
		this.fromGlobalUnreadCount = fromGlobalUnreadCount;
	}

	public int getToGlobalUnreadCount() {
		return toGlobalUnreadCount;
	}

	public void setToGlobalUnreadCount(int toGlobalUnreadCount) {
		this.toGlobalUnreadCount = toGlobalUnreadCount;
	}

	public int getFromSize() {
		return fromSize;
	}

	public void setFromSize(int fromSize) {
		this.fromSize = fromSize;
	}

	public int getToSize() {
		return toSize;
	}

	public void setToSize(int toSize) {
		this.toSize = toSize;
	}

	public int getFromGlobalSize() {
		return fromGlobalSize;
	}

	public void setFromGlobalSize(int fromGlobalSize) {
		this.fromGlobalSize = fromGlobalSize;
	}

	public int getToGlobalSize() {
		return toGlobalSize;
	}

	public void setToGlobalSize(int toGlobalSize) {
		this.toGlobalSize = toGlobalSize;
	}
}
