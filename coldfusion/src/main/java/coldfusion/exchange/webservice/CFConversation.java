/*
 * Holds the properties of one mail conversation, each in a plain form and a global form, and
 * decides whether the conversation satisfies a CFConversationFilter. Multi-valued properties are
 * kept as string lists. They are filled one element at a time or from a single string broken apart
 * by ExchangeUtils.splitString, and are read back as one comma-joined string. matchFilter applies
 * the filter criteria in turn and rejects on the first mismatch, using the private compare helpers
 * for range, substring and list checks. The underlying EWS Conversation object can be attached and
 * retrieved alongside.
 */
package coldfusion.exchange.webservice;

import coldfusion.exchange.ExchangeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import microsoft.exchange.webservices.data.core.service.item.Conversation;

public class CFConversation {
	
	private String conversationId;
	private String topic;
	/**
	 * Each list starts empty, so its getter returns an empty string rather than null before
	 * anything is added; the same holds for every list field below.
	 */
	private List<String> uniqueRecipients = new ArrayList<String>();
	private List<String> globalUniqueRecipients = new ArrayList<String>();
	private List<String> uniqueUnreadSenders = new ArrayList<String>();
	private List<String> globalUniqueUnreadSenders = new ArrayList<String>();
	private List<String> uniqueSenders = new ArrayList<String>();
	private List<String> globalUniqueSenders = new ArrayList<String>();
	/**
	 * Date, Boolean and String properties stay null until set; matchFilter treats a null
	 * conversation value as failing any criterion the filter actually sets on it.
	 */
	private Date lastDeliveryTime;
	private Date globalLastDeliveryTime;
	private List<String> categories = new ArrayList<String>();
	private List<String> globalCategories = new ArrayList<String>();
	private String flagStatus;
	private String globalFlagStatus;
	private Boolean hasAttachments;
	private Boolean globalHasAttachments;
	/**
	 * The int properties default to 0, not -1, so the compare helpers regard them as unset only if
	 * -1 is explicitly stored.
	 */
	private int messageCount;
	private int globalMessageCount;
	private int unreadCount;
	private int globalUnreadCount;
	private int size;
	private int globalSize;
	private List<String> itemClasses = new ArrayList<String>();
	private List<String> globalItemClasses = new ArrayList<String>();
	private String importance;
	private String globalImportance;
	
	private List<String> itemIds = new ArrayList<String>();
	private List<String> globalItemIds = new ArrayList<String>();

	/**
	 * The EWS object this data belongs with; it is only stored and returned here, never read by
	 * matchFilter.
	 */
	private Conversation conversation;
	
	public String getId() {
		return conversationId;
	}

	public String getTopic() {
		return topic;
	}

	/**
	 * List getters return the comma-joined form built by createCommaSeparatedStringValue, never
	 * the list itself, so callers cannot change the stored lists through them.
	 */
	public String getUniqueRecipients() {
		return createCommaSeparatedStringValue(uniqueRecipients);
	}
	
	/**
	 * Joins elements in list order with a single comma and no spaces, e.g. [a, b] gives "a,b"; an
	 * empty list gives "" and a null element is appended as the text null.
	 */
	private String createCommaSeparatedStringValue(List<String> list) {
		StringBuilder buffer = new StringBuilder();
		boolean first = true;
		for (String value : list) {
			if (first) {
				first = false;
			} else {
				buffer.append(",");
			}
			buffer.append(value);
			
		}
		return buffer.toString();
	}

	public String getGlobalUniqueRecipients() {
		return createCommaSeparatedStringValue(globalUniqueRecipients);
	}

	public String getUniqueUnreadSenders() {
		return createCommaSeparatedStringValue(uniqueUnreadSenders);
	}

	public String getGlobalUniqueUnreadSenders() {
		return createCommaSeparatedStringValue(globalUniqueUnreadSenders);
	}

	public String getUniqueSenders() {
		return createCommaSeparatedStringValue(uniqueSenders);
	}

	public String getGlobalUniqueSenders() {
		return createCommaSeparatedStringValue(globalUniqueSenders);
	}

