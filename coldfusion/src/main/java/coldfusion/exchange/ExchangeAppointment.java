/*
 * Mutable holder for one calendar event, with a plain getter and setter for each field and no
 * logic between them. Most fields are wrapper types or references that start null, while recurring
 * and recurringSeries are primitive booleans that start false. Dates, the RecurrenceInfo object
 * and every other reference are stored as given, not copied, so later edits to them change the
 * event too.
 */
package coldfusion.exchange;

import java.util.Date;

/**
 * One calendar event. Attendee and resource fields hold comma-separated addresses. Unset fields
 * stay null and are not sent on create or modify.
 */
public class ExchangeAppointment {

	/**
	 * The item id; nothing here ties it to calendarFolderId, and each is set on its own.
	 */
	private String id;
	private String calendarFolderId;
	private String subject;
	/**
	 * The plain-text and HTML bodies are separate fields, and setting one leaves the other
	 * untouched.
	 */
	private String message;
	private String htmlMessage;
	private String location;
	/**
	 * Start and end are independent; nothing here checks that endTime comes after startTime.
	 */
	private Date startTime;
	private Date endTime;
	// in minutes; used for the end only when no end time is set
	private Long duration;
	// a java.time zone id; null means the JVM's default zone
	private String timeZone;
	/**
	 * A Boolean, so null stays distinct from false; its getter is named isAllDay.
	 */
	private Boolean allDay;
	private String fromId;
	private String organizer;
	/**
	 * A Boolean whose accessors carry the "is" in their names: getIsOrganizer and setIsOrganizer.
	 */
	private Boolean isOrganizer;
	private String requiredAttendees;
	private String optionalAttendees;
	private String resources;
	private String busyStatus;
	private String importance;
	private String sensitivity;
	// minutes before the start
	private Integer reminderPeriod;
	private String categories;
	/**
	 * Held by reference; null means no RecurrenceInfo has been attached.
	 */
	private RecurrenceInfo recurrenceInfo;
	/**
	 * Primitive, so unlike the Boolean fields it has no unset state: a new event reads false until
	 * setRecurring is called.
	 */
	private boolean recurring;
	/**
	 * Also primitive and false by default, while the filter's recurringSeries is an Integer; the
	 * two are not converted into each other here.
	 */
	private boolean recurringSeries;
	/**
	 * A free-text type name whose values are not checked here.
	 */
	private String appointmentType;
	private Boolean hasAttachment;
	/**
	 * Stored by reference, like the other Dates.
	 */
	private Date lastModified;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCalendarFolderId() {
		return calendarFolderId;
	}

	public void setCalendarFolderId(String calendarFolderId) {
		this.calendarFolderId = calendarFolderId;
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

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public Long getDuration() {
		return duration;
	}

	/**
	 * Accepts null, and unboxing a null getDuration result into a long throws
	 * NullPointerException.
	 */
	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public Boolean isAllDay() {
		return allDay;
	}

	public void setAllDay(Boolean allDay) {
		this.allDay = allDay;
	}

	public String getFromId() {
		return fromId;
	}

	public void setFromId(String fromId) {
		this.fromId = fromId;
	}

	public String getOrganizer() {
		return organizer;
	}

	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}

	public Boolean getIsOrganizer() {
		return isOrganizer;
	}

	public void setIsOrganizer(Boolean isOrganizer) {
		this.isOrganizer = isOrganizer;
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

	public String getBusyStatus() {
		return busyStatus;
	}

	public void setBusyStatus(String busyStatus) {
		this.busyStatus = busyStatus;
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

	public Integer getReminderPeriod() {
		return reminderPeriod;
	}

	/**
	 * The same unboxing caution applies to reminderPeriod.
	 */
	public void setReminderPeriod(Integer reminderPeriod) {
		this.reminderPeriod = reminderPeriod;
	}

	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}

	public RecurrenceInfo getRecurrenceInfo() {
		return recurrenceInfo;
	}

	public void setRecurrenceInfo(RecurrenceInfo recurrenceInfo) {
		this.recurrenceInfo = recurrenceInfo;
	}

	public boolean isRecurring() {
		return recurring;
	}

	public void setRecurring(boolean recurring) {
		this.recurring = recurring;
	}

	public boolean isRecurringSeries() {
		return recurringSeries;
	}

	public void setRecurringSeries(boolean recurringSeries) {
		this.recurringSeries = recurringSeries;
	}

	public String getAppointmentType() {
		return appointmentType;
	}

	public void setAppointmentType(String appointmentType) {
		this.appointmentType = appointmentType;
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
