package coldfusion.exchange.webservice;

/**
 * What a user-availability request asks for: free/busy data, suggested meeting times, or both.
 */
public enum AvailabilityData {
	FreeBusy,
	Suggestions,
	FreeBusyAndSuggestions
}
