package coldfusion.runtime;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the host engine: a page-level struct. Keys are matched without case and keep the
 * spelling and order of their first put.
 */
public class Struct extends LinkedHashMap<String, Object> {
	/** lower-cased key to the key as stored */
	private final Map<String, String> keys = new HashMap<>();

	private static String lower(Object key) {
		return key == null ? null : key.toString().toLowerCase(Locale.ROOT);
	}

	private Object stored(Object key) {
		String k = keys.get(lower(key));
		return k != null && super.containsKey(k) ? k : key;
	}

	@Override
	public Object get(Object key) {
		return super.get(stored(key));
	}

	@Override
	public Object getOrDefault(Object key, Object defaultValue) {
		return super.getOrDefault(stored(key), defaultValue);
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(stored(key));
	}

	@Override
	public Object put(String key, Object value) {
		String k = (String) stored(key);
		keys.put(lower(k), k);
		return super.put(k, value);
	}

	@Override
	public void putAll(Map<? extends String, ?> m) {
		m.forEach(this::put);
	}

	@Override
	public Object remove(Object key) {
		Object k = stored(key);
		keys.remove(lower(k));
		return super.remove(k);
	}

	@Override
	public void clear() {
		keys.clear();
		super.clear();
	}
}
