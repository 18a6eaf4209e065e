/*
 * Answers Graph v1.0 requests for mail, folders, calendars, events, contacts, to-do lists, contact
 * photos and places from one in-memory JSON store, guarded by a single lock per request. A
 * request's path and query are decoded by call, and route picks a path: a collection, an entity,
 * an action, a photo, the calendar view, getSchedule, findMeetingTimes or $batch, which re-enters
 * call for each inner request. Entities are stored as sent plus filled-in defaults, with internal
 * members prefixed "_" hidden by full before shape applies $expand and $select. Well-known
 * folders, working hours and rooms come only from the seed.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the Microsoft Graph service (v1.0, paths /me/... and /places/...). One generic JSON
 * store keeps every entity it is sent, in collections keyed by their path ("messages",
 * "mailFolders", "events", "contacts", "lists/{id}/tasks", "messages/{id}/attachments", ...);
 * messages, child folders and events are kept flat with their folder or calendar as a field. Every
 * answer is computed from that store: server ids, $filter/$search/$expand/$select/$top, paging by
 * an absolute @odata.nextLink carrying the options and $skip, $batch, folder counts,
 * hasAttachments, moves and copies with new ids, meeting responses, the calendar view,
 * getSchedule and findMeetingTimes. What no API call creates (the mailbox's well-known folders,
 * working hours, rooms and room lists) comes from seed.json. Any bearer token is accepted.
 */
final class GraphStandIn implements HttpHandler {

	private static final int PAGE = 10;
	private static final String EXT = "microsoft.graph.openTypeExtension.";
	private static final DateTimeFormatter WALL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");
	private static final Set<String> NAV = Set.of("singleValueExtendedProperties", "event", "extensions", "attachments");
	/** What the service fills in on create, by collection kind; also the kinds it knows. */
	private static final JsonObject DEFAULTS = JsonParser.parseString("{"
			+ "messages:{'@odata.type':'#microsoft.graph.message',subject:'',importance:'normal',isRead:false,isDraft:false,"
			+ "body:{contentType:'text',content:''},toRecipients:[],ccRecipients:[],bccRecipients:[]},"
			+ "mailFolders:{'@odata.type':'#microsoft.graph.mailFolder',isHidden:false},"
			+ "calendars:{'@odata.type':'#microsoft.graph.calendar',isDefaultCalendar:false},"
			+ "events:{'@odata.type':'#microsoft.graph.event',subject:'',importance:'normal',sensitivity:'normal',showAs:'busy',"
			+ "isAllDay:false,isCancelled:false,isReminderOn:true,reminderMinutesBeforeStart:15,body:{contentType:'text',content:''},"
			+ "location:{displayName:'',locationType:'default'},attendees:[],categories:[]},"
			+ "contacts:{'@odata.type':'#microsoft.graph.contact',emailAddresses:[],businessPhones:[],homePhones:[],categories:[],"
			+ "businessAddress:{},homeAddress:{},otherAddress:{}},"
			+ "lists:{'@odata.type':'#microsoft.graph.todoTaskList',wellknownListName:'none',isOwner:true,isShared:false},"
			+ "tasks:{'@odata.type':'#microsoft.graph.todoTask',title:'',status:'notStarted',importance:'normal',isReminderOn:false,"
			+ "body:{contentType:'text',content:''},categories:[]},"
			+ "attachments:{'@odata.type':'#microsoft.graph.fileAttachment',contentType:'application/octet-stream',isInline:false},"
			+ "extensions:{'@odata.type':'#microsoft.graph.openTypeExtension'}}").getAsJsonObject();

	private final JsonObject seed;
	private final String me, meName;
	private final Map<String, Map<String, JsonObject>> store = new HashMap<>();
	private final Map<String, String> wellKnown = new HashMap<>();
	private final Map<String, byte[]> photos = new HashMap<>();
	private final JsonArray roomLists = new JsonArray(), rooms = new JsonArray();
	private final String rootId, calId;
	private long seq;

