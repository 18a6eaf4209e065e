/*
 * Carries an EWS service error code, a message and a detail map, and builds a localized
 * user-facing message from resource-bundle texts.
 */
package coldfusion.exchange.webservice;

import coldfusion.runtime.NeoException;
import coldfusion.util.RB;

import java.util.Map;

import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;

public class EWSOperationException extends NeoException {

	/**
	 * Resource-bundle text that starts every message.
	 */
	private static final String ERROR_PERFORMING_ACTION = RB.getString(EWSOperationException.class, "EWSConnection.ErrorPerformingAction");

	private ServiceError serviceError;
	private String errorMessage;
	private Map<String, String> errorDetails;

	public EWSOperationException(ServiceError code, String message, Map<String, String> details) {
		super();
		this.serviceError = code;
		this.errorMessage = message;
		this.errorDetails = details;
	}

	@Override
	public String getMessage() {
		// Gives the base text alone when no code was given. A malformed-id error adds its own
		// text, and any other code is appended by name after the localized label.
		StringBuilder builder = new StringBuilder(ERROR_PERFORMING_ACTION);
		if (null != serviceError) {
			if (ServiceError.ErrorInvalidIdMalformed == serviceError) {
				builder.append(" ").append(RB.getString(this, "EWSConnection.MalFormedUID"));
			} else {
				builder.append(" ").append(RB.getString(this, "EWSConnection.errorCode") + serviceError);
			}
		}
		return builder.toString();
	}

	public String getDetails() {
		// The detail map is appended in Map.toString form only when it is non-null and non-empty.
		StringBuilder builder = new StringBuilder(errorMessage);
		if (null != errorDetails && errorDetails.size() > 0) {
			builder.append(" ").append(errorDetails.toString());
		}
		return builder.toString();
	}
}
