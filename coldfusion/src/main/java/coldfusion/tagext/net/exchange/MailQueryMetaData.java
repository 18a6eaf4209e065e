/*
 * Gives MailQuery its column labels by position, so each label's index must match the row index
 * MailQuery writes, with UID first and INTERNETHEADERS at index 19.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.sql.QueryTableMetaData;

/**
 * Columns of MailQuery, in the order its populate writes them.
 */
public class MailQueryMetaData extends QueryTableMetaData {

    public MailQueryMetaData() {
        super(new String[] {"UID", "FROMID", "TOID", "CC", "BCC", "TIMERECEIVED", "TIMESENT", "SUBJECT", "MESSAGE",
                "HTMLMESSAGE", "IMPORTANCE", "SENSITIVITY", "ISREAD", "HASATTACHMENT", "FOLDER", "MESSAGETYPE",
                "MEETINGRESPONSETYPE", "MEETINGUID", "LASTMODIFIED", "INTERNETHEADERS"});
    }
}
