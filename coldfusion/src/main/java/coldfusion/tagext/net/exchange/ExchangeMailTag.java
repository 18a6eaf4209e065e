/*
 * The tag keeps each attribute in a protected field through its setter, and doEndTag picks the
 * work by action. It passes the tag itself to MailTagHelper or to inherited attachment methods,
 * which then read the tag's settings. A missing required attribute stops the action before any
 * helper runs. release puts every field back to its default so a reused instance starts empty.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.MessageFilterInfo;
import coldfusion.tagext.validation.RequiredAttributesException;

import jakarta.servlet.jsp.JspException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The cfexchangemail tag.
 */
public class ExchangeMailTag extends ExchangeTag {

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public boolean getGetHeaders() {
        return getHeaders;
    }

    public void setGetHeaders(boolean getHeaders) {
        this.getHeaders = getHeaders;
    }

    public String getDestinationFolder() {
        return destinationFolder;
    }

    public void setDestinationFolder(String destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    /**
     * The filter of a get or move action; an empty one, which selects everything, until criteria
     * are put on it.
     */
    public MessageFilterInfo getFilterInfo() {
        // Created on first request and cleared again by release, so each use of the tag starts
        // with an empty filter.
        if (filterInfo == null) {
            filterInfo = new MessageFilterInfo();
        }
        return filterInfo;
    }

    public void setMessage(Map message) {
        this.message = message;
    }

    public void setMeetingUID(String meetingUID) {
        this.meetingUID = meetingUID;
    }

    public void setMailUID(String mailUID) {
        this.mailUID = mailUID;
    }

    /**
     * The action runs at the end tag, after the body's filter criteria are on the filter, and
     * after the base end-tag processing has passed.
     */
    public int doEndTag() throws JspException {
        // The base end tag runs before any action, and its result is returned whichever action
        // runs.
        int next = super.doEndTag();
        // Actions are matched case-insensitively, so "GET" and "get" pick the same branch. A null
        // action throws RequiredAttributesException before any comparison is made.
        String act = required("action", action);
        if (act.equalsIgnoreCase("get")) {
            required("name", name);
            MailTagHelper.getMessages(this);
        } else if (act.equalsIgnoreCase("set")) {
            // required returns the struct it checked, so the same map is key-checked against
            // MESSAGE_KEYS and then passed to saveMail.
            validateStruct(required("message", message), MESSAGE_KEYS, getTagPublicName(), "message");
            MailTagHelper.saveMail(this, message, false);
        } else if (act.equalsIgnoreCase("delete")) {
            // No attribute is required here before the helper runs.
            MailTagHelper.deleteMessages(this);
        } else if (act.equalsIgnoreCase("move")) {
            required("destinationFolder", destinationFolder);
            MailTagHelper.moveMailMessages(this);
        } else if (act.equalsIgnoreCase("getAttachments")) {
            getAttachments(MAIL_FOLDER);
        } else if (act.equalsIgnoreCase("deleteAttachments")) {
            deleteAttachments(MAIL_FOLDER);
        } else if (act.equalsIgnoreCase("getMeetingInfo")) {
            required("name", name);
            // meetingUID must be present, while mailUID is passed on even when null.
            MailTagHelper.getMeetingInfo(this, required("meetingUID", meetingUID), mailUID);
        } else {
            // Any other action throws, so the return below is reached only by the branches above.
            ExchangeExceptions.throwInvalidAttributeValueException("action");
        }
        return next;
    }

    /**
     * Generic, so the checked value comes back with its own type and the call can be used inline
     * as an argument.
     */
    private <T> T required(String attribute, T value) {
        return required(this, attribute, value);
    }

    /** value, or the tag's RequiredAttributesException for the attribute when it is null */
    static <T> T required(ExchangeTag tag, String attribute, T value) {
        // Only null fails; an empty string passes as present.
        if (value == null) {
            throw new RequiredAttributesException(tag.getTagPublicName(), attribute);
        }
        return value;
    }

    /**
     * Each field returns to its declared default after the base release, so a reused instance
     * carries no values from its last use.
     */
    public void release() {
        super.release();
        folder = null;
        folderId = null;
        getHeaders = false;
        destinationFolder = null;
        filterInfo = null;
        message = null;
        meetingUID = null;
        mailUID = null;
    }

    /** The keys MailTagHelper.saveMail reads from the message struct, upper-cased. */
    static final HashMap MESSAGE_KEYS = keys("BCC", "CC", "FROMID", "TOID", "HASATTACHMENT", "IMPORTANCE", "MESSAGE",
            "ISREAD", "SENSITIVITY", "SUBJECT", "TIMERECEIVED", "TIMESENT", "ATTACHMENTS");

    /**
     * Each name maps to itself, so the map serves as a lookup set; a repeated name collapses into
     * one entry.
     */
    static HashMap keys(String... names) {
        HashMap map = new HashMap();
        Arrays.stream(names).forEach(k -> map.put(k, k));
        return map;
    }

    /**
     * Protected fields, visible to subclasses and to the package, including the helpers that
     * receive this tag.
     */
    protected String folder = null;
    protected String folderId = null;
    protected boolean getHeaders = false;
    protected String destinationFolder = null;
    protected MessageFilterInfo filterInfo = null;
    protected Map message = null;
    protected String meetingUID = null;
    protected String mailUID = null;
}
