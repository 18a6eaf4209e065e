/*
 * Carries one task between the tag layer and a connection. EWSConnection.fillTask copies only its
 * non-null fields onto the server task, so a modify touches just what was set, while toTask builds
 * a fresh instance and leaves a field null when the server did not return it; priority alone then
 * reads as 1. List fields travel as comma-separated strings.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * One task. Unset fields stay null and are not sent on create or modify. The status is one of the
 * names known to statusStringToInt.
 */
public class ExchangeTask {

	/**
	 * Accepted status names, in the order of their codes (0 to 4). TaskManager maps the same names
	 * to the service's task states.
	 */
	private static final String[] STATUS_NAMES = { "Not_Started", "In_Progress", "Completed", "Waiting", "Deferred" };

	private String id;
	private String subject;
	private String message;
	private String htmlMessage;
	/**
	 * toTask writes back the name at the TaskStatus ordinal, taken from a copy of these names, so
	 * both lists must keep the same order.
	 */
	private String status;
	// 0 low, 1 normal, 2 high
	private Integer priority;
	private Float percentComplete;
	private Date startDate;
	private Date dueDate;
	private Date dateCompleted;
	/**
	 * fillTask applies this before isReminderSet, so a date with isReminderSet false is saved with
	 * the reminder off.
	 */
	private Date reminderDate;
	private Boolean isReminderSet;
	private Integer actualWork;
	private Integer totalWork;
	private String billingInfo;
	private String mileage;
	/**
	 * Split on commas and trimmed when sent, joined with commas and no spaces when read, so "a, b"
	 * comes back as "a,b".
	 */
	private String companies;
	private String categories;
	/**
	 * Filled from the server only; fillTask sends neither this nor lastModified.
	 */
	private Boolean hasAttachment;
	private Date lastModified;

	/**
	 * Returns the code of a status name, matched without case, or -1 when the name is unknown.
	 */
	public static int statusStringToInt(String status) {
		// Example: "in_progress" yields 1; null matches no name, because equalsIgnoreCase(null) is
		// false, and yields -1, which EWSConnection.taskStatus sends as Not_Started.
		for (int i = 0; i < STATUS_NAMES.length; i++) {
			if (STATUS_NAMES[i].equalsIgnoreCase(status)) {
				return i;
			}
		}
		return -1;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getPriority() {
		return priority;
	}

	/**
	 * 0 is sent as low and 2 as high; any other number, such as 5, is sent as normal and reads
	 * back as 1.
	 */
	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Float getPercentComplete() {
		return percentComplete;
	}

	/**
	 * Takes a primitive, so this setter cannot clear the field back to null.
	 */
	public void setPercentComplete(float percentComplete) {
		this.percentComplete = percentComplete;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(Date dueDate) {
		this.dueDate = dueDate;
	}

	public Date getDateCompleted() {
		return dateCompleted;
	}

	public void setDateCompleted(Date dateCompleted) {
		this.dateCompleted = dateCompleted;
	}

	public Date getReminderDate() {
		return reminderDate;
	}

	public void setReminderDate(Date reminderDate) {
		this.reminderDate = reminderDate;
	}

	public Boolean getIsReminderSet() {
		return isReminderSet;
	}

	public void setIsReminderSet(Boolean isReminderSet) {
		this.isReminderSet = isReminderSet;
	}

	public Integer getActualWork() {
		return actualWork;
	}

	public void setActualWork(int actualWork) {
		this.actualWork = actualWork;
	}

	public Integer getTotalWork() {
		return totalWork;
	}

	public void setTotalWork(int totalWork) {
		this.totalWork = totalWork;
	}

	public String getBillingInfo() {
		return billingInfo;
	}

	public void setBillingInfo(String billingInfo) {
		this.billingInfo = billingInfo;
	}

	public String getMileage() {
		return mileage;
	}

	public void setMileage(String mileage) {
		this.mileage = mileage;
	}

	public String getCompanies() {
		return companies;
	}

	public void setCompanies(String companies) {
		this.companies = companies;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	public Boolean getHasAttachment() {
		return hasAttachment;
	}

	public void setHasAttachment(Boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
}
