package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.ExchangeUtils;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.ArrayList;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

public class MailTagHelper implements MailConstants {
    /**
     * Get messages from mailbox.
     *
     * @param tag
     */
    public static void getMessages(ExchangeMailTag tag) {
        // Inside cfexchange the shared connection is reused. Otherwise a temporary one is opened
        // here and closed at the end of this method.
        ExchangeConnection con = null;
        boolean getTempConnection = false;
        /*  Get the connection */
        con = tag.getConnection(false); // checking if in cfexchange
        if (con == null) {
            con = tag.createConnection(); // must be in cfexchangemail then, create a temp connection
            getTempConnection = true;
        }
        try {
            /* Get the filterInfo */
            MessageFilterInfo filter = tag.getFilterInfo();
            /* Set the folder */
            String folder = null;
            // Folder and folder id already on the filter win, and the tag's values are used only when
            // the filter has none. A blank or whitespace-only value is then reset to null.
            folder = filter.getFolder();
            if (folder == null && tag.getFolder() != null) {
                filter.setFolder(tag.getFolder());
            }
            /* Set the folder Id */
            folder = filter.getFolder();
            if(folder != null && folder.trim().length() == 0) {
                filter.setFolder(null);
            }
            String folderId = filter.getFolderId();
            if (folderId == null && tag.getFolderId() != null) {
                filter.setFolderId(tag.getFolderId());
            }
            folderId = filter.getFolderId();
            if(folderId != null && folderId.trim().length() == 0) {
                filter.setFolderId(null);
            }
            /* Get headers or not */
            boolean getHeaders = tag.getGetHeaders();
            // This only turns header retrieval on. A filter that already asks for headers is never
            // switched off here.
            if (getHeaders) {
                filter.setGetHeaders(true);
            }
            /* Find messages */
            ArrayList results = null;
            try {
                results = con.getMessages(filter);
            }
            catch (Throwable t) {
                // If processException returns instead of throwing, results stays null and populate
                // builds an empty query.
                tag.processException(t);
            }
            /* Build query object */
            MailQuery queryResult = new MailQuery();
            queryResult.populate(results);
            /* Set query in pagecontext */
            tag.getPageContext().setAttribute(tag.getName(), queryResult);
        } finally {
            if (getTempConnection) {
                con.closeConnection();
            }
        }
    }

