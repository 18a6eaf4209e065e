/*
 * Carries out the task actions of the Exchange task tag: listing tasks into a query, creating or
 * modifying one task from an attribute map, and deleting tasks by UID. Each method first asks the
 * tag for an existing connection with getConnection(false). If there is none, it opens its own and
 * closes it in a finally block, so that connection is released even when the action fails. Errors
 * thrown by the connection call go through the tag's processException. Attribute values are
 * validated before the create or modify call is made. Results are stored in the page context under
 * a name taken from the tag.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.ExchangeUtils;
import coldfusion.exchange.TaskFilterInfo;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.ArrayList;
import java.util.Map;

public class TaskTagHelper implements TaskConstants {

    /**
     * Get Tasks
     *
     * @param tag
     */
    public static void getTasks(ExchangeTaskTag tag) {
        ExchangeConnection con = null;
        // Records whether this method opened the connection itself and therefore must close it.
        boolean getTempConnection = false;
        //  Get the connection
        con = tag.getConnection(false); // checking if in cfexchange
        // When no connection is available, one is created here and flagged for closing in the
        // finally block.
        if (con == null) {
            con = tag.createConnection(); // must be in cfexchangetask then, create a temp connection
            getTempConnection = true;
        }
        try {
            TaskFilterInfo filter = tag.getFilterInfo();
            ArrayList results = null;
            try {
                results = con.getTasks(filter);
            }
            catch (Throwable t) {
                // If processException returns instead of throwing, results stays null and is still
                // passed to populate.
                tag.processException(t);
            }
            // Build query object
            TaskQuery queryResult = new TaskQuery();
            // The query is stored under the tag's name attribute, replacing any page attribute
            // already held there.
            queryResult.populate(results);

            //  Set query in pagecontext
            tag.getPageContext().setAttribute(tag.getName(), queryResult);
        } finally {
            if (getTempConnection) {
                con.closeConnection();
            }
        }
    }

    /**
     * Create or modify task
     *
     * @param tag
     * @param task
     * @param isNew
     */
    public static void saveTask(ExchangeTaskTag tag, Map task, boolean isNew) {
        // Modify accepts one UID only; a value such as "a,b" is rejected before any connection is
        // obtained.
        if(!isNew) {
            // Check for multiple UIDs in cfexchangetask - modify
            if(tag.getUid() != null) {
                if(tag.getUid().indexOf(',') != -1) {
                    ExchangeExceptions.throwMultipleUIDsInModifyActionException("cfexchangetask");
                }
            }
        }
        ExchangeConnection con = null;
        boolean getTempConnection = false;
        //  Get the connection
        con = tag.getConnection(false); // checking if in cfexchange
        // tmpInt is reused for both ActualWork and TotalWork.
        Integer tmpInt = null;
        if (con == null) {
            con = tag.createConnection(); // must be in cfexchangetask then, create a temp connection
            getTempConnection = true;
        }
        try {
            ExchangeTask tsk = new ExchangeTask();
            /* ActualWork */
            tmpInt = tag.getIntAttribute(task, "ActualWork", false);
            if(tmpInt != null) {
                // Zero is accepted and a negative value such as -1 raises an exception; when the
                // attribute is absent, the setter is not called.
                if(tmpInt.intValue() < 0) {
                    ExchangeExceptions.throwNegativeValueException("ActualWork");
                }
                tsk.setActualWork(tmpInt.intValue());
            }
            /* BillingInformation */
            tsk.setBillingInfo(tag.getStringAttribute(task, "BillingInfo", false));
            /* Companies */
            tsk.setCompanies(tag.getStringAttribute(task, "Companies", false));
            /* DateCompleted */
            tsk.setDateCompleted(tag.getDateAttribute(task, "DateCompleted", false));
            /* DueDate */
            tsk.setDueDate(tag.getDateAttribute(task, "DueDate", false));
            /* Status */
            String status = tag.getStringAttribute(task, "Status", false);
            if(status != null) {
                // statusStringToInt returns -1 for status text it does not recognise; the status
                // is stored in its string form, not as the number.
                if(ExchangeTask.statusStringToInt(status) == -1) {
                    ExchangeExceptions.throwInvalidTaskStatusException("Status");
                }
                tsk.setStatus(status);
            }
            /* PercentCompleted */
            Float tmpFloat = tag.getFloatAttribute(task, "PercentCompleted", false);
            if(tmpFloat != null) {
                // Only values below zero are rejected here; 0 and any positive value are passed on
                // to setPercentComplete.
                if(tmpFloat.floatValue() < 0) {
                    ExchangeExceptions.throwInvalidAttributeValueException("PercentCompleted");
                }
                tsk.setPercentComplete(tmpFloat.floatValue());
            }
            /* ReminderDate */
            tsk.setReminderDate(tag.getDateAttribute(task, "ReminderDate", false));
            /* TotalWork */
            tmpInt = tag.getIntAttribute(task, "TotalWork", false);
            if(tmpInt != null) {
                if(tmpInt.intValue() < 0) {
                    ExchangeExceptions.throwNegativeValueException("TotalWork");
                }
                tsk.setTotalWork(tmpInt.intValue());
            }
            /* Mileage */
            tsk.setMileage(tag.getStringAttribute(task, "Mileage", false));
            /* StartDate */
            tsk.setStartDate(tag.getDateAttribute(task, "StartDate", false));
            /* Subject */
            tsk.setSubject(tag.getStringAttribute(task, "Subject", false));
            /* Message */
            tsk.setMessage(tag.getStringAttribute(task, "Message", false));
            /* Categories */
            tsk.setCategories(tag.getStringAttribute(task, "Categories", false));
            /* Priority */
            String strPriority = tag.getStringAttribute(task, "Priority", false);
            if(strPriority != null) {
                // A negative result marks priority text that could not be mapped; the numeric
                // priority, not the string, is stored on the task.
                int priority = ExchangeTaskTag.stringPriorityToInt(strPriority);
                if(priority < 0) {
                    ExchangeExceptions.throwInvalidPriorityException("Priority");
                }
                tsk.setPriority(priority);
            }
            /* Create attachments if they exist */
            String attachmentPaths = tag.getStringAttribute(task, "attachments", false);
            String[] attachedFileNames = null;
            Object[] attachedFilecontent = null;
            if(attachmentPaths != null) {
                // The returned array holds file names at index 0 and file contents at index 1,
                // matched by position.
                Object[] tmpArray = tag.readAttachmentFiles(attachmentPaths);
                attachedFileNames = (String[])tmpArray[0];
                attachedFilecontent = (Object[])tmpArray[1];
            }
            /* Set the task id */
            if(!isNew) {
                String id = tag.getUid();
                // The earlier comma check runs only for a non-null uid, so a missing uid on modify
                // is reported here.
                if(id == null) {
                    throw new RequiredAttributesException(tag.getTagPublicName(), "uid");
                } else {
                    tsk.setId(id);
                }
            }
            try {
                // Without attachments, the shorter overloads are used for both create and modify.
                if(isNew) {
                    if(attachmentPaths != null) {
                        con.createTask(tsk, attachedFileNames, attachedFilecontent);
                    } else {
                        con.createTask(tsk);
                    }
                } else {
                    if(attachmentPaths != null) {
                        con.modifyTask(tsk, attachedFileNames, attachedFilecontent);
                    } else {
                        con.modifyTask(tsk);
                    }
                }
            } catch (Throwable t) {
                tag.processException(t);
            }
            //  Set the new task id in pagecontext
            if(isNew) {
                // The id is read from tsk after the create call, and only if a result variable
                // name was given.
                String uidVarName = tag.getResult();
                if (uidVarName != null) {
                    tag.getPageContext().setAttribute(uidVarName, tsk.getId());
                }
            }
        } finally {
            if (getTempConnection) {
                // Only a connection this method opened is closed; a connection obtained from the
                // tag is left open.
                con.closeConnection();
            }
        }
    }

    /**
     * Delete task
     *
     * @param tag
     */
    static void deleteTasks(ExchangeTaskTag tag) {
        ExchangeConnection con = null;
        boolean getTempConnection = false;
        //  Get the connection
        con = tag.getConnection(false); // checking if in cfexchange
        if (con == null) {
            con = tag.createConnection(); // must be in cfexchangetask then, create a temp connection
            getTempConnection = true;
        }
        try {
            //  UID
            String uids = tag.getUid();
            String uidArray[] = null;
            // Delete requires a uid but, unlike modify, accepts a comma-separated list of several.
            if(uids == null) {
                throw new RequiredAttributesException(tag.getTagPublicName(), "uid");
            }
            uidArray = ExchangeUtils.splitString(uids); // split comma separated values
            //  Delete tasks
            try {
                con.deleteTasks(uidArray);
            } catch (Throwable t) {
                tag.processException(t);
            }
        } finally {
            if (getTempConnection) {
                con.closeConnection();
            }
        }
    }
}
