/*
 * Maps the Exchange mail, folder and conversation objects used by ColdFusion onto Microsoft Graph
 * requests against the signed-in user's mailbox (me()). Message lookups work in one of two ways.
 * They either fetch each comma-separated id, or build an OData $filter and a quoted $search from
 * the filter object, read one page or all pages, and convert every Graph Message into an
 * ExchangeMessage. Folder paths such as Inbox/Projects become ids by walking display names down
 * from msgfolderroot, and ids become paths again by climbing parentFolderId links, so every
 * message and folder conversion costs extra Graph round trips. Moving and deleting messages, and
 * every conversation action, go out as batch steps; folder changes go out one request at a time,
 * all through the one GraphServiceClient held by the base class.
 */
package coldfusion.exchange.microsoft.graph;

import coldfusion.exchange.DeleteType;
import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeFolder;
import coldfusion.exchange.ExchangeFolderExtendedInfo;
import coldfusion.exchange.ExchangeFolderInfo;
import coldfusion.exchange.ExchangeMailMeeting;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.FolderFilterInfo;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.exchange.webservice.CFConversation;
import coldfusion.exchange.webservice.CFConversationFilter;
import coldfusion.exchange.webservice.InternetHeaders;
import coldfusion.tagext.net.exchange.ExchangeExceptions;
import coldfusion.util.RB;

import com.microsoft.graph.core.content.BatchRequestContent;
import com.microsoft.graph.core.content.BatchRequestContentCollection;
import com.microsoft.graph.core.content.BatchResponseContent;
import com.microsoft.graph.models.Attachment;
import com.microsoft.graph.models.AttachmentCollectionResponse;
import com.microsoft.graph.models.BodyType;
import com.microsoft.graph.models.Event;
import com.microsoft.graph.models.EventMessage;
import com.microsoft.graph.models.FileAttachment;
import com.microsoft.graph.models.Importance;
import com.microsoft.graph.models.ItemBody;
import com.microsoft.graph.models.MailFolder;
import com.microsoft.graph.models.MailFolderCollectionResponse;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.models.MessageCollectionResponse;
import com.microsoft.graph.models.Recipient;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.users.item.mailfolders.item.copy.CopyPostRequestBody;
import com.microsoft.graph.users.item.messages.item.move.MovePostRequestBody;
import com.microsoft.kiota.HttpMethod;
import com.microsoft.kiota.RequestInformation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Holds no mutable state of its own apart from the shared instance; the constants below are Graph
 * names and query fragments reused across requests.
 */
public class MailManager extends AbstractServiceManager {
    /**
     * getInstance reads this once into a local, so its null check and its client comparison see
     * the same object; volatile makes a fully constructed instance visible to other threads.
     */
    private volatile static MailManager instance = null;
    /**
     * Identifier of the named single-value extended property that carries sensitivity; the same
     * string is used to read it, through the expand filter below, and to write it in
     * getMessage(ExchangeMessage).
     */
    private final String SENSITIVITY_EXTENDED_PROPERTY_ID = "String {79942bfa-eb6d-40df-b0cf-911c338fcd59} Name Sensitivity";
    /**
     * Appended to singleValueExtendedProperties in $expand so the service returns only the
     * sensitivity property; getMessage(Message) depends on this when it takes the first extended
     * property as the sensitivity.
     */
    private final String QUERY_EXPANDER = "($filter=id eq '" + SENSITIVITY_EXTENDED_PROPERTY_ID + "')";
    /**
     * Graph's well-known name for the top of the mail folder tree; resolveFolderPath starts its
     * walk here and resolveFolderId stops its climb here.
     */
    private final String MSG_FOLDER_ROOT = "msgfolderroot";
    /**
     * Well-known folder name used as the move target for soft-deleted conversation messages.
     */
    private final String RECOVERABLE_ITEMS_DELETIONS = "recoverableitemsdeletions";
    /**
     * Well-known folder name used by deleteFolder for the MoveToDeletedItems delete type.
     */
    private final String DELETED_ITEMS = "deleteditems";

    /**
     * The shared instance, kept on a volatile field, serves the client it was made for; another
     * client gets an instance of its own, so an instance handed out never changes its client.
     */
    public static MailManager getInstance(GraphServiceClient client) {
        MailManager current = instance;
        if (current == null || current.graphServiceClient != client) {
            synchronized (MailManager.class) {
                // Re-read under the lock: another thread may have installed an instance for this
                // same client between the unlocked check and here, and that instance is then
                // reused rather than replaced.
                current = instance;
                if (current == null || current.graphServiceClient != client) instance = current = new MailManager(client);
            }
        }
        return current;
    }

    private MailManager(GraphServiceClient graphServiceClient) {
        super(graphServiceClient);
    }

    /**
     * Returns messages either by id or by filter. With a comma-separated id, each id is fetched
     * with its own GET and the folder in the filter is ignored. Otherwise the filter becomes
     * $filter and $search: a maxRows of -1 reads every page, and any other value is sent as $top
     * with only that first page kept. Both paths expand the sensitivity property and the event id
     * of meeting messages, which getMessage(Message) reads.
     */
    public ArrayList<ExchangeMessage> getMessage(MessageFilterInfo filter) throws ReflectiveOperationException{
        ArrayList<ExchangeMessage> exchangeMessages = new ArrayList<>();
        String id = filter.getId();
        if (!isNullOrEmpty(id)) {
            List<String> messageIdList = splitCommaSeperatedString(id);
            messageIdList.forEach(uid -> {
                // The event expand is needed because getMessage(Message) reads the event id from
                // every EventMessage, and Graph only returns the related event when it is
                // expanded.
                Message message = graphServiceClient.me().messages().byMessageId(uid).get((requestConfig)->{
                   requestConfig.queryParameters.expand = new String[] {
                            "singleValueExtendedProperties" + QUERY_EXPANDER,
                            "microsoft.graph.eventMessage/event($select=id)"
                   };
                });
                exchangeMessages.add(getMessage(message));
            });
        } else {
            String filterParameter = getFilter(filter);
            String searchParameter = getSearchFilter(filter);
            int maxRows = filter.getMaxRows();
            List<Message> messageList = new ArrayList<>();
            // A maxRows of -1 takes the all-pages path: the first page is fetched here and handed
            // to iterateCollection together with a request rebuilder.
            if (maxRows == -1) {
                MessageCollectionResponse messages = this.getCollectionByFolderId(filter.getFolderId(), filter.getFolder(), filterParameter,
                        new String[] {
                                "singleValueExtendedProperties" + QUERY_EXPANDER,
                                "microsoft.graph.eventMessage/event($select=id)"
                        }, searchParameter, null);
                // The lambda adds the same $filter, $search and $expand to each request info it is
                // given, so pages after the first keep the same query; an empty filter or search
                // is left out, as in getCollectionByFolderId.
                iterateCollection(messageList, graphServiceClient, requestInfo -> {
                    if (filterParameter.length() > 0) {
                        requestInfo.addQueryParameter("%24filter", filterParameter);
                    }
                    if (searchParameter.length() > 0) {
                        requestInfo.addQueryParameter("%24search", searchParameter);
                    }
                    requestInfo.addQueryParameter("%24expand", new String[] {
                            "singleValueExtendedProperties" + QUERY_EXPANDER,
                            "microsoft.graph.eventMessage/event($select=id)",
                    });
                    return requestInfo;
                }, messages, MessageCollectionResponse::createFromDiscriminatorValue);
            } else {
                MessageCollectionResponse messages = this.getCollectionByFolderId(filter.getFolderId(), filter.getFolder(), filterParameter,
                        new String[] {
                                "singleValueExtendedProperties" + QUERY_EXPANDER,
                                "microsoft.graph.eventMessage/event($select=id)",
                        }, searchParameter, maxRows);
                // Only the value of this single response is kept; no further pages are followed.
                messageList.addAll(messages.getValue());
            }
            // Each conversion climbs the folder tree to build the folder path, so a large result
            // costs one extra chain of folder lookups per message.
            for (Message message:messageList) {
                exchangeMessages.add(getMessage(message));
            }
        }
        return exchangeMessages;
    }

