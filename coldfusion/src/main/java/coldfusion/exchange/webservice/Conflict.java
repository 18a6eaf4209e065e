/*
 * Filled by EWSConnection.toSuggestion, one per conflict of a suggested time, with the names of
 * the library's conflict type and free/busy status constants, or null when absent.
 */
package coldfusion.exchange.webservice;

/**
 * An attendee's clash with a suggested meeting time.
 */
public class Conflict {

	private String conflictType;
	private String freeBusyStatus;

	public String getConflictType() {
		return conflictType;
	}

	public void setConflictType(String conflictType) {
		this.conflictType = conflictType;
	}

	public String getFreeBusyStatus() {
		return freeBusyStatus;
	}

	public void setFreeBusyStatus(String freeBusyStatus) {
		this.freeBusyStatus = freeBusyStatus;
	}
}
