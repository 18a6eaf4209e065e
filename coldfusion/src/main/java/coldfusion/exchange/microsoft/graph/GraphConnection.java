/*
 * Carries out the generic ExchangeConnection operations against Microsoft Graph. login builds a
 * GraphServiceClient from the access token, refresh token and host held in a GraphLoginInfo. The
 * contact, calendar, task, mail, folder and conversation operations hand that client to
 * ContactManager, CalendarManager, TaskManager or MailManager through their getInstance methods
 * and return the manager's result unchanged. The client reference is the state all these
 * operations share, so login has to run first, and closeConnection or logoff puts the object back
 * in the not-open state. Most operations wrap a failure in a GraphException that keeps the
 * original as its cause and takes its message from RB under a GraphConnection key.
 */
package coldfusion.exchange.microsoft.graph;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ContactFilterInfo;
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
import coldfusion.exchange.FolderFilterInfo;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.exchange.TaskFilterInfo;
import coldfusion.exchange.webservice.AvailabilityData;
import coldfusion.exchange.webservice.CFConversationFilter;
import coldfusion.exchange.webservice.CFUserAvailability;
import coldfusion.exchange.webservice.EmailAddress;
import coldfusion.util.RB;

import com.microsoft.graph.core.requests.BaseGraphRequestAdapter;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class GraphConnection extends ExchangeConnection {
    /**
     * Null until login assigns it and null again after closeConnection. Every delegating method
     * reads this field at call time, so an operation called before login or after close passes a
     * null client to the manager's getInstance.
     */
    private GraphServiceClient graphServiceClient;
    /**
     * Reported by isOpen(). It becomes true only after the client has been constructed, so a login
     * that throws part way leaves it false.
     */
    private boolean isOpen = false;

    public GraphConnection(ExchangeLoginInfo loginInfo) {
        super(loginInfo);
    }

    @Override
    public void closeConnection() {
        // Dropping the reference is the whole close step, because this class keeps no other
        // connection resource. The next login builds a fresh client.
        graphServiceClient = null;
        isOpen = false;
    }

    @Override
    public void login() throws Throwable {
        // The login info must be a GraphLoginInfo, because both tokens are read through that cast.
        // Any other ExchangeLoginInfo type makes the cast throw ClassCastException before a client
        // exists. The exchange host from the base login info is handed to the request adapter
        // together with the token provider.
        this.graphServiceClient = new GraphServiceClient(new BaseGraphRequestAdapter(
                new TokenAuthenticationProvider(((GraphLoginInfo) this.getLoginInfo()).getAccessToken(),
                        ((GraphLoginInfo) this.getLoginInfo()).getRefreshToken()), this.getLoginInfo().getExchangeHost()));
        // Set after the client assignment succeeds, so isOpen() never reports true while
        // graphServiceClient is still null from a failed login.
        this.isOpen = true;
    }

    @Override
    public void logoff() {
        // Logging off and closing are the same operation here. After either one, isOpen() is false
        // and a new login is required before further calls.
        closeConnection();
    }

    @Override
    public void createContact(ExchangeContact contact) {
        // Forwards to the attachment overload with null names and null contents, so it shares that
        // overload's error handling.
        this.createContact(contact, null, null);
    }

    @Override
    public void createContact(ExchangeContact ct, String[] attachedFileNames, Object[] attachedFileContents) {
        try {
            // Any Exception from the manager, including a NullPointerException, comes back as a
            // GraphException with the creating-contact message and the original as cause.
            ContactManager.getInstance(this.graphServiceClient).create(ct, attachedFileNames, attachedFileContents);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorCreatingContact"), ex);
        }
    }

    @Override
    public ArrayList<ExchangeContact> getContacts(ContactFilterInfo filter) throws Throwable {
        try{
            // The filter is passed through untouched, and the list the manager builds is returned
            // to the caller as is.
            return ContactManager.getInstance(this.graphServiceClient).get(filter);
        }catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingContacts"), ex);
        }

    }

    @Override
    public void modifyContacts(String[] uids, ExchangeContact contact) throws Throwable {
        try {
            // The uids are modified one at a time with the same contact data and null attachments.
            // If the third of five uids fails, the first two are already changed, the last two are
            // never attempted, and a single GraphException reports the failure. A null uids array
            // fails at the loop and is wrapped in the same way.
            for (String uid : uids) {
                ContactManager.getInstance(this.graphServiceClient).modify(uid, contact, null, null);
            }
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorModifyingContact"), ex);
        }
    }

    @Override
    public void deleteContacts(String[] uids) throws Throwable {
        try {
            // The whole uid array goes to the manager in one call, so how it handles an empty
            // array or a partial failure is up to ContactManager.
            ContactManager.getInstance(this.graphServiceClient).delete(uids);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorDeletingContacts"), ex);
        }
    }

    @Override
    public void addContactAttachments(String uid, String[] fileNames, Object[] inStreams) throws Throwable {

    }

    @Override
    public ArrayList<ExchangeAttachment> getContactAttachments(String uid, boolean getContent) throws Throwable {
        try{
            // Returns the manager's attachment list for the uid as is. This is the same lookup
            // that deleteContactAttachments uses to find the photo's file name.
            return ContactManager.getInstance(this.graphServiceClient).getAttachments(uid);
        }catch (Exception e) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingAttachmentsFromContact"), e);
        }
    }

    @Override
    public void deleteContactAttachments(String uid, String[] fileNames) throws Throwable {
        try {
            // A contact's one attachment is its photo: named files delete it only when its name is
            // among them.
            if (fileNames == null || Arrays.asList(fileNames).contains(ContactManager.getInstance(this.graphServiceClient).getAttachments(uid).get(0).getFileName()))
                ContactManager.getInstance(this.graphServiceClient).deleteAttachments(uid);
        } catch (Exception e) {
            // When fileNames is null, the short-circuit skips the attachment lookup entirely.
            // Otherwise a failure in the lookup, in indexing its first entry, or in the delete all
            // surface under this one message.
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorDeletingAttachmentsFromContact"), e);
        }
    }

    @Override
    public void modifyContact(ExchangeContact ct, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
        try {
            // The target id is taken from ct itself, so the contact must carry its id. The
            // attachment arrays are forwarded unchanged.
            ContactManager.getInstance(this.graphServiceClient).modify(ct.getId(), ct, attachedFileNames, attachedFileContents);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorModifyingContact"), ex);
        }
    }

    @Override
    public void responseToMeetingRequest(String uid, int responseCode, boolean sendResponse, String responseMessage) throws Throwable {
        try {
            // The response code, the send flag and the message are passed through without being
            // checked, so the CalendarManager decides which codes are valid.
            CalendarManager.getInstance(this.graphServiceClient).respond(uid, responseCode, sendResponse, responseMessage);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorRespondingToRequest"), ex);
        }
    }

    @Override
    public ArrayList<ExchangeAppointment> getAppointments(AppointmentFilterInfo filter) throws Throwable {
        try {
            // Returns the appointments that CalendarManager matches for the filter.
            // getAppointmentOccurences below uses the same error key, so callers cannot tell from
            // the message which of the two failed.
            return CalendarManager.getInstance(this.graphServiceClient).get(filter);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingAppointments"), ex);
        }
    }

    @Override
    public ArrayList<ExchangeAppointment> getAppointmentOccurences(AppointmentFilterInfo filter) throws Throwable {
        try {
            // Same filter type as getAppointments, but routed to the manager's occurrence query.
            return CalendarManager.getInstance(this.graphServiceClient).getOccurrences(filter);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingAppointments"), ex);
        }
    }

    @Override
    public void createAppointment(ExchangeAppointment apt, boolean sendNotification) throws Throwable {
        // Forwards with null attachment arrays and keeps the notification flag, so creation shares
        // the wrapped-error path of the fuller overload.
        this.createAppointment(apt, null, null, sendNotification);
    }

    @Override
    public void deleteAppointments(String[] uids, boolean notify, String message) throws Throwable {
        try {
            // Only RuntimeException is wrapped here. A checked exception from the manager reaches
            // the caller unwrapped, which the Throwable clause permits.
            CalendarManager.getInstance(this.graphServiceClient).delete(uids, notify, message);
        } catch (RuntimeException e) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorDeletingAppointments"), e);
        }
    }

    @Override
    public void modifyAppointments(AppointmentFilterInfo filterInfo, String[] uids, ExchangeAppointment apt, String[] attachedFileNames, Object[] attachedFileContents, boolean sendNotification) throws Throwable {
        try {
            // Without uids, the appointment's own id selects the event to change.
            for (String uid : uids == null ? new String[] {apt.getId()} : uids) {
                CalendarManager.getInstance(this.graphServiceClient).modify(uid, apt,
                        attachedFileNames, attachedFileContents);
            }
        } catch (Exception e) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorModifyingAppointment"), e);
        }
    }

    @Override
    public void modifyAppointment(AppointmentFilterInfo filterInfo, ExchangeAppointment apt, boolean sendNotification) throws Throwable {

    }

    @Override
    public void deleteAppointment(String href) throws Throwable {

    }

    @Override
    public void createAppointment(ExchangeAppointment apt, String[] attachedFileNames, Object[] attachedFileContents, boolean sendNotification) throws Throwable {
        try {
            // As with deleteAppointments, only runtime failures are turned into GraphException.
            // The attachment arrays are forwarded unchanged to CalendarManager.create.
            CalendarManager.getInstance(this.graphServiceClient).create(apt, attachedFileNames, attachedFileContents);
        } catch (RuntimeException e) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorCreatingAppointments"), e);
        }
    }

    @Override
    public void modifyAppointment(AppointmentFilterInfo filterInfo, ExchangeAppointment apt, String[] attachedFileNames, Object[] attachedFileContents, boolean sendNotification) throws Throwable {
        try {
            // Unlike modifyAppointments, only the appointment's own id is used, so apt.getId()
            // must name an existing event.
            CalendarManager.getInstance(this.graphServiceClient).modify(apt.getId(), apt, attachedFileNames, attachedFileContents);
        } catch (Exception e) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorModifyingAppointment"), e);
        }
    }

    @Override
    public ArrayList<ExchangeAttachment> getAppointmentAttachments(String uid, boolean getContent) throws Throwable {
        try {
            // This is the one attachment getter that forwards the getContent flag, leaving the
            // manager to decide whether attachment bodies are fetched.
            return CalendarManager.getInstance(this.graphServiceClient).getAttachments(uid, getContent);
        } catch (Exception e) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingAttachmentsFromAppointment"), e);
        }
    }

    @Override
    public void deleteAppointmentAttachments(String uid, String[] fileNames) throws Throwable {
        try {
            // The file names go to the manager unchanged, so CalendarManager decides what a null
            // or empty name list means.
            CalendarManager.getInstance(this.graphServiceClient).deleteAttachments(uid, fileNames);
        } catch (Exception e) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorDeletingAttachmentsFromAppointment"), e);
        }
    }


    @Override
    public ArrayList<ExchangeTask> getTasks(TaskFilterInfo filter) throws Throwable {
        try {
            // The filter is passed through, and the manager's task list is returned as is.
            return TaskManager.getInstance(this.graphServiceClient).get(filter);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingTasks"), ex);
        }
    }
    @Override
    public void modifyTask(ExchangeTask task) throws Throwable {
        // Forwards with null attachment arrays, so the task's fields are updated without adding
        // files.
        this.modifyTask(task, null, null);
    }

    @Override
    public void modifyTask(ExchangeTask task, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
        try {
            // The task is passed whole, so its identity comes from the task object rather than
            // from a separate uid.
            TaskManager.getInstance(this.graphServiceClient).modify(task, attachedFileNames, attachedFileContents);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorModifyingTask"), ex);
        }
    }

    @Override
    public void createTask(ExchangeTask task) throws Throwable {
        // Forwards with null attachment arrays to the overload that wraps failures.
        this.createTask(task, null, null);
    }

    @Override
    public void createTask(ExchangeTask task, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
        try {
            TaskManager.getInstance(this.graphServiceClient).create(task, attachedFileNames, attachedFileContents);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorCreatingTask"), ex);
        }
    }

    @Override
    public void deleteTasks(String[] uids) throws Throwable {
        try{
            // All uids go to the manager in one call, with the same wrapping as the other task
            // operations.
            TaskManager.getInstance(this.graphServiceClient).delete(uids);
        }catch (Exception ex){
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorDeletingTasks"), ex);
        }
    }

    @Override
    public void addTaskAttachments(String href, String[] fileNames, Object[] inStreams) throws Throwable {

    }

    @Override
    public ArrayList<ExchangeAttachment> getTaskAttachments(String uid, boolean getContent) throws Throwable {
        try {
            // Returns the manager's list for the uid. The getContent argument is not passed to
            // TaskManager.
            return TaskManager.getInstance(this.graphServiceClient).getAttachments(uid);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingAttachmentsFromTask"), ex);
        }
    }
    @Override
    public void deleteTaskAttachments(String uid, String[] fileNames) throws Throwable {
        try {
            // Names and uid are forwarded unchanged, so selection of which files to remove happens
            // in TaskManager.
            TaskManager.getInstance(this.graphServiceClient).deleteAttachments(uid,fileNames);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorDeletingAttachmentsFromTask"), ex);
        }
    }

    @Override
    public ArrayList<ExchangeMessage> getMessages(MessageFilterInfo filter) throws Throwable {
        try {
            // The filter goes to MailManager.getMessage, and its list of ExchangeMessage is
            // returned as is.
            return MailManager.getInstance(this.graphServiceClient).getMessage(filter);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingMessages"), ex);
        }
    }

    @Override
    public void createMessage(ExchangeMessage msg, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
    }

    @Override
    public void modifyMessage(ExchangeMessage msg) throws Throwable {
        // Forwards with null attachment arrays, so only the message's own fields are sent to the
        // manager.
        this.modifyMessage(msg, null, null);
    }

    @Override
    public void modifyMessage(ExchangeMessage msg, String[] attachedFileNames, Object[] attachedFileContents) throws Throwable {
        try {
            // The message object carries its own identity, and attachments are forwarded
            // unchanged.
            MailManager.getInstance(this.graphServiceClient).modifyMessage(msg, attachedFileNames, attachedFileContents);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorModifyingMessage"), ex);
        }
    }

    @Override
    public void deleteMessages(String[] uids) throws Throwable {

    }

    @Override
    public void deleteMessages(String[] uids, String messageFolder) throws Throwable {
        try {
            // The folder string scopes the uids for the manager, and the whole uid array is
            // handled in one call.
            MailManager.getInstance(this.graphServiceClient).deleteMessages(uids, messageFolder);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorDeletingMessages"), ex);
        }
    }

    @Override
    public void addMessageAttachments(String href, String[] fileNames, Object[] inStreams) throws Throwable {

    }

    @Override
    public ArrayList<ExchangeAttachment> getMessageAttachments(String uid, boolean getContent) throws Throwable {
        // Passes a null folder, which leaves it to MailManager to decide where the uid is looked
        // up.
        return this.getMessageAttachments(uid, getContent, null);
    }
    @Override
    public ArrayList<ExchangeAttachment> getMessageAttachments(String uid, boolean getContent, String messageFolder) throws Throwable {
        try {
            return MailManager.getInstance(this.graphServiceClient).getMessageAttachments(uid, getContent, messageFolder);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingAttachmentsFromMessage"), ex);
        }
    }

    @Override
    public void deleteMessageAttachments(String uid, String[] fileNames) throws Throwable {
        // Passes a null folder to the three-argument overload, in the same way as
        // getMessageAttachments.
        this.deleteMessageAttachments(uid, fileNames, null);
    }
    @Override
    public void deleteMessageAttachments(String uid, String[] fileNames, String messageFolder) throws Throwable {
        try {
            MailManager.getInstance(this.graphServiceClient).deleteMessageAttachments(uid, fileNames, messageFolder);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorDeletingMessages"), ex);
        }
    }

    @Override
    public ArrayList<ExchangeMailMeeting> getMessageMeetingInfo(String meetingUID, String mailUID) throws Throwable {
        try {
            // Both the meeting uid and the mail uid are forwarded, and the manager's list of
            // meeting details is returned as is.
            return MailManager.getInstance(this.graphServiceClient).getMessageMeetingInfo(meetingUID, mailUID);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingMeetingInfo"), ex);
        }
    }

    @Override
    public void moveMessages(MessageFilterInfo filter, String destinationFolder) throws Throwable {
        try{
            // The null check runs before any MailManager lookup, so a missing destination never
            // reaches the manager. The GraphException it throws still passes through the catch
            // below.
            if(destinationFolder==null){
                throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.InvalidDestinationFolder"));
            }
            MailManager.getInstance(this.graphServiceClient).moveMessages(filter, destinationFolder);
        }catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorMovingMessages"), ex);
        }
    }

    @Override
    public boolean isOpen() {
        // Reflects only the flag set by login and cleared by closeConnection; the server is not
        // contacted.
        return this.isOpen;
    }

    @Override
    public ArrayList<ExchangeFolderInfo> getSubFolders(String folderName, boolean recurse) throws Throwable {
        try {
            // The recurse flag is passed through, so whether grandchildren are included is decided
            // by MailManager.getChildFolders.
            return MailManager.getInstance(this.graphServiceClient).getChildFolders(folderName, recurse);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingSubFolders"), ex);
        }
    }

    @Override
    public void createFolder(String parentFolderId, ExchangeFolderExtendedInfo folder) throws Throwable {
        try {
            MailManager.getInstance(this.graphServiceClient).createFolder(parentFolderId, folder);
        } catch (Exception ex) {
            // The folder's display name is read while building the error message, so folder has to
            // be non-null for the wrapped error to be formed.
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorCreatingFolder", folder.getDisplayName()), ex);
        }
    }

    @Override
    public ExchangeFolder getExchangeFolderInfo(String folderIdentifier, boolean needsResolution, String pathSeparatorRegex) {
        try {
            // false asks getFolderInfo for the basic form. The extended variant below passes true
            // instead.
            return MailManager.getInstance(this.graphServiceClient).getFolderInfo(folderIdentifier, needsResolution, pathSeparatorRegex, false);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingFolder", folderIdentifier), ex);
        }
    }

    @Override
    public ExchangeFolderExtendedInfo getExchangeExtendedFolderInfo(String folderIdentifier, boolean needsResolution, String pathSeparatorRegex) {
        try{
            // The cast relies on getFolderInfo returning an ExchangeFolderExtendedInfo when its
            // last argument is true. If it does not, the ClassCastException is an Exception and is
            // wrapped under the same getting-folder message.
            return (ExchangeFolderExtendedInfo)MailManager.getInstance(this.graphServiceClient).getFolderInfo(folderIdentifier,needsResolution,pathSeparatorRegex,true);
        }catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingFolder", folderIdentifier), ex);
        }
    }

    @Override
    public ArrayList<ExchangeFolder>  getSubFolders(String parentFolderId, FolderFilterInfo filter){
        try{
            // This overload filters the parent's children by FolderFilterInfo rather than by a
            // recursion flag, and it returns ExchangeFolder instead of ExchangeFolderInfo.
            return MailManager.getInstance(this.graphServiceClient).getChildFolders(parentFolderId, filter);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingSubFolders"), ex);
        }
    }

    @Override
    public String copyFolder(String sourceFolderId, String destinationFolderId) {
        try {
            // Returns whatever string MailManager.copyFolder produces for the copy, unchanged.
            return MailManager.getInstance(this.graphServiceClient).copyFolder(sourceFolderId, destinationFolderId);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorCopyingFolder"), ex);
        }
    }

    @Override
    public void deleteFolder(String[] folderIds, DeleteType type) {
        try {
            // The folder ids and delete type go to the manager in one call, so a failure reports a
            // single error for the whole batch.
            MailManager.getInstance(this.graphServiceClient).deleteFolder(folderIds, type);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorDeletingFolder"), ex);
        }
    }

    @Override
    public String moveFolder(String sourceFolderId, String destinationFolderId) {
        try {
            // Returns the string that MailManager.moveFolder produces, unchanged, in the same way
            // as copyFolder.
            return MailManager.getInstance(this.graphServiceClient).moveFolder(sourceFolderId, destinationFolderId);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorMovingFolder"), ex);
        }
    }

    @Override
    public void updateFolder(String folderId, ExchangeFolderExtendedInfo folder) {
        try {
            // The folder id selects the target, and the extended info carries the new values.
            MailManager.getInstance(this.graphServiceClient).updateFolder(folderId, folder);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorModifyingFolder"), ex);
        }
    }

    @Override
    public void emptyFolder(String folderId, DeleteType type, boolean deleteSubFolder) {
    }

    @Override
    public ArrayList getRoomList() {
        try {
            // The raw list from CalendarManager is returned without element typing.
            return CalendarManager.getInstance(this.graphServiceClient).getRoomList();
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingRoomList"), ex);
        }
    }

    @Override
    public ArrayList getRooms(EmailAddress emailAddress) {
        try {
            return CalendarManager.getInstance(this.graphServiceClient).getRooms(emailAddress);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingRooms"), ex);
        }
    }

    @Override
    public CFUserAvailability getUserAvailability(List<String> attendees, Date startDate, Date endDate, AvailabilityData type) {
        try {
            // Attendees, the date range and the availability kind are passed through unchanged to
            // the CalendarManager.
            return CalendarManager.getInstance(this.graphServiceClient).getUserAvailability(attendees, startDate, endDate, type);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorGettingUserAvailability"), ex);
        }
    }

    @Override
    public ArrayList getConversations(String folderId, CFConversationFilter filter) {
        return null; //Not supported.
    }

    @Override
    public void copyConversations(String conversationFolderId, String destinationFolderId, String conversationId) {
        try {
            // The conversation is identified by its folder and id together and copied into the
            // destination folder by MailManager.
            MailManager.getInstance(this.graphServiceClient).copyConversations(conversationFolderId, destinationFolderId, conversationId);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorCopyingConversations"), ex);
        }
    }

    @Override
    public void moveConversations(String conversationFolderId, String destinationFolderId, String conversationId) {
        try {
            // Same arguments as copyConversations, routed to the manager's move operation.
            MailManager.getInstance(this.graphServiceClient).moveConversations(conversationFolderId, destinationFolderId, conversationId);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorMovingConversations"), ex);
        }
    }

    @Override
    public void setReadStateToConversations(String conversationFolderId, String conversationId, boolean read) {
        try {
            // The read flag applies to the conversation named by the folder and id pair.
            MailManager.getInstance(this.graphServiceClient).setReadStateToConversations(conversationFolderId, conversationId, read);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorSettingReadStateToConversations"), ex);
        }
    }

    @Override
    public void deleteConversations(String conversationFolderId, String conversationId, DeleteType deleteType) {
        try {
            // The delete type is forwarded unchanged, so MailManager decides how each type is
            // carried out.
            MailManager.getInstance(this.graphServiceClient).deleteConversations(conversationFolderId, conversationId, deleteType);
        } catch (Exception ex) {
            throw new GraphException(RB.getString(GraphConnection.class, "GraphConnection.errorDeletingConversations"), ex);
        }
    }
}