    /**
     * The uids are deleted as given; messageFolder is a display-name path resolved by
     * resolveFolderPath, not a folder id.
     */
    public void deleteMessages(String[] uids, String messageFolder) throws IOException{
        // The deletions go in batch posts. When a folder is given, its path is resolved again
        // for every uid, which costs one lookup chain per message.
        BatchRequestContentCollection batchRequestContent = new BatchRequestContentCollection(graphServiceClient);
        for (String uid:uids) {
            // A null folder addresses the message by id alone under me/messages.
            if (messageFolder != null) {
                batchRequestContent.addBatchRequestStep(graphServiceClient.me().mailFolders()
                        .byMailFolderId(resolveFolderPath(messageFolder, "/"))
                        .messages().byMessageId(uid).toDeleteRequestInformation());
            } else {
                batchRequestContent.addBatchRequestStep(graphServiceClient.me().messages().byMessageId(uid).toDeleteRequestInformation());
            }
        }
        graphServiceClient.getBatchRequestBuilder().post(batchRequestContent, null);
    }

    /**
     * Patches the message with only the fields set on msg, then posts each new attachment in its
     * own request. The message is addressed under its folder when a folder id or path is known,
     * otherwise by id alone.
     */
    public void modifyMessage(ExchangeMessage msg, String[] attachedFileNames, Object[] attachedFileContents) throws IOException {
        Message message = getMessage(msg);
        // The folder id wins over the path, but orElse evaluates its argument first, so a non-null
        // path is still resolved with Graph calls even when the id is set.
        String folderId = Optional.ofNullable(msg.getFolderId()).orElse(msg.getFolder() != null ? resolveFolderPath(msg.getFolder(), "/") : null);
        String uid = msg.getId();
        if (folderId != null)
            graphServiceClient.me().mailFolders().byMailFolderId(folderId).messages().byMessageId(uid).patch(message);
        else
            graphServiceClient.me().messages().byMessageId(uid).patch(message);
        // Attachments are added only when both names and contents are given; each is posted after
        // the patch, so a failing attachment post leaves the patch already applied.
        if (attachedFileNames != null && attachedFileContents != null) {
            List<Attachment> attachments = this.getGraphAttachments(attachedFileNames, attachedFileContents);
            for (Attachment attachment:attachments) {
                if (folderId != null)
                    graphServiceClient.me().mailFolders().byMailFolderId(folderId).messages().byMessageId(uid).attachments().post(attachment);
                else
                    graphServiceClient.me().messages().byMessageId(uid).attachments().post(attachment);
            }
        }
    }

    /**
     * Lists the attachments first, then fetches each one by id in a single batch, because the full
     * content is read from each individual response. Only file attachments have content; an
     * attached item or a reference comes without it.
     */
    public ArrayList<ExchangeAttachment> getMessageAttachments(String uid, boolean getContent, String messageFolder) throws IOException{
        // This first listing is used only for the attachment ids; its entries are not returned.
        AttachmentCollectionResponse attachmentCollectionResponse = messageFolder != null
                ? graphServiceClient.me().mailFolders().byMailFolderId(resolveFolderPath(messageFolder, "/")).messages().byMessageId(uid).attachments().get()
                : graphServiceClient.me().messages().byMessageId(uid).attachments().get();
        BatchRequestContent batchRequestContent = new BatchRequestContent(graphServiceClient);
        // A HashSet holds the step ids returned by addBatchRequestStep, so the returned list does
        // not follow the order of the listing.
        Set<String> requestIdSet = new HashSet<>();
        for (Attachment attachment:attachmentCollectionResponse.getValue()) {
            requestIdSet.add(batchRequestContent.addBatchRequestStep(
                    messageFolder != null
                            ? graphServiceClient.me().mailFolders().byMailFolderId(resolveFolderPath(messageFolder, "/")).messages().byMessageId(uid)
                                    .attachments().byAttachmentId(attachment.getId()).toGetRequestInformation()
                            : graphServiceClient.me().messages().byMessageId(uid).attachments()
                                    .byAttachmentId(attachment.getId()).toGetRequestInformation()));
        }
        // Sends the single batch and returns its responses, which are then read back by step id.
        BatchResponseContent batchResponseContent = this.executeBatchOperation(batchRequestContent);
        ArrayList<ExchangeAttachment> attachments = new ArrayList<>();
        for (String requestId:requestIdSet) {
            // The discriminator factory builds the concrete subtype named in each response, which
            // is what makes the FileAttachment check below work.
            Attachment attachment = batchResponseContent.getResponseById(requestId, Attachment::createFromDiscriminatorValue);
            attachments.add(getExchangeAttachment(
                    attachment.getId(),
                    attachment.getSize(),
                    attachment.getName(),
                    attachment.getContentType(),
                    attachment instanceof FileAttachment ? ((FileAttachment)attachment).getContentBytes() : null
            ));
        }
        return attachments;
    }

    /**
     * Lists the message's attachments, narrowed by a filter built from fileNames when
     * getFilterToDeleteAttachments returns one, and deletes each listed attachment with its own
     * request. When no filter is returned, every attachment in the first page of the listing is
     * deleted.
     */
    public void deleteMessageAttachments(String uid, String[] fileNames, String messageFolder) throws IOException{
        AttachmentCollectionResponse attachmentCollectionResponse = messageFolder != null
                ? graphServiceClient.me().mailFolders().byMailFolderId(resolveFolderPath(messageFolder, "/")).messages().byMessageId(uid).attachments()
                    .get((requestConfig) -> getFilterToDeleteAttachments(fileNames).ifPresent(filter -> requestConfig.queryParameters.filter = filter))
                : graphServiceClient.me().messages().byMessageId(uid).attachments()
                    .get((requestConfig) -> getFilterToDeleteAttachments(fileNames).ifPresent(filter -> requestConfig.queryParameters.filter = filter));
        for (Attachment attachment:attachmentCollectionResponse.getValue()) {
            // The delete addresses the message by id under me/messages, even when a folder was
            // used for the listing.
            graphServiceClient.me().messages().byMessageId(uid).attachments().byAttachmentId(attachment.getId()).delete();
        }
    }

