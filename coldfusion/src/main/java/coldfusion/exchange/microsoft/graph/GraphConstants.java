/*
 * Holds the string constants that the Graph-based Exchange code shares. They cover the JSON
 * property names of Microsoft Graph events, messages, tasks, folders and contacts, the names and
 * ids of open type extensions for extra task fields, weekday codes, single-character pieces for
 * building query text, and URL-encoded OData query option names. The interface declares no
 * methods, so every member is an implicitly static final constant.
 */
package coldfusion.exchange.microsoft.graph;

public interface GraphConstants {
    /**
     * Base URL of Graph version 1.0 on the global cloud. It has no trailing slash, so a path
     * joined to it needs its own leading separator, such as FORWARD_SLASH.
     */
    public static final String MICROSOFT_GLOBAL_CLOUD_ENDPOINT = "https://graph.microsoft.com/v1.0";
    public static final String MICROSOFT_PROTOCOL = "https";
    public static final String UNKNOWN = "unknown";
    public static final String NoData = "NoData";
    public static final String COMPANY_CONFIDENTIAL = "company-Confidential";
    public static final String CONFIDENTIAL = "confidential";

    /* Calendar  */
    public static final String START = "start";
    /**
     * START and END name the event properties that hold a date-time object, whose inner timestamp
     * key is DATETIME.
     */
    public static final String END = "end";
    public static final String HAS_ATTACHMENTS = "hasAttachments";
    public static final String IS_ALL_DAY = "isAllDay";
    public static final String LOCATION = "location";
    public static final String LOCATION_URI = "locationUri";
    public static final String BODY = "body";
    /**
     * Key of the text inside a body object, which sits under the BODY property.
     */
    public static final String CONTENT = "content";
    public static final String SUBJECT = "subject";
    public static final String IMPORTANCE = "importance";
    public static final String ATTENDEES = "attendees";
    public static final String ORGANIZER = "organizer";
    public static final String SENSITIVITY = "sensitivity";
    public static final String RECURRENCE = "recurrence";
    public static final String CATEGORIES = "categories";
    /* Mail */
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String BCC = "bcc";
    public static final String CC = "cc";
    /**
     * A Graph recipient wraps an emailAddress object whose own keys are NAME and ADDRESS, so a
     * sender's address is reached as from, emailAddress, address.
     */
    public static final String EMAIL_ADDRESS = "emailAddress";
    public static final String NAME = "name";
    public static final String ADDRESS = "address";
    public static final String TYPE = "type";

    /* Task */
    public static final String COMPLETED_DATETIME = "completedDateTime";
    public static final String DUE_DATETIME = "dueDateTime";
    public static final String REMINDER_DATETIME = "reminderDateTime";
    public static final String IS_REMINDER_ON = "isReminderOn";
    public static final String START_DATETIME = "startDateTime";
    public static final String STATUS = "status";
    public static final String TITLE = "title";
    public static final String LAST_MODIFIED_DATETIME = "lastModifiedDateTime";
    /**
     * Inner key of a Graph date-time object, shared by event start and end and by task dates such
     * as dueDateTime.
     */
    public static final String DATETIME = "dateTime";
    /**
     * Type name of Graph open extensions. Each *_EXTENSION_ID below is this value, a dot, then the
     * matching *_EXTENSION_NAME; for example, this prefix joined to ACTUAL_WORK_EXTENSION_NAME
     * gives ACTUAL_WORK_EXTENSION_ID, so renaming an extension means changing its id too.
     */
    public static final String EXTENSION = "microsoft.graph.openTypeExtension";
    /**
     * Task fields kept in open extensions come as triples: a field key, an extension name, and the
     * full extension id built from them as described above.
     */
    public static final String ACTUAL_WORK = "actualWork";
    public static final String ACTUAL_WORK_EXTENSION_NAME = "Com.Adobe.ColdFusion.ActualWork";
    public static final String ACTUAL_WORK_EXTENSION_ID = "microsoft.graph.openTypeExtension.Com.Adobe.ColdFusion.ActualWork";
    public static final String TOTAL_WORK = "totalWork";
    public static final String TOTAL_WORK_EXTENSION_NAME = "Com.Adobe.ColdFusion.TotalWork";
    public static final String TOTAL_WORK_EXTENSION_ID = "microsoft.graph.openTypeExtension.Com.Adobe.ColdFusion.TotalWork";
    public static final String BILLING_INFO = "billingInfo";
    public static final String BILLING_INFO_EXTENSION_NAME = "Com.Adobe.ColdFusion.BillingInfo";
    public static final String BILLING_INFO_EXTENSION_ID = "microsoft.graph.openTypeExtension.Com.Adobe.ColdFusion.BillingInfo";
    public static final String COMPANIES = "companies";
    public static final String COMPANIES_EXTENSION_NAME = "Com.Adobe.ColdFusion.Companies";
    public static final String COMPANIES_EXTENSION_ID = "microsoft.graph.openTypeExtension.Com.Adobe.ColdFusion.Companies";
    public static final String MILEAGE = "mileage";
    public static final String MILEAGE_EXTENSION_NAME = "Com.Adobe.ColdFusion.Mileage";
    public static final String MILEAGE_EXTENSION_ID ="microsoft.graph.openTypeExtension.Com.Adobe.ColdFusion.Mileage";
    public static final String PERCENT_COMPLETED = "percentCompleted";
    public static final String PERCENT_COMPLETED_EXTENSION_NAME = "Com.Adobe.ColdFusion.PercentCompleted";
    public static final String PERCENT_COMPLETED_EXTENSION_ID = "microsoft.graph.openTypeExtension.Com.Adobe.ColdFusion.PercentCompleted";

