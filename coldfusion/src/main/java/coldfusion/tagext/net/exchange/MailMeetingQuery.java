package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeMailMeeting;
import coldfusion.runtime.CFPage;
import coldfusion.sql.QueryTable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A wrapper class for the meeting details of mail messages.
 */
@SuppressWarnings({"rawtypes"})
public class MailMeetingQuery extends QueryTable {

    // One row per ExchangeMailMeeting, in the MailMeetingQueryMetaData column order. UID is the
    // mail the meeting was found through, MEETINGUID the meeting itself. A null or empty list
    // still gives the columns, with zero rows.
    public void populate(ArrayList resultArray) {
        meta = new MailMeetingQueryMetaData();
        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();
        if (resultArray != null && resultArray.size() != 0) {
            ensureCapacity(resultArray.size());
            Iterator it = resultArray.iterator();
            while (it.hasNext()) {
                ExchangeMailMeeting meeting = (ExchangeMailMeeting) it.next();
                Object[] colData = new Object[col_count];
                colData[0] = meeting.getMeetingUID();
                colData[1] = meeting.getId();
                colData[2] = meeting.getOrganizer();
                colData[3] = meeting.getSubject();
                colData[4] = meeting.getStartTime();
                colData[5] = meeting.getEndTime();
                colData[6] = meeting.isAllDay();
                colData[7] = meeting.getLocation();
                colData[8] = meeting.getRequiredAttendees();
                colData[9] = meeting.getOptionalAttendees();
                colData[10] = meeting.getResources();
                colData[11] = meeting.getMessage();
                colData[12] = meeting.getHtmlMessage();
                colData[13] = meeting.getImportance();
                colData[14] = meeting.getSensitivity();
                colData[15] = meeting.getReminderPeriod();
                colData[16] = meeting.getCategories();
                colData[17] = meeting.getHasAttachment();
                if (meeting.getLastModified() != null) {
                    colData[18] = CFPage.CreateODBCDateTime(meeting.getLastModified());
                }
                addRow(colData);
            }
        } else {
            row_count = 0;
        }
    }
}
