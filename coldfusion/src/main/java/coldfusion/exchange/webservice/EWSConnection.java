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
import coldfusion.exchange.ExchangeFolderInfo;
import coldfusion.exchange.ExchangeLoginInfo;
import coldfusion.exchange.ExchangeMailMeeting;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.ExchangeUtils;
import coldfusion.exchange.FolderFilterInfo;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.exchange.RecurrenceInfo;
import coldfusion.exchange.TaskFilterInfo;
import coldfusion.tagext.net.exchange.ExchangeExceptions;
import coldfusion.util.RB;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.availability.FreeBusyViewType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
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
import microsoft.exchange.webservices.data.core.enumeration.search.ComparisonMode;
import microsoft.exchange.webservices.data.core.enumeration.search.ContainmentMode;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendCancellationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsOrCancellationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.TaskStatus;
import microsoft.exchange.webservices.data.core.enumeration.service.calendar.AppointmentType;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.response.ServiceResponse;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.core.service.item.Conversation;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.ICalendarActionProvider;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.MeetingCancellation;
import microsoft.exchange.webservices.data.core.service.item.MeetingMessage;
import microsoft.exchange.webservices.data.core.service.item.MeetingRequest;
import microsoft.exchange.webservices.data.core.service.item.MeetingResponse;
import microsoft.exchange.webservices.data.core.service.item.Task;
import microsoft.exchange.webservices.data.core.service.response.CalendarResponseMessage;
import microsoft.exchange.webservices.data.core.service.schema.AppointmentSchema;
import microsoft.exchange.webservices.data.core.service.schema.ContactSchema;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.core.service.schema.TaskSchema;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.misc.availability.AttendeeInfo;
import microsoft.exchange.webservices.data.misc.availability.AvailabilityOptions;
import microsoft.exchange.webservices.data.misc.availability.GetUserAvailabilityResults;
import microsoft.exchange.webservices.data.misc.availability.TimeWindow;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.Attendee;
import microsoft.exchange.webservices.data.property.complex.AttendeeCollection;
import microsoft.exchange.webservices.data.property.complex.ConversationId;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.InternetMessageHeader;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressEntry;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;
import microsoft.exchange.webservices.data.property.definition.IndexedPropertyDefinition;
import microsoft.exchange.webservices.data.property.definition.PropertyDefinitionBase;
import microsoft.exchange.webservices.data.search.CalendarView;
import microsoft.exchange.webservices.data.search.ConversationIndexedItemView;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

/**
 * Connection to an Exchange server through Exchange Web Services. A null version leaves the choice
 * of request version to the connection (the factory passes null for 2013 and later). Folder
 * arguments are display-name paths from the mailbox root ("Inbox/Reports"), well-known names or
 * folder ids. Errors the server answers come back as EWSOperationException, failures to reach or
 * log in to it as EWSException.
 */
public class EWSConnection extends ExchangeConnection {

	// Status names of ExchangeTask, in the order of the library's TaskStatus values.
	private static final String[] TASK_STATUS = { "Not_Started", "In_Progress", "Completed", "Waiting", "Deferred" };
	// Items, folders and conversations are read this many at a time when all are wanted.
	private static final int PAGE = 100;

	private final ExchangeVersion exchangeVersion;
	private boolean isOpen = false;
	/**
	 * Set by login() and dropped by closeConnection(); every operation goes through it.
	 */
	private ExchangeService service;
	// Unique id of msgfolderroot, read at login; folder paths are built up to it.
	private String rootFolderId;

	public EWSConnection(ExchangeLoginInfo loginInfo, ExchangeVersion exchangeVersion) {
		super(loginInfo);
		this.exchangeVersion = exchangeVersion;
	}

	public void closeConnection() {
		if (service != null) {
			service.close();
		}
		service = null;
		isOpen = false;
	}

	public void logoff() {
		closeConnection();
	}

	public boolean isOpen() {
		return isOpen;
	}

	/**
	 * Builds the service for protocol://host[:port]/EWS/Exchange.asmx with the login's credentials
	 * (the domain part of a domain-qualified login name wins over the domain setting), proxy, the
	 * mailbox to act for when it is not the user's own, and the form login's session cookie.
	 * Reading the mailbox root checks the login; any failure on the way is an EWSException.
	 */
	public void login() throws IOException {
		ExchangeLoginInfo info = getLoginInfo();
		try {
			ExchangeService svc = exchangeVersion == null ? new ExchangeService() : new ExchangeService(exchangeVersion);
			String user = info.getMailId();
			String domain = info.getDomainName();
			int slash = user.indexOf('\\');
			if (slash >= 0) {
				domain = user.substring(0, slash);
				user = user.substring(slash + 1);
			}
			svc.setCredentials(domain == null ? new WebCredentials(user, info.getUserPassword()) : new WebCredentials(user, info.getUserPassword(), domain));
			svc.setUrl(new URI(info.getProtocol() + "://" + info.getExchangeHost() + (info.getPort() == -1 ? "" : ":" + info.getPort()) + "/EWS/Exchange.asmx"));
			if (info.getProxyHost() != null) {
				svc.setWebProxy(new WebProxy(info.getProxyHost(), info.getProxyPort()));
			}
			String mailbox = info.getMailBoxName();
			if (mailbox != null && !mailbox.equalsIgnoreCase(user)) {
				svc.setImpersonatedUserId(new ImpersonatedUserId(ConnectingIdType.SmtpAddress, mailbox));
			}
			if (info.isFormBasedAuthentication()) {
				String cookie = formBasedLogin();
				if (cookie != null) {
					// Only name=value goes back; the attributes after ';' are for the client.
					svc.getHttpHeaders().put("Cookie", cookie.split(";")[0]);
				}
			}
			rootFolderId = Folder.bind(svc, WellKnownFolderName.MsgFolderRoot, PropertySet.IdOnly).getId().getUniqueId();
			service = svc;
			isOpen = true;
		} catch (Throwable t) {
			// A failure to connect (refused, timeout, unknown host, TLS) reaches the caller as it is,
			// also when the EWS library has wrapped it, so the tag answers with its own texts.
			for (Throwable cause = t; cause != null; cause = cause.getCause()) {
				if (cause instanceof IOException) {
					throw (IOException) cause;
				}
			}
			throw t instanceof EWSException ? (EWSException) t : new EWSException(t.getMessage(), t);
		}
	}

	public ArrayList getTasks(TaskFilterInfo filter) {
		return call(() -> {
			ArrayList<ExchangeTask> tasks = new ArrayList<>();
			for (Item item : items(filter.getId(), new FolderId(WellKnownFolderName.Tasks), taskRestriction(filter), filter.getMaxRows(), new PropertySet(BasePropertySet.FirstClassProperties))) {
				if (item instanceof Task) {
					tasks.add(toTask((Task) item));
				}
			}
			return tasks;
		});
	}

	public void modifyTask(ExchangeTask exchangeTask) {
		modifyTask(exchangeTask, null, null);
	}

	public void modifyTask(ExchangeTask exchangeTask, String[] attributes, Object[] attachmentFullPaths) {
		call(() -> {
			Task task = Task.bind(service, new ItemId(exchangeTask.getId()));
			fillTask(task, exchangeTask);
			addAttachments(task, attributes, attachmentFullPaths);
			task.update(ConflictResolutionMode.AutoResolve);
			return null;
		});
	}

	public void createTask(ExchangeTask exchangeTask) {
		createTask(exchangeTask, null, null);
	}

	/**
	 * Saves the task in the Tasks folder and writes the new id back into exchangeTask.
	 */
	public void createTask(ExchangeTask exchangeTask, String[] attributes, Object[] attachmentFullPaths) {
		call(() -> {
			Task task = new Task(service);
			fillTask(task, exchangeTask);
			addAttachments(task, attributes, attachmentFullPaths);
			task.save(WellKnownFolderName.Tasks);
			exchangeTask.setId(task.getId().getUniqueId());
			return null;
		});
	}

	public void deleteTasks(String[] messageIds) {
		deleteMessages(messageIds);
	}

	public void addTaskAttachments(String messageId, String[] attributes, Object[] attachmentFullPaths) {
		addMessageAttachments(messageId, attributes, attachmentFullPaths);
	}

	public ArrayList getTaskAttachments(String taskId, boolean returnContent) {
		return call(() -> getAttachments(taskId, returnContent));
	}

	public void deleteTaskAttachments(String taskId, String[] attachmentIds) {
		call(() -> {
			deleteAttachments(taskId, attachmentIds);
			return null;
		});
	}

	/**
	 * Ids (comma-separated) win over every other criterion; otherwise the folder id, else the folder
	 * path, else the Inbox is searched with the filter's restriction. Headers are read only when
	 * the filter asks for them.
	 */
	public ArrayList getMessages(MessageFilterInfo filter) {
		return call(() -> {
			PropertySet props = new PropertySet(BasePropertySet.FirstClassProperties);
			if (filter.getGetHeaders()) {
				props.add(ItemSchema.InternetMessageHeaders);
			}
			ArrayList<ExchangeMessage> messages = new ArrayList<>();
			HashMap<String, String> paths = new HashMap<>();
			for (Item item : items(filter.getId(), messageFolder(filter.getFolderId(), filter.getFolder(), WellKnownFolderName.Inbox), messageRestriction(filter), filter.getMaxRows(), props)) {
				messages.add(toMessage(item, paths));
			}
			return messages;
		});
	}

