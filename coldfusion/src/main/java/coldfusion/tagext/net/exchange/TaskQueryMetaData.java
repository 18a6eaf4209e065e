/*
 * Lists TaskQuery's columns by position: label n is the value TaskQuery.populate puts in
 * colData[n], so UID is 0, PRIORITY 3 and LASTMODIFIED 19.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.sql.QueryTableMetaData;

/**
 * Columns of TaskQuery, in the order its populate writes them.
 */
public class TaskQueryMetaData extends QueryTableMetaData {

    public TaskQueryMetaData() {
        super(new String[] {"UID", "SUBJECT", "STATUS", "PRIORITY", "PERCENTCOMPLETE", "STARTDATE", "DUEDATE",
                "DATECOMPLETED", "REMINDERDATE", "ISREMINDERSET", "ACTUALWORK", "TOTALWORK", "BILLINGINFO", "COMPANIES",
                "MILEAGE", "CATEGORIES", "MESSAGE", "HTMLMESSAGE", "HASATTACHMENT", "LASTMODIFIED"});
    }
}
