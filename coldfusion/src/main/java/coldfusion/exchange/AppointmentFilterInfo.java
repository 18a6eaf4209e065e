/*
 * Mutable holder for the conditions of a calendar event search, with a plain getter and setter
 * pair for each field and no logic of its own. All references start null except maxRows, which
 * starts at -1. The setters store whatever they are given, null included, without checks.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * Selects calendar events. When uids (a comma-separated list) is set, the other fields are
 * ignored; every other null field adds no condition. A maxRows of -1 returns all matches.
 */
public class AppointmentFilterInfo {

	/**
	 * Kept as one string; nothing here splits or checks the comma-separated ids.
	 */
	private String uids;
	private String calendarFolderId;
	/**
	 * Starts at -1, so a filter that never calls setMaxRows asks for no limit.
	 */
	private int maxRows = -1;
	/**
	 * The four Date bounds are held by reference, not copied, so changing a Date after setting it
	 * changes the filter too.
	 */
	private Date fromStartTime;
	private Date toStartTime;
	private Date fromEndTime;
	private Date toEndTime;
	/**
	 * Boolean rather than boolean, so null stays distinct from true and false.
	 */
	private Boolean hasAttachment;
	private Boolean isAllDay;
	private String location;
	private String message;
	private String subject;
	private String requiredAttendees;
	private String optionalAttendees;
	private String resources;
	private String importance;
	/**
	 * Free-text fields such as importance and sensitivity are plain strings, and their allowed
	 * values are not checked here.
	 */
	private String organizer;
	private String fromId;
	private String sensitivity;
	// 1 selects recurring events, any other value single events only
	private Integer recurringSeries;
	private String categories;

	public String getUids() {
		return uids;
	}

	public void setUids(String uids) {
		this.uids = uids;
	}

	public String getCalendarFolderId() {
		return calendarFolderId;
	}

	public void setCalendarFolderId(String calendarFolderId) {
		this.calendarFolderId = calendarFolderId;
	}

	public int getMaxRows() {
		return maxRows;
	}

	/**
	 * There is no range check, so a value such as 0 or -5 is stored as given and left to the code
	 * that reads the filter.
	 */
	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public Date getFromStartTime() {
		return fromStartTime;
	}

	public void setFromStartTime(Date fromStartTime) {
		this.fromStartTime = fromStartTime;
	}

	public Date getToStartTime() {
		return toStartTime;
	}

	public void setToStartTime(Date toStartTime) {
		this.toStartTime = toStartTime;
	}

	public Date getFromEndTime() {
		return fromEndTime;
	}

	public void setFromEndTime(Date fromEndTime) {
		this.fromEndTime = fromEndTime;
	}

	public Date getToEndTime() {
		return toEndTime;
	}

	public void setToEndTime(Date toEndTime) {
		this.toEndTime = toEndTime;
	}

	public Boolean getHasAttachment() {
		return hasAttachment;
	}

	public void setHasAttachment(Boolean hasAttachment) {
		this.hasAttachment = hasAttachment;
	}

	public Boolean getIsAllDay() {
		return isAllDay;
	}

	public void setIsAllDay(Boolean isAllDay) {
		this.isAllDay = isAllDay;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getRequiredAttendees() {
		return requiredAttendees;
	}

	public void setRequiredAttendees(String requiredAttendees) {
		this.requiredAttendees = requiredAttendees;
	}

	public String getOptionalAttendees() {
		return optionalAttendees;
	}

	public void setOptionalAttendees(String optionalAttendees) {
		this.optionalAttendees = optionalAttendees;
	}

	public String getResources() {
		return resources;
	}

	public void setResources(String resources) {
		this.resources = resources;
	}

	public String getImportance() {
		return importance;
	}

	public void setImportance(String importance) {
		this.importance = importance;
	}

	public String getOrganizer() {
		return organizer;
	}

	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public String getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(String sensitivity) {
		this.sensitivity = sensitivity;
	}

	public Integer getRecurringSeries() {
		return recurringSeries;
	}

	/**
	 * Accepts null, which returns the field to its starting state.
	 */
	public void setRecurringSeries(Integer recurringSeries) {
		this.recurringSeries = recurringSeries;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}
}