	/** A parsed request: decoded path segments (starting at "me"/"places") and query options. */
	private record Req(String method, List<String> segs, Map<String, String> q, byte[] body, String base) {
		JsonObject json() {
			return body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, UTF_8)).getAsJsonObject();
		}
	}

	private record Resp(int status, JsonElement json, byte[] raw, String type) {
	}

	/** A Graph error answer. */
	private static final class Fail extends RuntimeException {
		final int status;
		final String code;

		Fail(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	GraphStandIn(JsonObject seed) {
		this.seed = seed;
		me = seed.getAsJsonObject("user").get("address").getAsString();
		meName = seed.getAsJsonObject("user").get("displayName").getAsString();
		for (JsonElement f : seed.getAsJsonArray("folders")) wellKnown.put(str(f.getAsJsonObject(), "id").toLowerCase(), newId());
		rootId = wellKnown.get("msgfolderroot");
		for (JsonElement f : seed.getAsJsonArray("folders")) {
			JsonObject o = f.getAsJsonObject(), m = new JsonObject();
			m.addProperty("displayName", str(o, "displayName"));
			String id = wellKnown.get(str(o, "id").toLowerCase());
			// A seed folder without a parent hangs under the root, so every parent chain ends there.
			String parent = wellKnown.get(String.valueOf(str(o, "parent")).toLowerCase());
			insert("mailFolders", m, id, "parentFolderId", id.equals(rootId) ? newId() : parent != null ? parent : rootId);
		}
		JsonObject cal = new JsonObject();
		cal.addProperty("name", "Calendar");
		cal.addProperty("isDefaultCalendar", true);
		calId = str(insert("calendars", cal, wellKnown.getOrDefault("calendar", newId()), null, null), "id");
		JsonObject tasks = new JsonObject();
		tasks.addProperty("displayName", "Tasks");
		tasks.addProperty("wellknownListName", "defaultList");
		insert("lists", tasks, newId(), null, null);
		for (String k : List.of("roomLists", "rooms")) {
			for (JsonElement p : seed.getAsJsonArray(k)) {
				JsonObject o = p.getAsJsonObject().deepCopy();
				o.addProperty("id", newId());
				o.addProperty("@odata.type", k.equals("rooms") ? "#microsoft.graph.room" : "#microsoft.graph.roomList");
				(k.equals("rooms") ? rooms : roomLists).add(o);
			}
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		// No Authorization header is read, so a request with no token or any token succeeds,
		// unlike Graph, which answers 401 to a missing or invalid token. The Prefer header is not
		// read either, so times always come back in UTC where Graph would honor outlook.timezone.
		byte[] in = ex.getRequestBody().readAllBytes();
		URI u = ex.getRequestURI();
		Resp r;
		synchronized (this) {
			r = call(ex.getRequestMethod(), u.getRawPath().substring("/v1.0".length()), u.getRawQuery(), in,
					"http://" + ex.getRequestHeaders().getFirst("Host") + "/v1.0");
		}
		byte[] out = r.raw != null ? r.raw : r.json != null ? r.json.toString().getBytes(UTF_8) : null;
		if (out != null) ex.getResponseHeaders().set("Content-Type", r.type != null ? r.type : "application/json");
		ex.sendResponseHeaders(r.status, out == null ? -1 : out.length);
		if (out != null) ex.getResponseBody().write(out);
		ex.close();
	}

	private Resp call(String method, String rawPath, String rawQuery, byte[] body, String base) {
		try {
			List<String> segs = new ArrayList<>();
			for (String s : rawPath.split("/")) if (!s.isEmpty()) segs.add(URLDecoder.decode(s, UTF_8));
			Map<String, String> q = new LinkedHashMap<>();
			if (rawQuery != null) {
				for (String p : rawQuery.split("&")) {
					int i = p.indexOf('=');
					if (!p.isEmpty()) q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), UTF_8));
				}
			}
			return route(new Req(method, segs, q, body, base));
		} catch (Fail f) {
			return error(f.status, f.code, f.getMessage());
		} catch (RuntimeException e) {
			return error(400, "BadRequest", String.valueOf(e.getMessage()));
		}
	}

	/**
	 * The error body holds only code and message, unlike Graph, whose errors also carry an
	 * innerError with the request id and date.
	 */
	private static Resp error(int status, String code, String message) {
		JsonObject e = new JsonObject(), o = new JsonObject();
		e.addProperty("code", code);
		e.addProperty("message", message);
		o.add("error", e);
		return new Resp(status, o, null, null);
	}

	private static Fail notFound(String what) {
		return new Fail(404, "ErrorItemNotFound", "The specified object was not found in the store: " + what);
	}

	private Resp route(Req r) {
		List<String> s = r.segs;
		if (s.size() == 1 && s.get(0).equals("$batch") && r.method.equals("POST")) return batch(r);
		if (!s.isEmpty() && s.get(0).equals("places")) return places(r, s.subList(1, s.size()));
		// Any user id or address after "users" is dropped, so every users/{x} path reaches the one
		// seeded mailbox, unlike Graph, which addresses that user's own mailbox.
		if (s.size() > 1 && s.get(0).equals("users")) s = s.subList(2, s.size());
		else if (!s.isEmpty() && s.get(0).equals("me")) s = s.subList(1, s.size());
		else throw notFound("/" + String.join("/", s));
		String path = String.join("/", s);
		if (r.method.equals("POST") && path.matches("calendars?(/[^/]+)?/getSchedule")) return schedule(r);
		if (r.method.equals("POST") && path.equals("findMeetingTimes")) return findTimes(r);
		if (r.method.equals("GET") && path.matches("calendar(s/[^/]+)?/calendarView")) return calendarView(r, s.size() == 3 ? resolve("calendars", s.get(1)) : calId);
		if (!s.isEmpty() && s.get(0).equals("todo")) s = s.subList(1, s.size());
		if (s.isEmpty()) throw notFound(path);
		// Messages and child folders of a folder, and events of a calendar, live flat with the
		// folder or calendar as a field.
		String sk = null, sv = null, head = s.get(0);
		if (s.size() >= 3 && head.equals("mailFolders") && (s.get(2).equals("messages") || s.get(2).equals("childFolders"))) {
			sk = "parentFolderId";
			sv = folder(s.get(1));
			s = cat(s.get(2).equals("messages") ? "messages" : "mailFolders", s.subList(3, s.size()));
		} else if (s.size() >= 2 && head.equals("calendar") && s.get(1).equals("events")) {
			sk = "_cal";
			sv = calId;
			s = s.subList(1, s.size());
		} else if (s.size() >= 3 && head.equals("calendars") && s.get(2).equals("events")) {
			sk = "_cal";
			sv = resolve("calendars", s.get(1));
			s = s.subList(2, s.size());
		} else if (s.size() == 1 && head.equals("mailFolders")) {
			sk = "parentFolderId";
			sv = rootId;
		} else if (s.size() == 1 && r.method.equals("POST") && (head.equals("messages") || head.equals("events"))) {
			sk = head.equals("events") ? "_cal" : "parentFolderId";
			sv = head.equals("events") ? calId : folder("drafts");
		}
		String coll = s.get(0);
		for (int i = 1; ; i += 2) {
			if (!DEFAULTS.has(kind(coll))) throw notFound(path);
			if (i == s.size()) return collection(r, coll, sk, sv);
			String id = resolve(coll, s.get(i));
			if (i + 1 == s.size()) return entity(r, coll, id);
			String next = s.get(i + 1);
			if (i + 2 == s.size() && Set.of("move", "copy", "permanentDelete", "accept", "decline", "tentativelyAccept").contains(next)) return action(r, coll, id, next);
			if (next.equals("photo") && kind(coll).equals("contacts")) return photo(r, id, s.size() > i + 2);
			coll = coll + "/" + id + "/" + next;
			sk = null;
		}
	}

	private static List<String> cat(String head, List<String> rest) {
		List<String> l = new ArrayList<>(List.of(head));
		l.addAll(rest);
		return l;
	}

	private static String kind(String coll) {
		return coll.substring(coll.lastIndexOf('/') + 1);
	}

	private Map<String, JsonObject> coll(String key) {
		return store.computeIfAbsent(key, k -> new LinkedHashMap<>());
	}

	private String newId() {
		return String.format("AAMkAGI%06d%s", ++seq, Long.toHexString(System.identityHashCode(this)));
	}

	private static String now() {
		return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	/** A folder id from an id or a well-known name (any case). */
	private String folder(String idOrName) {
		String id = idOrName == null ? null : wellKnown.getOrDefault(idOrName.toLowerCase(), idOrName);
		if (id == null || !coll("mailFolders").containsKey(id)) throw notFound(idOrName);
		return id;
	}

	private String resolve(String coll, String id) {
		if (kind(coll).equals("mailFolders")) return folder(id);
		if (kind(coll).equals("extensions") && id.startsWith(EXT)) id = id.substring(EXT.length());
		if (!coll(coll).containsKey(id)) throw notFound(id);
		return id;
	}

	// ---- generic entities

	private Resp collection(Req r, String coll, String sk, String sv) {
		if (r.method.equals("POST")) {
			JsonObject b = r.json();
			String id = kind(coll).equals("extensions") ? str(b, "extensionName") : newId();
			if (id == null) throw new Fail(400, "BadRequest", "extensionName is required");
			return new Resp(201, shape(coll, full(coll, insert(coll, b, id, sk, sv)), r, r.q), null, null);
		}
		if (!r.method.equals("GET")) throw new Fail(405, "MethodNotAllowed", r.method);
		String f = r.q.get("$filter"), srch = r.q.get("$search");
		if (kind(coll).equals("messages") && f != null && srch != null && !f.isEmpty() && !srch.isEmpty())
			throw new Fail(400, "ErrorInvalidUrlQuery", "The query parameter '$filter' is not supported with '$search'.");
		// $orderby is never read here, so hits keep insertion order, unlike Graph, which sorts by
		// $orderby.
		Predicate<JsonObject> test = ODataQuery.filter(f).and(ODataQuery.search(srch));
		List<JsonObject> hits = new ArrayList<>();
		for (JsonObject e : coll(coll).values()) {
			JsonObject v = full(coll, e);
			if ((sk == null || sv.equals(str(e, sk))) && test.test(v)) hits.add(v);
		}
		return page(r, coll, hits);
	}

	/** One page of hits, with an @odata.nextLink carrying the request's options and the next $skip. */
	private Resp page(Req r, String coll, List<JsonObject> hits) {
		int skip = Integer.parseInt(r.q.getOrDefault("$skip", "0")), top = r.q.containsKey("$top") ? Integer.parseInt(r.q.get("$top")) : PAGE;
		JsonArray value = new JsonArray();
		for (JsonObject v : hits.subList(Math.min(skip, hits.size()), Math.min(skip + top, hits.size()))) value.add(shape(coll, v, r, r.q));
		JsonObject o = new JsonObject();
		o.add("value", value);
		if (skip + top < hits.size()) {
			StringBuilder link = new StringBuilder(r.base);
			for (String s : r.segs) link.append('/').append(enc(s));
			link.append('?');
			r.q.forEach((k, v) -> {
				if (!k.equals("$skip")) link.append(enc(k)).append('=').append(enc(v)).append('&');
			});
			o.addProperty("@odata.nextLink", link.append("%24skip=").append(skip + top).toString());
		}
		return new Resp(200, o, null, null);
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, UTF_8).replace("+", "%20");
	}

	/** Stores a new entity with the service's own fields; inline attachments become children. */
	private JsonObject insert(String coll, JsonObject b, String id, String sk, String sv) {
		String kind = kind(coll);
		b.addProperty("id", id);
		if (sk != null) b.addProperty(sk, sv);
		DEFAULTS.getAsJsonObject(kind).entrySet().forEach(d -> {
			if (!b.has(d.getKey()) || kind.equals("extensions")) b.add(d.getKey(), d.getValue().deepCopy());
		});
		if (!kind.equals("extensions")) {
			b.addProperty("createdDateTime", now());
			b.addProperty("lastModifiedDateTime", now());
		}
		if (kind.equals("attachments")) b.addProperty("size", b.has("contentBytes") ? Base64.getDecoder().decode(str(b, "contentBytes")).length : 0);
		if (kind.equals("messages")) message(b);
		if (kind.equals("events")) {
			if (!b.has("organizer")) b.add("organizer", person(me, meName));
			boolean mine = me.equalsIgnoreCase(str(obj(obj(b, "organizer"), "emailAddress"), "address"));
			b.addProperty("isOrganizer", mine);
			JsonObject rs = new JsonObject();
			rs.addProperty("response", mine ? "organizer" : "notResponded");
			rs.addProperty("time", "0001-01-01T00:00:00Z");
			b.add("responseStatus", rs);
			if (!b.has("_cal")) b.addProperty("_cal", calId);
		}
		prepare(kind, b);
		JsonElement atts = b.remove("attachments");
		coll(coll).put(id, b);
		if (atts != null && atts.isJsonArray()) for (JsonElement a : atts.getAsJsonArray()) insert(coll + "/" + id + "/attachments", a.getAsJsonObject(), newId(), null, null);
		return b;
	}

	/** Received mail: times, a conversation shared by subject, and the meeting of meeting mail. */
	private void message(JsonObject b) {
		for (String k : List.of("receivedDateTime", "sentDateTime")) if (!b.has(k)) b.addProperty(k, now());
		String topic = str(b, "subject").replaceAll("(?i)^((re|fw|fwd|aw):\\s*)+", "").trim();
		if (!b.has("conversationId")) {
			b.addProperty("conversationId", coll("messages").values().stream()
					.filter(m -> str(m, "subject").replaceAll("(?i)^((re|fw|fwd|aw):\\s*)+", "").trim().equalsIgnoreCase(topic))
					.map(m -> str(m, "conversationId")).findFirst().orElseGet(this::newId));
		}
		if (!ODataQuery.castOk(b, "eventMessage")) return;
		if (!b.has("meetingMessageType")) b.addProperty("meetingMessageType", "meetingRequest");
		JsonObject ev = obj(b, "event");
		if ((ev == null || !ev.has("id")) && (ev != null || b.has("startDateTime"))) {
			// The invitation arrives: its meeting lands in the calendar, organized by the sender.
			if (ev == null) {
				ev = new JsonObject();
				for (String k : List.of("subject", "body", "location", "isAllDay", "recurrence")) if (b.has(k)) ev.add(k, b.get(k));
				ev.add("start", b.get("startDateTime"));
				ev.add("end", b.get("endDateTime"));
				JsonArray att = new JsonArray();
				for (String k : List.of("toRecipients", "ccRecipients")) {
					for (JsonElement p : b.has(k) ? b.getAsJsonArray(k) : new JsonArray()) {
						JsonObject a = p.getAsJsonObject().deepCopy();
						a.addProperty("type", k.startsWith("to") ? "required" : "optional");
						att.add(a);
					}
				}
				ev.add("attendees", att);
			}
			if (!ev.has("organizer") && b.has("from")) ev.add("organizer", b.get("from"));
			if (!ev.has("showAs")) ev.addProperty("showAs", "tentative");
			ev = insert("events", ev, newId(), "_cal", calId);
		}
		if (ev != null) {
			JsonObject ref = new JsonObject();
			ref.add("id", ev.get("id"));
			b.add("event", ref);
		}
	}

	/** On create and patch: times to UTC as the service answers them, the event type, and a null showAs as the default busy. */
	private static void prepare(String kind, JsonObject b) {
		for (Map.Entry<String, JsonElement> e : b.entrySet()) {
			JsonObject dt = e.getValue().isJsonObject() ? e.getValue().getAsJsonObject() : null;
			if (dt != null && dt.has("dateTime") && !e.getKey().equals("responseStatus")) {
				dt.addProperty("dateTime", WALL.format(at(dt).atZone(ZoneOffset.UTC)));
				dt.addProperty("timeZone", "UTC");
			}
		}
		if (!kind.equals("events")) return;
		if (str(b, "showAs") == null) b.addProperty("showAs", "busy");
		JsonObject rec = obj(b, "recurrence");
		if (rec != null && str(obj(rec, "range"), "startDate") == null) throw new Fail(400, "ErrorInvalidRequest", "Recurrence range must have a startDate.");
		b.addProperty("type", rec != null ? "seriesMaster" : "singleInstance");
	}

	private static JsonObject person(String address, String name) {
		JsonObject p = new JsonObject(), m = new JsonObject();
		m.addProperty("name", name);
		m.addProperty("address", address);
		p.add("emailAddress", m);
		return p;
	}

	/** The entity as stored plus what the service computes: counts, hasAttachments, extension ids. */
	private JsonObject full(String coll, JsonObject e) {
		JsonObject v = e.deepCopy();
		new ArrayList<>(v.keySet()).forEach(k -> {
			if (k.startsWith("_")) v.remove(k);
		});
		String id = str(e, "id");
		switch (kind(coll)) {
			case "messages", "events", "tasks" -> v.addProperty("hasAttachments", !coll(coll + "/" + id + "/attachments").isEmpty());
			case "extensions" -> v.addProperty("id", EXT + id);
			case "mailFolders" -> {
				v.addProperty("childFolderCount", coll("mailFolders").values().stream().filter(f -> id.equals(str(f, "parentFolderId"))).count());
				List<JsonObject> in = coll("messages").values().stream().filter(m -> id.equals(str(m, "parentFolderId"))).toList();
				v.addProperty("totalItemCount", in.size());
				v.addProperty("unreadItemCount", in.stream().filter(m -> !m.get("isRead").getAsBoolean()).count());
			}
			default -> {
			}
		}
		return v;
	}

	/** Applies $expand (with nested $filter/$select) and $select to a computed entity. */
	private JsonObject shape(String coll, JsonObject full, Req r, Map<String, String> q) {
		JsonObject v = full.deepCopy();
		NAV.forEach(v::remove);
		String id = str(full, "id");
		List<String> keep = new ArrayList<>();
		for (String item : ODataQuery.split(q.getOrDefault("$expand", ""), ',')) {
			Map<String, String> x = ODataQuery.expandItem(item);
			String name = x.get("");
			int slash = name.lastIndexOf('/');
			if (slash >= 0 && !ODataQuery.castOk(full, name.substring(0, slash))) continue;
			name = name.substring(slash + 1);
			JsonElement val = full.get(name);
			if (name.equals("event") && val != null) {
				JsonObject ev = coll("events").get(str(val.getAsJsonObject(), "id"));
				if (ev != null) val = shape("events", full("events", ev), r, x);
			} else if (name.equals("extensions") || name.equals("attachments")) {
				String c = coll + "/" + id + "/" + name;
				val = new JsonArray();
				for (JsonObject ch : coll(c).values()) val.getAsJsonArray().add(full(c, ch));
			}
			if (val != null && val.isJsonArray() && x.containsKey("$filter")) {
				Predicate<JsonObject> f = ODataQuery.filter(x.get("$filter"));
				JsonArray kept = new JsonArray();
				for (JsonElement el : val.getAsJsonArray()) {
					JsonObject o = el.getAsJsonObject(), bare = o.deepCopy();
					if (name.equals("extensions")) bare.add("id", o.get("extensionName"));
					if (f.test(o) || f.test(bare)) kept.add(o);
				}
				val = kept;
			}
			if (val != null && val.isJsonArray() && x.containsKey("$select")) for (JsonElement el : val.getAsJsonArray()) select(el.getAsJsonObject(), x.get("$select"), List.of());
			if (val != null) v.add(name, val);
			keep.add(name);
		}
		if (q.containsKey("$select")) select(v, q.get("$select"), keep);
		return v;
	}

	/** Keeps the selected members, the id, @odata annotations and the expanded members. */
	private static void select(JsonObject v, String sel, List<String> expanded) {
		List<String> keep = List.of(sel.split(","));
		new ArrayList<>(v.keySet()).forEach(k -> {
			if (!k.equals("id") && !k.startsWith("@odata") && !keep.contains(k) && !expanded.contains(k)) v.remove(k);
		});
	}

	private Resp entity(Req r, String coll, String id) {
		JsonObject e = coll(coll).get(id);
		String kind = kind(coll);
		switch (r.method) {
			case "GET":
				return new Resp(200, shape(coll, full(coll, e), r, r.q), null, null);
			case "PATCH":
				JsonObject b = r.json();
				for (Map.Entry<String, JsonElement> p : b.entrySet()) {
					if (p.getKey().equals("id") || p.getKey().startsWith("@odata")) continue;
					if (p.getKey().equals("singleValueExtendedProperties") && e.has(p.getKey())) {
						// Extended properties are merged by id.
						JsonArray a = e.getAsJsonArray(p.getKey());
						for (JsonElement n : p.getValue().getAsJsonArray()) {
							for (int i = a.size() - 1; i >= 0; i--) if (str(a.get(i).getAsJsonObject(), "id").equals(str(n.getAsJsonObject(), "id"))) a.remove(i);
							a.add(n);
						}
					} else {
						e.add(p.getKey(), p.getValue());
					}
				}
				if (!kind.equals("extensions")) e.addProperty("lastModifiedDateTime", now());
				prepare(kind, e);
				return new Resp(200, shape(coll, full(coll, e), r, r.q), null, null);
			case "DELETE":
				String in = str(e, "parentFolderId");
				if (kind.equals("mailFolders")) {
					if (wellKnown.containsValue(id)) throw new Fail(403, "ErrorDeleteDistinguishedFolder", "Distinguished folders cannot be deleted.");
					removeFolder(id);
				} else if (kind.equals("messages") && !in.equals(folder("recoverableitemsdeletions"))) {
					// Deleting moves to Deleted Items, and from there to Recoverable Items.
					copy(coll, id, folder(in.equals(folder("deleteditems")) ? "recoverableitemsdeletions" : "deleteditems"), true);
				} else {
					remove(coll, id);
				}
				return new Resp(204, null, null, null);
			default:
				throw new Fail(405, "MethodNotAllowed", r.method);
		}
	}

	private void remove(String coll, String id) {
		coll(coll).remove(id);
		store.keySet().removeIf(k -> k.startsWith(coll + "/" + id + "/"));
		photos.remove(id);
	}

	private void removeFolder(String id) {
		for (JsonObject f : List.copyOf(coll("mailFolders").values())) if (id.equals(str(f, "parentFolderId"))) removeFolder(str(f, "id"));
		for (JsonObject m : List.copyOf(coll("messages").values())) if (id.equals(str(m, "parentFolderId"))) remove("messages", str(m, "id"));
		remove("mailFolders", id);
	}

	/** Copies an item with its children under a new id into a folder; a move drops the original. */
	private String copy(String coll, String id, String folder, boolean move) {
		JsonObject e = coll(coll).get(id).deepCopy();
		String nid = newId();
		e.addProperty("id", nid);
		e.addProperty("parentFolderId", folder);
		e.addProperty("lastModifiedDateTime", now());
		coll(coll).put(nid, e);
		String pre = coll + "/" + id + "/";
		for (String k : List.copyOf(store.keySet())) {
			if (!k.startsWith(pre)) continue;
			Map<String, JsonObject> c = coll(coll + "/" + nid + "/" + k.substring(pre.length()));
			store.get(k).forEach((ck, cv) -> c.put(ck, cv.deepCopy()));
		}
		if (move) remove(coll, id);
		return nid;
	}

	private String copyFolder(String id, String dest) {
		String nid = copy("mailFolders", id, dest, false);
		for (JsonObject m : List.copyOf(coll("messages").values())) if (id.equals(str(m, "parentFolderId"))) copy("messages", str(m, "id"), nid, false);
		for (JsonObject f : List.copyOf(coll("mailFolders").values())) if (id.equals(str(f, "parentFolderId")) && !str(f, "id").equals(nid)) copyFolder(str(f, "id"), nid);
		return nid;
	}

	private Resp action(Req r, String coll, String id, String act) {
		JsonObject b = r.json(), e = coll(coll).get(id);
		String kind = kind(coll);
		if ((act.equals("move") || act.equals("copy")) && (kind.equals("messages") || kind.equals("mailFolders"))) {
			JsonElement d = ci(b, "DestinationId");
			String dest = folder(d == null || d.isJsonNull() ? null : d.getAsString());
			String nid = kind.equals("messages") ? copy(coll, id, dest, act.equals("move")) : act.equals("copy") ? copyFolder(id, dest) : id;
			if (kind.equals("mailFolders") && act.equals("move")) e.addProperty("parentFolderId", dest);
			return new Resp(201, shape(coll, full(coll, coll(coll).get(nid)), r, r.q), null, null);
		}
		if (act.equals("permanentDelete") && kind.equals("messages")) {
			remove(coll, id);
			return new Resp(204, null, null, null);
		}
		if (!kind.equals("events") || act.equals("move") || act.equals("copy") || act.equals("permanentDelete")) throw notFound(act);
		if (e.get("isOrganizer").getAsBoolean()) throw new Fail(400, "ErrorInvalidRequest", "Your request can't be completed. You can't respond to a meeting you organized.");
		String resp = act.equals("accept") ? "accepted" : act.equals("decline") ? "declined" : "tentativelyAccepted";
		JsonObject rs = new JsonObject();
		rs.addProperty("response", resp);
		rs.addProperty("time", now());
		e.add("responseStatus", rs);
		e.addProperty("showAs", act.equals("accept") ? "busy" : act.equals("decline") ? "free" : "tentative");
		JsonElement send = ci(b, "SendResponse");
		if (send == null || send.isJsonNull() || send.getAsBoolean()) {
			// The reply goes to the organizer; the sent copy lands in Sent Items.
			JsonObject m = new JsonObject(), body = new JsonObject(), ref = new JsonObject();
			JsonElement c = ci(b, "Comment");
			m.addProperty("@odata.type", "#microsoft.graph.eventMessage");
			m.addProperty("meetingMessageType", act.equals("accept") ? "meetingAccepted" : act.equals("decline") ? "meetingDeclined" : "meetingTenativelyAccepted");
			m.addProperty("subject", (act.equals("accept") ? "Accepted: " : act.equals("decline") ? "Declined: " : "Tentative: ") + str(e, "subject"));
			body.addProperty("contentType", "text");
			body.addProperty("content", c == null || c.isJsonNull() ? "" : c.getAsString());
			m.add("body", body);
			m.add("from", person(me, meName));
			JsonArray to = new JsonArray();
			to.add(e.get("organizer"));
			m.add("toRecipients", to);
			m.addProperty("isRead", true);
			ref.addProperty("id", id);
			m.add("event", ref);
			insert("messages", m, newId(), "parentFolderId", folder("sentitems"));
		}
		return new Resp(202, null, null, null);
	}

	private Resp photo(Req r, String id, boolean value) {
		byte[] p = photos.get(id);
		if (r.method.equals("PUT")) {
			photos.put(id, r.body);
			return new Resp(204, null, null, null);
		}
		if (p == null) throw new Fail(404, "ErrorItemNotFound", "The photo wasn't found.");
		String type = p.length > 3 && p[1] == 'P' && p[2] == 'N' ? "image/png" : p.length > 3 && p[0] == 'G' && p[1] == 'I' ? "image/gif" : "image/jpeg";
		if (r.method.equals("DELETE")) {
			photos.remove(id);
			return new Resp(204, null, null, null);
		}
		if (value) return new Resp(200, null, p, type);
		JsonObject o = new JsonObject();
		o.addProperty("@odata.mediaContentType", type);
		o.addProperty("id", "default");
		return new Resp(200, o, null, null);
	}

	/**
	 * Inner requests run one after another in array order, with no cap on their number and
	 * dependsOn ignored. Graph refuses a batch of more than 20 requests and, without dependsOn,
	 * may run them in any order.
	 */
	private Resp batch(Req r) {
		JsonArray out = new JsonArray();
		for (JsonElement el : r.json().getAsJsonArray("requests")) {
			JsonObject q = el.getAsJsonObject(), o = new JsonObject(), h = new JsonObject();
			String url = str(q, "url");
			int i = url.indexOf('?');
			JsonElement body = q.get("body");
			Resp s = call(str(q, "method"), i < 0 ? url : url.substring(0, i), i < 0 ? null : url.substring(i + 1),
					body == null || body.isJsonNull() ? new byte[0] : body.toString().getBytes(UTF_8), r.base);
			o.add("id", q.get("id"));
			o.addProperty("status", s.status);
			if (s.json != null) {
				h.addProperty("Content-Type", "application/json");
				o.add("headers", h);
				o.add("body", s.json);
			}
			out.add(o);
		}
		JsonObject o = new JsonObject();
		o.add("responses", out);
		return new Resp(200, o, null, null);
	}

	// ---- rooms

	private Resp places(Req r, List<String> s) {
		String last = s.isEmpty() ? "" : s.get(s.size() - 1), type = last.substring(last.lastIndexOf('.') + 1);
		if (s.size() > 2 || !last.contains(".") || !(type.equals("roomList") || type.equals("room"))) throw notFound(String.join("/", s));
		JsonArray src = type.equals("room") ? rooms : roomLists;
		if (s.size() == 1) {
			JsonArray value = new JsonArray();
			for (JsonElement p : src) value.add(place(p.getAsJsonObject(), false));
			JsonObject o = new JsonObject();
			o.add("value", value);
			return new Resp(200, o, null, null);
		}
		for (JsonElement p : src) {
			JsonObject o = p.getAsJsonObject();
			if (s.get(0).equalsIgnoreCase(str(o, "emailAddress")) || s.get(0).equals(str(o, "id")))
				return new Resp(200, place(o, r.q.getOrDefault("$expand", "").contains("rooms")), null, null);
		}
		throw notFound(s.get(0));
	}

	private JsonObject place(JsonObject p, boolean expand) {
		JsonObject o = p.deepCopy();
		JsonElement names = o.remove("rooms");
		if (expand) {
			JsonArray a = new JsonArray();
			for (JsonElement n : names.getAsJsonArray())
				for (JsonElement room : rooms) if (n.getAsString().equalsIgnoreCase(str(room.getAsJsonObject(), "emailAddress"))) a.add(room.deepCopy());
			o.add("rooms", a);
		}
		return o;
	}

	// ---- calendar computations

	private static Instant at(JsonObject dt) {
		return LocalDateTime.parse(str(dt, "dateTime")).atZone(zone(str(dt, "timeZone"))).toInstant();
	}

	private static ZoneId zone(String z) {
		try {
			return ZoneId.of(String.valueOf(z));
		} catch (RuntimeException e) {
			return ZoneOffset.UTC;
		}
	}

	private static JsonObject wall(Instant t) {
		JsonObject o = new JsonObject();
		o.addProperty("dateTime", WALL.format(t.atZone(ZoneOffset.UTC)));
		o.addProperty("timeZone", "UTC");
		return o;
	}

	/** The calendar view: single events and the occurrences of series overlapping [startDateTime, endDateTime). */
	private Resp calendarView(Req r, String cal) {
		Instant from = ODataQuery.time(String.valueOf(r.q.get("startDateTime"))), to = ODataQuery.time(String.valueOf(r.q.get("endDateTime")));
		if (from == null || to == null) throw new Fail(400, "ErrorInvalidParameter", "This request requires a time window specified by the query string parameters StartDateTime and EndDateTime.");
		List<JsonObject> hits = new ArrayList<>();
		for (JsonObject e : coll("events").values()) if (cal.equals(str(e, "_cal"))) hits.addAll(occurrences(full("events", e), from, to));
		return page(r, "events", hits);
	}

	/** The event itself, or for a series its occurrences, overlapping [from, to) (null: open). */
	private List<JsonObject> occurrences(JsonObject ev, Instant from, Instant to) {
		List<JsonObject> out = new ArrayList<>();
		Instant s = at(obj(ev, "start")), end = at(obj(ev, "end"));
		JsonObject rec = obj(ev, "recurrence");
		if (rec == null) {
			if ((from == null || end.isAfter(from)) && (to == null || s.isBefore(to))) out.add(ev);
			return out;
		}
		JsonObject p = obj(rec, "pattern"), rg = obj(rec, "range");
		LocalDate first = LocalDate.parse(str(rg, "startDate"));
		// A series with no end stops five years after its start date, and the loop below returns
		// at most 500 occurrences, unlike Graph, which expands such a series across the whole
		// requested window.
		LocalDate last = "endDate".equals(str(rg, "type")) ? LocalDate.parse(str(rg, "endDate")) : first.plusYears(5);
		int max = "numbered".equals(str(rg, "type")) ? rg.get("numberOfOccurrences").getAsInt() : Integer.MAX_VALUE;
		// Every occurrence keeps the UTC clock time of the first start, so in a zone with daylight
		// saving the series shifts by an hour across the change. Graph instead keeps the
		// wall-clock time of the recurrence's time zone.
		LocalTime time = s.atZone(ZoneOffset.UTC).toLocalTime();
		Duration d = Duration.between(s, end);
		int n = 0;
		for (LocalDate day = first; !day.isAfter(last) && n < max && out.size() < 500; day = day.plusDays(1)) {
			if (!matches(p, first, day)) continue;
			n++;
			Instant os = day.atTime(time).toInstant(ZoneOffset.UTC);
			if (to != null && !os.isBefore(to)) break;
			if (from != null && !os.plus(d).isAfter(from)) continue;
			JsonObject o = ev.deepCopy();
			o.remove("recurrence");
			o.addProperty("id", str(ev, "id") + "_" + day.format(DateTimeFormatter.BASIC_ISO_DATE));
			o.addProperty("seriesMasterId", str(ev, "id"));
			o.addProperty("type", "occurrence");
			o.add("start", wall(os));
			o.add("end", wall(os.plus(d)));
			out.add(o);
		}
		return out;
	}

	private static boolean matches(JsonObject p, LocalDate first, LocalDate day) {
		Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
		for (JsonElement w : p.has("daysOfWeek") ? p.getAsJsonArray("daysOfWeek") : new JsonArray()) days.add(DayOfWeek.valueOf(w.getAsString().toUpperCase()));
		return CalendarRules.recurs(String.valueOf(str(p, "type")), num(p, "interval"), days, num(p, "dayOfMonth"), num(p, "month"),
				List.of("first", "second", "third", "fourth").indexOf(p.has("index") ? str(p, "index").toLowerCase() : "first"),
				DayOfWeek.valueOf(p.has("firstDayOfWeek") ? str(p, "firstDayOfWeek").toUpperCase() : "SUNDAY"), first, day);
	}

	private static int num(JsonObject p, String k) {
		return p.has(k) ? p.get(k).getAsInt() : 0;
	}

	/** The busy items of a mailbox: events of the user's calendar for the user, else those the address organizes or attends. */
	private List<JsonObject> items(String address, Instant from, Instant to) {
		List<JsonObject> out = new ArrayList<>();
		// For an address other than the user, only events in this one store that the address
		// organizes or attends count as busy. Graph reads that person's own calendar.
		boolean user = address.equalsIgnoreCase(me) || address.equalsIgnoreCase("me");
		for (JsonObject e : coll("events").values()) {
			boolean in = address.equalsIgnoreCase(str(obj(obj(e, "organizer"), "emailAddress"), "address"));
			for (JsonElement a : e.getAsJsonArray("attendees")) in |= address.equalsIgnoreCase(str(obj(a.getAsJsonObject(), "emailAddress"), "address"));
			boolean declined = user && "declined".equals(str(obj(e, "responseStatus"), "response"));
			if ((user || in) && !declined && !e.get("isCancelled").getAsBoolean()) out.addAll(occurrences(e, from, to));
		}
		return out;
	}

	private static int rank(List<JsonObject> items, Instant s, Instant e) {
		int r = 0;
		for (JsonObject i : items)
			if (at(obj(i, "start")).isBefore(e) && at(obj(i, "end")).isAfter(s)) r = Math.max(r, CalendarRules.rank(str(i, "showAs")));
		return r;
	}

	private JsonObject workingHours() {
		JsonObject wh = seed.getAsJsonObject("workingHours").deepCopy(), tz = new JsonObject();
		tz.addProperty("name", str(wh, "timeZone"));
		wh.add("timeZone", tz);
		return wh;
	}

	private Resp schedule(Req r) {
		JsonObject b = r.json();
		Instant from = at(ci(b, "StartTime").getAsJsonObject()), to = at(ci(b, "EndTime").getAsJsonObject());
		JsonElement ivj = ci(b, "AvailabilityViewInterval");
		int iv = ivj == null || ivj.isJsonNull() ? 30 : ivj.getAsInt();
		JsonArray value = new JsonArray();
		for (JsonElement a : ci(b, "Schedules").getAsJsonArray()) {
			List<JsonObject> items = items(a.getAsString(), from, to);
			JsonArray si = new JsonArray();
			for (JsonObject i : items) {
				JsonObject o = new JsonObject();
				o.addProperty("isPrivate", "private".equals(str(i, "sensitivity")));
				o.addProperty("status", str(i, "showAs"));
				o.addProperty("subject", str(i, "subject"));
				o.addProperty("location", str(obj(i, "location"), "displayName"));
				o.add("start", i.get("start"));
				o.add("end", i.get("end"));
				si.add(o);
			}
			StringBuilder view = new StringBuilder();
			for (Instant t = from; t.isBefore(to); t = t.plus(iv, ChronoUnit.MINUTES)) view.append(CalendarRules.DIGITS.charAt(rank(items, t, t.plus(iv, ChronoUnit.MINUTES))));
			JsonObject o = new JsonObject();
			o.addProperty("scheduleId", a.getAsString());
			o.addProperty("availabilityView", view.toString());
			o.add("scheduleItems", si);
			o.add("workingHours", workingHours());
			value.add(o);
		}
		JsonObject o = new JsonObject();
		o.add("value", value);
		return new Resp(200, o, null, null);
	}

	private Resp findTimes(Req r) {
		JsonObject b = r.json(), tc = obj(b, "timeConstraint"), wh = seed.getAsJsonObject("workingHours");
		// maxCandidates, isOrganizerOptional and locationConstraint are never read, and each
		// suggestion's locations stays empty, unlike Graph, which honors them. Candidate slots
		// step through each time slot by the meeting duration, from its start.
		Duration dur = Duration.parse(b.has("meetingDuration") ? str(b, "meetingDuration") : "PT30M");
		boolean work = tc == null || !"unrestricted".equalsIgnoreCase(str(tc, "activityDomain")) && !"personal".equalsIgnoreCase(str(tc, "activityDomain"));
		ZoneId z = zone(str(wh, "timeZone"));
		JsonArray out = new JsonArray();
		boolean candidate = false;
		for (JsonElement slot : tc == null ? new JsonArray() : tc.getAsJsonArray("timeSlots")) {
			Instant s = at(obj(slot.getAsJsonObject(), "start")), e = at(obj(slot.getAsJsonObject(), "end"));
			for (Instant t = s; !t.plus(dur).isAfter(e); t = t.plus(dur)) {
				ZonedDateTime zs = t.atZone(z), ze = t.plus(dur).atZone(z);
				boolean day = false;
				for (JsonElement w : wh.getAsJsonArray("daysOfWeek")) day |= w.getAsString().equalsIgnoreCase(zs.getDayOfWeek().name());
				if (work && !(day && zs.toLocalDate().equals(ze.toLocalDate()) && !zs.toLocalTime().isBefore(LocalTime.parse(str(wh, "startTime")))
						&& !ze.toLocalTime().isAfter(LocalTime.parse(str(wh, "endTime"))))) continue;
				candidate = true;
				JsonArray aa = new JsonArray();
				int free = 0, n = 0;
				for (JsonElement att : b.has("attendees") ? b.getAsJsonArray("attendees") : new JsonArray()) {
					String addr = str(obj(att.getAsJsonObject(), "emailAddress"), "address");
					String st = CalendarRules.STATUS.get(rank(items(addr, t, t.plus(dur)), t, t.plus(dur)));
					JsonObject o = new JsonObject();
					o.add("attendee", att);
					o.addProperty("availability", st);
					aa.add(o);
					n++;
					if (st.equals("free")) free++;
				}
				if (n > 0 && free == 0) continue;
				JsonObject o = new JsonObject(), ts = new JsonObject();
				o.addProperty("confidence", n == 0 ? 100.0 : 100.0 * free / n);
				o.addProperty("organizerAvailability", CalendarRules.STATUS.get(rank(items(me, t, t.plus(dur)), t, t.plus(dur))));
				o.add("attendeeAvailability", aa);
				o.add("locations", new JsonArray());
				ts.add("start", wall(t));
				ts.add("end", wall(t.plus(dur)));
				o.add("meetingTimeSlot", ts);
				o.addProperty("suggestionReason", free == n ? "Suggested because it is one of the nearest times when all attendees are available." : "");
				out.add(o);
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("emptySuggestionsReason", !out.isEmpty() ? "" : candidate ? "attendeesUnavailable" : "unknown");
		o.add("meetingTimeSuggestions", out);
		return new Resp(200, o, null, null);
	}

	// ---- JSON helpers

	private static String str(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	private static JsonObject obj(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	/** A member by name in any case, as action bodies arrive PascalCase. */
	private static JsonElement ci(JsonObject o, String k) {
		for (Map.Entry<String, JsonElement> e : o.entrySet()) if (e.getKey().equalsIgnoreCase(k)) return e.getValue();
		return null;
	}
}
