package coldfusion.featurerouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the host engine: records each feature use as "feature:tagName"; it refuses
 * nothing and checks no licence.
 */
public class FeatureRouter {
	private static final FeatureRouter INSTANCE = new FeatureRouter();

	private final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	public static FeatureRouter getInstance() {
		return INSTANCE;
	}

	public void allowFeature(String feature, String tagName, Object context) {
		calls.add(feature + ":" + tagName);
	}

	/** The recorded calls, oldest first. */
	public List<String> getCalls() {
		synchronized (calls) {
			return new ArrayList<>(calls);
		}
	}
}
