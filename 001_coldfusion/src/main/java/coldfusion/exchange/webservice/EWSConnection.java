package coldfusion.exchange.webservice;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ContactAddress;
import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.ContactOtherDetails;
import coldfusion.exchange.DeleteType;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeContact;
import coldfusion.exchange.ExchangeFolder;
import coldfusion.exchange.ExchangeFolderExtendedInfo;
import coldfusion.exchange.ExchangeLoginInfo;
import coldfusion.exchange.ExchangeMailMeeting;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.ExchangeUtils;
import coldfusion.exchange.FolderFilterInfo;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.exchange.RecurrenceInfo;
import coldfusion.exchange.TaskFilterInfo;
import coldfusion.util.RB;

import java.io.ByteArrayInputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.availability.FreeBusyViewType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey;
import microsoft.exchange.webservices.data.core.enumeration.property.Importance;
import microsoft.exchange.webservices.data.core.enumeration.property.LegacyFreeBusyStatus;
import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType;
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey;
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressIndex;
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey;
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek;
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex;
import microsoft.exchange.webservices.data.core.enumeration.property.time.Month;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendCancellationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsOrCancellationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.calendar.AppointmentType;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.core.service.item.ICalendarActionProvider;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.response.CalendarResponseMessage;
import microsoft.exchange.webservices.data.core.service.schema.AppointmentSchema;
import microsoft.exchange.webservices.data.core.service.schema.ContactSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.misc.availability.AttendeeInfo;
import microsoft.exchange.webservices.data.misc.availability.AvailabilityOptions;
import microsoft.exchange.webservices.data.misc.availability.GetUserAvailabilityResults;
import microsoft.exchange.webservices.data.misc.availability.TimeWindow;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.Attendee;
import microsoft.exchange.webservices.data.property.complex.AttendeeCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressEntry;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;
import microsoft.exchange.webservices.data.property.definition.IndexedPropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.search.CalendarView;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter.SearchFilterCollection;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

/**
 * Connection to an Exchange server through Exchange Web Services. A null version leaves the choice
 * of request version to the connection (the factory passes null for 2013 and later).
 */
public class EWSConnection extends ExchangeConnection {

	private final ExchangeVersion exchangeVersion;
	private boolean isOpen = false;
	private ExchangeService service;

	public EWSConnection(ExchangeLoginInfo loginInfo, ExchangeVersion exchangeVersion) {
		super(loginInfo);
		this.exchangeVersion = exchangeVersion;
	}

	public void closeConnection() {
		isOpen = false;
	}

