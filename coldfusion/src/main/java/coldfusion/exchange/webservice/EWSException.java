package coldfusion.exchange.webservice;

/**
 * Failure while setting up or using an EWS connection. Unchecked, and deliberately not an
 * IOException, so callers can tell it apart from network errors.
 */
public class EWSException extends RuntimeException {

	public EWSException(String message) {
		super(message);
	}

	public EWSException(String message, Throwable cause) {
		super(message, cause);
	}

	public EWSException(Throwable cause) {
		super(cause);
	}
}
