package coldfusion.tagext.net.exchange;

/**
 * An error of an Exchange tag or connection, reported to the page with its message.
 */
public class ExchangeException extends RuntimeException {

    public ExchangeException() {
        super();
    }

    public ExchangeException(String message) {
        super(message);
    }
}
