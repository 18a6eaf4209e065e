package coldfusion.exchange.webservice;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The internet headers of a message, in the order they first occur. A header that occurs more than
 * once keeps all its values under one name.
 */
public class InternetHeaders {

	private Map<String, String[]> headers = new LinkedHashMap<String, String[]>();

	public Map<String, String[]> getHeaders() {
		return headers;
	}

	/**
	 * Values of a name already present are appended after the ones it has.
	 */
	public void addHeader(String name, String[] values) {
		String[] old = headers.get(name);
		if (null == old) {
			headers.put(name, values);
		} else {
			String[] all = new String[old.length + values.length];
			System.arraycopy(old, 0, all, 0, old.length);
			System.arraycopy(values, 0, all, old.length, values.length);
			headers.put(name, all);
		}
	}
}