	public void logoff() {
		closeConnection();
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void login() { throw new UnsupportedOperationException(); }
	public ArrayList getTasks(TaskFilterInfo taskFilterInfo) { throw new UnsupportedOperationException(); }
	public void modifyTask(ExchangeTask exchangeTask) { throw new UnsupportedOperationException(); }
	public void modifyTask(ExchangeTask exchangeTask, String[] attributes, Object[] attachmentFullPaths) { throw new UnsupportedOperationException(); }
	public void createTask(ExchangeTask exchangeTask) { throw new UnsupportedOperationException(); }
	public void createTask(ExchangeTask exchangeTask, String[] attributes, Object[] attachmentFullPaths) { throw new UnsupportedOperationException(); }
	public void deleteTasks(String[] messageIds) { throw new UnsupportedOperationException(); }
	public void addTaskAttachments(String messageId, String[] attributes, Object[] attachmentFullPaths) { throw new UnsupportedOperationException(); }
	public ArrayList getTaskAttachments(String taskId, boolean returnContent) { throw new UnsupportedOperationException(); }
	public void deleteTaskAttachments(String taskId, String[] attachmentIds) { throw new UnsupportedOperationException(); }
	public ArrayList getMessages(MessageFilterInfo messageFilterInfo) { throw new UnsupportedOperationException(); }
	public void createMessage(ExchangeMessage exchangeMessage, String[] attributes, Object[] attachmentFullPaths) { throw new UnsupportedOperationException(); }
	public void modifyMessage(ExchangeMessage exchangeMessage) { throw new UnsupportedOperationException(); }
	public void modifyMessage(ExchangeMessage exchangeMessage, String[] attributes, Object[] attachmentFullPaths) { throw new UnsupportedOperationException(); }
	public void deleteMessages(String[] messageIds) { throw new UnsupportedOperationException(); }
	public void deleteMessages(String[] messageIds, String suppliedSelectedTimeZone) { throw new UnsupportedOperationException(); }
	public void addMessageAttachments(String messageId, String[] attributes, Object[] attachmentFullPaths) { throw new UnsupportedOperationException(); }
	public ArrayList getMessageAttachments(String messageId, boolean returnContent) { throw new UnsupportedOperationException(); }
	public ArrayList getMessageAttachments(String messageId, boolean returnContent, String suppliedSelectedTimeZone) { throw new UnsupportedOperationException(); }
	public void deleteMessageAttachments(String messageId, String[] attachmentIds) { throw new UnsupportedOperationException(); }
	public void deleteMessageAttachments(String messageId, String[] attachmentIds, String suppliedSelectedTimeZone) { throw new UnsupportedOperationException(); }
	public ArrayList getMessageMeetingInfo(String messageId, String suppliedSelectedTimeZone) { throw new UnsupportedOperationException(); }
	public ArrayList getSubFolders(String mailBoxName, boolean returnPublicFolderID) { throw new UnsupportedOperationException(); }
	public void moveMessages(MessageFilterInfo messageFilterInfo, String destinationMailFolder) { throw new UnsupportedOperationException(); }
	public void createFolder(String pMailboxName, ExchangeFolderExtendedInfo pFolderInfo) { throw new UnsupportedOperationException(); }
	public ExchangeFolder getExchangeFolderInfo(String mailBoxName, boolean withItemCount, String mailBoxNameOrPublicPath) { throw new UnsupportedOperationException(); }
	public ExchangeFolderExtendedInfo getExchangeExtendedFolderInfo(String mailBoxName, boolean permissions, String mailBoxNameOrPublicPath) { throw new UnsupportedOperationException(); }
	public ArrayList getSubFolders(String mailBoxName, FolderFilterInfo filterInfo) { throw new UnsupportedOperationException(); }
	public String copyFolder(String destinationPath, String targetObject) { throw new UnsupportedOperationException(); }
	public void deleteFolder(String[] folderList, DeleteType deleteType) { throw new UnsupportedOperationException(); }
	public String moveFolder(String destinationPath, String targetObject) { throw new UnsupportedOperationException(); }
	public void updateFolder(String path, ExchangeFolderExtendedInfo eFolder) { throw new UnsupportedOperationException(); }
	public void emptyFolder(String targetObject, DeleteType deleteType, boolean deleteSubFolder) { throw new UnsupportedOperationException(); }
	public ArrayList getConversations(String path, CFConversationFilter conversationFilter) { throw new UnsupportedOperationException(); }
	public void copyConversations(String destinationPath, String targetObject, String conversationId) { throw new UnsupportedOperationException(); }
	public void moveConversations(String destinationPath, String targetObject, String conversationId) { throw new UnsupportedOperationException(); }
	public void setReadStateToConversations(String path, String conversationId, boolean setReadState) { throw new UnsupportedOperationException(); }
	public void deleteConversations(String folderList, String conversationId, DeleteType conversationDelete) { throw new UnsupportedOperationException(); }

	public ArrayList getAppointments(AppointmentFilterInfo filter) throws Throwable {
		try {
			// Attendees and the organizer cannot be searched for on the server: those filters are
			// applied here, to every match, and maxRows after them.
			boolean local = filter.getRequiredAttendees() != null || filter.getOptionalAttendees() != null
					|| filter.getResources() != null || filter.getOrganizer() != null || filter.getFromId() != null;
			ArrayList<ExchangeAppointment> result = new ArrayList<>();
			for (Item item : findItems(filter.getUids(), folder(filter.getCalendarFolderId(), WellKnownFolderName.Calendar),
					appointmentFilter(filter), local ? -1 : filter.getMaxRows())) {
				ExchangeAppointment apt = toAppointment((Appointment) item);
				if (matches(apt, filter) && (filter.getMaxRows() == -1 || result.size() < filter.getMaxRows())) {
					result.add(apt);
				}
			}
			return result;
		} catch (Exception e) {
			throw fail("errorGettingAppointments", e);
		}
	}

	/**
	 * The single events and the occurrences of series within fromStartTime to toEndTime.
	 */
	public ArrayList getAppointmentOccurences(AppointmentFilterInfo filter) throws Throwable {
		try {
			List<Item> items = new ArrayList<>(service.findAppointments(folder(filter.getCalendarFolderId(), WellKnownFolderName.Calendar),
					new CalendarView(filter.getFromStartTime(), filter.getToEndTime())).getItems());
			ArrayList<ExchangeAppointment> result = new ArrayList<>();
			if (!items.isEmpty()) {
				service.loadPropertiesForItems(items, PropertySet.FirstClassProperties);
			}
			for (Item item : items) {
				result.add(toAppointment((Appointment) item));
			}
			return result;
		} catch (Exception e) {
			throw fail("errorGettingAppointments", e);
		}
	}

	public void createAppointment(ExchangeAppointment apt, boolean sendNotification) throws Throwable {
		createAppointment(apt, null, null, sendNotification);
	}

	/**
	 * With sendNotification the attendees get the invitation; the new id is set on apt.
	 */
	public void createAppointment(ExchangeAppointment apt, String[] attachedFileNames, Object[] attachedFileContents, boolean sendNotification) throws Throwable {
		try {
			Appointment appointment = new Appointment(service);
			setAppointment(appointment, apt, true);
			addAttachments(appointment, attachedFileNames, attachedFileContents);
			appointment.save(folder(apt.getCalendarFolderId(), WellKnownFolderName.Calendar),
					sendNotification ? SendInvitationsMode.SendToAllAndSaveCopy : SendInvitationsMode.SendToNone);
			apt.setId(appointment.getId().getUniqueId());
		} catch (Exception e) {
			throw fail("errorCreatingAppointment", e);
		}
	}

	/**
	 * With sendCommunications the attendees of a meeting get its cancellation. The last argument
	 * is not used.
	 */
	public void deleteAppointments(String[] uids, boolean sendCommunications, String suppliedSelectedTimeZone) throws Throwable {
		try {
			for (String uid : uids) {
				service.deleteItem(new ItemId(uid), DeleteMode.MoveToDeletedItems,
						sendCommunications ? SendCancellationsMode.SendToAllAndSaveCopy : SendCancellationsMode.SendToNone, null);
			}
		} catch (Exception e) {
			throw fail("errorDeletingAppointments", e);
		}
	}

	/**
	 * As in the Graph connection, the uids are not used: apt.getId() names the event, and the
	 * fourth and fifth arguments are the names and contents of files to attach.
	 */
	public void modifyAppointments(AppointmentFilterInfo filterInfo, String[] uids, ExchangeAppointment apt, String[] attachedFileNames, Object[] attachedFileContents, boolean sendCommunications) throws Throwable {
		modifyAppointment(filterInfo, apt, attachedFileNames, attachedFileContents, sendCommunications);
	}

	public void modifyAppointment(AppointmentFilterInfo filterInfo, ExchangeAppointment apt, boolean sendCommunications) throws Throwable {
		modifyAppointment(filterInfo, apt, null, null, sendCommunications);
	}

	/**
	 * Deletes one event without sending cancellations.
	 */
	public void deleteAppointment(String appointmentId) throws Throwable {
		deleteAppointments(new String[] {appointmentId}, false, null);
	}

	/**
	 * Changes the fields set on apt of the event apt.getId(), adds the files and, with
	 * sendCommunications, sends the update to the attendees.
	 */
	public void modifyAppointment(AppointmentFilterInfo filterInfo, ExchangeAppointment apt, String[] attachedFileNames, Object[] attachedFileContents, boolean sendCommunications) throws Throwable {
		try {
			Appointment appointment = Appointment.bind(service, new ItemId(apt.getId()));
			setAppointment(appointment, apt, false);
			addAttachments(appointment, attachedFileNames, attachedFileContents);
			appointment.update(ConflictResolutionMode.AlwaysOverwrite, sendCommunications
					? SendInvitationsOrCancellationsMode.SendToAllAndSaveCopy : SendInvitationsOrCancellationsMode.SendToNone);
		} catch (Exception e) {
			throw fail("errorModifyingAppointment", e);
		}
	}

	public ArrayList getAppointmentAttachments(String appointmentId, boolean returnContent) throws Throwable {
		try {
			return getAttachments(appointmentId, returnContent);
		} catch (Exception e) {
			throw fail("errorGettingAttachments", e);
		}
	}

	public void deleteAppointmentAttachments(String appointmentId, String[] attachmentIds) throws Throwable {
		try {
			deleteAttachments(appointmentId, attachmentIds);
		} catch (Exception e) {
			throw fail("errorDeletingAttachments", e);
		}
	}

	public ArrayList getContacts(ContactFilterInfo filter) throws Throwable {
		try {
			ArrayList<ExchangeContact> result = new ArrayList<>();
			for (Item item : findItems(filter.getId(), new FolderId(WellKnownFolderName.Contacts), contactFilter(filter), filter.getMaxRows())) {
				result.add(toContact((Contact) item));
			}
			return result;
		} catch (Exception e) {
			throw fail("errorGettingContacts", e);
		}
	}

	public void createContact(ExchangeContact contact) throws Throwable {
		createContact(contact, null, null);
	}

	/**
	 * Every uid gets the fields set on contact.
	 */
	public void modifyContacts(String[] uids, ExchangeContact contact) throws Throwable {
		try {
			for (String uid : uids) {
				modifyContact(uid, contact, null, null);
			}
		} catch (Exception e) {
			throw fail("errorModifyingContact", e);
		}
	}

	public void deleteContacts(String[] uids) throws Throwable {
		try {
			for (String uid : uids) {
				service.deleteItem(new ItemId(uid), DeleteMode.MoveToDeletedItems, null, null);
			}
		} catch (Exception e) {
			throw fail("errorDeletingContacts", e);
		}
	}

	/**
	 * response 2 is a tentative acceptance, 4 a decline, anything else an acceptance. uid names a
	 * meeting request or the event itself; without sendResponse the reply is only saved.
	 */
	public void responseToMeetingRequest(String uid, int response, boolean sendResponse, String comment) throws Throwable {
		try {
			ICalendarActionProvider meeting = (ICalendarActionProvider) Item.bind(service, new ItemId(uid));
			CalendarResponseMessage<?> reply = response == 4 ? meeting.createDeclineMessage() : meeting.createAcceptMessage(response == 2);
			if (comment != null) {
				reply.setBody(new MessageBody(BodyType.Text, comment));
			}
			if (sendResponse) {
				reply.calendarSendAndSaveCopy();
			} else {
				reply.calendarSave();
			}
		} catch (Exception e) {
			throw fail("errorRespondingToRequest", e);
		}
	}

	public void addContactAttachments(String uid, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
		try {
			Contact contact = Contact.bind(service, new ItemId(uid));
			addAttachments(contact, attachedFileNames, attachedFileContents);
			contact.update(ConflictResolutionMode.AlwaysOverwrite);
		} catch (Exception e) {
			throw fail("errorModifyingContact", e);
		}
	}

	public ArrayList getContactAttachments(String contactId, boolean returnContent) throws Throwable {
		try {
			return getAttachments(contactId, returnContent);
		} catch (Exception e) {
			throw fail("errorGettingAttachments", e);
		}
	}

	public void deleteContactAttachments(String contactId, String[] attachmentIds) throws Throwable {
		try {
			deleteAttachments(contactId, attachmentIds);
		} catch (Exception e) {
			throw fail("errorDeletingAttachments", e);
		}
	}

	public void modifyContact(ExchangeContact contact, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
		try {
			modifyContact(contact.getId(), contact, attachedFileNames, attachedFileContents);
		} catch (Exception e) {
			throw fail("errorModifyingContact", e);
		}
	}

	/**
	 * The new id is set on contact.
	 */
	public void createContact(ExchangeContact contact, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
		try {
			Contact created = new Contact(service);
			setContact(created, contact);
			addAttachments(created, attachedFileNames, attachedFileContents);
			created.save(new FolderId(WellKnownFolderName.Contacts));
			contact.setId(created.getId().getUniqueId());
		} catch (Exception e) {
			throw fail("errorCreatingContact", e);
		}
	}

	/**
	 * The room lists of the organization, as EmailAddress.
	 */
	public ArrayList getRoomList() {
		try {
			ArrayList<EmailAddress> result = new ArrayList<>();
			for (var list : service.getRoomLists()) {
				result.add(toAddress(list));
			}
			return result;
		} catch (Exception e) {
			throw fail("errorGettingRoomList", e);
		}
	}

	/**
	 * The rooms of the given room list, or of every room list when it has no address.
	 */
	public ArrayList getRooms(EmailAddress roomList) {
		try {
			List<microsoft.exchange.webservices.data.property.complex.EmailAddress> lists = new ArrayList<>();
			if (roomList != null && roomList.getAddress() != null) {
				lists.add(mailbox(roomList.getName(), roomList.getAddress()));
			} else {
				service.getRoomLists().forEach(lists::add);
			}
			ArrayList<EmailAddress> result = new ArrayList<>();
			for (var list : lists) {
				for (var room : service.getRooms(list)) {
					result.add(toAddress(room));
				}
			}
			return result;
		} catch (Exception e) {
			throw fail("errorGettingRooms", e);
		}
	}

	/**
	 * Free/busy (a null type), suggested times or both for the mailboxes within the window, in
	 * 60-minute slots and for 60-minute meetings as in the Graph connection.
	 */
	public CFUserAvailability getUserAvailability(List<String> mailBoxNames, Date windowStartTime, Date windowEndTime, AvailabilityData type) {
		try {
			List<AttendeeInfo> attendees = new ArrayList<>();
			for (String name : mailBoxNames) {
				attendees.add(new AttendeeInfo(name));
			}
			AvailabilityOptions options = new AvailabilityOptions();
			options.setRequestedFreeBusyView(FreeBusyViewType.DetailedMerged);
			options.setMergedFreeBusyInterval(60);
			options.setMeetingDuration(60);
			GetUserAvailabilityResults results = service.getUserAvailability(attendees, new TimeWindow(windowStartTime, windowEndTime),
					microsoft.exchange.webservices.data.core.enumeration.availability.AvailabilityData.valueOf((type == null ? AvailabilityData.FreeBusy : type).name()), options);
			CFUserAvailability availability = new CFUserAvailability();
			if (results.getAttendeesAvailability() != null) {
				for (var attendee : results.getAttendeesAvailability()) {
					availability.addAttendeeAvailability(toAvailability(attendee));
				}
			}
			if (results.getSuggestions() != null) {
				for (var suggestion : results.getSuggestions()) {
					availability.addSuggestion(toSuggestion(suggestion));
				}
			}
			return availability;
		} catch (Exception e) {
			throw fail("errorGettingUserAvailability", e);
		}
	}

	/** Sets a value that may throw, only when the value is not null. */
	private interface Setter<T> {
		void set(T value) throws Exception;
	}

	private static <T> void set(T value, Setter<T> setter) throws Exception {
		if (value != null) {
			setter.set(value);
		}
	}

	/**
	 * The value, or null where the server sent no such property.
	 */
	private static <T> T opt(Callable<T> getter) {
		try {
			return getter.call();
		} catch (Exception e) {
			return null;
		}
	}

	/** The constant named name, ignoring case, or fallback. */
	private static <E extends Enum<E>> E named(Class<E> type, String name, E fallback) {
		for (E constant : type.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(name)) {
				return constant;
			}
		}
		return fallback;
	}

