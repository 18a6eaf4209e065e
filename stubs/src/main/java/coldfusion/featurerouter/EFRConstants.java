package coldfusion.featurerouter;

/** Stands in for the host engine: names of the features reported to the FeatureRouter. */
public final class EFRConstants {
	public static final String exchange_server_integration = "exchange_server_integration";

	private EFRConstants() {
	}
}
