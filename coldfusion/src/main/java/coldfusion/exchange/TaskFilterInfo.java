/*
 * Holds the criteria EWSConnection.getTasks uses to pick tasks in the Tasks folder: ids are bound
 * one by one, or else each set field adds one condition, all joined by And and searched on the
 * server.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * Selects tasks. When id (a comma-separated list) is set, the other fields are ignored; every
 * other null field adds no condition, and date bounds are inclusive. A maxRows of -1 returns all
 * matches.
 */
public class TaskFilterInfo {

	/**
	 * Split on commas and trimmed; a blank string counts as unset.
	 */
	private String id;
	/**
	 * A positive value reads one page of that size; -1 reads pages of 100 until none remain.
	 */
	private int maxRows = -1;
	/**
	 * Matched as a substring of the subject.
	 */
	private String subject;
	/**
	 * Matched as a substring of the body.
	 */
	private String message;
	/**
	 * An unknown name does not fail: it selects Not_Started, so "done" finds not-started tasks.
	 */
	private String status;
	/**
	 * 0 selects low, 2 high, any other value normal importance.
	 */
	private Integer priority;
	private Boolean isReminderSet;
	/**
	 * Every listed category must be set on the task; a single category is one plain condition.
	 */
	private String categories;
	/**
	 * Each pair becomes greater-or-equal and less-or-equal conditions; either bound may be set
	 * alone.
	 */
	private Date fromDateCompleted;
	private Date toDateCompleted;
	private Date fromDueDate;
	private Date toDueDate;
	/**
	 * Compared with the reminder due time of the task.
	 */
	private Date fromReminderDate;
	private Date toReminderDate;
	private Date fromStartDate;
	private Date toStartDate;
	private Date fromLastModifiedDate;
	private Date toLastModifiedDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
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

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Boolean getIsReminderSet() {
		return isReminderSet;
	}

	public void setIsReminderSet(Boolean isReminderSet) {
		this.isReminderSet = isReminderSet;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	public Date getFromDateCompleted() {
		return fromDateCompleted;
	}

	public void setFromDateCompleted(Date fromDateCompleted) {
		this.fromDateCompleted = fromDateCompleted;
	}

	public Date getToDateCompleted() {
		return toDateCompleted;
	}

	public void setToDateCompleted(Date toDateCompleted) {
		this.toDateCompleted = toDateCompleted;
	}

	public Date getFromDueDate() {
		return fromDueDate;
	}

	public void setFromDueDate(Date fromDueDate) {
		this.fromDueDate = fromDueDate;
	}

	public Date getToDueDate() {
		return toDueDate;
	}

	public void setToDueDate(Date toDueDate) {
		this.toDueDate = toDueDate;
	}

	public Date getFromReminderDate() {
		return fromReminderDate;
	}

	public void setFromReminderDate(Date fromReminderDate) {
		this.fromReminderDate = fromReminderDate;
	}

	public Date getToReminderDate() {
		return toReminderDate;
	}

	public void setToReminderDate(Date toReminderDate) {
		this.toReminderDate = toReminderDate;
	}

	public Date getFromStartDate() {
		return fromStartDate;
	}

	public void setFromStartDate(Date fromStartDate) {
		this.fromStartDate = fromStartDate;
	}

	public Date getToStartDate() {
		return toStartDate;
	}

	public void setToStartDate(Date toStartDate) {
		this.toStartDate = toStartDate;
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