    /**
     * Returns a one-element list describing the meeting. The meeting is first read by meetingUID.
     * If that id is empty or the read fails and a mail uid is given, the mail is fetched with its
     * event expanded, the event is taken from it, and the event's id becomes the meeting uid.
     */
    public ArrayList<ExchangeMailMeeting> getMessageMeetingInfo(String meetingUID, String mailUID) {
        ArrayList<ExchangeMailMeeting> mailMeetingsList = new ArrayList<>();
        Event event;
        try {
            if (isNullOrEmpty(meetingUID)) {
                // Because this is thrown inside the try, the catch below turns a missing meeting
                // uid into a lookup through the mail, and rethrows it only when mailUID is null
                // too.
                throw new GraphException(RB.getString(this, "GraphConnection.mailNotAssociatedWithMeetingUID", mailUID));
            }
            event = graphServiceClient.me().events().byEventId(meetingUID).get();
        } catch (Exception ex) {
            // With no mail to fall back on, the original failure goes to the caller.
            if (mailUID == null) throw ex;
            Message message = graphServiceClient.me().messages().byMessageId(mailUID).get(requestConfiguration ->
                    requestConfiguration.queryParameters.expand = new String[]{"microsoft.graph.eventMessage/event"});
            // Only an EventMessage carries an event; any other message kind is reported as not a
            // meeting message.
            if (!(message instanceof EventMessage)) {
                throw new GraphException(RB.getString(this, "GraphConnection.mailNotAMeetingMessage", mailUID));
            }
            event = ((EventMessage) message).getEvent();
            meetingUID = event.getId();
        }
        // CalendarManager builds the event object for this same client; the cast relies on
        // createCFEvent returning an ExchangeMailMeeting for it.
        ExchangeMailMeeting mailMeeting = (ExchangeMailMeeting) CalendarManager.getInstance(graphServiceClient).createCFEvent(event);
        mailMeeting.setMeetingUID(meetingUID);
        // The id is the mail uid, which stays null when the meeting was read by meetingUID without
        // a mail uid.
        mailMeeting.setId(mailUID);
        mailMeetingsList.add(mailMeeting);
        return mailMeetingsList;
    }

    /**
     * Collects the messages chosen by the filter the same way getMessage does, but with no
     * $expand, then moves them all to destinationFolder in batched move steps. The destination
     * path is resolved once, before any step is queued.
     */
    public void moveMessages(MessageFilterInfo filter, String destinationFolder) throws ReflectiveOperationException, IOException {
        ArrayList<Message> messageList = new ArrayList<>();
        String id = filter.getId();
        // A blank or whitespace-only id selects messages by filter; otherwise the id is split on
        // commas.
        if (id == null || id.trim().isEmpty()) {
            String filterParameter = getFilter(filter);
            String searchParameter = getSearchFilter(filter);
            int maxRows = filter.getMaxRows();
            if (maxRows == -1) {
                MessageCollectionResponse messages = this.getCollectionByFolderId(filter.getFolderId(), filter.getFolder(), filterParameter, new String[]{}, searchParameter, null);
                iterateCollection(messageList, graphServiceClient, requestInfo -> {
                    if (filterParameter.length() > 0) {
                        requestInfo.addQueryParameter("%24filter", filterParameter);
                    }
                    if (searchParameter.length() > 0) {
                        requestInfo.addQueryParameter("%24search", searchParameter);
                    }
                    return requestInfo;
                }, messages, MessageCollectionResponse::createFromDiscriminatorValue);

            } else {
                MessageCollectionResponse messages = this.getCollectionByFolderId(filter.getFolderId(), filter.getFolder(), filterParameter, new String[]{}, searchParameter, maxRows);
                messageList.addAll(messages.getValue());
            }
        } else {
            List<String> messageIdList = splitCommaSeperatedString(id);
            messageIdList.forEach(uid -> {
                // Each listed id is fetched once, so the move loop below works from Message
                // objects in both branches.
                Message message = graphServiceClient.me().messages().byMessageId(uid).get();
                messageList.add(message);
            });
        }
        // When a segment of the path has no matching folder, resolveFolderPath returns that
        // segment's text, and it is sent as the destination id.
        String destinationId = resolveFolderPath(destinationFolder, "/");
        BatchRequestContentCollection batchRequestContent = new BatchRequestContentCollection(graphServiceClient);
        for (Message message:messageList) {
            MovePostRequestBody movePostRequestBody = new MovePostRequestBody();
            movePostRequestBody.setDestinationId(destinationId);
            // Each move addresses the message by id under me/messages, whatever folder it was
            // found in.
            batchRequestContent.addBatchRequestStep(
                    graphServiceClient.me().messages().byMessageId(message.getId()).move().toPostRequestInformation(movePostRequestBody));
        }
        graphServiceClient.getBatchRequestBuilder().post(batchRequestContent, null);
    }

    /**
     * Creates the folder under parentFolderId, or among the top-level mail folders when that is
     * null, and writes the new folder's id back into the caller's folder object. Only the display
     * name is sent.
     */
    public void createFolder(String parentFolderId, ExchangeFolderExtendedInfo folder) {
        MailFolder mailFolder = getFolder(folder);
        MailFolder postedMailFolder;
        if (parentFolderId != null)
            postedMailFolder = graphServiceClient.me().mailFolders().byMailFolderId(parentFolderId).childFolders().post(mailFolder);
        else
            postedMailFolder = graphServiceClient.me().mailFolders().post(mailFolder);
        folder.setId(postedMailFolder.getId());
    }

    /**
     * Turns a separator-delimited path into a folder id by walking down from msgfolderroot one
     * display name at a time, taking the first child whose displayName matches exactly. The
     * separator is a regular expression, because String.split treats it as one. Example:
     * Inbox/Projects finds Inbox among the root's children, then Projects among Inbox's children,
     * and returns the Projects id.
     */
    private String resolveFolderPath(String path, String seperator) {
        String[] folderNames = path.split(seperator);
        String folderId = MSG_FOLDER_ROOT;
        for (String folderName:folderNames) {
            MailFolderCollectionResponse mailFolderCollectionResponse = graphServiceClient.me().mailFolders().byMailFolderId(folderId).childFolders().get(requestConfigurator -> {
                // single quotes are doubled to escape them inside the OData string literal
                requestConfigurator.queryParameters.filter = "displayName eq '" + folderName.replace("'", "''") + "'";
                requestConfigurator.queryParameters.select = new String[]{"displayName"};
            });
            // An unmatched segment ends the walk and its own text is returned. Later segments are
            // ignored, so Inbox/Missing/X returns Missing. A single name with no matching folder,
            // such as a well-known name or an id, comes back unchanged and is then used as the id.
            if (mailFolderCollectionResponse.getValue().size() == 0)
                return folderName;
            folderId = mailFolderCollectionResponse.getValue().get(0).getId();
        }
        return folderId;
    }

    /**
     * Fetches only what resolveFolderId needs to climb one level: the display name and the parent
     * id.
     */
    private MailFolder getMinimalMailFolderDetails(String folderId) {
        return graphServiceClient.me().mailFolders().byMailFolderId(folderId).get(requestConfigurator -> {
            requestConfigurator.queryParameters.select = new String[]{"parentFolderId", "displayName"};
        });
    }

