package coldfusion.tagext.net.exchange;

/**
 * Shared constants of the mail tag classes. None is needed yet.
 */
public interface MailConstants {
}
