package coldfusion.tagext.net.exchange;

import coldfusion.sql.QueryTableMetaData;

/**
 * Columns of RoomQuery, in the order its populate writes them.
 */
public class RoomQueryMetaData extends QueryTableMetaData {

    public RoomQueryMetaData() {
        super(new String[] {"NAME", "EMAILADDRESS", "ROUTINGTYPE", "MAILBOXTYPE", "ID"});
    }
}
