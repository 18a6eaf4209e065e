package coldfusion.tagext.net.exchange;

import coldfusion.exchange.MessageFilterInfo;

/**
 * The cfexchangemail tag.
 */
public class ExchangeMailTag extends ExchangeTag {

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public boolean getGetHeaders() {
        return getHeaders;
    }

    public void setGetHeaders(boolean getHeaders) {
        this.getHeaders = getHeaders;
    }

    public String getDestinationFolder() {
        return destinationFolder;
    }

    public void setDestinationFolder(String destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    /**
     * The filter of a get or move action; an empty one, which selects everything, until criteria
     * are put on it.
     */
    public MessageFilterInfo getFilterInfo() {
        if (filterInfo == null) {
            filterInfo = new MessageFilterInfo();
        }
        return filterInfo;
    }

    public void release() {
        super.release();
        folder = null;
        folderId = null;
        getHeaders = false;
        destinationFolder = null;
        filterInfo = null;
    }

    protected String folder = null;
    protected String folderId = null;
    protected boolean getHeaders = false;
    protected String destinationFolder = null;
    protected MessageFilterInfo filterInfo = null;
}