	private static String name(Enum<?> constant) {
		return constant == null ? null : constant.name();
	}

	/**
	 * The error for a failed call: the service's own error when it sent one, else the text of key
	 * with the cause.
	 */
	private RuntimeException fail(String key, Exception e) {
		if (e instanceof ServiceResponseException) {
			ServiceResponseException error = (ServiceResponseException) e;
			return new EWSOperationException(error.getErrorCode(), error.getMessage(), error.getResponse().getErrorDetails());
		}
		return e instanceof RuntimeException ? (RuntimeException) e : new EWSException(RB.getString(this, "EWSConnection." + key), e);
	}

	private static FolderId folder(String id, WellKnownFolderName fallback) throws Exception {
		return id != null ? new FolderId(id) : new FolderId(fallback);
	}

	/**
	 * The items of the comma-separated ids, or else those of the folder that match the filter (every
	 * page when maxRows is -1), each with its first-class properties.
	 */
	private List<Item> findItems(String ids, FolderId folder, SearchFilter filter, int maxRows) throws Exception {
		List<Item> items = new ArrayList<>();
		if (ids != null && ids.trim().length() > 0) {
			for (String id : ExchangeUtils.splitString(ids)) {
				if (id.trim().length() > 0) {
					items.add(Item.bind(service, new ItemId(id.trim())));
				}
			}
			return items;
		}
		ItemView view = new ItemView(maxRows == -1 ? 100 : maxRows);
		FindItemsResults<Item> page;
		do {
			page = service.findItems(folder, filter, view);
			items.addAll(page.getItems());
			view.setOffset(view.getOffset() + page.getItems().size());
		} while (maxRows == -1 && page.isMoreAvailable() && !page.getItems().isEmpty());
		if (!items.isEmpty()) {
			service.loadPropertiesForItems(items, PropertySet.FirstClassProperties);
		}
		return items;
	}

