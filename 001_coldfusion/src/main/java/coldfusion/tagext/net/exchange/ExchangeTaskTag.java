package coldfusion.tagext.net.exchange;

import coldfusion.exchange.TaskFilterInfo;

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

    public void release() {
        super.release();
        filterInfo = null;
    }

    protected TaskFilterInfo filterInfo = null;
}
