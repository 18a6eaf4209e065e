/*
 * Builds a query table of rooms from a mixed list of EmailAddress, Graph Room and Graph RoomList
 * objects, with one row per element. Every element maps to the same five columns by index: name,
 * address, routing type, mailbox type and id. For the Graph objects, routing type is null and
 * mailbox type is a fixed label.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.webservice.EmailAddress;
import coldfusion.sql.QueryTable;

import com.microsoft.graph.models.Room;
import com.microsoft.graph.models.RoomList;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A wrapper class for room related queries.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class RoomQuery extends QueryTable implements CalendarConstants {

    public void populate(ArrayList resultArray) {
        Object object;
        meta = new RoomQueryMetaData();
        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();
        if (resultArray != null && resultArray.size() != 0) {
            ensureCapacity(resultArray.size());
            Iterator it = resultArray.iterator();
            while (it.hasNext()) {
                object = it.next();
                // An element of none of the three types still adds a row, with every column left
                // null.
                Object[] colData = new Object[col_count];

                if (object instanceof EmailAddress) {
                    EmailAddress emailAddress = (EmailAddress) object;
                    colData[0] = emailAddress.getName();
                    colData[1] = emailAddress.getAddress();
                    colData[2] = emailAddress.getRoutingType();
                    colData[3] = emailAddress.getMailboxType();
                    colData[4] = emailAddress.getId();
                }  else if (object instanceof Room) {
                    Room room = (Room) object;
                    colData[0] = room.getDisplayName();
                    colData[1] = room.getEmailAddress();
                    // The Graph room objects supply no routing type here, so the column is set to
                    // null.
                    colData[2] = null;
                    colData[3] = "room";
                    colData[4] = room.getId();
                } else if (object instanceof RoomList) {
                    RoomList roomList = (RoomList) object;
                    colData[0] = roomList.getDisplayName();
                    colData[1] = roomList.getEmailAddress();
                    colData[2] = null;
                    colData[3] = "roomList";
                    colData[4] = roomList.getId();
                }

                addRow(colData);
            }
        } else {
            // Null or empty input gives zero rows, with labels still set from RoomQueryMetaData.
            row_count = 0;
        }
    }
}