	/** null when no condition is set */
	private static SearchFilter and(SearchFilterCollection filters) {
		return filters.getCount() == 0 ? null : filters;
	}

	private static void contains(SearchFilterCollection filters, PropertyDefinitionBase property, String value) {
		if (value != null) {
			filters.add(new SearchFilter.ContainsSubstring(property, value));
		}
	}

	private static void equal(SearchFilterCollection filters, PropertyDefinitionBase property, Object value) {
		if (value != null) {
			filters.add(new SearchFilter.IsEqualTo(property, value));
		}
	}

	/** Every category must be set on the item. */
	private static void categories(SearchFilterCollection filters, String categories) {
		if (categories != null) {
			for (String category : ExchangeUtils.splitString(categories)) {
				if (category.trim().length() > 0) {
					filters.add(new SearchFilter.IsEqualTo(ItemSchema.Categories, category));
				}
			}
		}
	}

	private static StringList categoryList(String categories) {
		StringList list = new StringList();
		for (String category : ExchangeUtils.splitString(categories)) {
			if (category.trim().length() > 0) {
				list.add(category);
			}
		}
		return list;
	}

	private static String join(Iterable<String> values) {
		String joined = values == null ? "" : String.join(",", values);
		return joined.length() == 0 ? null : joined;
	}

	/** "company-Confidential" is the name of Confidential. */
	private static Sensitivity sensitivity(String value) {
		return named(Sensitivity.class, "company-Confidential".equalsIgnoreCase(value) ? "Confidential" : value, null);
	}

	/**
	 * The conditions of the filter that the server can check; attendees and the organizer are
	 * checked by matches.
	 */
	private static SearchFilter appointmentFilter(AppointmentFilterInfo f) {
		SearchFilterCollection filters = new SearchFilterCollection(LogicalOperator.And);
		if (f.getFromStartTime() != null) {
			filters.add(new SearchFilter.IsGreaterThanOrEqualTo(AppointmentSchema.Start, f.getFromStartTime()));
		}
		if (f.getToStartTime() != null) {
			filters.add(new SearchFilter.IsLessThanOrEqualTo(AppointmentSchema.Start, f.getToStartTime()));
		}
		if (f.getFromEndTime() != null) {
			filters.add(new SearchFilter.IsGreaterThanOrEqualTo(AppointmentSchema.End, f.getFromEndTime()));
		}
		if (f.getToEndTime() != null) {
			filters.add(new SearchFilter.IsLessThanOrEqualTo(AppointmentSchema.End, f.getToEndTime()));
		}
		equal(filters, ItemSchema.HasAttachments, f.getHasAttachment());
		equal(filters, AppointmentSchema.IsAllDayEvent, f.getIsAllDay());
		equal(filters, AppointmentSchema.Location, f.getLocation());
		contains(filters, ItemSchema.Body, f.getMessage());
		contains(filters, ItemSchema.Subject, f.getSubject());
		// unknown importance and sensitivity values select Normal
		if (f.getImportance() != null) {
			equal(filters, ItemSchema.Importance, named(Importance.class, f.getImportance(), Importance.Normal));
		}
		if (f.getSensitivity() != null) {
			Sensitivity sensitivity = sensitivity(f.getSensitivity());
			equal(filters, ItemSchema.Sensitivity, sensitivity == null ? Sensitivity.Normal : sensitivity);
		}
		if (f.getRecurringSeries() != null) {
			filters.add(f.getRecurringSeries() == 1 ? new SearchFilter.IsNotEqualTo(AppointmentSchema.AppointmentType, AppointmentType.Single)
					: new SearchFilter.IsEqualTo(AppointmentSchema.AppointmentType, AppointmentType.Single));
		}
		categories(filters, f.getCategories());
		return and(filters);
	}

	/**
	 * Every address of an attendee filter must be among the event's attendees of that kind, and the
	 * organizer's name and address must match theirs, ignoring case.
	 */
	private static boolean matches(ExchangeAppointment apt, AppointmentFilterInfo f) {
		return hasAll(apt.getRequiredAttendees(), f.getRequiredAttendees()) && hasAll(apt.getOptionalAttendees(), f.getOptionalAttendees())
				&& hasAll(apt.getResources(), f.getResources())
				&& (f.getOrganizer() == null || f.getOrganizer().equalsIgnoreCase(apt.getOrganizer()))
				&& (f.getFromId() == null || f.getFromId().equalsIgnoreCase(apt.getFromId()));
	}

