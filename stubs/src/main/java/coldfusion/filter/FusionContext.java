package coldfusion.filter;

/**
 * Stands in for the host engine: the context of the page being run. Until one is set, the
 * current context is one without an application name.
 */
public class FusionContext {
	private static volatile FusionContext current = new FusionContext(null);

	private final String applicationName;

	public FusionContext(String applicationName) {
		this.applicationName = applicationName;
	}

	public static FusionContext getCurrent() {
		return current;
	}

	public static void setCurrent(FusionContext context) {
		current = context;
	}

	public String getApplicationName() {
		return applicationName;
	}
}
