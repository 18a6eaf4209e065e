package coldfusion.runtime;

/** Stands in for the host engine: the base of its exceptions. */
public class NeoException extends RuntimeException {

	public NeoException() {
	}

	public NeoException(String message) {
		super(message);
	}
}
