package coldfusion.tagext.net.exchange;

import coldfusion.sql.QueryTableMetaData;

/**
 * Columns of AttachmentQuery, in the order its populate writes them. FILEPATH is the saved
 * copy's path, empty when none was saved.
 */
public class AttachmentQueryMetaData extends QueryTableMetaData {

    public AttachmentQueryMetaData() {
        super(new String[] {"FILENAME", "MIMETYPE", "FILESIZE", "ISMESSAGE", "FILEPATH", "CID"});
    }
}
