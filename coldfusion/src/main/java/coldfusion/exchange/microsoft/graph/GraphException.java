package coldfusion.exchange.microsoft.graph;

/**
 * Failure of a Graph operation. Unchecked, so the connection methods throw it without a throws
 * clause; the original failure, when there is one, is kept as the cause.
 */
public class GraphException extends RuntimeException {

    public GraphException(String message) {
        super(message);
    }

    public GraphException(String message, Throwable cause) {
        super(message, cause);
    }
}
