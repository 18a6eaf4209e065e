package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Query options of the Graph stand-in: the $filter parser and evaluator (eq ne gt ge lt le, not,
 * and binding tighter than or, contains/startswith/endswith, paths a/b with type casts, any/all
 * lambdas), the mail $search terms and the $expand/$select lists. A clause it cannot parse throws
 * IllegalArgumentException, which the server answers with 400.
 */
final class ODataQuery {

	/** A parsed expression, evaluated against one entity with the lambda variables in scope. */
	private interface Ex {
		Object ev(JsonElement root, Map<String, JsonElement> vars);
	}

	private static final Set<String> OPS = Set.of("eq", "ne", "gt", "ge", "lt", "le");
	private static final Set<String> TERMS = Set.of("to", "from", "cc", "bcc", "subject", "importance", "body");

	private final List<String> toks = new ArrayList<>();
	private int pos;

	private ODataQuery(String s) {
		for (int i = 0, n = s.length(); i < n; ) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				// A string literal is kept as one token starting with the quote; '' stands for '.
				StringBuilder b = new StringBuilder("'");
				for (i++; ; i++) {
					if (i >= n) throw new IllegalArgumentException("Unterminated string literal in filter");
					if (s.charAt(i) == '\'' && (i + 1 >= n || s.charAt(i + 1) != '\'')) break;
					if (s.charAt(i) == '\'') i++;
					b.append(s.charAt(i));
				}
				i++;
				toks.add(b.toString());
			} else if ("(),:".indexOf(c) >= 0) {
				toks.add(String.valueOf(c));
				i++;
			} else {
				// Words: names, paths, numbers; a word starting with a digit may hold ':' (a time).
				int st = i;
				boolean num = Character.isDigit(c);
				while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || "_.$@/+-#".indexOf(s.charAt(i)) >= 0 || num && s.charAt(i) == ':')) i++;
				if (st == i) throw new IllegalArgumentException("Unexpected character '" + c + "' in filter");
				toks.add(s.substring(st, i));
			}
		}
	}

	/** The $filter as a test on an entity; an empty or absent filter accepts everything. */
	static Predicate<JsonObject> filter(String f) {
		if (f == null || f.isBlank()) return o -> true;
		ODataQuery p = new ODataQuery(f);
		Ex e = p.or();
		if (p.pos < p.toks.size()) throw new IllegalArgumentException("Invalid filter clause: unexpected '" + p.toks.get(p.pos) + "'");
		return o -> {
			Object r = e.ev(o, Map.of());
			if (r != null && !(r instanceof Boolean)) throw new IllegalArgumentException("Invalid filter clause: the expression is not boolean.");
			return truth(r);
		};
	}

	private boolean is(String t) {
		if (pos < toks.size() && toks.get(pos).equals(t)) {
			pos++;
			return true;
		}
		return false;
	}

	private String next() {
		if (pos >= toks.size()) throw new IllegalArgumentException("Invalid filter clause: unexpected end");
		return toks.get(pos++);
	}

	private void expect(String t) {
		if (!is(t)) throw new IllegalArgumentException("Invalid filter clause: '" + t + "' expected");
	}

	private Ex or() {
		Ex l = and();
		while (is("or")) {
			Ex a = l, b = and();
			l = (r, v) -> truth(a.ev(r, v)) || truth(b.ev(r, v));
		}
		return l;
	}

	private Ex and() {
		Ex l = not();
		while (is("and")) {
			Ex a = l, b = not();
			l = (r, v) -> truth(a.ev(r, v)) && truth(b.ev(r, v));
		}
		return l;
	}

	private Ex not() {
		if (is("not")) {
			Ex a = not();
			return (r, v) -> !truth(a.ev(r, v));
		}
		Ex l = term();
		if (pos < toks.size() && OPS.contains(toks.get(pos))) {
			String op = next();
			Ex b = term();
			return (r, v) -> compare(op, l.ev(r, v), b.ev(r, v));
		}
		return l;
	}

	private Ex term() {
		String k = next();
		if (k.equals("(")) {
			Ex e = or();
			expect(")");
			return e;
		}
		if (k.startsWith("'")) {
			String s = k.substring(1);
			return (r, v) -> s;
		}
		if (k.equals("true") || k.equals("false")) {
			Boolean b = Boolean.valueOf(k);
			return (r, v) -> b;
		}
		if (k.equals("null")) return (r, v) -> null;
		if (Character.isDigit(k.charAt(0)) || k.charAt(0) == '-') {
			// Numbers compare as numbers; anything else bare (a DateTimeOffset) as text or time.
			Object lit = k.matches("-?\\d+(\\.\\d+)?") ? (Object) Double.valueOf(k) : k;
			return (r, v) -> lit;
		}
		if (k.endsWith("/any") || k.endsWith("/all")) {
			boolean all = k.endsWith("/all");
			String path = k.substring(0, k.length() - 4);
			expect("(");
			String var = next();
			expect(":");
			Ex body = or();
			expect(")");
			return (r, v) -> {
				JsonElement c = path(r, v, path);
				if (c == null || !c.isJsonArray()) return false;
				for (JsonElement el : c.getAsJsonArray()) {
					Map<String, JsonElement> v2 = new HashMap<>(v);
					v2.put(var, el);
					if (truth(body.ev(r, v2)) != all) return !all;
				}
				return all;
			};
		}
		if (is("(")) {
			List<Ex> args = new ArrayList<>();
			do {
				args.add(or());
			} while (is(","));
			expect(")");
			if (args.size() != 2 || !Set.of("contains", "startswith", "endswith").contains(k)) throw new IllegalArgumentException("Unsupported function " + k);
			return (r, v) -> {
				Object a = args.get(0).ev(r, v), b = args.get(1).ev(r, v);
				if (a == null || b == null) return false;
				String x = a.toString().toLowerCase(), y = b.toString().toLowerCase();
				return k.equals("contains") ? x.contains(y) : k.equals("startswith") ? x.startsWith(y) : x.endsWith(y);
			};
		}
		return (r, v) -> value(path(r, v, k));
	}

	/** Follows a path a/b/c from the entity or a lambda variable; a cast segment that does not match gives null. */
	private static JsonElement path(JsonElement root, Map<String, JsonElement> vars, String p) {
		String[] segs = p.split("/");
		JsonElement cur = root;
		int i = 0;
		if (vars.containsKey(segs[0])) cur = vars.get(segs[i++]);
		for (; i < segs.length && cur != null; i++) {
			if (segs[i].contains(".")) {
				if (!cur.isJsonObject() || !castOk(cur.getAsJsonObject(), segs[i])) return null;
			} else {
				cur = cur.isJsonObject() ? cur.getAsJsonObject().get(segs[i]) : null;
			}
		}
		return cur;
	}

	/** Whether the entity's @odata.type is the cast type (microsoft.graph.X) or a subtype named X... . */
	static boolean castOk(JsonObject o, String cast) {
		JsonElement t = o.get("@odata.type");
		if (t == null || !t.isJsonPrimitive()) return false;
		String type = t.getAsString();
		return type.substring(type.lastIndexOf('.') + 1).startsWith(cast.substring(cast.lastIndexOf('.') + 1));
	}

	private static Object value(JsonElement e) {
		if (e == null || e.isJsonNull()) return null;
		if (!e.isJsonPrimitive()) return e;
		if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
		if (e.getAsJsonPrimitive().isNumber()) return e.getAsDouble();
		return e.getAsString();
	}

	private static boolean truth(Object o) {
		return Boolean.TRUE.equals(o);
	}

	private static boolean compare(String op, Object a, Object b) {
		if (a == null || b == null) return op.equals("eq") ? a == b : op.equals("ne") && a != b;
		int c;
		if (a instanceof Double && b instanceof Double) {
			c = Double.compare((Double) a, (Double) b);
		} else if (a instanceof Boolean || b instanceof Boolean) {
			c = a.toString().equalsIgnoreCase(b.toString()) ? 0 : 1;
		} else {
			Instant x = time(a.toString()), y = time(b.toString());
			c = x != null && y != null ? x.compareTo(y) : a.toString().compareToIgnoreCase(b.toString());
		}
		switch (op) {
			case "eq": return c == 0;
			case "ne": return c != 0;
			case "gt": return c > 0;
			case "ge": return c >= 0;
			case "lt": return c < 0;
			default: return c <= 0;
		}
	}

	/** A DateTimeOffset, or a wall clock without zone read as UTC; null for other text. */
	static Instant time(String s) {
		if (!s.matches("\\d{4}-\\d\\d-\\d\\dT.*")) return null;
		try {
			return OffsetDateTime.parse(s).toInstant();
		} catch (RuntimeException e) {
			try {
				return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
			} catch (RuntimeException e2) {
				return null;
			}
		}
	}

	/**
	 * The mail $search: prop:value terms (a following plain word continues the value), implicit or
	 * written AND between terms, OR between the terms it joins.
	 */
	static Predicate<JsonObject> search(String s) {
		if (s == null || s.isBlank()) return o -> true;
		s = s.trim();
		if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) s = s.substring(1, s.length() - 1);
		List<List<String[]>> groups = new ArrayList<>();
		List<String[]> cur = null;
		String[] last = null;
		boolean or = false, joined = true;
		for (String w : s.trim().split("\\s+")) {
			if (w.equals("OR")) {
				or = joined = true;
			} else if (w.equalsIgnoreCase("and")) {
				joined = true;
			} else {
				int c = w.indexOf(':');
				boolean prop = c > 0 && TERMS.contains(w.substring(0, c).toLowerCase());
				if (prop || joined || last == null) {
					last = prop ? new String[] {w.substring(0, c).toLowerCase(), w.substring(c + 1)} : new String[] {"", w};
					if (cur == null || !or) groups.add(cur = new ArrayList<>());
					cur.add(last);
					or = joined = false;
				} else {
					last[1] += " " + w;
				}
			}
		}
		return o -> groups.stream().allMatch(g -> g.stream().anyMatch(t -> term(o, t[0], t[1].replace("\"", "").toLowerCase())));
	}

	private static boolean term(JsonObject o, String prop, String v) {
		switch (prop) {
			case "to": case "cc": case "bcc": return people(o.get(prop + "Recipients"), v);
			case "from": return people(o.get("from"), v);
			case "subject": return text(o.get("subject")).contains(v);
			case "importance": return text(o.get("importance")).equals(v);
			case "body": return text(o.has("body") ? o.getAsJsonObject("body").get("content") : null).contains(v);
			default: return term(o, "subject", v) || term(o, "body", v) || term(o, "from", v) || term(o, "to", v);
		}
	}

	private static boolean people(JsonElement e, String v) {
		if (e == null || e.isJsonNull()) return false;
		JsonArray a = e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
		if (e.isJsonObject()) a.add(e);
		for (JsonElement r : a) {
			JsonObject m = r.getAsJsonObject().getAsJsonObject("emailAddress");
			if (m != null && (text(m.get("address")).contains(v) || text(m.get("name")).contains(v))) return true;
		}
		return false;
	}

	private static String text(JsonElement e) {
		return e == null || !e.isJsonPrimitive() ? "" : e.getAsString().toLowerCase();
	}

	/** Splits at sep outside parentheses and quotes, as in "$expand=a($filter=x,y),b". */
	static List<String> split(String s, char sep) {
		List<String> out = new ArrayList<>();
		int depth = 0, st = 0;
		boolean q = false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\'') q = !q;
			else if (!q && c == '(') depth++;
			else if (!q && c == ')') depth--;
			else if (!q && depth == 0 && c == sep) {
				out.add(s.substring(st, i).trim());
				st = i + 1;
			}
		}
		out.add(s.substring(st).trim());
		out.removeIf(String::isEmpty);
		return out;
	}

	/** The options of one $expand item "name(opt=..;opt=..)", keyed by option name, the name under "". */
	static Map<String, String> expandItem(String item) {
		Map<String, String> m = new HashMap<>();
		int p = item.indexOf('(');
		m.put("", (p < 0 ? item : item.substring(0, p)).trim());
		if (p > 0 && item.endsWith(")")) {
			for (String o : split(item.substring(p + 1, item.length() - 1), ';')) {
				int eq = o.indexOf('=');
				if (eq > 0) m.put(o.substring(0, eq).trim(), o.substring(eq + 1));
			}
		}
		return m;
	}
}
