/*
 * Turns a list of ExchangeTask objects into a query table that a page can loop over. The column
 * count and labels come from TaskQueryMetaData, and each task becomes one Object[] row added in
 * list order. The index each getter is written to has to stay aligned with the label at that
 * position in TaskQueryMetaData.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeTask;
import coldfusion.runtime.CFPage;
import coldfusion.sql.QueryTable;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A wrapper class for task related queries.
 */
@SuppressWarnings({"rawtypes"})
public class TaskQuery extends QueryTable {

    // One row per ExchangeTask, in the TaskQueryMetaData column order. A null or empty list still
    // gives the columns, with zero rows.
    public void populate(ArrayList resultArray) {
        // Metadata must be set first, because col_count sizes every row array below and col_names
        // labels the columns.
        meta = new TaskQueryMetaData();
        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();
        if (resultArray != null && resultArray.size() != 0) {
            // Reserves room for every task at once, so the addRow calls below do not each grow the
            // storage.
            ensureCapacity(resultArray.size());
            Iterator it = resultArray.iterator();
            while (it.hasNext()) {
                ExchangeTask task = (ExchangeTask) it.next();
                Object[] colData = new Object[col_count];
                // Column 0 is UID, filled from the task id; each following index matches the next
                // TaskQueryMetaData label, so moving one here means moving its label too.
                colData[0] = task.getId();
                colData[1] = task.getSubject();
                colData[2] = task.getStatus();
                colData[3] = task.getPriority();
                colData[4] = task.getPercentComplete();
                colData[5] = task.getStartDate();
                colData[6] = task.getDueDate();
                colData[7] = task.getDateCompleted();
                colData[8] = task.getReminderDate();
                colData[9] = task.getIsReminderSet();
                colData[10] = task.getActualWork();
                colData[11] = task.getTotalWork();
                colData[12] = task.getBillingInfo();
                colData[13] = task.getCompanies();
                colData[14] = task.getMileage();
                colData[15] = task.getCategories();
                colData[16] = task.getMessage();
                colData[17] = task.getHtmlMessage();
                colData[18] = task.getHasAttachment();
                // As in MailQuery, only a set last-modified time becomes an ODBC date-time.
                if (task.getLastModified() != null) {
                    // Column 19 is LASTMODIFIED; with no time it keeps the array's default null.
                    colData[19] = CFPage.CreateODBCDateTime(task.getLastModified());
                }
                addRow(colData);
            }
        } else {
            // The empty case sets the count explicitly, so the query still reports its columns and
            // zero rows.
            row_count = 0;
        }
    }
}