    /**
     * Builds the display-name path of a folder by climbing parentFolderId links up to the root.
     * The root's real id is fetched first because parent links hold real ids, not the
     * msgfolderroot alias; the alias is also accepted as a stop, so the root itself yields an
     * empty path. Example: for folder X inside Inbox, the loop prepends /X, moves to Inbox,
     * prepends /Inbox, reaches the root and returns Inbox/X.
     */
    private String resolveFolderId(String id) {
        MailFolder mailFolder = getMinimalMailFolderDetails(MSG_FOLDER_ROOT);
        String rootFolderId = mailFolder.getId();
        StringBuilder folderPath = new StringBuilder();
        while (!rootFolderId.equalsIgnoreCase(id) && !MSG_FOLDER_ROOT.equalsIgnoreCase(id)) {
            // One GET per level climbed, on top of the root lookup above.
            mailFolder = getMinimalMailFolderDetails(id);
            folderPath.insert(0, "/" + mailFolder.getDisplayName());
            id = mailFolder.getParentFolderId();
        }
        // Drops the leading slash of the first segment; the root gives an empty string.
        return folderPath.length() > 0 ? folderPath.substring(1):"";
    }

    /**
     * Looks up one folder by id, or by path when needsResolution is set, and converts it with or
     * without extended info; the converted folder also gets its full path through resolveFolderId.
     */
    public ExchangeFolder getFolderInfo(String folderIdentifier, boolean needsResolution, String pathSeparatorRegex, Boolean withExtendedInfo) {
        if (needsResolution) {
            folderIdentifier = resolveFolderPath(folderIdentifier, pathSeparatorRegex);
        }
        return getFolder(graphServiceClient.me().mailFolders().byMailFolderId(folderIdentifier).get(), withExtendedInfo);
    }

    /**
     * Returns the direct children of parentFolderId that pass the filter, each converted with its
     * own path resolved separately.
     */
    public ArrayList<ExchangeFolder> getChildFolders(String parentFolderId, FolderFilterInfo filter) throws ReflectiveOperationException{
        List<MailFolder> mailFolderList = getSubFolders(parentFolderId, filter);
        ArrayList<ExchangeFolder> exchangeFolders = new ArrayList<>();
        for (MailFolder mailFolder:mailFolderList) {
            exchangeFolders.add(getFolder(mailFolder));
        }
        return exchangeFolders;
    }

    /**
     * Reads the child folders with the filter turned into $filter. A maxRows of -1 follows every
     * page through iterateCollection; any other value is sent as $top and only the first page is
     * kept.
     */
    private List<MailFolder> getSubFolders(String parentFolderId, FolderFilterInfo filter) throws ReflectiveOperationException {
        List<MailFolder> mailFolderList = new LinkedList<>();
        String filterParameter = getFilter(filter);
        int maxRows = filter.getMaxRows();
        if (maxRows == -1) {
            MailFolderCollectionResponse mailFolders = graphServiceClient.me().mailFolders().byMailFolderId(parentFolderId).childFolders().get((requestConfiguration) -> {
               requestConfiguration.queryParameters.filter = filterParameter;
            });
            // The lambda puts the same $filter on each request info it is given, so later pages
            // stay filtered.
            iterateCollection(mailFolderList, graphServiceClient, requestInfo -> {
                if (filterParameter.length() > 0) {
                    requestInfo.addQueryParameter("%24filter", filterParameter);
                }
                return requestInfo;
            }, mailFolders, MailFolderCollectionResponse::createFromDiscriminatorValue);
        } else {
            MailFolderCollectionResponse mailFolders = graphServiceClient.me().mailFolders().byMailFolderId(parentFolderId).childFolders().get((requestConfiguration) -> {
                if (filterParameter.length() > 0)
                    requestConfiguration.queryParameters.filter = filterParameter;
                requestConfiguration.queryParameters.top = maxRows;
            });
            mailFolderList.addAll(mailFolders.getValue());
        }
        return mailFolderList;
    }

    /**
     * Starts from the mailbox root when folderId is null or empty; the starting folder's own path
     * is resolved once, so every returned path can be built from it by appending names.
     */
    public ArrayList<ExchangeFolderInfo> getChildFolders(String folderId, boolean recurse) throws ReflectiveOperationException{
        folderId = isNullOrEmpty(folderId) ? MSG_FOLDER_ROOT : folderId;
        String folderPath = resolveFolderId(folderId);
        return this.getChildFolders(folderId, folderPath, recurse);
    }

    /**
     * Lists the children of folderId with a default filter and builds each child's path by
     * appending its display name to parentFolderPath, recursing when asked. Example: parent path
     * Inbox and child Projects give Inbox/Projects, while an empty or blank parent path gives just
     * Projects.
     */
    public ArrayList<ExchangeFolderInfo> getChildFolders(String folderId, String parentFolderPath, boolean recurse) throws ReflectiveOperationException {
        List<MailFolder> mailFolderList = getSubFolders(folderId, new FolderFilterInfo());
        ArrayList<ExchangeFolderInfo> exchangeFolders = new ArrayList<>();
        for (MailFolder mailFolder:mailFolderList) {
            ExchangeFolderInfo folderInfo = new ExchangeFolderInfo();
            folderInfo.setFolderName(mailFolder.getDisplayName());
            String folderPath = parentFolderPath.trim().length() > 0 ? parentFolderPath + "/" + mailFolder.getDisplayName()
                    : mailFolder.getDisplayName();
            folderInfo.setFolderPath(folderPath);
            // Folders that report no children are not queried, which saves one request per leaf
            // folder.
            if (recurse && mailFolder.getChildFolderCount() > 0) {
                folderInfo.setSubFolders(this.getChildFolders(mailFolder.getId(), folderPath, recurse));
            }
            exchangeFolders.add(folderInfo);
        }
        return exchangeFolders;
    }

    /**
     * Copies the folder under destinationFolderId and returns the id of the new copy; both ids are
     * used as given, not resolved from paths.
     */
    public String copyFolder(String sourceFolderId, String destinationFolderId) {
        CopyPostRequestBody copyPostRequestBody = new CopyPostRequestBody();
        copyPostRequestBody.setDestinationId(destinationFolderId);
        MailFolder copiedFolder = graphServiceClient.me().mailFolders().byMailFolderId(sourceFolderId).copy().post(copyPostRequestBody);
        return copiedFolder.getId();
    }

    /**
     * The fully qualified body type is needed because the imported MovePostRequestBody belongs to
     * the message move action, not the folder one. Returns the folder's id after the move.
     */
    public String moveFolder(String sourceFolderId, String destinationFolderId) {
        com.microsoft.graph.users.item.mailfolders.item.move.MovePostRequestBody movePostRequestBody =
                new com.microsoft.graph.users.item.mailfolders.item.move.MovePostRequestBody();
        movePostRequestBody.setDestinationId(destinationFolderId);
        MailFolder movedFolder = graphServiceClient.me().mailFolders().byMailFolderId(sourceFolderId).move().post(movePostRequestBody);
        return movedFolder.getId();
    }

