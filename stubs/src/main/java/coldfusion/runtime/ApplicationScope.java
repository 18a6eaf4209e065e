package coldfusion.runtime;

import java.util.Map;

/** Stands in for the host engine: an application's scope, here only its settings. */
public class ApplicationScope {
	private final Map settings;

	public ApplicationScope(Map settings) {
		this.settings = settings;
	}

	public Map getApplicationSettingsMap() {
		return settings;
	}
}
