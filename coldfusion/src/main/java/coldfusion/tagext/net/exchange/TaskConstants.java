package coldfusion.tagext.net.exchange;

/**
 * Shared constants of the task tag classes. None is needed yet.
 */
public interface TaskConstants {
}