    /**
     * Insert or update a message
     *
     * @param tag
     * @param msgMap
     * @param isNew
     */
    public static void saveMail(ExchangeMailTag tag, Map msgMap, boolean isNew) {
        // A modify targets exactly one message, so a comma in uid is rejected before any
        // connection is obtained.
        if(!isNew) {
            /* Check for multiple UIDs in cfexchangemail - modify */
            if(tag.getUid() != null) {
                if(tag.getUid().indexOf(',') != -1) {
                    ExchangeExceptions.throwMultipleUIDsInModifyActionException("cfexchangemail");
                }
            }
        }
        ExchangeConnection con = null;
        boolean getTempConnection = false;
        /*  Get the connection */
        con = tag.getConnection(false); // checking if in cfexchange
        if (con == null) {
            con = tag.createConnection(); // must be in cfexchangemail then, create a temp connection
            getTempConnection = true;
        }
        try {
            ExchangeMessage msg = new ExchangeMessage();
            Boolean tmpBool = null;
            /* BCC - email */
            String bcc = tag.getStringAttribute(msgMap, "BCC", false);
            /* Check for multiple emails in bcc */
            try {
                if(bcc != null) {
                    // Parsed in strict mode only to validate the list. The parsed addresses are
                    // discarded and the original string is stored. A parse error is reported against
                    // the attribute name.
                    InternetAddress.parse(bcc, true);
                }
            } catch(AddressException e) {
                ExchangeExceptions.throwInvalidEmailException("BCC");
            }
            msg.setBcc(bcc);
            /* Cc - email */
            String cc = tag.getStringAttribute(msgMap, "CC", false);
            /* Check for multiple emails in cc */
            try {
                if(cc != null) {
                    InternetAddress.parse(cc, true);
                }
            } catch(AddressException e) {
                ExchangeExceptions.throwInvalidEmailException("CC");
            }
            msg.setCc(cc);
            /* Folder */
            String folder = null;
            // A blank or whitespace-only folder or folder id is stored as null.
            if((folder = tag.getFolder()) != null && folder.trim().length() > 0) {
                msg.setFolder(folder);
            } else {
                msg.setFolder(null);
            }
            /* Folder Id */
            String folderId = null;
            if((folderId = tag.getFolderId()) != null && folderId.trim().length() > 0) {
                msg.setFolderId(folderId);
            } else {
                msg.setFolderId(null);
            }
            /* FromId - email */
            String fromId = tag.getStringAttribute(msgMap, "FromId", false);
            /* Check for multiple emails in fromId */
            try {
                if(fromId != null) {
                    InternetAddress.parse(fromId, true);
                }
            } catch(AddressException e) {
                ExchangeExceptions.throwInvalidEmailException("FromId");
            }
            msg.setFromId(fromId);
            /* ToId - email */
            String toId = tag.getStringAttribute(msgMap, "ToId", false);
            /* Check for multiple emails in toId */
            try {
                if(toId != null) {
                    InternetAddress.parse(toId, true);
                }
            } catch(AddressException e) {
                ExchangeExceptions.throwInvalidEmailException("ToId");
            }
            msg.setToId(toId);
            /* HasAttachment */
            msg.setHasAttachment(((tmpBool = tag.getBooleanAttribute(msgMap, "HasAttachment", false)) == null)?false:tmpBool.booleanValue());
            /* Importance */
            String importance = tag.getStringAttribute(msgMap, "Importance", false);
            // Importance and sensitivity are validated and set only when given. Otherwise the message
            // keeps its own default.
            if(importance != null) {
                if(!tag.validateImportance(importance)) {
                    ExchangeExceptions.throwInvalidImportanceException("Importance");
                }
                msg.setImportance(importance);
            }
            /* Message */
            msg.setMessage(tag.getStringAttribute(msgMap, "Message", false));
            /* isRead */
            msg.setRead(((tmpBool = tag.getBooleanAttribute(msgMap, "IsRead", false)) == null)?false:tmpBool.booleanValue());
            /* Sensitivity */
            String sensitivity = tag.getStringAttribute(msgMap, "Sensitivity", false);
            if(sensitivity != null) {
                if(!tag.validateSensitivity(sensitivity)) {
                    ExchangeExceptions.throwInvalidSensitivityException("Sensitivity");
                }
                msg.setSensitivity(sensitivity);
            }
            /* Subject */
            msg.setSubject(tag.getStringAttribute(msgMap, "Subject", false));
            /* TimeReceived */
            msg.setTimeReceived(tag.getDateAttribute(msgMap, "TimeReceived", false));
            /* TimeSent */
            msg.setTimeSent(tag.getDateAttribute(msgMap, "TimeSent", false));
            /* ToId */
            msg.setToId(tag.getStringAttribute(msgMap, "ToId", false));
            /* Create attachments if they exist */
            String attachmentPaths = tag.getStringAttribute(msgMap, "attachments", false);
            /*
              Note that this is not an object that internally stores file
              names and contents. It is an array whose first element
              is an array of strings for file names and whose second
              element is an array of file contents.
              */
            String[] attachedFileNames = null;
            Object[] attachedFilecontent = null;
            if(attachmentPaths != null) {
                Object[] tmpArray = tag.readAttachmentFiles(attachmentPaths);
                attachedFileNames = (String[])tmpArray[0];
                attachedFilecontent = (Object[])tmpArray[1];
            }
            /* Set the message id */
            if(!isNew) {
                String id = tag.getUid();
                // Modify requires uid. A create leaves the id unset on msg.
                if(id == null) {
                    throw new RequiredAttributesException(tag.getTagPublicName(), "uid");
                } else {
                    msg.setId(id);
                }
            }
            try {
                if(isNew) {
                    if(attachmentPaths != null) {
                        // Without attachments, create passes two nulls, while modify uses its overload
                        // without attachment arguments.
                        con.createMessage(msg, attachedFileNames, attachedFilecontent);
                    } else {
                        con.createMessage(msg, null, null);
                    }
                } else {
                    if(attachmentPaths != null) {
                        con.modifyMessage(msg, attachedFileNames, attachedFilecontent);
                    } else {
                        con.modifyMessage(msg);
                    }
                }
            } catch (Throwable t) {
                tag.processException(t);
            }
            if(isNew) {
                // The result variable receives the id read back from msg after createMessage. It is
                // set only for creates, and only when a result name was given.
                String uidVarName = tag.getResult();
                if (uidVarName != null) {
                    tag.getPageContext().setAttribute(uidVarName, msg.getId());
                }
            }
        } finally {
            if (getTempConnection) {
                con.closeConnection();
            }
        }
    }