    /**
     * Sends one request per folder: MoveToDeletedItems moves it under the well-known deleteditems
     * folder, and any other delete type deletes it outright. A failure stops the loop, leaving the
     * earlier folders already handled.
     */
    public void deleteFolder(String[] folderIds, DeleteType type) throws IOException {
        for(String folderId:folderIds) {
            if (type == DeleteType.MoveToDeletedItems) {
                this.moveFolder(folderId, DELETED_ITEMS);
            } else {
                graphServiceClient.me().mailFolders().byMailFolderId(folderId).delete();
            }
        }
    }

    /**
     * Only the display name from folder is sent, so the patch renames the folder and changes
     * nothing else.
     */
    public void updateFolder(String folderId, ExchangeFolderExtendedInfo folder){
        MailFolder mailFolder = getFolder(folder);
        graphServiceClient.me().mailFolders().byMailFolderId(folderId).patch(mailFolder);
    }


    public ArrayList<CFConversation> getConversations(String folderId, CFConversationFilter filter) {
        return new ArrayList<>();
    }

    /**
     * Returns every message in the folder whose conversationId matches, holding only ids because
     * of the $select. An empty conversation id is first rejected as an invalid UID value. Single
     * quotes are doubled for the OData literal, so a'b is sent as 'a''b'.
     */
    private List<Message> getMessagesIdInAFolder(String conversationFolderId, String conversationId) throws ReflectiveOperationException{
        if (isNullOrEmpty(conversationId)) ExchangeExceptions.throwInvalidAttributeValueException("UID");
        List<Message> messageList = new ArrayList<>();
        MessageCollectionResponse messages = graphServiceClient.me().mailFolders().byMailFolderId(conversationFolderId).messages().get(requestConfig -> {
            requestConfig.queryParameters.filter = "conversationId eq '" + conversationId.replace("'", "''") + "'";
            requestConfig.queryParameters.select = new String[]{"id"};
        });
        // The same filter and select are added to each request info iterateCollection is given, so
        // every page holds only matching ids.
        iterateCollection(messageList, graphServiceClient, requestInfo -> {
            requestInfo.addQueryParameter("%24filter", "conversationId eq '" + conversationId.replace("'", "''") + "'");
            requestInfo.addQueryParameter("%24select", new String[]{"id"});
            return requestInfo;
        }, messages, MessageCollectionResponse::createFromDiscriminatorValue);
        return messageList;
    }

    /**
     * Each message in the conversation gets its own body that sets only isRead, and the patches go
     * in batches of as many steps as the service takes.
     */
    public void setReadStateToConversations(String conversationFolderId,
                                            String conversationId,
                                            boolean read) throws IOException, ReflectiveOperationException{
        BatchRequestContentCollection batchRequestContent = new BatchRequestContentCollection(graphServiceClient);
        for (Message conversationMessage:getMessagesIdInAFolder(conversationFolderId, conversationId)) {
            Message message = new Message();
            message.setIsRead(read);
            batchRequestContent.addBatchRequestStep(graphServiceClient.me().mailFolders().byMailFolderId(conversationFolderId).messages()
                    .byMessageId(conversationMessage.getId()).toPatchRequestInformation(message));
        }
        // Sends every queued patch; the batch response is not examined here.
        executeBatchOperation(batchRequestContent);
    }

    /**
     * Queues one copy step per message of the conversation in the source folder and sends them
     * together. The fully qualified body type is the message copy action's, because the imported
     * CopyPostRequestBody is the folder one. The destination id is used as given.
     */
    public void copyConversations(String conversationFolderId,
                                  String destinationFolderId,
                                  String conversationId) throws ReflectiveOperationException, IOException{
        BatchRequestContentCollection batchRequestContent = new BatchRequestContentCollection(graphServiceClient);
        for (Message message:getMessagesIdInAFolder(conversationFolderId, conversationId)) {
            com.microsoft.graph.users.item.messages.item.copy.CopyPostRequestBody copyPostRequestBody = new com.microsoft.graph.users.item.messages.item.copy.CopyPostRequestBody();
            copyPostRequestBody.setDestinationId(destinationFolderId);
            batchRequestContent.addBatchRequestStep(graphServiceClient.me().messages().byMessageId(message.getId()).copy()
                    .toPostRequestInformation(copyPostRequestBody));
        }
        executeBatchOperation(batchRequestContent);
    }

    /**
     * Works like copyConversations but with the message move action, whose body is the imported
     * MovePostRequestBody.
     */
    public void moveConversations(String conversationFolderId,
                                  String destinationFolderId,
                                  String conversationId) throws ReflectiveOperationException,IOException {
        BatchRequestContentCollection batchRequestContent = new BatchRequestContentCollection(graphServiceClient);
        for (Message message:getMessagesIdInAFolder(conversationFolderId, conversationId)) {
            MovePostRequestBody movePostRequestBody = new MovePostRequestBody();
            movePostRequestBody.setDestinationId(destinationFolderId);
            batchRequestContent.addBatchRequestStep(graphServiceClient.me().messages().byMessageId(message.getId()).move()
                    .toPostRequestInformation(movePostRequestBody));
        }
        executeBatchOperation(batchRequestContent);
    }

    /**
     * Queues one step per message of the conversation. SoftDelete moves the message to
     * recoverableitemsdeletions, HardDelete posts permanentDelete, and any other type falls
     * through to a plain DELETE.
     */
    public void deleteConversations(String conversationFolderId,
                                    String conversationId,
                                    DeleteType deleteType) throws ReflectiveOperationException,IOException{
        BatchRequestContentCollection batchRequestContent = new BatchRequestContentCollection(graphServiceClient);
        for (Message message:getMessagesIdInAFolder(conversationFolderId, conversationId)) {
            switch (deleteType) {
                case SoftDelete: {
                    MovePostRequestBody movePostRequestBody = new MovePostRequestBody();
                    movePostRequestBody.setDestinationId(RECOVERABLE_ITEMS_DELETIONS);
                    batchRequestContent.addBatchRequestStep(graphServiceClient.me().messages().byMessageId(message.getId()).move()
                            .toPostRequestInformation(movePostRequestBody));
                    // continue skips the plain DELETE queued after the switch.
                    continue;
                }
                case HardDelete: {
                    // The message's permanentDelete action, for which the SDK has no builder; it
                    // removes the message for good instead of moving it to Deleted Items.
                    RequestInformation permanentDelete = new RequestInformation(HttpMethod.POST, "{+baseurl}/me/messages/{message%2Did}/permanentDelete",
                            new HashMap<>(Map.of("baseurl", graphServiceClient.getRequestAdapter().getBaseUrl(), "message%2Did", message.getId())));
                    // A POST step of a batch needs a typed body; the action takes none, so it gets an empty JSON object.
                    permanentDelete.setStreamContent(new ByteArrayInputStream("{}".getBytes()), "application/json");
                    batchRequestContent.addBatchRequestStep(permanentDelete);
                    continue;
                }
            }
            // Reached only for delete types that have no case above.
            batchRequestContent.addBatchRequestStep(graphServiceClient.me().messages().byMessageId(message.getId())
                    .toDeleteRequestInformation());
        }
        executeBatchOperation(batchRequestContent);
    }

    /**
     * Plain folder conversion without extended info.
     */
    private ExchangeFolder getFolder(MailFolder mailFolder) {
        return getFolder(mailFolder, false);
    }

