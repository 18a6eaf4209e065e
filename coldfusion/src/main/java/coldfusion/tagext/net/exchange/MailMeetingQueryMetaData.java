/*
 * Gives MailMeetingQuery its column labels by position: a label's index here is the row index that
 * MailMeetingQuery.populate writes, so MEETINGUID is column 0 and LASTMODIFIED column 18.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.sql.QueryTableMetaData;

/**
 * Columns of MailMeetingQuery, in the order its populate writes them.
 */
public class MailMeetingQueryMetaData extends QueryTableMetaData {

    public MailMeetingQueryMetaData() {
        super(new String[] {"MEETINGUID", "UID", "ORGANIZER", "SUBJECT", "STARTTIME", "ENDTIME", "ALLDAYEVENT",
                "LOCATION", "REQUIREDATTENDEES", "OPTIONALATTENDEES", "RESOURCES", "MESSAGE", "HTMLMESSAGE", "IMPORTANCE",
                "SENSITIVITY", "REMINDER", "CATEGORIES", "HASATTACHMENT", "LASTMODIFIED"});
    }
}