	private static boolean hasAll(String addresses, String wanted) {
		if (wanted == null) {
			return true;
		}
		List<String> have = Arrays.asList((addresses == null ? "" : addresses.toLowerCase()).split(","));
		for (String address : ExchangeUtils.splitString(wanted)) {
			if (address.trim().length() > 0 && !have.contains(address.trim().toLowerCase())) {
				return false;
			}
		}
		return true;
	}

	private static String addresses(AttendeeCollection attendees) {
		List<String> list = new ArrayList<>();
		if (attendees != null) {
			for (Attendee attendee : attendees) {
				list.add(attendee.getAddress());
			}
		}
		return join(list);
	}

	/** The blank-free addresses replace the attendees; null leaves them as they are. */
	private static void setAttendees(AttendeeCollection attendees, String addresses) throws Exception {
		if (addresses != null) {
			attendees.clear();
			for (String address : ExchangeUtils.splitString(addresses)) {
				if (address.trim().length() > 0) {
					attendees.add(address.trim());
				}
			}
		}
	}

	/** Graph's names of the appointment types, by ordinal */
	private static final String[] APPOINTMENT_TYPES = {"singleInstance", "occurrence", "exception", "seriesMaster"};

	private ExchangeAppointment toAppointment(Appointment a) throws Exception {
		ExchangeMailMeeting apt = new ExchangeMailMeeting();
		apt.setId(a.getId().getUniqueId());
		apt.setMeetingUID(opt(a::getICalUid));
		var organizer = opt(a::getOrganizer);
		if (organizer != null) {
			apt.setFromId(organizer.getAddress());
			apt.setOrganizer(organizer.getName());
		}
		MessageBody body = opt(a::getBody);
		if (body != null && body.getBodyType() == BodyType.HTML) {
			apt.setHtmlMessage(body.toString());
		} else if (body != null) {
			apt.setMessage(body.toString());
		}
		apt.setRequiredAttendees(addresses(opt(a::getRequiredAttendees)));
		apt.setOptionalAttendees(addresses(opt(a::getOptionalAttendees)));
		apt.setResources(addresses(opt(a::getResources)));
		apt.setSubject(opt(a::getSubject));
		apt.setLocation(opt(a::getLocation));
		apt.setStartTime(opt(a::getStart));
		apt.setEndTime(opt(a::getEnd));
		Importance importance = opt(a::getImportance);
		apt.setImportance(importance == null ? null : importance.name().toLowerCase());
		Sensitivity sensitivity = opt(a::getSensitivity);
		apt.setSensitivity(sensitivity == Sensitivity.Confidential ? "company-Confidential" : sensitivity == null ? null : sensitivity.name().toLowerCase());
		apt.setBusyStatus(name(opt(a::getLegacyFreeBusyStatus)));
		apt.setHasAttachment(opt(a::getHasAttachments));
		AppointmentType type = opt(a::getAppointmentType);
		apt.setRecurring(type != null && type != AppointmentType.Single);
		apt.setRecurringSeries(type == AppointmentType.RecurringMaster);
		apt.setAppointmentType(type == null ? null : APPOINTMENT_TYPES[type.ordinal()]);
		apt.setAllDay(opt(a::getIsAllDayEvent));
		apt.setLastModified(opt(a::getLastModifiedTime));
		MeetingResponseType response = opt(a::getMyResponseType);
		apt.setIsOrganizer(response == null ? null : response == MeetingResponseType.Organizer);
		if (Boolean.TRUE.equals(opt(a::getIsReminderSet))) {
			apt.setReminderPeriod(opt(a::getReminderMinutesBeforeStart));
		}
		apt.setCategories(join(opt(a::getCategories)));
		return apt;
	}

	/**
	 * Puts the fields set on apt into the appointment. A new one needs a start time.
	 */
	private void setAppointment(Appointment a, ExchangeAppointment apt, boolean isNew) throws Exception {
		setTimes(a, apt, isNew);
		if (apt.getRecurrenceInfo() != null) {
			a.setRecurrence(recurrence(apt.getRecurrenceInfo(), a.getStart()));
		}
		set(apt.getLocation(), a::setLocation);
		set(named(LegacyFreeBusyStatus.class, apt.getBusyStatus(), null), a::setLegacyFreeBusyStatus);
		setAttendees(a.getRequiredAttendees(), apt.getRequiredAttendees());
		setAttendees(a.getOptionalAttendees(), apt.getOptionalAttendees());
		setAttendees(a.getResources(), apt.getResources());
		set(sensitivity(apt.getSensitivity()), a::setSensitivity);
		set(named(Importance.class, apt.getImportance(), null), a::setImportance);
		if (apt.getReminderPeriod() != null) {
			a.setIsReminderSet(true);
			a.setReminderMinutesBeforeStart(apt.getReminderPeriod());
		}
		set(apt.getSubject(), a::setSubject);
		set(apt.getMessage(), text -> a.setBody(new MessageBody(BodyType.Text, text)));
		// the HTML body wins over the text one
		set(apt.getHtmlMessage(), html -> a.setBody(new MessageBody(BodyType.HTML, html)));
		set(apt.getCategories(), categories -> a.setCategories(categoryList(categories)));
	}

	/**
	 * As the Graph connection does: without an end time the end is the start plus the duration in
	 * minutes; an all-day event runs from the UTC midnight of its start to the UTC midnight after
	 * its end (or start). A changed event keeps the times that apt does not set.
	 */
	private void setTimes(Appointment a, ExchangeAppointment apt, boolean isNew) throws Exception {
		Date start = apt.getStartTime();
		Date end = apt.getEndTime();
		if (start == null) {
			if (isNew) {
				throw new EWSException(RB.getString(this, "EWSConnection.invalidStartTime"));
			}
			set(end, a::setEnd);
			return;
		}
		if (end == null && apt.getDuration() != null) {
			end = new Date(start.getTime() + apt.getDuration() * 60000);
		}
		if (Boolean.TRUE.equals(apt.isAllDay())) {
			long day = 86400000L;
			end = new Date(Math.floorDiv((end == null ? start : end).getTime(), day) * day + day);
			start = new Date(Math.floorDiv(start.getTime(), day) * day);
			a.setIsAllDayEvent(true);
		}
		if (end == null) {
			throw new EWSException(RB.getString(this, "EWSConnection.invalidEndTime"));
		}
		if (start.after(end)) {
			throw new EWSException(RB.getString(this, "EWSConnection.invalidStartDate"));
		}
		a.setStart(start);
		a.setEnd(end);
	}

