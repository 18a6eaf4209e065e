package coldfusion.tagext.net.exchange;

/**
 * Shared constants of the Exchange tag classes. None is needed yet.
 */
public interface ExchangeConstants {
}
