package coldfusion.tagext.net.exchange;

import coldfusion.exchange.TaskFilterInfo;

import jakarta.servlet.jsp.JspException;

import java.util.HashMap;
import java.util.Map;

/**
 * The cfexchangetask tag.
 */
public class ExchangeTaskTag extends ExchangeTag {

    /**
     * The filter of a get action; an empty one, which selects everything, until criteria are put
     * on it.
     */
    public TaskFilterInfo getFilterInfo() {
        if (filterInfo == null) {
            filterInfo = new TaskFilterInfo();
        }
        return filterInfo;
    }

    /**
     * Maps a priority name, in any case, to the number a task stores: low 0, normal 1, high 2.
     * Any other name, null included, gives -1.
     */
    public static int stringPriorityToInt(String priority) {
        if ("low".equalsIgnoreCase(priority)) {
            return 0;
        } else if ("normal".equalsIgnoreCase(priority)) {
            return 1;
        } else if ("high".equalsIgnoreCase(priority)) {
            return 2;
        }
        return -1;
    }

    public void setTask(Map task) {
        this.task = task;
    }

    /**
     * The action runs at the end tag, after the body's filter criteria are on the filter, and
     * after the base end-tag processing has passed.
     */
    public int doEndTag() throws JspException {
        int next = super.doEndTag();
        String act = ExchangeMailTag.required(this, "action", action);
        if (act.equalsIgnoreCase("get")) {
            ExchangeMailTag.required(this, "name", name);
            TaskTagHelper.getTasks(this);
        } else if (act.equalsIgnoreCase("create") || act.equalsIgnoreCase("modify")) {
            validateStruct(ExchangeMailTag.required(this, "task", task), TASK_KEYS, getTagPublicName(), "task");
            TaskTagHelper.saveTask(this, task, act.equalsIgnoreCase("create"));
        } else if (act.equalsIgnoreCase("delete")) {
            TaskTagHelper.deleteTasks(this);
        } else if (act.equalsIgnoreCase("getAttachments")) {
            getAttachments(TASK_FOLDER);
        } else if (act.equalsIgnoreCase("deleteAttachments")) {
            deleteAttachments(TASK_FOLDER);
        } else {
            ExchangeExceptions.throwInvalidAttributeValueException("action");
        }
        return next;
    }

    public void release() {
        super.release();
        filterInfo = null;
        task = null;
    }

    /** The keys TaskTagHelper.saveTask reads from the task struct, upper-cased. */
    static final HashMap TASK_KEYS = ExchangeMailTag.keys("ACTUALWORK", "BILLINGINFO", "COMPANIES", "DATECOMPLETED",
            "DUEDATE", "STATUS", "PERCENTCOMPLETED", "REMINDERDATE", "TOTALWORK", "MILEAGE", "STARTDATE", "SUBJECT",
            "MESSAGE", "CATEGORIES", "PRIORITY", "ATTACHMENTS");

    protected TaskFilterInfo filterInfo = null;
    protected Map task = null;
}