	/**
	 * Saves a new message in its folder (Drafts when none is given) and writes the new id back into
	 * exchangeMessage.
	 */
	public void createMessage(ExchangeMessage exchangeMessage, String[] attributes, Object[] attachmentFullPaths) {
		call(() -> {
			EmailMessage message = new EmailMessage(service);
			fillMessage(message, exchangeMessage);
			addAttachments(message, attributes, attachmentFullPaths);
			message.save(messageFolder(exchangeMessage.getFolderId(), exchangeMessage.getFolder(), WellKnownFolderName.Drafts));
			exchangeMessage.setId(message.getId().getUniqueId());
			return null;
		});
	}

	public void modifyMessage(ExchangeMessage exchangeMessage) {
		modifyMessage(exchangeMessage, null, null);
	}

	/**
	 * Changes only the fields set on exchangeMessage, then adds the attachments.
	 */
	public void modifyMessage(ExchangeMessage exchangeMessage, String[] attributes, Object[] attachmentFullPaths) {
		call(() -> {
			EmailMessage message = EmailMessage.bind(service, new ItemId(exchangeMessage.getId()));
			fillMessage(message, exchangeMessage);
			addAttachments(message, attributes, attachmentFullPaths);
			message.update(ConflictResolutionMode.AutoResolve);
			return null;
		});
	}

	/**
	 * Moves the items to Deleted Items, all in one request.
	 */
	public void deleteMessages(String[] messageIds) {
		call(() -> check(service.deleteItems(itemIds(Arrays.asList(messageIds)), DeleteMode.MoveToDeletedItems, null, null)));
	}

	/**
	 * Item ids are unique in the mailbox, so the folder is not needed to find them.
	 */
	public void deleteMessages(String[] messageIds, String messageFolder) {
		deleteMessages(messageIds);
	}

	public void addMessageAttachments(String messageId, String[] attributes, Object[] attachmentFullPaths) {
		call(() -> {
			Item item = Item.bind(service, new ItemId(messageId), new PropertySet(BasePropertySet.IdOnly, ItemSchema.Attachments));
			addAttachments(item, attributes, attachmentFullPaths);
			item.getAttachments().save();
			return null;
		});
	}

	public ArrayList getMessageAttachments(String messageId, boolean returnContent) {
		return getMessageAttachments(messageId, returnContent, null);
	}

	public ArrayList getMessageAttachments(String messageId, boolean returnContent, String messageFolder) {
		return call(() -> getAttachments(messageId, returnContent));
	}

	public void deleteMessageAttachments(String messageId, String[] attachmentIds) {
		deleteMessageAttachments(messageId, attachmentIds, null);
	}

	public void deleteMessageAttachments(String messageId, String[] attachmentIds, String messageFolder) {
		call(() -> {
			deleteAttachments(messageId, attachmentIds);
			return null;
		});
	}

	/**
	 * The meeting is read by its id; when that is empty or fails and a mail id is given, the meeting
	 * the mail belongs to is read instead, and its id becomes the meeting UID.
	 */
	public ArrayList getMessageMeetingInfo(String meetingUID, String mailUID) {
		return call(() -> {
			Appointment appointment;
			String uid = meetingUID;
			try {
				appointment = Appointment.bind(service, new ItemId(uid));
			} catch (Exception e) {
				if (mailUID == null) {
					throw e;
				}
				Item mail = Item.bind(service, new ItemId(mailUID));
				if (!(mail instanceof MeetingMessage)) {
					throw new EWSOperationException(null, RB.getString(this, "EWSConnection.mailNotAMeetingMessage", mailUID), null);
				}
				uid = ((MeetingMessage) mail).getAssociatedAppointmentId().getUniqueId();
				appointment = Appointment.bind(service, new ItemId(uid));
			}
			Appointment a = appointment;
			ExchangeMailMeeting meeting = new ExchangeMailMeeting();
			meeting.setMeetingUID(uid);
			meeting.setId(mailUID);
			meeting.setSubject(value(a::getSubject));
			meeting.setStartTime(value(a::getStart));
			meeting.setEndTime(value(a::getEnd));
			meeting.setLocation(value(a::getLocation));
			meeting.setOrganizer(value(() -> a.getOrganizer().getAddress()));
			meeting.setRequiredAttendees(commaList(value(a::getRequiredAttendees)));
			meeting.setOptionalAttendees(commaList(value(a::getOptionalAttendees)));
			meeting.setResources(commaList(value(a::getResources)));
			setBody(a, meeting::setMessage, meeting::setHtmlMessage);
			meeting.setImportance(name(value(a::getImportance)));
			meeting.setSensitivity(name(value(a::getSensitivity)));
			meeting.setReminderPeriod(value(a::getReminderMinutesBeforeStart));
			meeting.setCategories(commaList(value(a::getCategories)));
			meeting.setHasAttachment(value(a::getHasAttachments));
			meeting.setLastModified(value(a::getLastModifiedTime));
			ArrayList<ExchangeMailMeeting> meetings = new ArrayList<>();
			meetings.add(meeting);
			return meetings;
		});
	}

	/**
	 * The folder tree under a folder (the mailbox root when null or empty): names and paths, with
	 * the children of each folder that has any when recurse is set.
	 */
	public ArrayList getSubFolders(String mailBoxName, boolean returnPublicFolderID) {
		return call(() -> {
			FolderId parent = resolveFolder(mailBoxName, "/");
			return folderTree(parent, folderPath(parent), returnPublicFolderID);
		});
	}

	/**
	 * Picks the messages as getMessages does and moves them all with one request into the
	 * destination folder path.
	 */
	public void moveMessages(MessageFilterInfo filter, String destinationMailFolder) {
		call(() -> {
			if (destinationMailFolder == null) {
				ExchangeExceptions.throwInvalidAttributeValueException("destinationFolder");
			}
			FolderId destination = resolveFolder(destinationMailFolder, "/");
			List<ItemId> ids = new ArrayList<>();
			for (Item item : items(filter.getId(), messageFolder(filter.getFolderId(), filter.getFolder(), WellKnownFolderName.Inbox), messageRestriction(filter), filter.getMaxRows(), null)) {
				ids.add(item.getId());
			}
			return ids.isEmpty() ? null : check(service.moveItems(ids, destination));
		});
	}

	/**
	 * Creates the folder under the given one (the mailbox root when null) and writes its id back.
	 */
	public void createFolder(String pMailboxName, ExchangeFolderExtendedInfo pFolderInfo) {
		call(() -> {
			Folder folder = new Folder(service);
			folder.setDisplayName(pFolderInfo.getDisplayName());
			folder.save(resolveFolder(pMailboxName, "/"));
			pFolderInfo.setId(folder.getId().getUniqueId());
			return null;
		});
	}

	/**
	 * withItemCount set: the first argument is a path split by the regex in the third; otherwise it
	 * is a folder id or well-known name.
	 */
	public ExchangeFolder getExchangeFolderInfo(String mailBoxName, boolean withItemCount, String mailBoxNameOrPublicPath) {
		return call(() -> toFolder(Folder.bind(service, withItemCount ? resolveFolder(mailBoxName, mailBoxNameOrPublicPath) : folderId(mailBoxName)), new ExchangeFolder()));
	}

	public ExchangeFolderExtendedInfo getExchangeExtendedFolderInfo(String mailBoxName, boolean permissions, String mailBoxNameOrPublicPath) {
		return call(() -> (ExchangeFolderExtendedInfo) toFolder(Folder.bind(service, permissions ? resolveFolder(mailBoxName, mailBoxNameOrPublicPath) : folderId(mailBoxName)), new ExchangeFolderExtendedInfo()));
	}

	/**
	 * The direct children matching the filter's bounds; maxRows -1 reads every page.
	 */
	public ArrayList getSubFolders(String mailBoxName, FolderFilterInfo filterInfo) {
		return call(() -> {
			SearchFilter.SearchFilterCollection and = new SearchFilter.SearchFilterCollection(LogicalOperator.And);
			range(and, FolderSchema.ChildFolderCount, filterInfo.getFromChildFolderCount(), filterInfo.getToChildFolderCount());
			range(and, FolderSchema.TotalCount, filterInfo.getFromTotalCount(), filterInfo.getToTotalCount());
			range(and, FolderSchema.UnreadCount, filterInfo.getFromUnreadCount(), filterInfo.getToUnreadCount());
			contains(and, FolderSchema.DisplayName, filterInfo.getDisplayName());
			ArrayList<ExchangeFolder> folders = new ArrayList<>();
			for (Folder folder : findFolders(resolveFolder(mailBoxName, "/"), and.getCount() == 0 ? null : and, filterInfo.getMaxRows())) {
				folders.add(toFolder(folder, new ExchangeFolder()));
			}
			return folders;
		});
	}

	/**
	 * Copies the first folder into the second, as the Graph connection does, and returns the copy's
	 * id.
	 */
	public String copyFolder(String destinationPath, String targetObject) {
		return call(() -> Folder.bind(service, resolveFolder(destinationPath, "/")).copy(resolveFolder(targetObject, "/")).getId().getUniqueId());
	}

	/**
	 * One request per folder; a failure leaves the folders before it deleted.
	 */
	public void deleteFolder(String[] folderList, DeleteType deleteType) {
		call(() -> {
			for (String folder : folderList) {
				service.deleteFolder(resolveFolder(folder, "/"), DeleteMode.valueOf(deleteType.name()));
			}
			return null;
		});
	}

	/**
	 * Moves the first folder into the second and returns the id the server gives it there.
	 */
	public String moveFolder(String destinationPath, String targetObject) {
		return call(() -> Folder.bind(service, resolveFolder(destinationPath, "/")).move(resolveFolder(targetObject, "/")).getId().getUniqueId());
	}

	public void updateFolder(String path, ExchangeFolderExtendedInfo eFolder) {
		call(() -> {
			Folder folder = Folder.bind(service, resolveFolder(path, "/"));
			folder.setDisplayName(eFolder.getDisplayName());
			folder.update();
			return null;
		});
	}

