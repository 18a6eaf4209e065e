package coldfusion.tagext.net.exchange;

import jakarta.servlet.jsp.JspException;

/**
 * The cfexchangeconnection tag: action open makes a connection from the tag's settings and keeps
 * it in the page under the connection attribute's name, for the other tags' connection attribute;
 * action close closes it and removes it.
 */
public class ExchangeConnectionTag extends ExchangeTag {

    public int doEndTag() throws JspException {
        int next = super.doEndTag();
        String act = ExchangeMailTag.required(this, "action", action);
        if (act.equalsIgnoreCase("open")) {
            ExchangeMailTag.required(this, "connection", connection);
            createConnection();
        } else if (act.equalsIgnoreCase("close")) {
            closeConnection();
        } else {
            ExchangeExceptions.throwInvalidAttributeValueException("action");
        }
        return next;
    }
}
