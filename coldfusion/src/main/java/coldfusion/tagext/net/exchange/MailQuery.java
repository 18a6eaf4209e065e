/*
 * Builds a query result table from a list of ExchangeMessage objects, with one row per message.
 * populate first resets the metadata, column count and labels from MailQueryMetaData. It then
 * fills each row by fixed column index, turns numeric message type codes into the type strings
 * declared here, and converts the last-modified date into an ODBC date-time value. A null or empty
 * list leaves the table with zero rows. When a message carries internet headers, they become a
 * Struct mapping each header name to an Array of its values.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.webservice.InternetHeaders;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A wrapper class for mail related queries.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MailQuery extends QueryTable {

    // These strings are written into the message-type column; populate never assigns
    // CALENDAR_MESSAGE_TYPE.
    public static final String MAIL_MESSAGE_TYPE = "Mail";
    public static final String CALENDAR_MESSAGE_TYPE = "Meeting";
    public static final String CALENDAR_REQUEST_MESSAGE_TYPE = "Meeting_Request";
    public static final String CALENDAR_RESPONSE_MESSAGE_TYPE = "Meeting_Response";
    public static final String CALENDAR_CANCEL_MESSAGE_TYPE = "Meeting_Cancel";

    // Values are placed by column index, so the index order here must line up with the labels
    // MailQueryMetaData reports.
    public void populate(ArrayList resultArray) {
        // The metadata is replaced before anything else so that col_count is known when each row
        // array is sized.
        meta = new MailQueryMetaData();
        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();
        if (resultArray != null && resultArray.size() != 0) {
            ensureCapacity(resultArray.size());
            ExchangeMessage msg;
            Iterator it = resultArray.iterator();
            while (it.hasNext()) {
                // Every element is cast to ExchangeMessage, so an element of any other type raises
                // ClassCastException.
                msg = (ExchangeMessage) it.next();
                Object[] colData = new Object[col_count];
                colData[0] = msg.getId();
                colData[1] = msg.getFromId();
                colData[2] = msg.getToId();
                colData[3] = msg.getCc();
                colData[4] = msg.getBcc();
                colData[5] = msg.getTimeReceived();
                colData[6] = msg.getTimeSent();
                colData[7] = msg.getSubject();
                colData[8] = msg.getMessage();
                colData[9] = msg.getHtmlMessage();
                colData[10] = msg.getImportance();
                colData[11] = msg.getSensitivity();
                colData[12] = msg.isRead();
                colData[13] = msg.getHasAttachment();
                colData[14] = msg.getFolder();
                int messageType = msg.getMessageType();
                // Both start as null, so a code not handled below, for example 2, leaves the type
                // and response columns empty.
                String strType = null;
                String responseType = null;
                // message type codes: 1 mail, 3 meeting request, 4 meeting response, 5 meeting cancel
                if(messageType == 1) {
                    strType = MAIL_MESSAGE_TYPE;
                } else if(messageType == 3) {
                    strType = CALENDAR_REQUEST_MESSAGE_TYPE;
                } else if(messageType == 4) {
                    strType = CALENDAR_RESPONSE_MESSAGE_TYPE;
                    // Only meeting responses fill the response-type column.
                    responseType = msg.getMeetingResponseType();
                } else if(messageType == 5) {
                    strType = CALENDAR_CANCEL_MESSAGE_TYPE;
                }
                colData[15] = strType;
                colData[16] = responseType;
                colData[17] = msg.getMeetingUID();
                // A null last-modified value stays null rather than being passed to
                // CreateODBCDateTime.
                if(msg.getLastModified() != null) {
                    colData[18] = CFPage.CreateODBCDateTime(msg.getLastModified());
                } else {
                    colData[18] = null;
                }
                addRow(colData);

                // Each header name maps to an Array holding all its values, so a header with two
                // values becomes a two-element Array.
                InternetHeaders headers = msg.getHeaders();
                if(null != headers ) {
                    Struct internetHeaders = new Struct();
                    Set<Map.Entry<String, String[]>> hdrs = headers.getHeaders().entrySet();

                    for(Map.Entry<String, String[]> entry : hdrs) {
                        Array a = new Array();
                        a.addAll(Arrays.asList(entry.getValue()));
                        internetHeaders.put(entry.getKey(), a);
                    }
                    colData[19] = internetHeaders;
                }
            }
        } else {
            // Null or empty input yields a zero-row table that still carries the column labels set
            // above.
            row_count = 0;
        }
    }
}
