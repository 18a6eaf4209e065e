/*
 * Exception whose getMessage returns the string given to its constructor instead of the superclass
 * message.
 */
package coldfusion.tagext.net.exchange;

public class UnsupportedExchangeVersionException extends ExchangeException {

    private final String message;

    public UnsupportedExchangeVersionException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
