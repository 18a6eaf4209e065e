package coldfusion.exchange.webservice;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.DeleteType;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeContact;
import coldfusion.exchange.ExchangeFolder;
import coldfusion.exchange.ExchangeFolderExtendedInfo;
import coldfusion.exchange.ExchangeLoginInfo;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.FolderFilterInfo;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.exchange.TaskFilterInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;

/**
 * Connection to an Exchange server through Exchange Web Services. A null version leaves the choice
 * of request version to the connection (the factory passes null for 2013 and later).
 */
public class EWSConnection extends ExchangeConnection {

	private final ExchangeVersion exchangeVersion;
	private boolean isOpen = false;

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

	public ArrayList getAppointments(AppointmentFilterInfo appointmentFilterInfo) { throw new UnsupportedOperationException(); }
	public ArrayList getAppointmentOccurences(AppointmentFilterInfo appointmentFilterInfo) { throw new UnsupportedOperationException(); }
	public void createAppointment(ExchangeAppointment eAppointment, boolean sendNotification) { throw new UnsupportedOperationException(); }
	public void deleteAppointments(String[] messageIds, boolean sendCommunications, String suppliedSelectedTimeZone) { throw new UnsupportedOperationException(); }
	public void modifyAppointments(AppointmentFilterInfo filterInfo, String[] attributes, ExchangeAppointment appointment, String[] messageIds, Object[] oldAttendees, boolean sendCommunications) { throw new UnsupportedOperationException(); }
	public void modifyAppointment(AppointmentFilterInfo filterInfo, ExchangeAppointment appointment, boolean sendCommunications) { throw new UnsupportedOperationException(); }
	public void deleteAppointment(String appointmentId) { throw new UnsupportedOperationException(); }
	public void createAppointment(ExchangeAppointment eAppointment, String[] attributes, Object[] attachments, boolean sendNotification) { throw new UnsupportedOperationException(); }
	public void modifyAppointment(AppointmentFilterInfo filterInfo, ExchangeAppointment appointment, String[] attributes, Object[] attatchments, boolean sendCommunications) { throw new UnsupportedOperationException(); }
	public ArrayList getAppointmentAttachments(String appointmentId, boolean returnContent) { throw new UnsupportedOperationException(); }
	public void deleteAppointmentAttachments(String appointmentId, String[] attachmentIds) { throw new UnsupportedOperationException(); }
	public ArrayList getContacts(ContactFilterInfo filterInfo) { throw new UnsupportedOperationException(); }
	public void createContact(ExchangeContact contact) { throw new UnsupportedOperationException(); }
	public void modifyContacts(String[] messageIds, ExchangeContact contact) { throw new UnsupportedOperationException(); }
	public void deleteContacts(String[] messageIds) { throw new UnsupportedOperationException(); }
	public void responseToMeetingRequest(String messageId, int response, boolean sendResponse, String comment) { throw new UnsupportedOperationException(); }
	public void addContactAttachments(String contactId, String[] attributes, Object[] attachmentFullPaths) { throw new UnsupportedOperationException(); }
	public ArrayList getContactAttachments(String contactId, boolean returnContent) { throw new UnsupportedOperationException(); }
	public void deleteContactAttachments(String contactId, String[] attachmentIds) { throw new UnsupportedOperationException(); }
	public void modifyContact(ExchangeContact contact, String[] attributes, Object[] attachmentFullPaths) { throw new UnsupportedOperationException(); }
	public void createContact(ExchangeContact contact, String[] attributes, Object[] attachmentFullPaths) { throw new UnsupportedOperationException(); }
	public ArrayList getRoomList() { throw new UnsupportedOperationException(); }
	public ArrayList getRooms(EmailAddress roomsEmailAddress) { throw new UnsupportedOperationException(); }
	public CFUserAvailability getUserAvailability(List<String> mailBoxNames, Date windowStartTime, Date windowEndTime, AvailabilityData mergedFreeBusyStatus) { throw new UnsupportedOperationException(); }
}
