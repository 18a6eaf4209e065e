package coldfusion.runtime;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Map;

/** Stands in for the host engine: JSON to page values (Struct, Array, Integer or Double, String, Boolean, null). */
public final class JSONUtils {
	private JSONUtils() {
	}

	public static Object deserializeJSON(String json) {
		return toValue(JsonParser.parseString(json));
	}

	private static Object toValue(JsonElement e) {
		if (e.isJsonObject()) {
			Struct s = new Struct();
			for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
				s.put(entry.getKey(), toValue(entry.getValue()));
			}
			return s;
		}
		if (e.isJsonArray()) {
			Array a = new Array();
			e.getAsJsonArray().forEach(item -> a.add(toValue(item)));
			return a;
		}
		if (e.isJsonNull()) {
			return null;
		}
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isBoolean()) {
			return p.getAsBoolean();
		}
		if (p.isNumber()) {
			try {
				return p.getAsBigDecimal().intValueExact();
			} catch (ArithmeticException notAnInt) {
				return p.getAsDouble();
			}
		}
		return p.getAsString();
	}
}