    /**
     * Delete messages
     */
    static void deleteMessages(ExchangeMailTag tag) {
        ExchangeConnection con = null;
        boolean getTempConnection = false;
        /*  Get the connection */
        con = tag.getConnection(false); // checking if in cfexchange
        if (con == null) {
            con = tag.createConnection(); // must be in cfexchangemail then, create a temp connection
            getTempConnection = true;
        }
        try {
            /* UID */
            String uids = tag.getUid();
            String uidArray[] = null;
            // uid is required. A comma-separated list deletes several messages in one call.
            if(uids == null) {
                throw new RequiredAttributesException(tag.getTagPublicName(), "uid");
            }
            uidArray = ExchangeUtils.splitString(uids); // split comma separated values
            /* Folder */
            String folder = tag.getFolder();
            // A blank folder is passed on as null.
            if(folder != null && folder.trim().length() == 0) {
                folder = null;
            }
            /* Delete messages */
            try {
                con.deleteMessages(uidArray, folder);
            } catch (Throwable t) {
                tag.processException(t);
            }
        } finally {
            if (getTempConnection) {
                con.closeConnection();
            }
        }
    }

    /**
     * Fetches the meeting details tied to a meeting UID and a mail UID and stores them as a
     * MailMeetingQuery under the tag's name. It follows the same connection rule as getMessages.
     */
    static void getMeetingInfo(ExchangeMailTag tag, String meetingUID, String mailUID) {
        ExchangeConnection con = null;
        boolean getTempConnection = false;
        /*  Get the connection */
        con = tag.getConnection(false); // checking if in cfexchange
        if (con == null) {
            con = tag.createConnection(); // must be in cfexchangemail then, create a temp connection
            getTempConnection = true;
        }
        try {
            /* Set the calendar meeting object to be returned */
            ArrayList meetings = null;
            try {
                meetings = con.getMessageMeetingInfo(meetingUID, mailUID);
            }
            catch (Throwable t) {
                tag.processException(t);
            }
            /* Build query object */
            MailMeetingQuery queryResult = new MailMeetingQuery();
            queryResult.populate(meetings);
            /* Set query in pagecontext */
            tag.getPageContext().setAttribute(tag.getName(), queryResult);
        } finally {
            if (getTempConnection) {
                con.closeConnection();
            }
        }
    }

    /**
     * Move messages from source folder to destination folder
     */
    static void moveMailMessages(ExchangeMailTag tag) {
        ExchangeConnection con = null;
        boolean getTempConnection = false;
        /*  Get the connection */
        con = tag.getConnection(false); // checking if in cfexchange
        if (con == null) {
            con = tag.createConnection(); // must be in cfexchangemail then, create a temp connection
            getTempConnection = true;
        }
        try {
            /* Get the filter info */
            MessageFilterInfo filter = tag.getFilterInfo();
            /* Set the folder */
            String folder = null;
            // Same folder resolution as in getMessages: filter values first, then the tag's values,
            // and blanks become null.
            folder = filter.getFolder();
            if (folder == null && tag.getFolder() != null) {
                filter.setFolder(tag.getFolder());
            }
            /* Set the folder Id */
            folder = filter.getFolder();
            if(folder != null && folder.trim().length() == 0) {
                filter.setFolder(null);
            }
            String folderId = filter.getFolderId();
            if (folderId == null && tag.getFolderId() != null) {
                filter.setFolderId(tag.getFolderId());
            }
            folderId = filter.getFolderId();
            if(folderId != null && folderId.trim().length() == 0) {
                filter.setFolderId(null);
            }
            /* Move messages */
            try {
                // The destination folder is passed as given, with no blank-to-null step.
                con.moveMessages(filter, tag.getDestinationFolder());
            } catch (Throwable t) {
                tag.processException(t);
            }
        } finally {
            if (getTempConnection) {
                con.closeConnection();
            }
        }
    }
}