    /**
     * Copies counts, ids and the name from the Graph folder and resolves its path, which costs one
     * GET per ancestor level; withExtendedInfo selects the ExchangeFolderExtendedInfo subtype.
     */
    private ExchangeFolder getFolder(MailFolder mailFolder, Boolean withExtendedInfo) {
        ExchangeFolder exchangeFolder = withExtendedInfo ? new ExchangeFolderExtendedInfo(): new ExchangeFolder();
        exchangeFolder.setChildFolderCount(mailFolder.getChildFolderCount());
        exchangeFolder.setDisplayName(mailFolder.getDisplayName());
        exchangeFolder.setId(mailFolder.getId());
        exchangeFolder.setParentFolderId(mailFolder.getParentFolderId());
        exchangeFolder.setTotalCount(mailFolder.getTotalItemCount());
        exchangeFolder.setUnreadCount(mailFolder.getUnreadItemCount());
        exchangeFolder.setFolderPath(resolveFolderId(mailFolder.getId()));
        return exchangeFolder;
    }

    /**
     * Builds the $filter for child folders. A value of -1 marks an unset bound, and each bound is
     * inclusive, ge for from and le for to. Every clause is followed by the spaced AND, and the
     * result goes through trimAnd. Example: a fromChildFolderCount of 2, with every other bound -1
     * and no display name, yields a single GE clause on childFolderCount with 2; setting nothing
     * yields an empty string.
     */
    private String getFilter(FolderFilterInfo filter) {
        StringBuilder filterBuilder = new StringBuilder();
        if (filter.getFromChildFolderCount() != -1) {
            filterBuilder.append(QueryType.GE.getQuery("childFolderCount", String.valueOf(filter.getFromChildFolderCount()))).append(QueryType.AND.getSpaced());
        }
        if (filter.getToChildFolderCount() != -1) {
            filterBuilder.append(QueryType.LE.getQuery("childFolderCount", String.valueOf(filter.getToChildFolderCount()))).append(QueryType.AND.getSpaced());
        }
        setIfPresent(filter.getDisplayName(), value -> QueryType.CONTAINS.getQuery("displayName", value, true),
                value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));
        if (filter.getFromTotalCount() != -1) {
            filterBuilder.append(QueryType.GE.getQuery("totalItemCount", String.valueOf(filter.getFromTotalCount()))).append(QueryType.AND.getSpaced());
        }
        if (filter.getToTotalCount() != -1) {
            filterBuilder.append(QueryType.LE.getQuery("totalItemCount", String.valueOf(filter.getToTotalCount()))).append(QueryType.AND.getSpaced());
        }
        if (filter.getFromUnreadCount() != -1) {
            filterBuilder.append(QueryType.GE.getQuery("unreadItemCount", String.valueOf(filter.getFromUnreadCount()))).append(QueryType.AND.getSpaced());
        }
        if (filter.getToUnreadCount() != -1) {
            filterBuilder.append(QueryType.LE.getQuery("unreadItemCount", String.valueOf(filter.getToUnreadCount()))).append(QueryType.AND.getSpaced());
        }
        return filterBuilder.length() > 0 ? trimAnd(filterBuilder.toString()) : filterBuilder.toString();
    }

    /**
     * Only the display name is carried over, for both create and update.
     */
    private MailFolder getFolder(ExchangeFolderExtendedInfo folder) {
        MailFolder mailFolder = new MailFolder();
        mailFolder.setDisplayName(folder.getDisplayName());
        return mailFolder;
    }

    /**
     * Fetches the first page of messages from the folder given by id, or by path when no id is
     * given, or from the whole mailbox when neither is set. Empty filter, expand and search values
     * and a null top are left off the request.
     */
    private MessageCollectionResponse getCollectionByFolderId(String folderId, String folderPath, String filter,
                                                              String[] expand, String search, Integer top) {
        // orElse evaluates its argument before the choice is made, so a non-null path is resolved
        // with Graph calls even when folderId is set; the id still wins.
        folderId = Optional.ofNullable(folderId).orElse(folderPath != null ? resolveFolderPath(folderPath, "/") : null);
        if (folderId != null) {
            return graphServiceClient.me().mailFolders().byMailFolderId(folderId).messages().get(requestConfiguration -> {
                if (filter.length() > 0) {
                    requestConfiguration.queryParameters.filter = filter;
                }
                if (expand.length > 0) {
                    requestConfiguration.queryParameters.expand = expand;
                }
                if (search.length() > 0) {
                    requestConfiguration.queryParameters.search = search;
                }
                if (top != null) {
                    requestConfiguration.queryParameters.top = top;
                }
            });
        } else {
            return graphServiceClient.me().messages().get(requestConfiguration -> {
                if (filter.length() > 0) {
                    requestConfiguration.queryParameters.filter = filter;
                }
                if (expand.length > 0) {
                    requestConfiguration.queryParameters.expand = expand;
                }
                if (search.length() > 0) {
                    requestConfiguration.queryParameters.search = search;
                }
                if (top != null) {
                    requestConfiguration.queryParameters.top = top;
                }
            });
        }
    }

    /**
     * Converts a Graph message to an ExchangeMessage, leaving most fields unset when they are null
     * on the Graph side. The folder path comes from resolveFolderId, which costs Graph calls for
     * each message.
     */
    private ExchangeMessage getMessage(Message message) {
        ExchangeMessage exchangeMessage = new ExchangeMessage();
        exchangeMessage.setId(message.getId());
        exchangeMessage.setFolder(resolveFolderId(message.getParentFolderId()));
        if (message.getFrom() != null && message.getFrom().getEmailAddress() !=null) {
            exchangeMessage.setFromId(message.getFrom().getEmailAddress().getAddress());
        }
        if (message.getReceivedDateTime() != null) {
            // atZoneSameInstant and toInstant keep the same instant, so the Date holds the
            // received time whatever the system zone is.
            exchangeMessage.setTimeReceived(Date.from(message.getReceivedDateTime().atZoneSameInstant(ZoneId.systemDefault()).toInstant()));
        }
        if (message.getSentDateTime() != null) {
            exchangeMessage.setTimeSent(Date.from(message.getSentDateTime().atZoneSameInstant(ZoneId.systemDefault()).toInstant()));
        }
        if (message.getLastModifiedDateTime() != null) {
            exchangeMessage.setLastModified(Date.from(message.getLastModifiedDateTime().atZoneSameInstant(ZoneId.systemDefault()).toInstant()));
        }
        // Addresses are joined with commas after null or empty ones are dropped, and the trailing
        // comma is cut. Example: a@x, an empty address and b@y give a@x,b@y; a list with no usable
        // address leaves the field unset. Cc and bcc below follow the same steps.
        List<Recipient> recipientsList = message.getToRecipients();
        StringBuilder recipientsBuilder = new StringBuilder();
        if(recipientsList!=null){
        for (Recipient recipient:recipientsList)
            if (recipient != null && recipient.getEmailAddress() != null && recipient.getEmailAddress().getAddress() != null
                    && recipient.getEmailAddress().getAddress().length() > 0)
                recipientsBuilder.append(recipient.getEmailAddress().getAddress()).append(",");
        }
        String recipients = recipientsBuilder.toString();
        if (recipients.length() > 0) {
            exchangeMessage.setToId(recipients.substring(0, recipients.length() - 1));
        }
        recipientsList = message.getCcRecipients();
        recipientsBuilder = new StringBuilder();
        if(recipientsList!=null){
        for (Recipient recipient:recipientsList)
            if (recipient != null && recipient.getEmailAddress() != null && recipient.getEmailAddress().getAddress() != null
                    && recipient.getEmailAddress().getAddress().length() > 0)
                recipientsBuilder.append(recipient.getEmailAddress().getAddress()).append(",");
        }
        recipients = recipientsBuilder.toString();
        if (recipients.length() > 0) exchangeMessage.setCc(recipients.substring(0, recipients.length() - 1));
        recipientsList = message.getBccRecipients();
        recipientsBuilder = new StringBuilder();
        if(recipientsList!=null){
            for (Recipient recipient:recipientsList)
                if (recipient != null && recipient.getEmailAddress() != null && recipient.getEmailAddress().getAddress() != null
                        && recipient.getEmailAddress().getAddress().length()>0)
                    recipientsBuilder.append(recipient.getEmailAddress().getAddress()).append(",");
        }
        recipients = recipientsBuilder.toString();
        if (recipients.length() > 0) exchangeMessage.setBcc(recipients.substring(0, recipients.length() - 1));
        exchangeMessage.setSubject(message.getSubject());
        ItemBody itemBody = message.getBody();
        if(itemBody != null){
            // HTML bodies go to the HTML field, and any other content type goes to the plain
            // message field.
            switch (itemBody.getContentType()) {
                case Html -> {
                    exchangeMessage.setHtmlMessage(itemBody.getContent());
                }
                default -> {
                    exchangeMessage.setMessage(itemBody.getContent());
                }
            }
        }
        Importance importance = message.getImportance();
        if (importance != null) {
            exchangeMessage.setImportance(importance.getValue());
        }
        // The first extended property is taken as sensitivity because the $expand filter asks only
        // for that property.
        if (message.getSingleValueExtendedProperties() != null && !message.getSingleValueExtendedProperties().isEmpty())
            exchangeMessage.setSensitivity(message.getSingleValueExtendedProperties().get(0).getValue());
        exchangeMessage.setRead(message.getIsRead());
        exchangeMessage.setHasAttachment(message.getHasAttachments());
        if (message.getInternetMessageHeaders() != null && message.getInternetMessageHeaders().size() > 0) {
            InternetHeaders internetHeaders = new InternetHeaders();
            // Each header becomes a one-value array; a repeated header name goes through addHeader
            // once per occurrence.
            message.getInternetMessageHeaders().forEach(header -> {
                internetHeaders.addHeader(header.getName(), new String[]{header.getValue()});
            });
            exchangeMessage.setHeaders(internetHeaders);
        }
        // Message type codes: 1 for plain mail, 3 for a meeting request, 4 for an accepted,
        // tentative or declined response with its response kind, 5 for a cancellation, and 0 for
        // any other meeting message. getFilter(MessageFilterInfo) queries by the same codes.
        if (message instanceof EventMessage) {
            exchangeMessage.setMeetingUID(((EventMessage) message).getEvent().getId());
            switch(((EventMessage)message).getMeetingMessageType()) {
                case MeetingRequest -> {
                    exchangeMessage.setMessageType(3);
                }
                case MeetingAccepted -> {
                    exchangeMessage.setMessageType(4);
                    exchangeMessage.setMeetingResponseType("Accept");
                }
                case MeetingTenativelyAccepted -> {
                    exchangeMessage.setMessageType(4);
                    exchangeMessage.setMeetingResponseType("Tentative");
                }
                case MeetingDeclined -> {
                    exchangeMessage.setMessageType(4);
                    exchangeMessage.setMeetingResponseType("Decline");
                }
                case MeetingCancelled -> {
                    exchangeMessage.setMessageType(5);
                    exchangeMessage.setMeetingResponseType("Cancel");
                }
                case None -> exchangeMessage.setMessageType(0);
                default -> exchangeMessage.setMessageType(0);
            }
        } else {
            exchangeMessage.setMessageType(1);
        }
        return exchangeMessage;
    }

    /**
     * Builds a Graph message holding only the fields set on the Exchange message, so a patch
     * leaves the rest untouched. The to, cc and bcc values are split on commas into one recipient
     * each.
     */
    private Message getMessage(ExchangeMessage exchangeMessage) {
        Message message = new Message();
        setIfPresent(exchangeMessage.getFromId(), id -> message.setFrom(getRecipient(id)));
        if (exchangeMessage.getCc() != null) {
            List<String> ccAddresses = splitCommaSeperatedString(exchangeMessage.getCc());
            List<Recipient> recipientList = new LinkedList<>();
            for (String address:ccAddresses) {
                recipientList.add(getRecipient(address));
            }
            message.setCcRecipients(recipientList);
        }
        if (exchangeMessage.getBcc() != null) {
            List<String> bccAddresses = splitCommaSeperatedString(exchangeMessage.getBcc());
            List<Recipient> recipientList = new LinkedList<>();
            for (String address:bccAddresses) {
                recipientList.add(getRecipient(address));
            }
            message.setBccRecipients(recipientList);
        }
        if (exchangeMessage.getToId() != null) {
            List<String> toAddresses = splitCommaSeperatedString(exchangeMessage.getToId());
            List<Recipient> recipientList = new LinkedList<>();
            for (String address:toAddresses) {
                recipientList.add(getRecipient(address));
            }
            message.setToRecipients(recipientList);
        }
        // The HTML body is applied after the plain one, so when both are present the HTML body is
        // the one kept.
        setIfPresent(exchangeMessage.getMessage(), messageBody -> createItemBody(BodyType.Text, messageBody), message::setBody);
        setIfPresent(exchangeMessage.getHtmlMessage(), messageBody -> createItemBody(BodyType.Html, messageBody), message::setBody);
        setIfPresent(exchangeMessage.getSubject(), message::setSubject);
        setIfPresent(exchangeMessage.isRead(), message::setIsRead);
        // Importance is lowercased before forValue, so High and HIGH map to the same enum value.
        setIfPresent(exchangeMessage.getImportance(), importanceValue -> Importance.forValue(importanceValue.toLowerCase()), message::setImportance);
        // Sensitivity is written as the single-value extended property with the sensitivity id,
        // the same property read back on fetch.
        setIfPresent(exchangeMessage.getSensitivity(), sensitivityValue -> this.createSingleValueExtendedProperty(SENSITIVITY_EXTENDED_PROPERTY_ID, sensitivityValue),
                extendedProperty -> message.setSingleValueExtendedProperties(new ArrayList<>(Set.of(extendedProperty))));
        return message;
    }

    /**
     * Builds the quoted $search query. Each cc, bcc and to address becomes its own term joined by
     * AND, the from addresses are joined by OR into one group, and subject and importance add one
     * term each. The whole query is wrapped in double quotes; with nothing set the result is empty
     * and no $search is sent.
     */
    private String getSearchFilter(MessageFilterInfo filter) {
        StringBuilder filterBuilder = new StringBuilder();
        final String EXTENDED_OR = " OR  ";
        setIfPresent(filter.getCc(), cc -> {
            StringBuilder ccBuilder = new StringBuilder();
            for (String value : splitCommaSeperatedString(cc)) {
                ccBuilder.append(QueryType.COLON.getQuery("cc", value)).append(QueryType.AND.getSpaced());
            }
            return ccBuilder.toString();
        }, filterBuilder::append);
        setIfPresent(filter.getBcc(), bcc -> {
            StringBuilder bccBuilder = new StringBuilder();
            for (String value : splitCommaSeperatedString(bcc)) {
                bccBuilder.append(QueryType.COLON.getQuery("bcc", value)).append(QueryType.AND.getSpaced());
            }
            return bccBuilder.toString();
        }, filterBuilder::append);
        setIfPresent(filter.getToId(), toId -> {
            StringBuilder toIdBuilder = new StringBuilder();
            for (String value : splitCommaSeperatedString(toId)) {
                toIdBuilder.append(QueryType.COLON.getQuery("to", value)).append(QueryType.AND.getSpaced());
            }
            return toIdBuilder.toString();
        }, filterBuilder::append);
        setIfPresent(filter.getFromId(), fromId -> {
            StringBuilder fromIdBuilder = new StringBuilder();
            for (String value : splitCommaSeperatedString(fromId)) {
                fromIdBuilder.append(QueryType.COLON.getQuery("from", value)).append(EXTENDED_OR);
            }
            return fromIdBuilder.length() > 0 ? trimAnd(fromIdBuilder.toString()) + QueryType.AND.getSpaced() : "";
        }, filterBuilder::append);
        setIfPresent(filter.getSubject(), subject -> QueryType.COLON.getQuery("subject", subject),
                value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));
        // An importance that forValue matches after lowercasing is searched as given, so HIGH is
        // searched as HIGH; when forValue returns null, normal is searched instead.
        setIfPresent(filter.getImportance(), importance -> QueryType.COLON.getQuery("importance",
                        Importance.forValue(importance.toLowerCase()) != null ? filter.getImportance() : Importance.Normal.value),
                value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));
        return filterBuilder.length() > 0 ? "\"" + trimAnd(filterBuilder.toString()) + "\"":"";
    }

    /**
     * Builds the OData $filter for messages. Every clause is followed by the spaced AND, the
     * result goes through trimAnd, and an empty string means no $filter is sent.
     */
    private String getFilter(MessageFilterInfo filter) {
        StringBuilder filterBuilder = new StringBuilder();
        // Codes follow getMessage(Message): 1 for non-meeting mail (no meeting message type), 2
        // for any meeting message, 3 for requests, 4 for accepted, tentative or declined
        // responses, and 5 for cancellations; any other code produces a null query.
        setIfPresent(filter.getMessageType(), messageType -> {
            String query = null;
            switch (messageType) {
                case 1 -> {
                    query = QueryType.EQ.getQuery("microsoft.graph.eventMessage/meetingMessageType", "null", false);
                }
                case 2 -> {
                    String queryA = QueryType.EQ.getQuery("microsoft.graph.eventMessage/meetingMessageType", "meetingAccepted", true);
                    String queryB = QueryType.EQ.getQuery("microsoft.graph.eventMessage/meetingMessageType", "meetingTenativelyAccepted", true);
                    String queryC = QueryType.EQ.getQuery("microsoft.graph.eventMessage/meetingMessageType", "meetingDeclined", true);
                    String queryD = QueryType.EQ.getQuery("microsoft.graph.eventMessage/meetingMessageType", "meetingRequest", true);
                    String queryE = QueryType.EQ.getQuery("microsoft.graph.eventMessage/meetingMessageType", "meetingCancelled", true);
                    query = QueryType.OR.getQuery(
                            QueryType.OR.getQuery(
                                    QueryType.OR.getQuery(queryA, queryB),
                                    QueryType.OR.getQuery(queryC, queryD)
                            ), queryE);
                }
                case 3 -> {
                    query = QueryType.EQ.getQuery("microsoft.graph.eventMessage/meetingMessageType", "meetingRequest", true);
                }
                case 4 -> {
                    String queryA = QueryType.EQ.getQuery("microsoft.graph.eventMessage/meetingMessageType", "meetingAccepted", true);
                    String queryB = QueryType.EQ.getQuery("microsoft.graph.eventMessage/meetingMessageType", "meetingTenativelyAccepted", true);
                    String queryC = QueryType.EQ.getQuery("microsoft.graph.eventMessage/meetingMessageType", "meetingDeclined", true);
                    query = QueryType.OR.getQuery(QueryType.OR.getQuery(queryA, queryB), queryC);
                }
                case 5 -> {
                    query = QueryType.EQ.getQuery("microsoft.graph.eventMessage/meetingMessageType", "meetingCancelled", true);
                }
                default -> query = null;
            }
            return query;
        }, value -> filterBuilder.append('(').append(value).append(')').append(QueryType.AND.getSpaced()));
        // The plain message text takes precedence; the HTML text is used only when no plain text
        // is given, and either one is matched against body/content.
        setIfPresent(filter.getMessage() != null ? filter.getMessage() : filter.getHtmlMessage(),
                message -> QueryType.CONTAINS.getQuery(new String[]{"body", "content"}, message, true),
                value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));
        // Time bounds are inclusive: from values use ge and to values use le, each formatted as an
        // ISO date-time with offset.
        setIfPresent(filter.getFromTimeReceived(), receivedDateTime -> QueryType.GE.getQuery("receivedDateTime", getDateStringISOWithOffset(receivedDateTime)),
                value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));
        setIfPresent(filter.getToTimeReceived(), receivedDateTime -> QueryType.LE.getQuery("receivedDateTime", getDateStringISOWithOffset(receivedDateTime)),
                value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));
        setIfPresent(filter.getFromTimeSent(), sentDateTime -> QueryType.GE.getQuery("sentDateTime", getDateStringISOWithOffset(sentDateTime)),
                value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));
        setIfPresent(filter.getToTimeSent(), sentDateTime -> QueryType.LE.getQuery("sentDateTime", getDateStringISOWithOffset(sentDateTime)),
                value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));
        setIfPresent(filter.getFromLastModifiedDate(), lastModifiedDate -> QueryType.GE.getQuery("lastModifiedDateTime", getDateStringISOWithOffset(lastModifiedDate)),
                value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));
        setIfPresent(filter.getToLastModifiedDate(), lastModifiedDate -> QueryType.LE.getQuery("lastModifiedDateTime", getDateStringISOWithOffset(lastModifiedDate)),
                value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));
        setIfPresent(filter.isRead(), isRead -> QueryType.EQ.getQuery("isRead", isRead.toString()),
                value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));
        setIfPresent(filter.getHasAttachment(), hasAttachments -> QueryType.EQ.getQuery("hasAttachments", hasAttachments.toString()),
                value -> filterBuilder.append(value).append(QueryType.AND.getSpaced()));
        return filterBuilder.length() > 0 ? trimAnd(filterBuilder.toString()) : "";
    }
}