	/**
	 * The EWS pattern of info for an event starting at start: every weekday is a weekly pattern on
	 * Monday to Friday, and a monthly or yearly one without a week falls on the day (and month) of
	 * the start in the JVM's zone, where the start date of the range is written too.
	 */
	private static Recurrence recurrence(RecurrenceInfo info, Date start) throws Exception {
		ZonedDateTime first = start.toInstant().atZone(ZoneId.systemDefault());
		DayOfTheWeek[] days = days(info.getRecurrenceWeekDays(), first);
		String week = info.getRecurrenceWeek();
		DayOfTheWeekIndex index = week == null ? null : named(DayOfTheWeekIndex.class, week, null);
		Recurrence recurrence;
		switch (info.getRecurrencePatternType()) {
			case RecurrenceInfo.WEEKLY:
				recurrence = new Recurrence.WeeklyPattern(start, info.getEveryNumWeeks(), days);
				break;
			case RecurrenceInfo.MONTHLY:
				recurrence = week == null ? new Recurrence.MonthlyPattern(start, info.getEveryNumMonths(), first.getDayOfMonth())
						: new Recurrence.RelativeMonthlyPattern(start, info.getEveryNumMonths(), days[0], index);
				break;
			case RecurrenceInfo.YEARLY:
				recurrence = week == null ? new Recurrence.YearlyPattern(start, Month.values()[first.getMonthValue() - 1], first.getDayOfMonth())
						: new Recurrence.RelativeYearlyPattern(start, Month.values()[info.getRecurranceMonth() - 1], days[0], index);
				break;
			default:
				recurrence = info.isEveryWeekday() ? new Recurrence.WeeklyPattern(start, 1, DayOfTheWeek.Monday, DayOfTheWeek.Tuesday,
						DayOfTheWeek.Wednesday, DayOfTheWeek.Thursday, DayOfTheWeek.Friday) : new Recurrence.DailyPattern(start, info.getEveryNumDays());
		}
		switch (info.getRecurrenceRangeType()) {
			case RecurrenceInfo.RECURR_END_AFTER_COUNT:
				recurrence.setNumberOfOccurrences(info.getEndRecurrenceAfterCount());
				break;
			case RecurrenceInfo.RECURR_END_BY_DATE:
				recurrence.setEndDate(info.getEndRecurrenceByDate());
				break;
			default:
				recurrence.neverEnds();
		}
		return recurrence;
	}

	/**
	 * The days of two-letter codes such as "MO,WE" (unknown codes are dropped), or the weekday of
	 * first when none is known.
	 */
	private static DayOfTheWeek[] days(String codes, ZonedDateTime first) {
		List<DayOfTheWeek> days = new ArrayList<>();
		if (codes != null) {
			for (String code : ExchangeUtils.splitString(codes)) {
				int at = "SUMOTUWETHFRSA".indexOf(code.trim());
				if (code.trim().length() == 2 && at % 2 == 0) {
					days.add(DayOfTheWeek.values()[at / 2]);
				}
			}
		}
		if (days.isEmpty()) {
			days.add(DayOfTheWeek.values()[first.getDayOfWeek().getValue() % 7]);
		}
		return days.toArray(new DayOfTheWeek[0]);
	}

	private static final String[] ADDRESS_KEYS = {"Business", "Home", "Other"};

	private static SearchFilter contactFilter(ContactFilterInfo f) {
		SearchFilterCollection filters = new SearchFilterCollection(LogicalOperator.And);
		contains(filters, ContactSchema.GivenName, f.getFirstName());
		contains(filters, ContactSchema.MiddleName, f.getMiddleName());
		contains(filters, ContactSchema.Surname, f.getLastName());
		contains(filters, ContactSchema.FileAs, f.getDislpayName());
		contains(filters, ContactSchema.JobTitle, f.getJobTitle());
		contains(filters, ContactSchema.CompanyName, f.getCompany());
		contains(filters, ContactSchema.BusinessHomePage, f.getBusinessHomePage());
		contains(filters, ItemSchema.Body, f.getDescription());
		equal(filters, ContactSchema.EmailAddress1, f.getEMail1());
		equal(filters, ContactSchema.EmailAddress2, f.getEMail2());
		equal(filters, ContactSchema.EmailAddress3, f.getEMail3());
		contains(filters, ContactSchema.BusinessPhone, f.getBusinessPhone());
		contains(filters, ContactSchema.HomePhone, f.getHomePhone());
		contains(filters, ContactSchema.MobilePhone, f.getMobilePhone());
		contains(filters, ContactSchema.OtherTelephone, f.getOtherPhone());
		contains(filters, ContactSchema.BusinessFax, f.getBusinessFax());
		contains(filters, ContactSchema.Pager, f.getPager());
		ContactAddress[] addresses = {f.getBusinessAddress(), f.getHomeAddress(), f.getOtherAddress()};
		for (int i = 0; i < addresses.length; i++) {
			if (addresses[i] != null) {
				String[] parts = {addresses[i].getStreet(), addresses[i].getCity(), addresses[i].getState(), addresses[i].getCountry(), addresses[i].getPostalCode()};
				String[] uris = {"Street", "City", "State", "CountryOrRegion", "PostalCode"};
				for (int p = 0; p < parts.length; p++) {
					contains(filters, new IndexedPropertyDefinition("contacts:PhysicalAddress:" + uris[p], ADDRESS_KEYS[i]), parts[p]);
				}
			}
		}
		if (f.getMailingAdressType() != null) {
			equal(filters, ContactSchema.PostalAddressIndex, PhysicalAddressIndex.values()[f.getMailingAdressType()]);
		}
		ContactOtherDetails details = f.getDetails();
		if (details != null) {
			contains(filters, ContactSchema.AssistantName, details.getAssistant());
			contains(filters, ContactSchema.Manager, details.getManager());
			contains(filters, ContactSchema.Department, details.getDepartment());
			contains(filters, ContactSchema.OfficeLocation, details.getOffice());
			contains(filters, ContactSchema.SpouseName, details.getPartner());
			contains(filters, ContactSchema.Profession, details.getProfession());
			contains(filters, ContactSchema.NickName, details.getNickname());
		}
		if (f.getFromLastModifiedDate() != null) {
			filters.add(new SearchFilter.IsGreaterThanOrEqualTo(ItemSchema.LastModifiedTime, f.getFromLastModifiedDate()));
		}
		if (f.getToLastModifiedDate() != null) {
			filters.add(new SearchFilter.IsLessThanOrEqualTo(ItemSchema.LastModifiedTime, f.getToLastModifiedDate()));
		}
		categories(filters, f.getCategories());
		return and(filters);
	}

