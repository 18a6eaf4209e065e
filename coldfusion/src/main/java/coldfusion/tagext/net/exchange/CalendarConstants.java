package coldfusion.tagext.net.exchange;

/**
 * Shared constants of the calendar and room tag classes. None is needed yet.
 */
public interface CalendarConstants {
}