    /* Email */
    public static final String IS_READ = "isRead";
    public static final String SENT_DATETIME = "sentDateTime";
    public static final String RECEIVED_DATETIME = "receivedDateTime";
    /**
     * Cast path that reads meetingMessageType from a message of the eventMessage subtype; the
     * values compared against it follow, with NONE for an ordinary message.
     */
    public static final String MEETING_MESSAGE_TYPE = "microsoft.graph.eventMessage/meetingMessageType";
    public static final String MEETING_REQUEST = "meetingRequest";

    public static final String MEETING_ACCEPTED = "meetingAccepted";
    public static final String MEETING_TENTATIVELY_ACCEPTED = "meetingTenativelyAccepted";
    public static final String MEETING_DECLINED = "meetingDeclined";
    public static final String MEETING_CANCELLED = "meetingCancelled";
    public static final String NONE = "none";


   /* Folder */
    public static final String UNREAD_ITEM_COUNT = "unreadItemCount";
    public static final String TOTAL_ITEM_COUNT = "totalItemCount";
    public static final String DISPLAY_NAME = "displayName";
    public static final String CHILD_FOLDER_COUNT = "childFolderCount";

    /* Contact */
    public static final String GIVEN_NAME = "givenName";
    public static final String MIDDLE_NAME = "middleName";
    public static final String SURNAME = "surname";
    public static final String FILE_AS = "fileAs";
    public static final String JOB_TITLE = "jobTitle";
    public static final String COMPANY_NAME = "companyName";
    public static final String BUSINESS_HOME_PAGE = "businessHomePage";
    public static final String PERSONAL_NOTES = "personalNotes";
    /**
     * ID and VALUE are the two keys of each entry in the list named by EXTENDED_PROPERTIES.
     */
    public static final String ID = "id";
    public static final String VALUE = "value";
    public static final String BUSINESS_ADDRESS = "businessAddress";
    public static final String HOME_ADDRESS = "homeAddress";
    public static final String OTHER_ADDRESS = "otherAddress";
    public static final String HOME_PHONES = "homePhones";
    public static final String BUSINESS_PHONES = "businessPhones";
    public static final String MOBILE_PHONE = "mobilePhone";
    public static final String EXTENDED_PROPERTIES = "singleValueExtendedProperties";
    public static final String ASSISTANT_NAME = "assistantName";
    public static final String MANAGER = "manager";
    public static final String DEPARTMENT = "department";
    public static final String OFFICE_LOCATION = "officeLocation";
    public static final String SPOUSE_NAME = "spouseName";
    public static final String PROFESSION = "profession";
    public static final String NICK_NAME = "nickName";
    public static final String CITY = "city";
    public static final String COUNTRY = "countryOrRegion";
    public static final String POSTAL_CODE= "postalCode";
    public static final String STATE = "state";
    public static final String STREET = "street";
    public static final String EMAIL_ADDRESSES = "emailAddresses";

    /* Week day types for Recurrence*/
    public static final String MONDAY = "MO";
    public static final String TUESDAY = "TU";
    public static final String WEDNESDAY = "WE";
    public static final String THURSDAY = "TH";
    public static final String FRIDAY = "FR";
    public static final String SATURDAY = "SA";
    public static final String SUNDAY = "SU";

    /**
     * Field name of the access token in an OAuth 2.0 token response.
     */
    public static final String ACCESS_TOKEN = "access_token";
    public static final String EMPTY_STRING = "";
    /**
     * Delimits OData string literals; a quote inside a literal is written twice, as QueryType does
     * when quoting.
     */
    public static final String QUOTE = "'";
    public static final String COMMA = ",";
    public static final String LEFT_PARANTHESIS = "(";
    public static final String RIGHT_PARANTHESIS = ")";
    public static final String FORWARD_SLASH = "/";
    public static final String SPACE_SEPERATOR = " ";
    /**
     * Range variable name for an OData any lambda, which the lambda body names before its colon.
     */
    public static final String LAMBDA = "i"; //lambda variable

    /**
     * %24 is the URL encoding of a dollar sign, so these are the $filter, $search and $expand
     * system query options, ready to place directly in a query string.
     */
    public static final String ENCODED_FILTER = "%24filter";
    public static final String ENCODED_SEARCH = "%24search";
    public static final String ENCODED_EXPAND = "%24expand";
    public static final String EXTENSIONS = "extensions";

    /**
     * OData annotation that carries the media type of a photo stream.
     */
    public static final String PHOTO_CONTENT_TYPE = "@odata.mediaContentType";
    public static final String CONTACT_PROFILE_PICTURE_NAME = "contact_profile_picture";
    public static final String INSTANCES = "instances";
    public static final String EVENT_MESSAGE_EVENT ="microsoft.graph.eventMessage/event";
    /**
     * Same cast path as EVENT_MESSAGE_EVENT with $select=id appended, so an expansion returns only
     * the event's id.
     */
    public static final String EVENT_MESSAGE_EVENT_FILTERID ="microsoft.graph.eventMessage/event($select=id)";
    public static final String DETAILED_MERGED = "DetailedMerged";
    public static final String INBOX = "Inbox";
    public static final String PARENT_FOLDER_ID = "parentFolderId";
}
