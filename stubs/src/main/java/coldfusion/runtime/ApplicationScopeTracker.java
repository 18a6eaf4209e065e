package coldfusion.runtime;

import java.util.HashMap;
import java.util.Map;

/** Stands in for the host engine: the running applications' scopes by application name. */
public final class ApplicationScopeTracker {
	private static final Map<String, ApplicationScope> SCOPES = new HashMap<>();

	private ApplicationScopeTracker() {
	}

	public static synchronized ApplicationScope getApplicationScope(String name) {
		return SCOPES.get(name);
	}

	public static synchronized void setApplicationScope(String name, ApplicationScope scope) {
		SCOPES.put(name, scope);
	}
}