	public Date getLastDeliveryTime() {
		return lastDeliveryTime;
	}

	public Date getGlobalLastDeliveryTime() {
		return globalLastDeliveryTime;
	}

	public String getCategories() {
		return createCommaSeparatedStringValue(categories);
	}

	public String getGlobalCategories() {
		return createCommaSeparatedStringValue(globalCategories);
	}

	public String getFlagStatus() {
		return flagStatus;
	}

	public String getGlobalFlagStatus() {
		return globalFlagStatus;
	}

	public Boolean getHasAttachments() {
		return hasAttachments;
	}

	public Boolean getGlobalHasAttachments() {
		return globalHasAttachments;
	}

	public int getMessageCount() {
		return messageCount;
	}

	public int getGlobalMessageCount() {
		return globalMessageCount;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public int getGlobalUnreadCount() {
		return globalUnreadCount;
	}

	public int getSize() {
		return size;
	}

	public int getGlobalSize() {
		return globalSize;
	}

	public String getItemClasses() {
		return createCommaSeparatedStringValue(itemClasses);
	}

	public String getGlobalItemClasses() {
		return createCommaSeparatedStringValue(globalItemClasses);
	}

	public String getImportance() {
		return importance;
	}

	public String getGlobalImportance() {
		return globalImportance;
	}
	
	public String getItemIds() {
		return createCommaSeparatedStringValue(itemIds);
	}

	public String getGlobalItemIds() {
		return createCommaSeparatedStringValue(globalItemIds);
	}

	/**
	 * Appends without checking for duplicates or null, so adding the same category twice makes it
	 * appear twice in getCategories.
	 */
	public void addCategory(String category) {
		this.categories.add(category);		
	}

	/**
	 * Writes the same field as setId.
	 */
	public void setConversationId(String id) {
		this.conversationId = id;		
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setLastDeliveryTime(Date date) {
		this.lastDeliveryTime = date;
	}

	public void setGlobalLastDeliveryTime(Date date) {
		this.globalLastDeliveryTime = date;
	}

	public void setFlagStatus(String flagStatus) {
		this.flagStatus = flagStatus;
	}

	public void setGlobalFlagStatus(String flagStatus) {
		this.globalFlagStatus = flagStatus;
	}

	public void setHasAttachments(Boolean hasAttachment) {
		this.hasAttachments = hasAttachment;
	}

	public void setGlobalHasAttachments(Boolean hasAttachment) {
		this.globalHasAttachments = hasAttachment;
	}

	public void setMessageCount(int count) {
		this.messageCount = count;
	}

	public void setGlobalMessageCount(int count) {
		this.globalMessageCount = count;
	}

	public void setUnreadCount(int count) {
		this.unreadCount = count;
	}

	public void setGlobalUnreadCount(int count) {
		this.globalUnreadCount = count;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setGlobalSize(int size) {
		this.globalSize = size;
	}

	public void setImportance(String importance) {
		this.importance = importance;
	}

	public void setGlobalImportance(String importance) {
		this.globalImportance = importance;
	}

	public void addGlobalCategory(String globalCategory) {
		this.globalCategories.add(globalCategory);
	}

	public void addGlobalItemClass(String itemClass) {
		this.globalItemClasses.add(itemClass);
	}

	public void addGlobalItemId(String uniqueId) {
		this.globalItemIds.add(uniqueId);
	}

	public void addGlobalUniqueRecipient(String uniqueRecipient) {
		this.globalUniqueRecipients.add(uniqueRecipient);
	}

	public void addGlobalUniqueSender(String uniqueSender) {
		this.globalUniqueSenders.add(uniqueSender);
	}

	public void addGlobalUniqueUnreadSender(String uniqueUnreadSender) {
		this.globalUniqueUnreadSenders.add(uniqueUnreadSender);
	}

	public void setId(String uniqueId) {
		this.conversationId = uniqueId;
	}

	public void addItemClass(String itemClass) {
		this.itemClasses.add(itemClass);
	}

	public void addItemId(String uniqueId) {
		this.itemIds.add(uniqueId);
	}

	public void addUniqueRecipient(String uniqueRecipient) {
		this.uniqueRecipients.add(uniqueRecipient);
	}

	public void addUniqueSender(String uniqueSender) {
		this.uniqueSenders.add(uniqueSender);
	}

	public void addUniqueUnreadSender(String uniqueUnreadSender) {
		this.uniqueUnreadSenders.add(uniqueUnreadSender);
	}

	/**
	 * Appends to the current list rather than replacing it: each part returned by
	 * ExchangeUtils.splitString is trimmed and added, so calling this twice accumulates both
	 * inputs. The other string-taking setters below follow the same pattern for their own lists.
	 */
	public void setUniqueRecipients(String uniqueRecipients) {
		String[] split = ExchangeUtils.splitString(uniqueRecipients);
		for (String uniqueRecipient : split) {
			addUniqueRecipient(uniqueRecipient.trim());
		}
	}

	public void setGlobalUniqueRecipients(String globalUniqueRecipients) {
		String[] split = ExchangeUtils.splitString(globalUniqueRecipients);
		for (String globalUniqueRecipient : split) {
			addGlobalUniqueRecipient(globalUniqueRecipient.trim());
		}
	}

	public void setUniqueUnreadSenders(String uniqueUnreadSenders) {
		String[] split = ExchangeUtils.splitString(uniqueUnreadSenders);
		for (String uniqueUnreadSender : split) {
			addUniqueUnreadSender(uniqueUnreadSender.trim());
		}
	}

	public void setGlobalUniqueUnreadSenders(String globalUniqueUnreadSenders) {
		String[] split = ExchangeUtils.splitString(globalUniqueUnreadSenders);
		for (String globalUniqueUnreadSender : split) {
			addGlobalUniqueUnreadSender(globalUniqueUnreadSender.trim());
		}
	}

	public void setUniqueSenders(String uniqueSenders) {
		String[] split = ExchangeUtils.splitString(uniqueSenders);
		for (String uniqueSender : split) {
			addUniqueSender(uniqueSender.trim());
		}
	}

	public void setGlobalUniqueSenders(String globalUniqueSenders) {
		String[] split = ExchangeUtils.splitString(globalUniqueSenders);
		for (String globalUniqueSender : split) {
			addGlobalUniqueSender(globalUniqueSender.trim());
		}
	}

	public void setCategories(String categories) {
		String[] split = ExchangeUtils.splitString(categories);
		for (String category : split) {
			addCategory(category.trim());
		}
	}

	public void setGlobalCategories(String globalCategories) {
		String[] split = ExchangeUtils.splitString(globalCategories);
		for (String globalCategory : split) {
			addGlobalCategory(globalCategory.trim());
		}
	}

	public void setItemClasses(String itemClasses) {
		String[] split = ExchangeUtils.splitString(itemClasses);
		for (String itemClass : split) {
			addItemClass(itemClass.trim());
		}
	}

	public void setGlobalItemClasses(String globalItemClasses) {
		String[] split = ExchangeUtils.splitString(globalItemClasses);
		for (String globalItemClass : split) {
			addGlobalItemClass(globalItemClass.trim());
		}
	}

	public void setItemIds(String itemIds) {
		String[] split = ExchangeUtils.splitString(itemIds);
		for (String itemId : split) {
			addItemId(itemId.trim());
		}
	}

	public void setGlobalItemIds(String globalItemIds) {
		String[] split = ExchangeUtils.splitString(globalItemIds);
		for (String globalItemId : split) {
			addGlobalItemId(globalItemId.trim());
		}
	}

	/**
	 * Returns true only when every criterion set on the filter holds. A criterion the filter
	 * leaves null, or -1 for int bounds, is skipped; blank strings are skipped too, except for the
	 * id, which must equal conversationId exactly and case-sensitively. Flag statuses match by
	 * case-insensitive prefix, importance and topic by case-insensitive substring, and list
	 * properties through compareListAndString. Counts, sizes and delivery times are checked as
	 * inclusive from/to bounds. The filter itself must be non-null.
	 */
	public boolean matchFilter(CFConversationFilter filter) {
		if (null != filter.getId() && false == filter.getId().equals(conversationId)) {
			return false;
		}
		if (false == compareListAndString(filter.getCategories(), categories)) {
			return false;
		}
		String flagStatus = filter.getFlagStatus();
		// A blank filter flag status is ignored; otherwise it must be a case-insensitive prefix of
		// the stored one, e.g. filter "flag" matches "Flagged" but not "NotFlagged".
		if (null != flagStatus && flagStatus.trim().length() >0) {
			if (null == this.flagStatus) {
				return false;
			}
			if (false == (this.flagStatus.toUpperCase().startsWith(flagStatus.toUpperCase())) ) {
				return false;
			}
		}
		// From bounds are lower limits and inclusive: a from-count of 3 accepts 3 and above.
		if (false == compareFromValue(filter.getFromGlobalLastDeliveryTime(), globalLastDeliveryTime)) {
			return false;
		}
		if (false == compareFromValue(filter.getFromGlobalMessageCount(), globalMessageCount)) {
			return false;
		}
		if (false == compareFromValue(filter.getFromGlobalSize(), globalSize)) {
			return false;
		}
		if (false == compareFromValue(filter.getFromGlobalUnreadCount(), globalUnreadCount)) {
			return false;
		}
		if (false == compareFromValue(filter.getFromMessageCount(), messageCount)) {
			return false;
		}
		if (false == compareFromValue(filter.getFromSize(), size)) {
			return false;
		}
		if (false == compareFromValue(filter.getFromLastDeliveryTime(), lastDeliveryTime)) {
			return false;
		}
		if (false == compareFromValue(filter.getFromUnreadCount(), unreadCount)) {
			return false;
		}
		if (false == compareListAndString(filter.getGlobalCategories(), globalCategories)) {
			return false;
		}
		String globalFlagStatus = filter.getGlobalFlagStatus();
		if (null != globalFlagStatus && globalFlagStatus.trim().length() >0) {
			if (null == this.globalFlagStatus) {
				return false;
			}
			if (false == (this.globalFlagStatus.toUpperCase().startsWith(globalFlagStatus.toUpperCase()))) {
				return false;
			}
		}
		// A null filter value skips the check; otherwise a stored null fails it.
		if (null != filter.getGlobalHasAttachments() && filter.getGlobalHasAttachments() != globalHasAttachments) {
			return false;
		}
		if (false == compareStringValue(filter.getGlobalImportance(), globalImportance)) {
			return false;
		}
		if (false == compareListAndString(filter.getGlobalCategories(), globalCategories)) {
			return false;
		}
		if (false == compareListAndString(filter.getGlobalItemClasses(), globalItemClasses)) {
			return false;
		}
		if (false == compareListAndString(filter.getGlobalItemIds(), globalItemIds)) {
			return false;
		}
		if (false == compareListAndString(filter.getGlobalUniqueRecipients(), globalUniqueRecipients)) {
			return false;
		}
		if (false == compareListAndString(filter.getGlobalUniqueSenders(), globalUniqueSenders)) {
			return false;
		}
		if (false == compareListAndString(filter.getGlobalUniqueUnreadSenders(), globalUniqueUnreadSenders)) {
			return false;
		}
		if (null != filter.getHasAttachments() && filter.getHasAttachments() != hasAttachments) {
			return false;
		}
		if (false == compareStringValue(filter.getImportance(), importance)) {
			return false;
		}
		if (false == compareListAndString(filter.getItemClasses(), itemClasses)) {
			return false;
		}
		if (false == compareListAndString(filter.getItemIds(), itemIds)) {
			return false;
		}
		// To bounds are upper limits, also inclusive: a to-size of 100 accepts a size of 100 but
		// rejects 101.
		if (false == compareToValue(filter.getToGlobalLastDeliveryTime(), globalLastDeliveryTime)) {
			return false;
		}
		if (false == compareToValue(filter.getToGlobalMessageCount(), globalMessageCount)) {
			return false;
		}
		if (false == compareToValue(filter.getToGlobalSize(), globalSize)) {
			return false;
		}
		if (false == compareToValue(filter.getToGlobalUnreadCount(), globalUnreadCount)) {
			return false;
		}
		if (false == compareToValue(filter.getToLastDeliveryTime(), lastDeliveryTime)) {
			return false;
		}
		if (false == compareToValue(filter.getToMessageCount(), messageCount)) {
			return false;
		}
		if (false == compareStringValue(filter.getTopic(), topic)) {
			return false;
		}
		if (false == compareToValue(filter.getToSize(), size)) {
			return false;
		}
		if (false == compareToValue(filter.getToUnreadCount(), unreadCount)) {
			return false;
		}
		if (false == compareListAndString(filter.getUniqueRecipients(), uniqueRecipients)) {
			return false;
		}
		if (false == compareListAndString(filter.getUniqueSenders(), uniqueSenders)) {
			return false;
		}
		if (false == compareListAndString(filter.getUniqueUnreadSenders(), uniqueUnreadSenders)) {
			return false;
		}
		return true;
	}

	// -1 marks a value that is not set
	private boolean compareFromValue(int filterValue, int conversationValue) {
		// The filter value is a minimum: with filter 5, a conversation value of 5 or 7 passes and
		// 4 fails; a conversation value of -1 fails any set minimum.
		if (-1 != filterValue) {
			if (-1 == conversationValue) {
				return false;
			}
			if (filterValue > conversationValue) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Same shape as the int compareFromValue with the filter as a maximum: filter 10 passes 10 and
	 * 3 and fails 11, and -1 on either side is handled the same way.
	 */
	private boolean compareToValue(int filterValue, int conversationValue) {
		if (-1 != filterValue) {
			if (-1 == conversationValue) {
				return false;
			}
			if (conversationValue > filterValue) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Date lower bound, inclusive: passes when the filter date is not after the conversation date;
	 * a null filter skips the check and a null conversation date fails a set bound.
	 */
	private boolean compareFromValue(Date filterValue, Date conversationValue) {
		if (null != filterValue) {
			if (null != conversationValue) {
				if (filterValue.compareTo(conversationValue) <=0 ) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Date upper bound, inclusive: passes when the filter date is not before the conversation
	 * date, with the same null handling as the Date compareFromValue.
	 */
	private boolean compareToValue(Date filterValue, Date conversationValue) {
		if (null != filterValue) {
			if (null != conversationValue) {
				if (filterValue.compareTo(conversationValue) >=0 ) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * A null or blank filter string always passes; otherwise the filter text must appear anywhere
	 * inside the stored value, ignoring case, e.g. filter "high" matches "High".
	 */
	private boolean compareStringValue(String filterValue, String conversationValue) {
		if (null != filterValue && filterValue.trim().length() >0) {
			if (null == conversationValue) {
				return false;
			}
			if (false == conversationValue.toUpperCase().contains(filterValue.toUpperCase())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Every part produced by ExchangeUtils.splitString from the filter must occur, ignoring case,
	 * as a substring of at least one list element. For parts "bob" and "ann" against the list [Bob
	 * Smith], "bob" matches but "ann" finds nothing, so the result is false. An empty list fails
	 * any part. The inner loop keeps scanning after a hit without changing the outcome.
	 */
	private boolean compareListAndString(String filterValue, List<String> conversationValue) {
		if (null != filterValue && filterValue.trim().length() >0) {
			String[] splitFilter = ExchangeUtils.splitString(filterValue);
			for (String singleValue : splitFilter) {
				boolean matchFound = false;
				for (String listElement : conversationValue) {
					if (listElement.toUpperCase().contains(singleValue.toUpperCase())) {
						matchFound = true;
					}
				}
				if (!matchFound) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Stores the EWS Conversation for later retrieval through getConversation; no properties are
	 * copied from it here.
	 */
	public void setConversation(Conversation conversation) {
		this.conversation = conversation;		
	}

	public Conversation getConversation() {
		return conversation;
	}

}