	public void emptyFolder(String targetObject, DeleteType deleteType, boolean deleteSubFolder) {
		call(() -> {
			service.emptyFolder(resolveFolder(targetObject, "/"), DeleteMode.valueOf(deleteType.name()), deleteSubFolder);
			return null;
		});
	}

	/**
	 * Every conversation of the folder, read a page at a time, that CFConversation.matchFilter
	 * accepts (all of them for a null filter).
	 */
	public ArrayList getConversations(String path, CFConversationFilter conversationFilter) {
		return call(() -> {
			FolderId folder = resolveFolder(path, "/");
			ArrayList<CFConversation> result = new ArrayList<>();
			int offset = 0;
			for (int found = PAGE; found == PAGE; offset += found) {
				found = 0;
				for (Conversation conversation : service.findConversation(new ConversationIndexedItemView(PAGE, offset), folder)) {
					found++;
					CFConversation cf = toConversation(conversation);
					if (conversationFilter == null || cf.matchFilter(conversationFilter)) {
						result.add(cf);
					}
				}
			}
			return result;
		});
	}

	/**
	 * Copies the conversation's items in the first folder into the second, as the Graph connection
	 * does.
	 */
	public void copyConversations(String destinationPath, String targetObject, String conversationId) {
		call(() -> check(service.copyItemsInConversations(conversation(conversationId), resolveFolder(destinationPath, "/"), resolveFolder(targetObject, "/"))));
	}

	public void moveConversations(String destinationPath, String targetObject, String conversationId) {
		call(() -> check(service.moveItemsInConversations(conversation(conversationId), resolveFolder(destinationPath, "/"), resolveFolder(targetObject, "/"))));
	}

	public void setReadStateToConversations(String path, String conversationId, boolean setReadState) {
		call(() -> check(service.setReadStateForItemsInConversations(conversation(conversationId), resolveFolder(path, "/"), setReadState)));
	}

	public void deleteConversations(String folderList, String conversationId, DeleteType conversationDelete) {
		call(() -> check(service.deleteItemsInConversations(conversation(conversationId), resolveFolder(folderList, "/"), DeleteMode.valueOf(conversationDelete.name()))));
	}

	/** One operation of the connection, run by call(). */
	private interface Job<T> {
		T run() throws Exception;
	}

	/**
	 * Runs one operation and maps its failure: an error the server answered becomes an
	 * EWSOperationException with its code, message and details; not reaching the server (HTTP
	 * errors, no answer) an EWSException; the library's local checks an EWSOperationException
	 * without a code. Runtime exceptions of this project pass through.
	 */
	private <T> T call(Job<T> job) {
		try {
			return job.run();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			Throwable cause = e.getCause() instanceof ServiceResponseException ? e.getCause() : e;
			if (cause instanceof ServiceResponseException) {
				ServiceResponseException s = (ServiceResponseException) cause;
				throw new EWSOperationException(s.getErrorCode(), s.getMessage(), s.getResponse() == null ? null : s.getResponse().getErrorDetails());
			}
			if (e instanceof ServiceRequestException || e instanceof java.io.IOException) {
				throw new EWSException(e.getMessage(), e);
			}
			throw new EWSOperationException(null, e.getMessage(), null);
		}
	}

	/**
	 * Throws the first error of a batch, which the library returns instead of throwing.
	 */
	private static <R extends ServiceResponse> Iterable<R> check(Iterable<R> responses) throws Exception {
		for (R response : responses) {
			response.throwIfNecessary();
		}
		return responses;
	}