	private void modifyContact(String uid, ExchangeContact contact, String[] attachedFileNames, Object[] attachedFileContents) throws Exception {
		Contact changed = Contact.bind(service, new ItemId(uid));
		setContact(changed, contact);
		addAttachments(changed, attachedFileNames, attachedFileContents);
		changed.update(ConflictResolutionMode.AlwaysOverwrite);
	}

	private static microsoft.exchange.webservices.data.property.complex.EmailAddress mailbox(String name, String address) {
		return new microsoft.exchange.webservices.data.property.complex.EmailAddress(name, address);
	}

	/**
	 * Puts the fields set on x into the contact: the display name is also its file-as name, the
	 * description (else the message) its notes.
	 */
	private static void setContact(Contact c, ExchangeContact x) throws Exception {
		set(x.getFirstName(), c::setGivenName);
		set(x.getMiddleName(), c::setMiddleName);
		set(x.getLastName(), c::setSurname);
		set(x.getDislpayName(), c::setDisplayName);
		set(x.getDislpayName(), c::setFileAs);
		set(x.getJobTitle(), c::setJobTitle);
		set(x.getCompany(), c::setCompanyName);
		set(x.getBusinessHomePage(), c::setBusinessHomePage);
		String[] emails = {x.getEMail1(), x.getEMail2(), x.getEMail3()};
		for (int i = 0; i < emails.length; i++) {
			if (emails[i] != null) {
				c.getEmailAddresses().setEmailAddress(EmailAddressKey.values()[i], mailbox(x.getDislpayName(), emails[i]));
			}
		}
		set(x.getBusinessPhone(), phone -> c.getPhoneNumbers().setPhoneNumber(PhoneNumberKey.BusinessPhone, phone));
		set(x.getHomePhone(), phone -> c.getPhoneNumbers().setPhoneNumber(PhoneNumberKey.HomePhone, phone));
		set(x.getMobilePhone(), phone -> c.getPhoneNumbers().setPhoneNumber(PhoneNumberKey.MobilePhone, phone));
		set(x.getOtherPhone(), phone -> c.getPhoneNumbers().setPhoneNumber(PhoneNumberKey.OtherTelephone, phone));
		set(x.getBusinessFax(), phone -> c.getPhoneNumbers().setPhoneNumber(PhoneNumberKey.BusinessFax, phone));
		set(x.getPager(), phone -> c.getPhoneNumbers().setPhoneNumber(PhoneNumberKey.Pager, phone));
		ContactAddress[] addresses = {x.getBusinessAddress(), x.getHomeAddress(), x.getOtherAddress()};
		for (int i = 0; i < addresses.length; i++) {
			if (addresses[i] != null) {
				PhysicalAddressEntry entry = new PhysicalAddressEntry();
				entry.setStreet(addresses[i].getStreet());
				entry.setCity(addresses[i].getCity());
				entry.setState(addresses[i].getState());
				entry.setCountryOrRegion(addresses[i].getCountry());
				entry.setPostalCode(addresses[i].getPostalCode());
				c.getPhysicalAddresses().setPhysicalAddress(PhysicalAddressKey.values()[i], entry);
			}
		}
		set(x.getMailingAdressType(), type -> c.setPostalAddressIndex(PhysicalAddressIndex.values()[type]));
		set(x.getDescription() != null ? x.getDescription() : x.getMessage(), notes -> c.setBody(new MessageBody(BodyType.Text, notes)));
		ContactOtherDetails details = x.getDetails();
		if (details != null) {
			set(details.getManager(), c::setManager);
			set(details.getAssistant(), c::setAssistantName);
			set(details.getDepartment(), c::setDepartment);
			set(details.getNickname(), c::setNickName);
			set(details.getOffice(), c::setOfficeLocation);
			set(details.getPartner(), c::setSpouseName);
			set(details.getProfession(), c::setProfession);
		}
		set(x.getCategories(), categories -> c.setCategories(categoryList(categories)));
	}

	private static ExchangeContact toContact(Contact c) throws Exception {
		ExchangeContact x = new ExchangeContact();
		x.setId(c.getId().getUniqueId());
		x.setFirstName(opt(c::getGivenName));
		x.setMiddleName(opt(c::getMiddleName));
		x.setLastName(opt(c::getSurname));
		String fileAs = opt(c::getFileAs);
		x.setDislpayName(fileAs != null ? fileAs : opt(c::getDisplayName));
		x.setLocation(opt(c::getOfficeLocation));
		x.setJobTitle(opt(c::getJobTitle));
		x.setCompany(opt(c::getCompanyName));
		x.setBusinessHomePage(opt(c::getBusinessHomePage));
		x.setLastModified(opt(c::getLastModifiedTime));
		x.setEMail1(opt(() -> c.getEmailAddresses().getEmailAddress(EmailAddressKey.EmailAddress1).getAddress()));
		x.setEMail2(opt(() -> c.getEmailAddresses().getEmailAddress(EmailAddressKey.EmailAddress2).getAddress()));
		x.setEMail3(opt(() -> c.getEmailAddresses().getEmailAddress(EmailAddressKey.EmailAddress3).getAddress()));
		x.setBusinessPhone(opt(() -> c.getPhoneNumbers().getPhoneNumber(PhoneNumberKey.BusinessPhone)));
		x.setHomePhone(opt(() -> c.getPhoneNumbers().getPhoneNumber(PhoneNumberKey.HomePhone)));
		x.setMobilePhone(opt(() -> c.getPhoneNumbers().getPhoneNumber(PhoneNumberKey.MobilePhone)));
		x.setOtherPhone(opt(() -> c.getPhoneNumbers().getPhoneNumber(PhoneNumberKey.OtherTelephone)));
		x.setBusinessFax(opt(() -> c.getPhoneNumbers().getPhoneNumber(PhoneNumberKey.BusinessFax)));
		x.setPager(opt(() -> c.getPhoneNumbers().getPhoneNumber(PhoneNumberKey.Pager)));
		x.setBusinessAddress(opt(() -> toAddress(c.getPhysicalAddresses().getPhysicalAddress(PhysicalAddressKey.Business))));
		x.setHomeAddress(opt(() -> toAddress(c.getPhysicalAddresses().getPhysicalAddress(PhysicalAddressKey.Home))));
		x.setOtherAddress(opt(() -> toAddress(c.getPhysicalAddresses().getPhysicalAddress(PhysicalAddressKey.Other))));
		PhysicalAddressIndex mailing = opt(c::getPostalAddressIndex);
		if (mailing != null) {
			x.setMailingAdressType(mailing.ordinal());
		}
		x.setCategories(join(opt(c::getCategories)));
		x.setHasAttachment(opt(c::getHasAttachments));
		MessageBody notes = opt(c::getBody);
		x.setDescription(notes == null ? null : notes.toString());
		x.setMessage(x.getDescription());
		ContactOtherDetails details = new ContactOtherDetails();
		details.setManager(opt(c::getManager));
		details.setAssistant(opt(c::getAssistantName));
		details.setDepartment(opt(c::getDepartment));
		details.setProfession(opt(c::getProfession));
		details.setNickname(opt(c::getNickName));
		details.setOffice(opt(c::getOfficeLocation));
		details.setPartner(opt(c::getSpouseName));
		x.setDetails(details);
		return x;
	}

	/** null for no entry */
	private static ContactAddress toAddress(PhysicalAddressEntry entry) throws Exception {
		ContactAddress address = new ContactAddress();
		address.setStreet(entry.getStreet());
		address.setCity(entry.getCity());
		address.setState(entry.getState());
		address.setCountry(entry.getCountryOrRegion());
		address.setPostalCode(entry.getPostalCode());
		return address;
	}

	private static EmailAddress toAddress(microsoft.exchange.webservices.data.property.complex.EmailAddress mailbox) {
		EmailAddress address = new EmailAddress(mailbox.getName(), mailbox.getAddress());
		address.setRoutingType(mailbox.getRoutingType());
		address.setMailboxType(name(mailbox.getMailboxType()));
		address.setId(mailbox.getId() == null ? null : mailbox.getId().getUniqueId());
		return address;
	}

	/**
	 * Working hours in seconds since midnight; the availability view is the merged free/busy of the
	 * slots, or else the status of each event in turn, as in the Graph connection.
	 */
	private static AttendeeAvailability toAvailability(microsoft.exchange.webservices.data.core.response.AttendeeAvailability attendee) {
		AttendeeAvailability availability = new AttendeeAvailability();
		availability.setViewType(name(attendee.getViewType()));
		var hours = attendee.getWorkingHours();
		if (hours != null) {
			WorkingHours workingHours = new WorkingHours();
			workingHours.setStartTime((int) hours.getStartTime() * 60);
			workingHours.setEndTime((int) hours.getEndTime() * 60);
			if (hours.getTimeZone() != null) {
				CFTimeZone zone = new CFTimeZone();
				zone.setName(hours.getTimeZone().getName());
				workingHours.setTimeZone(zone);
			}
			hours.getDaysOfTheWeek().forEach(day -> workingHours.addDayOfTheWeek(day.name()));
			availability.setWorkingHours(workingHours);
		}
		for (var event : attendee.getCalendarEvents()) {
			CalendarEvent calendarEvent = new CalendarEvent();
			calendarEvent.setStartTime(event.getStartTime());
			calendarEvent.setEndTime(event.getEndTime());
			calendarEvent.setFreeBusyStatus(name(event.getFreeBusyStatus()));
			if (event.getDetails() != null) {
				CalendarEventDetails details = new CalendarEventDetails();
				details.setSubject(event.getDetails().getSubject());
				details.setLocation(event.getDetails().getLocation());
				details.setPrivate(event.getDetails().isPrivate());
				calendarEvent.setDetails(details);
			}
			availability.addCalendarEvent(calendarEvent);
			if (attendee.getMergedFreeBusyStatus().isEmpty()) {
				availability.addFreeBusyStatus(calendarEvent.getFreeBusyStatus());
			}
		}
		attendee.getMergedFreeBusyStatus().forEach(status -> availability.addFreeBusyStatus(status.name()));
		return availability;
	}

	private static Suggestion toSuggestion(microsoft.exchange.webservices.data.property.complex.availability.Suggestion day) {
		Suggestion suggestion = new Suggestion();
		suggestion.setDate(day.getDate());
		suggestion.setQuality(name(day.getQuality()));
		for (var time : day.getTimeSuggestions()) {
			TimeSuggestion timeSuggestion = new TimeSuggestion();
			timeSuggestion.setMeetingTime(time.getMeetingTime());
			timeSuggestion.setQuality(name(time.getQuality()));
			timeSuggestion.setWorkTime(time.isWorkTime());
			for (var clash : time.getConflicts()) {
				Conflict conflict = new Conflict();
				conflict.setConflictType(name(clash.getConflictType()));
				conflict.setFreeBusyStatus(name(clash.getFreeBusyStatus()));
				timeSuggestion.addConflict(conflict);
			}
			suggestion.addTimeSuggestion(timeSuggestion);
		}
		return suggestion;
	}

	// attachment helpers: placeholders until the shared ones are merged

	private static void addAttachments(Item item, String[] names, Object[] contents) throws Exception {
		if (names != null && contents != null) {
			for (int i = 0; i < names.length; i++) {
				item.getAttachments().addFileAttachment(names[i], (byte[]) contents[i]);
			}
		}
	}

	private ArrayList<ExchangeAttachment> getAttachments(String itemId, boolean withContent) throws Exception {
		ArrayList<ExchangeAttachment> result = new ArrayList<>();
		for (Attachment attachment : Item.bind(service, new ItemId(itemId)).getAttachments()) {
			ExchangeAttachment x = new ExchangeAttachment();
			x.setFileName(attachment.getName());
			x.setCID(attachment.getId());
			x.setMimeType(attachment.getContentType());
			x.setFileSize(attachment.getSize());
			x.setMessage(!(attachment instanceof FileAttachment));
			if (withContent && attachment instanceof FileAttachment) {
				attachment.load();
				x.setFileContent(new ByteArrayInputStream(((FileAttachment) attachment).getContent()));
			}
			result.add(x);
		}
		return result;
	}

	/** null or no names delete every attachment */
	private void deleteAttachments(String itemId, String[] names) throws Exception {
		Item item = Item.bind(service, new ItemId(itemId));
		List<String> wanted = names == null ? List.of() : Arrays.asList(names);
		for (Attachment attachment : new ArrayList<>(item.getAttachments().getItems())) {
			if (wanted.isEmpty() || wanted.contains(attachment.getName())) {
				item.getAttachments().remove(attachment);
			}
		}
		item.update(ConflictResolutionMode.AlwaysOverwrite);
	}
}