	/**
	 * A property the server did not return reads as null instead of throwing.
	 */
	private static <T> T value(Callable<T> getter) {
		try {
			return getter.call();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The constant whose name equals text without case and spaces, or null.
	 */
	private static <E extends Enum<E>> E constant(Class<E> type, String text) {
		for (E e : type.getEnumConstants()) {
			if (text != null && e.name().equalsIgnoreCase(text.replace(" ", ""))) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Joins addresses (of recipients or attendees) or strings with commas; null when there are none.
	 */
	private static String commaList(Iterable<?> values) {
		StringBuilder b = new StringBuilder();
		if (values != null) {
			for (Object v : values) {
				Object a = v instanceof Attendee ? ((Attendee) v).getAddress() : v instanceof microsoft.exchange.webservices.data.property.complex.EmailAddress ? ((microsoft.exchange.webservices.data.property.complex.EmailAddress) v).getAddress() : v;
				if (a != null && a.toString().length() > 0) {
					b.append(b.length() > 0 ? "," : "").append(a);
				}
			}
		}
		return b.length() > 0 ? b.toString() : null;
	}

	private static StringList list(String commaSeparated) {
		List<String> values = new ArrayList<>();
		for (String v : ExchangeUtils.splitString(commaSeparated)) {
			values.add(v.trim());
		}
		return new StringList(values);
	}

	/**
	 * An HTML body goes to the HTML text, any other to the plain text.
	 */
	private static void setBody(Item item, java.util.function.Consumer<String> text, java.util.function.Consumer<String> html) {
		MessageBody body = value(item::getBody);
		if (body != null) {
			(body.getBodyType() == BodyType.HTML ? html : text).accept(body.toString());
		}
	}

	/**
	 * The HTML text wins over the plain one when both are set; neither leaves the body alone.
	 */
	private static void setBody(Item item, String text, String html) throws Exception {
		if (html != null) {
			item.setBody(new MessageBody(BodyType.HTML, html));
		} else if (text != null) {
			item.setBody(new MessageBody(BodyType.Text, text));
		}
	}

	private static List<ItemId> itemIds(Iterable<String> ids) throws Exception {
		List<ItemId> itemIds = new ArrayList<>();
		for (String id : ids) {
			itemIds.add(new ItemId(id.trim()));
		}
		return itemIds;
	}

	/**
	 * A well-known folder name ("Inbox", "Sent Items", "msgfolderroot") or else a folder id.
	 */
	private static FolderId folderId(String idOrName) throws Exception {
		WellKnownFolderName name = constant(WellKnownFolderName.class, idOrName);
		return name != null ? new FolderId(name) : new FolderId(idOrName);
	}

	/**
	 * Resolves a display-name path from msgfolderroot, such as "Inbox/Reports", split by the
	 * separator regex. The first segment may be a well-known name; each other segment costs one
	 * FindFolder under its parent. As in the Graph connection, a segment that matches nothing is
	 * taken as a folder id. Null or blank means msgfolderroot.
	 */
	private FolderId resolveFolder(String path, String separator) throws Exception {
		FolderId id = new FolderId(WellKnownFolderName.MsgFolderRoot);
		if (path == null || path.trim().length() == 0) {
			return id;
		}
		boolean first = true;
		for (String name : path.split(separator)) {
			WellKnownFolderName known = first ? constant(WellKnownFolderName.class, name) : null;
			first = false;
			if (known != null) {
				id = new FolderId(known);
				continue;
			}
			ArrayList<Folder> found = service.findFolders(id, new SearchFilter.IsEqualTo(FolderSchema.DisplayName, name), new FolderView(1)).getFolders();
			if (found.isEmpty()) {
				return new FolderId(name);
			}
			id = found.get(0).getId();
		}
		return id;
	}

	/**
	 * The folder of an item operation: the id when given, else the path, else the default.
	 */
	private FolderId messageFolder(String folderId, String folderPath, WellKnownFolderName otherwise) throws Exception {
		return folderId != null ? folderId(folderId) : folderPath != null ? resolveFolder(folderPath, "/") : new FolderId(otherwise);
	}

	/**
	 * Display-name path from msgfolderroot, "" for the root itself: one GetFolder per level.
	 */
	private String folderPath(FolderId id) throws Exception {
		StringBuilder path = new StringBuilder();
		PropertySet props = new PropertySet(BasePropertySet.IdOnly, FolderSchema.DisplayName, FolderSchema.ParentFolderId);
		while (id != null && !rootFolderId.equals(id.getUniqueId())) {
			Folder folder = Folder.bind(service, id, props);
			if (rootFolderId.equals(folder.getId().getUniqueId())) {
				break;
			}
			path.insert(0, "/" + folder.getDisplayName());
			id = value(folder::getParentFolderId);
		}
		return path.length() > 0 ? path.substring(1) : "";
	}

	private ArrayList<ExchangeFolderInfo> folderTree(FolderId parent, String parentPath, boolean recurse) throws Exception {
		ArrayList<ExchangeFolderInfo> tree = new ArrayList<>();
		for (Folder folder : findFolders(parent, null, -1)) {
			ExchangeFolderInfo info = new ExchangeFolderInfo();
			info.setFolderName(folder.getDisplayName());
			info.setFolderPath(parentPath.length() > 0 ? parentPath + "/" + folder.getDisplayName() : folder.getDisplayName());
			Integer children = value(folder::getChildFolderCount);
			if (recurse && children != null && children > 0) {
				info.setSubFolders(folderTree(folder.getId(), info.getFolderPath(), true));
			}
			tree.add(info);
		}
		return tree;
	}

	private List<Folder> findFolders(FolderId parent, SearchFilter filter, int maxRows) throws Exception {
		List<Folder> folders = new ArrayList<>();
		FindFoldersResults page;
		do {
			FolderView view = new FolderView(maxRows == -1 ? PAGE : maxRows, folders.size());
			page = filter == null ? service.findFolders(parent, view) : service.findFolders(parent, filter, view);
			folders.addAll(page.getFolders());
		} while (maxRows == -1 && page.isMoreAvailable() && !page.getFolders().isEmpty());
		return folders;
	}

	private ExchangeFolder toFolder(Folder folder, ExchangeFolder result) throws Exception {
		result.setId(folder.getId().getUniqueId());
		result.setDisplayName(folder.getDisplayName());
		FolderId parent = value(folder::getParentFolderId);
		result.setParentFolderId(parent == null ? null : parent.getUniqueId());
		result.setChildFolderCount(value(folder::getChildFolderCount));
		result.setTotalCount(value(folder::getTotalCount));
		result.setUnreadCount(value(folder::getUnreadCount));
		result.setFolderPath(folderPath(folder.getId()));
		return result;
	}

	/**
	 * Items by comma-separated ids (one request each), or else found in the folder with the
	 * restriction: maxRows -1 reads every page, any other value at most maxRows items. Found items
	 * are then read with props in one request; null props reads ids only.
	 */
	private List<Item> items(String ids, FolderId folder, SearchFilter filter, int maxRows, PropertySet props) throws Exception {
		List<Item> items = new ArrayList<>();
		if (ids != null && ids.trim().length() > 0) {
			for (ItemId id : itemIds(Arrays.asList(ExchangeUtils.splitString(ids)))) {
				items.add(Item.bind(service, id, props == null ? PropertySet.IdOnly : props));
			}
			return items;
		}
		FindItemsResults<Item> page;
		do {
			ItemView view = new ItemView(maxRows == -1 ? PAGE : maxRows, items.size());
			page = filter == null ? service.findItems(folder, view) : service.findItems(folder, filter, view);
			items.addAll(page.getItems());
		} while (maxRows == -1 && page.isMoreAvailable() && !page.getItems().isEmpty());
		if (props != null && !items.isEmpty()) {
			check(service.loadPropertiesForItems(items, props));
		}
		return items;
	}

	/**
	 * Inclusive bounds; a null bound, or -1 for counts, adds nothing.
	 */
	private static void range(SearchFilter.SearchFilterCollection and, PropertyDefinitionBase field, Object from, Object to) {
		if (from != null && !Integer.valueOf(-1).equals(from)) {
			and.add(new SearchFilter.IsGreaterThanOrEqualTo(field, from));
		}
		if (to != null && !Integer.valueOf(-1).equals(to)) {
			and.add(new SearchFilter.IsLessThanOrEqualTo(field, to));
		}
	}

	/**
	 * Each address of a list must occur among the recipients (all of them), or for the sender one
	 * of them (any); a field given as one address is a single condition.
	 */
	private static void addresses(SearchFilter.SearchFilterCollection and, PropertyDefinitionBase field, String list, LogicalOperator op) {
		if (list != null) {
			SearchFilter.SearchFilterCollection each = new SearchFilter.SearchFilterCollection(op);
			for (String address : ExchangeUtils.splitString(list)) {
				contains(each, field, address.trim());
			}
			and.add(each.getCount() == 1 ? each.getSearchFilter(0) : each);
		}
	}

	/**
	 * All the filter's criteria joined by And, or null when none is set. Texts match as
	 * case-insensitive substrings; the message type matches the item class: 1 mail, 2 any meeting
	 * message, 3 request, 4 response, 5 cancellation.
	 */
	private static SearchFilter messageRestriction(MessageFilterInfo f) throws Exception {
		SearchFilter.SearchFilterCollection and = new SearchFilter.SearchFilterCollection(LogicalOperator.And);
		addresses(and, EmailMessageSchema.From, f.getFromId(), LogicalOperator.Or);
		addresses(and, EmailMessageSchema.ToRecipients, f.getToId(), LogicalOperator.And);
		addresses(and, EmailMessageSchema.CcRecipients, f.getCc(), LogicalOperator.And);
		addresses(and, EmailMessageSchema.BccRecipients, f.getBcc(), LogicalOperator.And);
		contains(and, ItemSchema.Subject, f.getSubject());
		contains(and, ItemSchema.Body, f.getMessage() != null ? f.getMessage() : f.getHtmlMessage());
		if (f.getImportance() != null) {
			and.add(new SearchFilter.IsEqualTo(ItemSchema.Importance, constant(Importance.class, f.getImportance())));
		}
		if (f.isRead() != null) {
			and.add(new SearchFilter.IsEqualTo(EmailMessageSchema.IsRead, f.isRead()));
		}
		if (f.getHasAttachment() != null) {
			and.add(new SearchFilter.IsEqualTo(ItemSchema.HasAttachments, f.getHasAttachment()));
		}
		Integer type = f.getMessageType();
		if (type != null && type >= 1 && type <= 5) {
			String[] classes = { "IPM.Note", "IPM.Schedule.Meeting", "IPM.Schedule.Meeting.Request", "IPM.Schedule.Meeting.Resp", "IPM.Schedule.Meeting.Canceled" };
			and.add(type == 2 || type == 4 ? new SearchFilter.ContainsSubstring(ItemSchema.ItemClass, classes[type - 1], ContainmentMode.Prefixed, ComparisonMode.IgnoreCase)
					: new SearchFilter.IsEqualTo(ItemSchema.ItemClass, classes[type - 1]));
		}
		range(and, ItemSchema.DateTimeReceived, f.getFromTimeReceived(), f.getToTimeReceived());
		range(and, ItemSchema.DateTimeSent, f.getFromTimeSent(), f.getToTimeSent());
		range(and, ItemSchema.LastModifiedTime, f.getFromLastModifiedDate(), f.getToLastModifiedDate());
		return and.getCount() == 0 ? null : and;
	}

	/**
	 * As for messages; every listed category must be present.
	 */
	private static SearchFilter taskRestriction(TaskFilterInfo f) throws Exception {
		SearchFilter.SearchFilterCollection and = new SearchFilter.SearchFilterCollection(LogicalOperator.And);
		contains(and, ItemSchema.Subject, f.getSubject());
		contains(and, ItemSchema.Body, f.getMessage());
		if (f.getStatus() != null) {
			and.add(new SearchFilter.IsEqualTo(TaskSchema.Status, taskStatus(f.getStatus())));
		}
		if (f.getPriority() != null) {
			and.add(new SearchFilter.IsEqualTo(ItemSchema.Importance, priority(f.getPriority())));
		}
		if (f.getIsReminderSet() != null) {
			and.add(new SearchFilter.IsEqualTo(ItemSchema.IsReminderSet, f.getIsReminderSet()));
		}
		if (f.getCategories() != null) {
			addresses(and, ItemSchema.Categories, f.getCategories(), LogicalOperator.And);
		}
		range(and, TaskSchema.CompleteDate, f.getFromDateCompleted(), f.getToDateCompleted());
		range(and, TaskSchema.DueDate, f.getFromDueDate(), f.getToDueDate());
		range(and, ItemSchema.ReminderDueBy, f.getFromReminderDate(), f.getToReminderDate());
		range(and, TaskSchema.StartDate, f.getFromStartDate(), f.getToStartDate());
		range(and, ItemSchema.LastModifiedTime, f.getFromLastModifiedDate(), f.getToLastModifiedDate());
		return and.getCount() == 0 ? null : and;
	}

	/**
	 * Not_Started, In_Progress, Completed, Waiting or Deferred, matched without case; anything else
	 * is NotStarted.
	 */
	private static TaskStatus taskStatus(String status) {
		int i = ExchangeTask.statusStringToInt(status);
		return TaskStatus.values()[i < 0 ? 0 : i];
	}

	// 0 low, 2 high, anything else normal
	private static Importance priority(Integer priority) {
		return priority == 0 ? Importance.Low : priority == 2 ? Importance.High : Importance.Normal;
	}

	/**
	 * Sets the fields given on exchangeMessage; a field left null stays as it is. Importance and
	 * sensitivity are matched without case.
	 */
	private static void fillMessage(EmailMessage m, ExchangeMessage msg) throws Exception {
		if (msg.getFromId() != null) {
			m.setFrom(new microsoft.exchange.webservices.data.property.complex.EmailAddress(msg.getFromId()));
		}
		recipients(m.getToRecipients(), msg.getToId());
		recipients(m.getCcRecipients(), msg.getCc());
		recipients(m.getBccRecipients(), msg.getBcc());
		if (msg.getSubject() != null) {
			m.setSubject(msg.getSubject());
		}
		setBody(m, msg.getMessage(), msg.getHtmlMessage());
		if (msg.isRead() != null) {
			m.setIsRead(msg.isRead());
		}
		if (msg.getImportance() != null) {
			m.setImportance(constant(Importance.class, msg.getImportance()));
		}
		if (msg.getSensitivity() != null) {
			m.setSensitivity(constant(Sensitivity.class, msg.getSensitivity()));
		}
	}

	private static void recipients(EmailAddressCollection to, String list) {
		if (list != null) {
			to.clear();
			for (String address : ExchangeUtils.splitString(list)) {
				to.add(address.trim());
			}
		}
	}

	/**
	 * Meeting messages carry their meeting's id and a type: 3 request, 4 response (with Accept,
	 * Tentative or Decline), 5 cancellation, 0 any other; plain mail is 1. The folder path costs
	 * one request per level, once per folder of the listing (paths keeps them by folder id).
	 */
	private ExchangeMessage toMessage(Item item, HashMap<String, String> paths) throws Exception {
		ExchangeMessage msg = new ExchangeMessage();
		msg.setId(item.getId().getUniqueId());
		FolderId parent = value(item::getParentFolderId);
		if (parent != null) {
			msg.setFolderId(parent.getUniqueId());
			if (!paths.containsKey(parent.getUniqueId())) {
				paths.put(parent.getUniqueId(), folderPath(parent));
			}
			msg.setFolder(paths.get(parent.getUniqueId()));
		}
		if (item instanceof EmailMessage) {
			EmailMessage m = (EmailMessage) item;
			msg.setFromId(value(() -> m.getFrom().getAddress()));
			msg.setToId(commaList(value(m::getToRecipients)));
			msg.setCc(commaList(value(m::getCcRecipients)));
			msg.setBcc(commaList(value(m::getBccRecipients)));
			msg.setRead(value(m::getIsRead));
		}
		msg.setSubject(value(item::getSubject));
		setBody(item, msg::setMessage, msg::setHtmlMessage);
		String importance = name(value(item::getImportance));
		msg.setImportance(importance == null ? null : importance.toLowerCase());
		msg.setSensitivity(name(value(item::getSensitivity)));
		msg.setHasAttachment(value(item::getHasAttachments));
		msg.setTimeReceived(value(item::getDateTimeReceived));
		msg.setTimeSent(value(item::getDateTimeSent));
		msg.setLastModified(value(item::getLastModifiedTime));
		List<InternetMessageHeader> headers = value(() -> item.getInternetMessageHeaders().getItems());
		if (headers != null && headers.size() > 0) {
			InternetHeaders internetHeaders = new InternetHeaders();
			for (InternetMessageHeader header : headers) {
				internetHeaders.addHeader(header.getName(), new String[] { header.getValue() });
			}
			msg.setHeaders(internetHeaders);
		}
		msg.setMessageType(1);
		if (item instanceof MeetingMessage) {
			msg.setMeetingUID(value(() -> ((MeetingMessage) item).getAssociatedAppointmentId().getUniqueId()));
			msg.setMessageType(item instanceof MeetingRequest ? 3 : item instanceof MeetingResponse ? 4 : item instanceof MeetingCancellation ? 5 : 0);
			if (item instanceof MeetingResponse) {
				msg.setMeetingResponseType(name(value(((MeetingMessage) item)::getResponseType)));
			} else if (item instanceof MeetingCancellation) {
				msg.setMeetingResponseType("Cancel");
			}
		}
		return msg;
	}

	/**
	 * Sets the fields given on exchangeTask; a reminder date also turns the reminder on, unless the
	 * flag is given too.
	 */
	private static void fillTask(Task task, ExchangeTask t) throws Exception {
		if (t.getSubject() != null) {
			task.setSubject(t.getSubject());
		}
		setBody(task, t.getMessage(), t.getHtmlMessage());
		if (t.getStatus() != null) {
			task.setStatus(taskStatus(t.getStatus()));
		}
		if (t.getPriority() != null) {
			task.setImportance(priority(t.getPriority()));
		}
		if (t.getPercentComplete() != null) {
			task.setPercentComplete(t.getPercentComplete().doubleValue());
		}
		if (t.getStartDate() != null) {
			task.setStartDate(t.getStartDate());
		}
		if (t.getDueDate() != null) {
			task.setDueDate(t.getDueDate());
		}
		if (t.getDateCompleted() != null) {
			task.setCompleteDate(t.getDateCompleted());
		}
		if (t.getReminderDate() != null) {
			task.setReminderDueBy(t.getReminderDate());
			task.setIsReminderSet(true);
		}
		if (t.getIsReminderSet() != null) {
			task.setIsReminderSet(t.getIsReminderSet());
		}
		if (t.getActualWork() != null) {
			task.setActualWork(t.getActualWork());
		}
		if (t.getTotalWork() != null) {
			task.setTotalWork(t.getTotalWork());
		}
		if (t.getBillingInfo() != null) {
			task.setBillingInformation(t.getBillingInfo());
		}
		if (t.getMileage() != null) {
			task.setMileage(t.getMileage());
		}
		if (t.getCompanies() != null) {
			task.setCompanies(list(t.getCompanies()));
		}
		if (t.getCategories() != null) {
			task.setCategories(list(t.getCategories()));
		}
	}

	private static ExchangeTask toTask(Task task) throws Exception {
		ExchangeTask t = new ExchangeTask();
		t.setId(task.getId().getUniqueId());
		t.setSubject(value(task::getSubject));
		setBody(task, t::setMessage, t::setHtmlMessage);
		TaskStatus status = value(task::getStatus);
		t.setStatus(status == null ? null : TASK_STATUS[status.ordinal()]);
		Importance importance = value(task::getImportance);
		t.setPriority(importance == null ? 1 : importance.ordinal());
		Double percent = value(task::getPercentComplete);
		if (percent != null) {
			t.setPercentComplete(percent.floatValue());
		}
		t.setStartDate(value(task::getStartDate));
		t.setDueDate(value(task::getDueDate));
		t.setDateCompleted(value(task::getCompleteDate));
		t.setReminderDate(value(task::getReminderDueBy));
		t.setIsReminderSet(value(task::getIsReminderSet));
		Integer work = value(task::getActualWork);
		if (work != null) {
			t.setActualWork(work);
		}
		work = value(task::getTotalWork);
		if (work != null) {
			t.setTotalWork(work);
		}
		t.setBillingInfo(value(task::getBillingInformation));
		t.setMileage(value(task::getMileage));
		t.setCompanies(commaList(value(task::getCompanies)));
		t.setCategories(commaList(value(task::getCategories)));
		t.setHasAttachment(value(task::getHasAttachments));
		t.setLastModified(value(task::getLastModifiedTime));
		return t;
	}

	private CFConversation toConversation(Conversation c) throws Exception {
		CFConversation cf = new CFConversation();
		cf.setConversation(c);
		cf.setConversationId(c.getId().getUniqueId());
		cf.setTopic(value(c::getTopic));
		for (String v : strings(value(c::getUniqueRecipients))) cf.addUniqueRecipient(v);
		for (String v : strings(value(c::getGlobalUniqueRecipients))) cf.addGlobalUniqueRecipient(v);
		for (String v : strings(value(c::getUniqueUnreadSenders))) cf.addUniqueUnreadSender(v);
		for (String v : strings(value(c::getGlobalUniqueUnreadSenders))) cf.addGlobalUniqueUnreadSender(v);
		for (String v : strings(value(c::getUniqueSenders))) cf.addUniqueSender(v);
		for (String v : strings(value(c::getGlobalUniqueSenders))) cf.addGlobalUniqueSender(v);
		for (String v : strings(value(c::getCategories))) cf.addCategory(v);
		for (String v : strings(value(c::getGlobalCategories))) cf.addGlobalCategory(v);
		for (String v : strings(value(c::getItemClasses))) cf.addItemClass(v);
		for (String v : strings(value(c::getGlobalItemClasses))) cf.addGlobalItemClass(v);
		for (ItemId id : ids(value(c::getItemIds))) cf.addItemId(id.getUniqueId());
		for (ItemId id : ids(value(c::getGlobalItemIds))) cf.addGlobalItemId(id.getUniqueId());
		cf.setLastDeliveryTime(value(c::getLastDeliveryTime));
		cf.setGlobalLastDeliveryTime(value(c::getGlobalLastDeliveryTime));
		cf.setFlagStatus(name(value(c::getFlagStatus)));
		cf.setGlobalFlagStatus(name(value(c::getGlobalFlagStatus)));
		cf.setHasAttachments(value(c::getHasAttachments));
		cf.setGlobalHasAttachments(value(c::getGlobalHasAttachments));
		cf.setMessageCount(orZero(value(c::getMessageCount)));
		cf.setGlobalMessageCount(orZero(value(c::getGlobalMessageCount)));
		cf.setUnreadCount(orZero(value(c::getUnreadCount)));
		cf.setGlobalUnreadCount(orZero(value(c::getGlobalUnreadCount)));
		cf.setSize(orZero(value(c::getSize)));
		cf.setGlobalSize(orZero(value(c::getGlobalSize)));
		cf.setImportance(name(value(c::getImportance)));
		cf.setGlobalImportance(name(value(c::getGlobalImportance)));
		return cf;
	}

	private static Iterable<String> strings(StringList list) {
		return list == null ? new ArrayList<String>() : list;
	}

	private static Iterable<ItemId> ids(microsoft.exchange.webservices.data.property.complex.ItemIdCollection ids) {
		return ids == null ? new ArrayList<ItemId>() : ids;
	}

	private static int orZero(Integer value) {
		return value == null ? 0 : value;
	}

	/**
	 * The conversation id with no last sync time, as the conversation actions take it; an empty id
	 * is refused before any request.
	 */
	private static List<HashMap<ConversationId, Date>> conversation(String conversationId) throws Exception {
		if (conversationId == null || conversationId.trim().length() == 0) {
			ExchangeExceptions.throwInvalidAttributeValueException("UID");
		}
		HashMap<ConversationId, Date> pair = new HashMap<>();
		pair.put(new ConversationId(conversationId), null);
		List<HashMap<ConversationId, Date>> pairs = new ArrayList<>();
		pairs.add(pair);
		return pairs;
	}

	/**
	 * Adds file attachments to an item, names and contents (byte arrays) paired by index; nothing
	 * when either array is null. They are sent when the item is saved or updated, or by
	 * item.getAttachments().save().
	 */
	private static void addAttachments(Item item, String[] names, Object[] contents) throws Exception {
		if (names != null && contents != null) {
			for (int i = 0; i < names.length; i++) {
				item.getAttachments().addFileAttachment(names[i], (byte[]) contents[i]);
			}
		}
	}

	/**
	 * The attachments of any item: name, type, size, attachment id (as CID) and whether it is an
	 * attached item; file contents are read only when returnContent is set.
	 */
	private ArrayList<ExchangeAttachment> getAttachments(String itemId, boolean returnContent) throws Exception {
		ArrayList<ExchangeAttachment> result = new ArrayList<>();
		for (Attachment a : Item.bind(service, new ItemId(itemId), new PropertySet(BasePropertySet.IdOnly, ItemSchema.Attachments)).getAttachments()) {
			ExchangeAttachment att = new ExchangeAttachment();
			att.setFileName(a.getName());
			att.setMimeType(a.getContentType());
			Integer size = value(a::getSize);
			if (size != null) {
				att.setFileSize(size);
			}
			att.setCID(a.getId());
			att.setMessage(a instanceof ItemAttachment);
			if (returnContent && a instanceof FileAttachment) {
				a.load();
				att.setFileContent(new java.io.ByteArrayInputStream(((FileAttachment) a).getContent()));
			}
			result.add(att);
		}
		return result;
	}

	/**
	 * Deletes the attachments with the given names, or all of them when names is null or empty.
	 */
	private void deleteAttachments(String itemId, String[] names) throws Exception {
		AttachmentCollection attachments = Item.bind(service, new ItemId(itemId), new PropertySet(BasePropertySet.IdOnly, ItemSchema.Attachments)).getAttachments();
		for (Attachment a : new ArrayList<>(attachments.getItems())) {
			if (names == null || names.length == 0 || Arrays.asList(names).contains(a.getName())) {
				attachments.remove(a);
			}
		}
		attachments.save();
	}

	/**
	 * Events by comma-separated uids, or else those of the calendar (the default one when no folder
	 * is given) that match the filter. Attendees and the organizer cannot be searched for on the
	 * server: those criteria are checked here on every match, and maxRows after them.
	 */
	public ArrayList getAppointments(AppointmentFilterInfo filter) {
		return call(() -> {
			boolean local = filter.getRequiredAttendees() != null || filter.getOptionalAttendees() != null
					|| filter.getResources() != null || filter.getOrganizer() != null || filter.getFromId() != null;
			ArrayList<ExchangeAppointment> result = new ArrayList<>();
			for (Item item : items(filter.getUids(), calendar(filter.getCalendarFolderId()), appointmentRestriction(filter),
					local ? -1 : filter.getMaxRows(), new PropertySet(BasePropertySet.FirstClassProperties))) {
				ExchangeAppointment apt = toAppointment((Appointment) item);
				if (matches(apt, filter) && (filter.getMaxRows() == -1 || result.size() < filter.getMaxRows())) {
					result.add(apt);
				}
			}
			return result;
		});
	}

	/**
	 * The single events and the occurrences of series between fromStartTime and toEndTime.
	 */
	public ArrayList getAppointmentOccurences(AppointmentFilterInfo filter) {
		return call(() -> {
			List<Item> items = new ArrayList<>(service.findAppointments(calendar(filter.getCalendarFolderId()),
					new CalendarView(filter.getFromStartTime(), filter.getToEndTime())).getItems());
			if (!items.isEmpty()) {
				check(service.loadPropertiesForItems(items, new PropertySet(BasePropertySet.FirstClassProperties)));
			}
			ArrayList<ExchangeAppointment> result = new ArrayList<>();
			for (Item item : items) {
				result.add(toAppointment((Appointment) item));
			}
			return result;
		});
	}

	public void createAppointment(ExchangeAppointment apt, boolean sendNotification) {
		createAppointment(apt, null, null, sendNotification);
	}

	/**
	 * With sendNotification the attendees get the invitation; the new id is set on apt.
	 */
	public void createAppointment(ExchangeAppointment apt, String[] attachedFileNames, Object[] attachedFileContents, boolean sendNotification) {
		call(() -> {
			Appointment appointment = new Appointment(service);
			fillAppointment(appointment, apt, true);
			addAttachments(appointment, attachedFileNames, attachedFileContents);
			appointment.save(calendar(apt.getCalendarFolderId()), sendNotification ? SendInvitationsMode.SendToAllAndSaveCopy : SendInvitationsMode.SendToNone);
			apt.setId(appointment.getId().getUniqueId());
			return null;
		});
	}

	/**
	 * With sendCommunications the attendees of a meeting get its cancellation. The time zone is
	 * not needed.
	 */
	public void deleteAppointments(String[] uids, boolean sendCommunications, String suppliedSelectedTimeZone) {
		call(() -> check(service.deleteItems(itemIds(Arrays.asList(uids)), DeleteMode.MoveToDeletedItems,
				sendCommunications ? SendCancellationsMode.SendToAllAndSaveCopy : SendCancellationsMode.SendToNone, null)));
	}

	/**
	 * Every uid (without uids, apt's own id) gets the fields set on apt, and apt keeps the last
	 * id. The fourth and fifth arguments are the names and contents of files to attach.
	 */
	public void modifyAppointments(AppointmentFilterInfo filterInfo, String[] uids, ExchangeAppointment apt, String[] attachedFileNames, Object[] attachedFileContents, boolean sendCommunications) {
		for (String uid : uids == null ? new String[] {apt.getId()} : uids) {
			apt.setId(uid);
			modifyAppointment(filterInfo, apt, attachedFileNames, attachedFileContents, sendCommunications);
		}
	}

	public void modifyAppointment(AppointmentFilterInfo filterInfo, ExchangeAppointment apt, boolean sendCommunications) {
		modifyAppointment(filterInfo, apt, null, null, sendCommunications);
	}

	/**
	 * Deletes one event without sending cancellations.
	 */
	public void deleteAppointment(String appointmentId) {
		deleteAppointments(new String[] {appointmentId}, false, null);
	}

	/**
	 * Changes the fields set on apt in the event apt.getId(), adds the files and, with
	 * sendCommunications, sends the update to the attendees.
	 */
	public void modifyAppointment(AppointmentFilterInfo filterInfo, ExchangeAppointment apt, String[] attachedFileNames, Object[] attachedFileContents, boolean sendCommunications) {
		call(() -> {
			Appointment appointment = Appointment.bind(service, new ItemId(apt.getId()));
			fillAppointment(appointment, apt, false);
			addAttachments(appointment, attachedFileNames, attachedFileContents);
			appointment.update(ConflictResolutionMode.AlwaysOverwrite, sendCommunications
					? SendInvitationsOrCancellationsMode.SendToAllAndSaveCopy : SendInvitationsOrCancellationsMode.SendToNone);
			return null;
		});
	}

	public ArrayList getAppointmentAttachments(String appointmentId, boolean returnContent) {
		return call(() -> getAttachments(appointmentId, returnContent));
	}

	public void deleteAppointmentAttachments(String appointmentId, String[] attachmentIds) {
		call(() -> {
			deleteAttachments(appointmentId, attachmentIds);
			return null;
		});
	}

	public ArrayList getContacts(ContactFilterInfo filter) {
		return call(() -> {
			ArrayList<ExchangeContact> result = new ArrayList<>();
			for (Item item : items(filter.getId(), new FolderId(WellKnownFolderName.Contacts), contactRestriction(filter), filter.getMaxRows(),
					new PropertySet(BasePropertySet.FirstClassProperties))) {
				result.add(toContact((Contact) item));
			}
			return result;
		});
	}

	public void createContact(ExchangeContact contact) {
		createContact(contact, null, null);
	}

	/**
	 * Every uid gets the fields set on contact.
	 */
	public void modifyContacts(String[] uids, ExchangeContact contact) {
		for (String uid : uids) {
			modifyContact(uid, contact, null, null);
		}
	}

	public void deleteContacts(String[] uids) {
		deleteMessages(uids);
	}

	/**
	 * response 2 accepts tentatively, 4 declines, anything else accepts. uid is a meeting request
	 * or the event itself; without sendResponse the reply is only saved.
	 */
	public void responseToMeetingRequest(String uid, int response, boolean sendResponse, String comment) {
		call(() -> {
			ICalendarActionProvider meeting = (ICalendarActionProvider) Item.bind(service, new ItemId(uid));
			CalendarResponseMessage<?> reply = response == 4 ? meeting.createDeclineMessage() : meeting.createAcceptMessage(response == 2);
			if (comment != null) {
				reply.setBody(new MessageBody(BodyType.Text, comment));
			}
			return sendResponse ? reply.calendarSendAndSaveCopy() : reply.calendarSave();
		});
	}

	public void addContactAttachments(String contactId, String[] attributes, Object[] attachmentFullPaths) {
		addMessageAttachments(contactId, attributes, attachmentFullPaths);
	}

	public ArrayList getContactAttachments(String contactId, boolean returnContent) {
		return call(() -> getAttachments(contactId, returnContent));
	}

	public void deleteContactAttachments(String contactId, String[] attachmentIds) {
		call(() -> {
			deleteAttachments(contactId, attachmentIds);
			return null;
		});
	}

	public void modifyContact(ExchangeContact contact, String[] attachedFileNames, Object[] attachedFileContents) {
		modifyContact(contact.getId(), contact, attachedFileNames, attachedFileContents);
	}

	/**
	 * Saves the contact in the Contacts folder and writes the new id back into contact.
	 */
	public void createContact(ExchangeContact contact, String[] attachedFileNames, Object[] attachedFileContents) {
		call(() -> {
			Contact created = new Contact(service);
			fillContact(created, contact);
			addAttachments(created, attachedFileNames, attachedFileContents);
			created.save(WellKnownFolderName.Contacts);
			contact.setId(created.getId().getUniqueId());
			return null;
		});
	}

	/**
	 * The room lists of the organization, as EmailAddress.
	 */
	public ArrayList getRoomList() {
		return call(() -> {
			ArrayList<EmailAddress> result = new ArrayList<>();
			for (var list : service.getRoomLists()) {
				result.add(toAddress(list));
			}
			return result;
		});
	}

	/**
	 * The rooms of the given room list, or of every room list when it has no address.
	 */
	public ArrayList getRooms(EmailAddress roomList) {
		return call(() -> {
			List<microsoft.exchange.webservices.data.property.complex.EmailAddress> lists = new ArrayList<>();
			if (roomList != null && roomList.getAddress() != null) {
				lists.add(new microsoft.exchange.webservices.data.property.complex.EmailAddress(roomList.getName(), roomList.getAddress()));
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
		});
	}

	/**
	 * Free/busy (also for a null type), suggested times or both for the mailboxes within the
	 * window, in 60-minute slots and for 60-minute meetings as in the Graph connection.
	 */
	public CFUserAvailability getUserAvailability(List<String> mailBoxNames, Date windowStartTime, Date windowEndTime, AvailabilityData type) {
		return call(() -> {
			List<AttendeeInfo> attendees = new ArrayList<>();
			for (String name : mailBoxNames) {
				attendees.add(new AttendeeInfo(name));
			}
			AvailabilityOptions options = new AvailabilityOptions();
			options.setRequestedFreeBusyView(FreeBusyViewType.DetailedMerged);
			options.setMergedFreeBusyInterval(60);
			options.setMeetingDuration(60);
			// The library sends the window's dates only (in UTC), so an end that is not a midnight
			// moves to the next one: the window covers every whole day the caller's window touches.
			Instant end = windowEndTime.toInstant(), endDay = end.truncatedTo(ChronoUnit.DAYS);
			TimeWindow window = new TimeWindow(windowStartTime, Date.from(end.equals(endDay) ? end : endDay.plus(1, ChronoUnit.DAYS)));
			GetUserAvailabilityResults results = service.getUserAvailability(attendees, window,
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
		});
	}

	// Helpers of the calendar, contact, room and availability methods.

	/** Sets a value with a setter that may throw, only when the value is not null. */
	private interface Setter<T> {
		void set(T value) throws Exception;
	}

	private static <T> void set(T value, Setter<T> setter) throws Exception {
		if (value != null) {
			setter.set(value);
		}
	}

	private static String name(Enum<?> constant) {
		return constant == null ? null : constant.name();
	}

	/** Graph's lower-case name of a constant */
	private static String lowerName(Enum<?> constant) {
		return constant == null ? null : constant.name().toLowerCase();
	}

	private FolderId calendar(String folder) throws Exception {
		return messageFolder(folder, null, WellKnownFolderName.Calendar);
	}

	private static void contains(SearchFilter.SearchFilterCollection filters, PropertyDefinitionBase property, String value) {
		if (value != null) {
			filters.add(new SearchFilter.ContainsSubstring(property, value));
		}
	}

	private static void equal(SearchFilter.SearchFilterCollection filters, PropertyDefinitionBase property, Object value) {
		if (value != null) {
			filters.add(new SearchFilter.IsEqualTo(property, value));
		}
	}

	/** "company-Confidential" stands for Confidential. */
	private static Sensitivity sensitivity(String value) {
		return constant(Sensitivity.class, "company-Confidential".equalsIgnoreCase(value) ? "Confidential" : value);
	}

	/**
	 * The criteria of the filter that the server can check; importance and sensitivity values it
	 * does not know select Normal, as in the Graph connection, and every category must be set.
	 */
	private static SearchFilter appointmentRestriction(AppointmentFilterInfo f) {
		SearchFilter.SearchFilterCollection and = new SearchFilter.SearchFilterCollection(LogicalOperator.And);
		range(and, AppointmentSchema.Start, f.getFromStartTime(), f.getToStartTime());
		range(and, AppointmentSchema.End, f.getFromEndTime(), f.getToEndTime());
		equal(and, ItemSchema.HasAttachments, f.getHasAttachment());
		equal(and, AppointmentSchema.IsAllDayEvent, f.getIsAllDay());
		equal(and, AppointmentSchema.Location, f.getLocation());
		contains(and, ItemSchema.Body, f.getMessage());
		contains(and, ItemSchema.Subject, f.getSubject());
		if (f.getImportance() != null) {
			Importance importance = constant(Importance.class, f.getImportance());
			equal(and, ItemSchema.Importance, importance == null ? Importance.Normal : importance);
		}
		if (f.getSensitivity() != null) {
			Sensitivity sensitivity = sensitivity(f.getSensitivity());
			equal(and, ItemSchema.Sensitivity, sensitivity == null ? Sensitivity.Normal : sensitivity);
		}
		// 1 selects series, any other value single events
		if (f.getRecurringSeries() != null) {
			and.add(f.getRecurringSeries() == 1 ? new SearchFilter.IsNotEqualTo(AppointmentSchema.AppointmentType, AppointmentType.Single)
					: new SearchFilter.IsEqualTo(AppointmentSchema.AppointmentType, AppointmentType.Single));
		}
		addresses(and, ItemSchema.Categories, f.getCategories(), LogicalOperator.And);
		return and.getCount() == 0 ? null : and;
	}

	/**
	 * Every address of an attendee criterion must be one of the event's attendees of that kind,
	 * and the organizer's name and address must be those asked for, all without case.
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

	/** The non-blank addresses replace the attendees; null leaves them as they are. */
	private static void attendees(AttendeeCollection attendees, String addresses) throws Exception {
		if (addresses != null) {
			attendees.clear();
			for (String address : ExchangeUtils.splitString(addresses)) {
				if (address.trim().length() > 0) {
					attendees.add(address.trim());
				}
			}
		}
	}

	// Graph's names of the appointment types, in the order of AppointmentType.
	private static final String[] APPOINTMENT_TYPES = {"singleInstance", "occurrence", "exception", "seriesMaster"};

	/**
	 * As the Graph connection reads an event: a meeting with the organizer's address as fromId and
	 * name as organizer, Graph's names for importance, sensitivity and type; recurring is set for
	 * every event of a series, recurringSeries for the series itself.
	 */
	private static ExchangeAppointment toAppointment(Appointment a) throws Exception {
		ExchangeMailMeeting apt = new ExchangeMailMeeting();
		apt.setId(a.getId().getUniqueId());
		apt.setMeetingUID(value(a::getICalUid));
		var organizer = value(a::getOrganizer);
		if (organizer != null) {
			apt.setFromId(organizer.getAddress());
			apt.setOrganizer(organizer.getName());
		}
		setBody(a, apt::setMessage, apt::setHtmlMessage);
		apt.setRequiredAttendees(commaList(value(a::getRequiredAttendees)));
		apt.setOptionalAttendees(commaList(value(a::getOptionalAttendees)));
		apt.setResources(commaList(value(a::getResources)));
		apt.setSubject(value(a::getSubject));
		apt.setLocation(value(a::getLocation));
		apt.setStartTime(value(a::getStart));
		apt.setEndTime(value(a::getEnd));
		apt.setImportance(lowerName(value(a::getImportance)));
		Sensitivity sensitivity = value(a::getSensitivity);
		apt.setSensitivity(sensitivity == Sensitivity.Confidential ? "company-Confidential" : lowerName(sensitivity));
		apt.setBusyStatus(name(value(a::getLegacyFreeBusyStatus)));
		apt.setHasAttachment(value(a::getHasAttachments));
		AppointmentType type = value(a::getAppointmentType);
		apt.setRecurring(type != null && type != AppointmentType.Single);
		apt.setRecurringSeries(type == AppointmentType.RecurringMaster);
		apt.setAppointmentType(type == null ? null : APPOINTMENT_TYPES[type.ordinal()]);
		apt.setAllDay(value(a::getIsAllDayEvent));
		apt.setLastModified(value(a::getLastModifiedTime));
		MeetingResponseType response = value(a::getMyResponseType);
		apt.setIsOrganizer(response == null ? null : response == MeetingResponseType.Organizer);
		if (Boolean.TRUE.equals(value(a::getIsReminderSet))) {
			apt.setReminderPeriod(value(a::getReminderMinutesBeforeStart));
		}
		apt.setCategories(commaList(value(a::getCategories)));
		return apt;
	}

	/**
	 * Sets the fields given on apt; a field left null stays as it is. A reminder period also turns
	 * the reminder on.
	 */
	private void fillAppointment(Appointment a, ExchangeAppointment apt, boolean isNew) throws Exception {
		times(a, apt, isNew);
		if (apt.getRecurrenceInfo() != null) {
			a.setRecurrence(recurrence(apt.getRecurrenceInfo(), a.getStart()));
		}
		set(apt.getLocation(), a::setLocation);
		set(constant(LegacyFreeBusyStatus.class, apt.getBusyStatus()), a::setLegacyFreeBusyStatus);
		attendees(a.getRequiredAttendees(), apt.getRequiredAttendees());
		attendees(a.getOptionalAttendees(), apt.getOptionalAttendees());
		attendees(a.getResources(), apt.getResources());
		set(sensitivity(apt.getSensitivity()), a::setSensitivity);
		set(constant(Importance.class, apt.getImportance()), a::setImportance);
		if (apt.getReminderPeriod() != null) {
			a.setIsReminderSet(true);
			a.setReminderMinutesBeforeStart(apt.getReminderPeriod());
		}
		set(apt.getSubject(), a::setSubject);
		setBody(a, apt.getMessage(), apt.getHtmlMessage());
		set(apt.getCategories(), categories -> a.setCategories(list(categories)));
	}

	/**
	 * As the Graph connection does: with no end time the end is the start plus the duration in
	 * minutes; an all-day event runs from the UTC midnight of its start to the UTC midnight after
	 * its end (or start). A changed event keeps the times apt does not give.
	 */
	private void times(Appointment a, ExchangeAppointment apt, boolean isNew) throws Exception {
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
	 * The EWS pattern and range of info for a series starting at start. Every weekday is a weekly
	 * pattern on Monday to Friday; a monthly or yearly pattern without a week falls on the day (and
	 * month) of the start in the JVM's zone, the zone the library writes the range's start date in.
	 */
	private static Recurrence recurrence(RecurrenceInfo info, Date start) throws Exception {
		ZonedDateTime first = start.toInstant().atZone(ZoneId.systemDefault());
		DayOfTheWeek[] days = days(info.getRecurrenceWeekDays(), first);
		String week = info.getRecurrenceWeek();
		DayOfTheWeekIndex index = constant(DayOfTheWeekIndex.class, week);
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
		for (String code : codes == null ? new String[0] : ExchangeUtils.splitString(codes)) {
			int at = "SUMOTUWETHFRSA".indexOf(code.trim());
			if (code.trim().length() == 2 && at % 2 == 0) {
				days.add(DayOfTheWeek.values()[at / 2]);
			}
		}
		if (days.isEmpty()) {
			days.add(DayOfTheWeek.values()[first.getDayOfWeek().getValue() % 7]);
		}
		return days.toArray(new DayOfTheWeek[0]);
	}

	private static final String[] ADDRESS_PARTS = {"Street", "City", "State", "CountryOrRegion", "PostalCode"};

	private static String[] parts(ContactAddress a) {
		return new String[] {a.getStreet(), a.getCity(), a.getState(), a.getCountry(), a.getPostalCode()};
	}

	/**
	 * Texts, phones and address parts match as case-insensitive substrings, e-mail addresses
	 * exactly, and every category must be set.
	 */
	private static SearchFilter contactRestriction(ContactFilterInfo f) {
		SearchFilter.SearchFilterCollection and = new SearchFilter.SearchFilterCollection(LogicalOperator.And);
		contains(and, ContactSchema.GivenName, f.getFirstName());
		contains(and, ContactSchema.MiddleName, f.getMiddleName());
		contains(and, ContactSchema.Surname, f.getLastName());
		contains(and, ContactSchema.FileAs, f.getDislpayName());
		contains(and, ContactSchema.JobTitle, f.getJobTitle());
		contains(and, ContactSchema.CompanyName, f.getCompany());
		contains(and, ContactSchema.BusinessHomePage, f.getBusinessHomePage());
		contains(and, ItemSchema.Body, f.getDescription());
		equal(and, ContactSchema.EmailAddress1, f.getEMail1());
		equal(and, ContactSchema.EmailAddress2, f.getEMail2());
		equal(and, ContactSchema.EmailAddress3, f.getEMail3());
		contains(and, ContactSchema.BusinessPhone, f.getBusinessPhone());
		contains(and, ContactSchema.HomePhone, f.getHomePhone());
		contains(and, ContactSchema.MobilePhone, f.getMobilePhone());
		contains(and, ContactSchema.OtherTelephone, f.getOtherPhone());
		contains(and, ContactSchema.BusinessFax, f.getBusinessFax());
		contains(and, ContactSchema.Pager, f.getPager());
		ContactAddress[] addresses = {f.getBusinessAddress(), f.getHomeAddress(), f.getOtherAddress()};
		for (int i = 0; i < addresses.length; i++) {
			for (int p = 0; addresses[i] != null && p < ADDRESS_PARTS.length; p++) {
				contains(and, new IndexedPropertyDefinition("contacts:PhysicalAddress:" + ADDRESS_PARTS[p], PhysicalAddressKey.values()[i].name()), parts(addresses[i])[p]);
			}
		}
		if (f.getMailingAdressType() != null) {
			equal(and, ContactSchema.PostalAddressIndex, PhysicalAddressIndex.values()[f.getMailingAdressType()]);
		}
		ContactOtherDetails details = f.getDetails();
		if (details != null) {
			contains(and, ContactSchema.AssistantName, details.getAssistant());
			contains(and, ContactSchema.Manager, details.getManager());
			contains(and, ContactSchema.Department, details.getDepartment());
			contains(and, ContactSchema.OfficeLocation, details.getOffice());
			contains(and, ContactSchema.SpouseName, details.getPartner());
			contains(and, ContactSchema.Profession, details.getProfession());
			contains(and, ContactSchema.NickName, details.getNickname());
		}
		range(and, ItemSchema.LastModifiedTime, f.getFromLastModifiedDate(), f.getToLastModifiedDate());
		addresses(and, ItemSchema.Categories, f.getCategories(), LogicalOperator.And);
		return and.getCount() == 0 ? null : and;
	}

	private void modifyContact(String uid, ExchangeContact contact, String[] attachedFileNames, Object[] attachedFileContents) {
		call(() -> {
			Contact changed = Contact.bind(service, new ItemId(uid));
			fillContact(changed, contact);
			addAttachments(changed, attachedFileNames, attachedFileContents);
			changed.update(ConflictResolutionMode.AlwaysOverwrite);
			return null;
		});
	}

	/**
	 * Sets the fields given on x; a field left null stays as it is. The display name is also the
	 * file-as name and the name of the e-mail addresses, the description (else the message) the
	 * notes, and the mailing address type the index of Business (1), Home (2) or Other (3).
	 */
	private static void fillContact(Contact c, ExchangeContact x) throws Exception {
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
				c.getEmailAddresses().setEmailAddress(EmailAddressKey.values()[i],
						new microsoft.exchange.webservices.data.property.complex.EmailAddress(x.getDislpayName(), emails[i]));
			}
		}
		PhoneNumberKey[] keys = {PhoneNumberKey.BusinessPhone, PhoneNumberKey.HomePhone, PhoneNumberKey.MobilePhone,
				PhoneNumberKey.OtherTelephone, PhoneNumberKey.BusinessFax, PhoneNumberKey.Pager};
		String[] phones = {x.getBusinessPhone(), x.getHomePhone(), x.getMobilePhone(), x.getOtherPhone(), x.getBusinessFax(), x.getPager()};
		for (int i = 0; i < keys.length; i++) {
			if (phones[i] != null) {
				c.getPhoneNumbers().setPhoneNumber(keys[i], phones[i]);
			}
		}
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
		setBody(c, x.getDescription() != null ? x.getDescription() : x.getMessage(), null);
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
		set(x.getCategories(), categories -> c.setCategories(list(categories)));
	}

	/**
	 * As the Graph connection reads a contact: the file-as name (else the display name) as display
	 * name, the office as location and the notes as both description and message.
	 */
	private static ExchangeContact toContact(Contact c) throws Exception {
		ExchangeContact x = new ExchangeContact();
		x.setId(c.getId().getUniqueId());
		x.setFirstName(value(c::getGivenName));
		x.setMiddleName(value(c::getMiddleName));
		x.setLastName(value(c::getSurname));
		String fileAs = value(c::getFileAs);
		x.setDislpayName(fileAs != null ? fileAs : value(c::getDisplayName));
		x.setLocation(value(c::getOfficeLocation));
		x.setJobTitle(value(c::getJobTitle));
		x.setCompany(value(c::getCompanyName));
		x.setBusinessHomePage(value(c::getBusinessHomePage));
		x.setLastModified(value(c::getLastModifiedTime));
		x.setEMail1(value(() -> c.getEmailAddresses().getEmailAddress(EmailAddressKey.EmailAddress1).getAddress()));
		x.setEMail2(value(() -> c.getEmailAddresses().getEmailAddress(EmailAddressKey.EmailAddress2).getAddress()));
		x.setEMail3(value(() -> c.getEmailAddresses().getEmailAddress(EmailAddressKey.EmailAddress3).getAddress()));
		x.setBusinessPhone(value(() -> c.getPhoneNumbers().getPhoneNumber(PhoneNumberKey.BusinessPhone)));
		x.setHomePhone(value(() -> c.getPhoneNumbers().getPhoneNumber(PhoneNumberKey.HomePhone)));
		x.setMobilePhone(value(() -> c.getPhoneNumbers().getPhoneNumber(PhoneNumberKey.MobilePhone)));
		x.setOtherPhone(value(() -> c.getPhoneNumbers().getPhoneNumber(PhoneNumberKey.OtherTelephone)));
		x.setBusinessFax(value(() -> c.getPhoneNumbers().getPhoneNumber(PhoneNumberKey.BusinessFax)));
		x.setPager(value(() -> c.getPhoneNumbers().getPhoneNumber(PhoneNumberKey.Pager)));
		x.setBusinessAddress(value(() -> toAddress(c.getPhysicalAddresses().getPhysicalAddress(PhysicalAddressKey.Business))));
		x.setHomeAddress(value(() -> toAddress(c.getPhysicalAddresses().getPhysicalAddress(PhysicalAddressKey.Home))));
		x.setOtherAddress(value(() -> toAddress(c.getPhysicalAddresses().getPhysicalAddress(PhysicalAddressKey.Other))));
		PhysicalAddressIndex mailing = value(c::getPostalAddressIndex);
		if (mailing != null) {
			x.setMailingAdressType(mailing.ordinal());
		}
		x.setCategories(commaList(value(c::getCategories)));
		x.setHasAttachment(value(c::getHasAttachments));
		setBody(c, x::setDescription, x::setDescription);
		x.setMessage(x.getDescription());
		ContactOtherDetails details = new ContactOtherDetails();
		details.setManager(value(c::getManager));
		details.setAssistant(value(c::getAssistantName));
		details.setDepartment(value(c::getDepartment));
		details.setProfession(value(c::getProfession));
		details.setNickname(value(c::getNickName));
		details.setOffice(value(c::getOfficeLocation));
		details.setPartner(value(c::getSpouseName));
		x.setDetails(details);
		return x;
	}

	// throws on a missing entry, which value() reads as null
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
	 * Working hours in seconds since midnight. The availability view is the merged free/busy
	 * status of each slot, or when the server sent none the status of each event in turn, as in
	 * the Graph connection.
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
		boolean merged = !attendee.getMergedFreeBusyStatus().isEmpty();
		attendee.getMergedFreeBusyStatus().forEach(status -> availability.addFreeBusyStatus(status.name()));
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
			if (!merged) {
				availability.addFreeBusyStatus(calendarEvent.getFreeBusyStatus());
			}
		}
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
}
