/*
 * Stands in for the calendar side of Exchange EWS by working out occurrences, meeting messages,
 * free/busy, suggestions and name resolution from the stored items. Several answers are fixed or
 * simplified where Exchange computes them.
 */
package standin;

import static standin.EwsStandIn.T;
import static standin.EwsStandIn.defaults;
import static standin.EwsStandIn.descendants;
import static standin.EwsStandIn.el;
import static standin.EwsStandIn.esc;
import static standin.EwsStandIn.first;
import static standin.EwsStandIn.id;
import static standin.EwsStandIn.kid;
import static standin.EwsStandIn.kids;
import static standin.EwsStandIn.set;
import static standin.EwsStandIn.txt;
import static standin.EwsStandIn.value;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.w3c.dom.Element;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The calendar side of the EWS stand-in: calendar item defaults, recurrence expanded into
 * occurrences (ids "masterId_index"), changed and deleted occurrences, meeting requests,
 * cancellations and responses, rooms from the seed file, free/busy and meeting suggestions
 * worked out from the stored calendar items, and name resolution. All times are UTC.
 */
final class EwsCalendar {

	private static final String[] INDEX = {"First", "Second", "Third", "Fourth"};
	private final EwsStandIn s;

	EwsCalendar(EwsStandIn s) {
		this.s = s;
	}

	void prepare(Element x) {
		if (kid(x, "Organizer") == null) {
			EwsStandIn.mailbox(el(x, "Organizer"), s.myName, s.me);
		}
		boolean meeting = !s.recipients(x).isEmpty();
		defaults(x, "IsAllDayEvent", "false", "LegacyFreeBusyStatus", "Busy", "IsCancelled", "false",
				"MeetingRequestWasSent", "false", "IsResponseRequested", "true", "MyResponseType", "Organizer", "ConflictingMeetingCount", "0",
				"AdjacentMeetingCount", "0", "AppointmentSequenceNumber", "0", "AppointmentState", meeting ? "1" : "0", "ConferenceType", "0",
				"AllowNewTimeProposal", "true", "IsOnlineMeeting", "false", "UID", UUID.randomUUID().toString());
		for (Element a : descendants(x, "Attendee")) {
			defaults(a, "ResponseType", "Unknown");
		}
		refresh(x);
	}

	/** What follows from Start, End and Recurrence. */
	void refresh(Element x) {
		set(x, "IsMeeting", String.valueOf(!s.recipients(x).isEmpty()));
		if (txt(x, "Start") != null && txt(x, "End") != null) {
			set(x, "Duration", Duration.between(Instant.parse(txt(x, "Start")), Instant.parse(txt(x, "End"))).toString());
		}
		if (!"Exception".equals(txt(x, "CalendarItemType"))) {
			boolean recurring = kid(x, "Recurrence") != null;
			set(x, "IsRecurring", String.valueOf(recurring));
			set(x, "CalendarItemType", recurring ? "RecurringMaster" : "Single");
		}
	}

	// ---------------------------------------------------------------- recurrence

	/** Singles overlapping [from, to), plus the occurrences and changed occurrences of masters in it. */
	List<Element> expand(List<Element> items, Instant from, Instant to) {
		List<Element> out = new ArrayList<>();
		for (Element x : items) {
			if (!x.getLocalName().equals("CalendarItem") || txt(x, "Start") == null) {
				continue;
			}
			if (kid(x, "Recurrence") == null) {
				if (overlaps(x, from, to)) {
					out.add(x);
				}
				continue;
			}
			List<Instant> starts = starts(x, to);
			for (int i = 0; i < starts.size(); i++) {
				Element o = occurrence(x, i + 1, starts.get(i));
				if (o != null && overlaps(o, from, to)) {
					out.add(o);
				}
			}
		}
		out.sort((a, b) -> txt(a, "Start").compareTo(txt(b, "Start")));
		return out;
	}

	private static boolean overlaps(Element x, Instant from, Instant to) {
		Instant start = Instant.parse(txt(x, "Start")), end = Instant.parse(txt(x, "End"));
		return start.isBefore(to) && (end.isAfter(from) || start.equals(from));
	}

	/** Starts of every occurrence of master up to (not after) until, in order; deleted ones included. */
	private List<Instant> starts(Element master, Instant until) {
		Element rec = kid(master, "Recurrence"), pattern = first(rec), range = kids(rec).get(1);
		LocalDate first = LocalDate.parse(txt(range, "StartDate").substring(0, 10));
		LocalDate last = txt(range, "EndDate") == null ? null : LocalDate.parse(txt(range, "EndDate").substring(0, 10));
		int count = txt(range, "NumberOfOccurrences") == null ? Integer.MAX_VALUE : Integer.parseInt(txt(range, "NumberOfOccurrences"));
		Instant start = Instant.parse(txt(master, "Start"));
		List<Instant> out = new ArrayList<>();
		for (LocalDate d = first; out.size() < count && (last == null || !d.isAfter(last)); d = d.plusDays(1)) {
			Instant at = start.plus(ChronoUnit.DAYS.between(first, d), ChronoUnit.DAYS);
			if (at.isAfter(until) || ChronoUnit.DAYS.between(first, d) > 36600) {
				break;
			}
			if (on(pattern, first, d)) {
				out.add(at);
			}
		}
		return out;
	}

	private static boolean on(Element p, LocalDate first, LocalDate d) {
		String month = txt(p, "Month"), weekStart = txt(p, "FirstDayOfWeek");
		return CalendarRules.recurs(p.getLocalName(), num(p, "Interval"), days(txt(p, "DaysOfWeek")), num(p, "DayOfMonth"),
				month == null ? 0 : Month.valueOf(month.toUpperCase(Locale.ROOT)).getValue(), List.of(INDEX).indexOf(String.valueOf(txt(p, "DayOfWeekIndex"))),
				weekStart == null ? DayOfWeek.SUNDAY : DayOfWeek.valueOf(weekStart.toUpperCase(Locale.ROOT)), first, d);
	}

	private static int num(Element p, String name) {
		return txt(p, name) == null ? 0 : Integer.parseInt(txt(p, name));
	}

	private static Set<DayOfWeek> days(String names) {
		Set<DayOfWeek> out = EnumSet.noneOf(DayOfWeek.class);
		for (String n : names == null ? new String[0] : names.trim().split("\\s+")) {
			out.addAll(switch (n) {
			case "Day" -> EnumSet.allOf(DayOfWeek.class);
			case "Weekday" -> EnumSet.range(DayOfWeek.MONDAY, DayOfWeek.FRIDAY);
			case "WeekendDay" -> EnumSet.of(DayOfWeek.SATURDAY, DayOfWeek.SUNDAY);
			default -> EnumSet.of(DayOfWeek.valueOf(n.toUpperCase(Locale.ROOT)));
			});
		}
		return out;
	}

	/** The occurrence with this 1-based index, or null past the end of the series. */
	Element occurrence(Element master, int index) {
		if (master == null || kid(master, "Recurrence") == null) {
			return null;
		}
		List<Instant> starts = starts(master, Instant.parse("9999-01-01T00:00:00Z"));
		return index < 1 || index > Math.min(starts.size(), 5000) ? null : occurrence(master, index, starts.get(index - 1));
	}

	Element occurrence(String id) {
		int i = id.lastIndexOf('_');
		return occurrence(s.store.get(id.substring(0, i)), Integer.parseInt(id.substring(i + 1)));
	}

	Element master(String occurrenceId) {
		Element o = s.store.get(occurrenceId);
		if (o == null && occurrenceId.contains("_")) {
			return s.store.get(occurrenceId.substring(0, occurrenceId.lastIndexOf('_')));
		}
		return o == null || kid(o, "RecurringMasterId") == null ? o : s.store.get(kid(o, "RecurringMasterId").getAttribute("Id"));
	}

	/** An occurrence built from its master; null when deleted. A changed occurrence is its stored exception. */
	private Element occurrence(Element master, int index, Instant start) {
		for (Element d : kids(kid(master, "DeletedOccurrences"))) {
			if (start.equals(Instant.parse(txt(d, "Start")))) {
				return null;
			}
		}
		for (Element m : kids(kid(master, "ModifiedOccurrences"))) {
			if (start.equals(Instant.parse(txt(m, "OriginalStart")))) {
				return s.store.get(kid(m, "ItemId").getAttribute("Id"));
			}
		}
		Element o = (Element) master.cloneNode(true);
		for (String n : new String[] {"Recurrence", "DeletedOccurrences", "ModifiedOccurrences", "FirstOccurrence", "LastOccurrence"}) {
			if (kid(o, n) != null) {
				o.removeChild(kid(o, n));
			}
		}
		Duration length = Duration.between(Instant.parse(txt(master, "Start")), Instant.parse(txt(master, "End")));
		kid(o, "ItemId").setAttribute("Id", id(master) + "_" + index);
		set(o, "Start", start.toString());
		set(o, "End", start.plus(length).toString());
		set(o, "OriginalStart", start.toString());
		set(o, "CalendarItemType", "Occurrence");
		set(o, "IsRecurring", "true");
		return o;
	}

	/** Turns an occurrence about to be changed into a stored exception the master points at. */
	Element exception(Element o) {
		Element master = master(id(o));
		Element x = (Element) s.doc.importNode(o, true);
		set(x, "CalendarItemType", "Exception");
		el(x, "RecurringMasterId").setAttribute("Id", id(master));
		s.put(x, s.store.get(EwsStandIn.parentId(master)));
		Element list = kid(master, "ModifiedOccurrences") != null ? kid(master, "ModifiedOccurrences") : el(master, "ModifiedOccurrences");
		Element m = el(list, "Occurrence");
		el(m, "ItemId").setAttribute("Id", id(x));
		el(m, "Start", txt(x, "Start"));
		el(m, "End", txt(x, "End"));
		el(m, "OriginalStart", txt(x, "OriginalStart"));
		s.touch(master);
		return x;
	}

	/** Deletes an occurrence or changed occurrence from its series; deleting a master takes its changed occurrences along. */
	void delete(Element x) {
		if (kid(x, "ModifiedOccurrences") != null) {
			kids(kid(x, "ModifiedOccurrences")).forEach(m -> s.store.remove(kid(m, "ItemId").getAttribute("Id")));
			x.removeChild(kid(x, "ModifiedOccurrences"));
		}
		if (!txt(x, "CalendarItemType").matches("Occurrence|Exception")) {
			return;
		}
		Element master = master(id(x));
		for (Element m : kids(kid(master, "ModifiedOccurrences"))) {
			if (id(x).equals(kid(m, "ItemId").getAttribute("Id"))) {
				m.getParentNode().removeChild(m);
				s.store.remove(id(x));
			}
		}
		Element list = kid(master, "DeletedOccurrences") != null ? kid(master, "DeletedOccurrences") : el(master, "DeletedOccurrences");
		el(el(list, "DeletedOccurrence"), "Start", txt(x, "OriginalStart"));
		s.touch(master);
	}

	// ---------------------------------------------------------------- meetings

	/** Delivers a meeting request or cancellation for x to the mailbox when it is among the attendees. */
	void notifyAttendees(Element x, String type) {
		set(x, "MeetingRequestWasSent", "true");
		if (s.recipients(x).stream().noneMatch(s::isMe)) {
			return;
		}
		Element m = (Element) x.cloneNode(true);
		// the message gets its own id when delivered; sending it must not drop the calendar item
		m.removeChild(kid(m, "ItemId"));
		s.doc.renameNode(m, T, "t:" + type);
		boolean cancel = type.equals("MeetingCancellation");
		set(m, "ItemClass", cancel ? "IPM.Schedule.Meeting.Canceled" : "IPM.Schedule.Meeting.Request");
		if (cancel) {
			set(m, "Subject", "Canceled: " + txt(x, "Subject"));
			set(m, "IsCancelled", "true");
		}
		else {
			set(m, "MeetingRequestType", "NewMeetingRequest");
			set(m, "IntendedFreeBusyStatus", txt(x, "LegacyFreeBusyStatus"));
		}
		set(m, "MyResponseType", "NoResponseReceived");
		Element ref = el(m, "AssociatedCalendarItemId");
		ref.setAttribute("Id", id(x));
		Element to = el(m, "ToRecipients");
		for (String a : s.recipients(x)) {
			Element mb = EwsStandIn.mailbox(to, null, a);
			mb.removeChild(kid(mb, "Name"));
		}
		Element from = el(m, "From");
		from.appendChild(kid(kid(x, "Organizer"), "Mailbox").cloneNode(true));
		for (String n : new String[] {"ParentFolderId", "ConversationId", "ConversationTopic"}) {
			if (kid(m, n) != null) {
				m.removeChild(kid(m, n));
			}
		}
		s.prepare(m);
		s.send(m, null);
	}

	/** AcceptItem / TentativelyAcceptItem / DeclineItem referring to a calendar item or meeting request. */
	String respond(Element r, String disposition) {
		Element ref = s.item(kid(r, "ReferenceItemId")), item = ref;
		if (!ref.getLocalName().equals("CalendarItem")) {
			Element assoc = kid(ref, "AssociatedCalendarItemId");
			item = assoc == null ? null : s.store.get(assoc.getAttribute("Id"));
			if (item == null) {
				throw new EwsStandIn.Fail("ErrorItemNotFound", "The meeting request's calendar item was not found.");
			}
		}
		String kind = r.getLocalName(), answer = kind.startsWith("Accept") ? "Accept" : kind.startsWith("Tentative") ? "Tentative" : "Decline";
		if ("Occurrence".equals(txt(item, "CalendarItemType"))) {
			item = exception(item);
		}
		set(item, "MyResponseType", answer);
		for (Element a : descendants(item, "Attendee")) {
			if (s.isMe(txt(kid(a, "Mailbox"), "EmailAddress"))) {
				set(a, "ResponseType", answer);
				set(a, "LastResponseTime", EwsStandIn.now());
			}
		}
		s.touch(item);
		if (ref != item) {
			s.remove(ref, "MoveToDeletedItems");
		}
		if (answer.equals("Decline") && !s.isMe(txt(kid(kid(item, "Organizer"), "Mailbox"), "EmailAddress"))) {
			s.remove(item, "MoveToDeletedItems");
		}
		Element m = s.el("MeetingResponse");
		set(m, "ResponseType", answer);
		set(m, "ItemClass", "IPM.Schedule.Meeting.Resp." + (answer.equals("Accept") ? "Pos" : answer.equals("Tentative") ? "Tent" : "Neg"));
		set(m, "Subject", (answer.equals("Accept") ? "Accepted: " : answer.equals("Tentative") ? "Tentative: " : "Declined: ") + txt(item, "Subject"));
		if (kid(r, "Body") != null) {
			m.appendChild(s.doc.importNode(kid(r, "Body"), true));
		}
		el(m, "ToRecipients").appendChild(kid(kid(item, "Organizer"), "Mailbox").cloneNode(true));
		el(m, "AssociatedCalendarItemId").setAttribute("Id", id(item));
		s.prepare(m);
		if (disposition.startsWith("Send")) {
			s.send(m, disposition.equals("SendAndSaveCopy") ? s.wk("sentitems") : null);
			return "<m:Items/>";
		}
		s.put(m, s.wk("drafts"));
		return "<m:Items>" + EwsStandIn.idOnly(m) + "</m:Items>";
	}

	// ---------------------------------------------------------------- rooms, names

	String roomLists() {
		StringBuilder sb = new StringBuilder("<m:RoomLists>");
		for (JsonElement j : s.seed.getAsJsonArray("roomLists")) {
			address(sb, "Address", j.getAsJsonObject(), "PublicDL");
		}
		return sb.append("</m:RoomLists>").toString();
	}

	String rooms(String list) {
		StringBuilder sb = new StringBuilder("<m:Rooms>");
		for (JsonElement j : s.seed.getAsJsonArray("roomLists")) {
			if (j.getAsJsonObject().get("emailAddress").getAsString().equalsIgnoreCase(list)) {
				for (JsonElement r : j.getAsJsonObject().getAsJsonArray("rooms")) {
					sb.append("<t:Room>");
					address(sb, "Id", room(r.getAsString()), "Mailbox");
					sb.append("</t:Room>");
				}
				return sb.append("</m:Rooms>").toString();
			}
		}
		throw new IllegalArgumentException("No room list " + list);
	}

	private JsonObject room(String address) {
		for (JsonElement r : s.seed.getAsJsonArray("rooms")) {
			if (r.getAsJsonObject().get("emailAddress").getAsString().equalsIgnoreCase(address)) {
				return r.getAsJsonObject();
			}
		}
		JsonObject o = new JsonObject();
		o.addProperty("emailAddress", address);
		o.addProperty("displayName", address);
		return o;
	}

	private static void address(StringBuilder sb, String element, JsonObject o, String type) {
		sb.append("<t:").append(element).append('>');
		value(sb, "Name", o.get("displayName").getAsString());
		value(sb, "EmailAddress", o.get("emailAddress").getAsString());
		value(sb, "RoutingType", "SMTP");
		value(sb, "MailboxType", type);
		sb.append("</t:").append(element).append('>');
	}

	/** ResolveNames over the mailbox user, the rooms, the room lists and the stored contacts. */
	String resolve(String entry) {
		String want = entry.replaceFirst("(?i)^smtp:", "").toLowerCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder();
		int n = 0;
		List<JsonObject> known = new ArrayList<>();
		JsonObject user = new JsonObject();
		user.addProperty("displayName", s.myName);
		user.addProperty("emailAddress", s.me);
		known.add(user);
		s.seed.getAsJsonArray("rooms").forEach(j -> known.add(j.getAsJsonObject()));
		s.seed.getAsJsonArray("roomLists").forEach(j -> known.add(j.getAsJsonObject()));
		for (JsonObject o : known) {
			if (o.get("displayName").getAsString().toLowerCase(Locale.ROOT).startsWith(want) || o.get("emailAddress").getAsString().toLowerCase(Locale.ROOT).startsWith(want)) {
				sb.append("<t:Resolution>");
				address(sb, "Mailbox", o, o.has("rooms") ? "PublicDL" : "Mailbox");
				sb.append("</t:Resolution>");
				n++;
			}
		}
		for (Element c : s.store.values()) {
			if (c.getLocalName().equals("Contact")) {
				for (Element e : descendants(c, "Entry")) {
					String name = String.valueOf(txt(c, "DisplayName"));
					if (e.getAttribute("Key").startsWith("EmailAddress") && (name.toLowerCase(Locale.ROOT).startsWith(want) || e.getTextContent().toLowerCase(Locale.ROOT).startsWith(want))) {
						sb.append("<t:Resolution><t:Mailbox><t:Name>").append(esc(name)).append("</t:Name><t:EmailAddress>").append(esc(e.getTextContent()))
								.append("</t:EmailAddress><t:RoutingType>SMTP</t:RoutingType><t:MailboxType>Contact</t:MailboxType><t:ItemId Id=\"")
								.append(id(c)).append("\"/></t:Mailbox></t:Resolution>");
						n++;
					}
				}
			}
		}
		if (n == 0) {
			throw new EwsStandIn.Fail("ErrorNameResolutionNoResults", "No results were found.");
		}
		return "<m:ResolutionSet TotalItemsInView=\"" + n + "\" IncludesLastItemInRange=\"true\">" + sb + "</m:ResolutionSet>";
	}

	// ---------------------------------------------------------------- availability

	/** The stored calendar events of an address in [from, to): its own calendar for the mailbox, else meetings it attends or organizes. */
	private List<Element> events(String address, Instant from, Instant to) {
		List<Element> mine = new ArrayList<>();
		String calendar = id(s.wk("calendar"));
		for (Element x : s.store.values()) {
			if (x.getLocalName().equals("CalendarItem") && calendar.equals(EwsStandIn.parentId(x)) && !"Exception".equals(txt(x, "CalendarItemType"))
					&& !"true".equals(txt(x, "IsCancelled"))) {
				boolean organizer = kid(x, "Organizer") != null && address.equalsIgnoreCase(txt(kid(kid(x, "Organizer"), "Mailbox"), "EmailAddress"));
				if (s.isMe(address) || organizer || s.recipients(x).stream().anyMatch(address::equalsIgnoreCase)) {
					mine.add(x);
				}
			}
		}
		List<Element> out = expand(mine, from, to);
		out.removeIf(x -> "Free".equals(txt(x, "LegacyFreeBusyStatus")));
		return out;
	}

	String availability(Element op) {
		JsonObject wh = s.seed.getAsJsonObject("workingHours");
		ZoneId zone = ZoneId.of(wh.get("timeZone").getAsString());
		int startMin = LocalTime.parse(wh.get("startTime").getAsString()).toSecondOfDay() / 60;
		int endMin = LocalTime.parse(wh.get("endTime").getAsString()).toSecondOfDay() / 60;
		Set<DayOfWeek> workDays = EnumSet.noneOf(DayOfWeek.class);
		wh.getAsJsonArray("daysOfWeek").forEach(d -> workDays.add(DayOfWeek.valueOf(d.getAsString().toUpperCase(Locale.ROOT))));
		List<String> addresses = new ArrayList<>();
		for (Element m : kids(kid(op, "MailboxDataArray"))) {
			addresses.add(txt(kid(m, "Email"), "Address"));
		}
		StringBuilder sb = new StringBuilder("<m:GetUserAvailabilityResponse>");
		Element fb = kid(op, "FreeBusyViewOptions");
		if (fb != null) {
			// Only the window's own text is read, and it is taken as UTC. The request's TimeZone
			// element is never looked at, whereas Exchange reads the window times in that zone.
			Instant from = utc(txt(kid(fb, "TimeWindow"), "StartTime")), to = utc(txt(kid(fb, "TimeWindow"), "EndTime"));
			String view = txt(fb, "RequestedView");
			int step = Integer.parseInt(txt(fb, "MergedFreeBusyIntervalInMinutes"));
			sb.append("<m:FreeBusyResponseArray>");
			for (String a : addresses) {
				List<Element> events = events(a, from, to);
				sb.append("<m:FreeBusyResponse><m:ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode></m:ResponseMessage><m:FreeBusyView>");
				value(sb, "FreeBusyViewType", view);
				if (view.contains("Merged")) {
					StringBuilder merged = new StringBuilder();
					for (Instant t = from; t.isBefore(to); t = t.plus(step, ChronoUnit.MINUTES)) {
						merged.append(busy(events, t, t.plus(step, ChronoUnit.MINUTES)));
					}
					value(sb, "MergedFreeBusy", merged.toString());
				}
				if (!view.equals("MergedOnly")) {
					sb.append("<t:CalendarEventArray>");
					for (Element e : events) {
						sb.append("<t:CalendarEvent>");
						value(sb, "StartTime", local(Instant.parse(txt(e, "Start"))));
						value(sb, "EndTime", local(Instant.parse(txt(e, "End"))));
						value(sb, "BusyType", txt(e, "LegacyFreeBusyStatus"));
						if (view.startsWith("Detailed")) {
							sb.append("<t:CalendarEventDetails>");
							value(sb, "ID", id(e));
							value(sb, "Subject", String.valueOf(txt(e, "Subject")));
							value(sb, "Location", txt(e, "Location") == null ? "" : txt(e, "Location"));
							value(sb, "IsMeeting", txt(e, "IsMeeting"));
							value(sb, "IsRecurring", txt(e, "IsRecurring"));
							value(sb, "IsException", String.valueOf("Exception".equals(txt(e, "CalendarItemType"))));
							value(sb, "IsReminderSet", txt(e, "ReminderIsSet"));
							value(sb, "IsPrivate", String.valueOf("Private".equals(txt(e, "Sensitivity"))));
							sb.append("</t:CalendarEventDetails>");
						}
						sb.append("</t:CalendarEvent>");
					}
					sb.append("</t:CalendarEventArray>");
				}
				// Only the bias follows the configured zone, taken from its standard offset at
				// this moment. The StandardTime and DaylightTime parts below are fixed (bias 0,
				// 02:00 on a Sunday in October and March) whatever the zone. Exchange gives the
				// zone's own transition rules.
				int bias = -zone.getRules().getStandardOffset(Instant.now()).getTotalSeconds() / 60;
				sb.append("<t:WorkingHours><t:TimeZone><t:Bias>").append(bias).append("</t:Bias>");
				for (String part : new String[] {"StandardTime", "DaylightTime"}) {
					sb.append("<t:").append(part).append("><t:Bias>0</t:Bias><t:Time>02:00:00</t:Time><t:DayOrder>1</t:DayOrder><t:Month>")
							.append(part.startsWith("S") ? 10 : 3).append("</t:Month><t:DayOfWeek>Sunday</t:DayOfWeek></t:").append(part).append('>');
				}
				sb.append("</t:TimeZone><t:WorkingPeriodArray><t:WorkingPeriod>");
				StringBuilder names = new StringBuilder();
				workDays.forEach(d -> names.append(names.length() > 0 ? " " : "").append(d.getDisplayName(TextStyle.FULL, Locale.ENGLISH)));
				value(sb, "DayOfWeek", names.toString());
				value(sb, "StartTimeInMinutes", String.valueOf(startMin));
				value(sb, "EndTimeInMinutes", String.valueOf(endMin));
				sb.append("</t:WorkingPeriod></t:WorkingPeriodArray></t:WorkingHours></m:FreeBusyView></m:FreeBusyResponse>");
			}
			sb.append("</m:FreeBusyResponseArray>");
		}
		Element sv = kid(op, "SuggestionsViewOptions");
		if (sv != null) {
			// Only the duration, the per-day cap and the window are read from the options.
			// GoodThreshold, MinimumSuggestionQuality and MaximumNonWorkHourResultsByDay are
			// ignored, though Exchange uses them to grade and filter suggestions.
			int minutes = Integer.parseInt(txt(sv, "MeetingDurationInMinutes")), perDay = Integer.parseInt(txt(sv, "MaximumResultsByDay"));
			LocalDate day = LocalDate.parse(txt(kid(sv, "DetailedSuggestionsWindow"), "StartTime").substring(0, 10));
			LocalDate last = LocalDate.parse(txt(kid(sv, "DetailedSuggestionsWindow"), "EndTime").substring(0, 10));
			sb.append("<m:SuggestionsResponse><m:ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode></m:ResponseMessage><m:SuggestionDayResultArray>");
			for (; day.isBefore(last); day = day.plusDays(1)) {
				if (!workDays.contains(day.getDayOfWeek())) {
					continue;
				}
				StringBuilder slots = new StringBuilder();
				int free = 0, all = 0;
				for (int m = startMin; m + minutes <= endMin; m += minutes, all++) {
					Instant t = day.atStartOfDay(zone).plusMinutes(m).toInstant(), end = t.plus(minutes, ChronoUnit.MINUTES);
					if (addresses.stream().allMatch(a -> busy(events(a, t, end), t, end) == '0') && free++ < perDay) {
						// Each suggestion is stamped Excellent, in work time and Free for every
						// attendee, because only slots free for all attendees are kept. Exchange
						// grades each slot and reports each attendee's actual conflicts, so busy
						// or partly busy slots can appear there.
						slots.append("<t:Suggestion><t:MeetingTime>").append(local(t)).append("</t:MeetingTime><t:IsWorkTime>true</t:IsWorkTime>"
								+ "<t:SuggestionQuality>Excellent</t:SuggestionQuality><t:AttendeeConflictDataArray>");
						addresses.forEach(a -> slots.append("<t:IndividualAttendeeConflictData><t:BusyType>Free</t:BusyType></t:IndividualAttendeeConflictData>"));
						slots.append("</t:AttendeeConflictDataArray></t:Suggestion>");
					}
				}
				// Day quality uses fixed cut-offs here: all slots free, at least half free, or any
				// free. Exchange grades the day against the request's GoodThreshold percentage.
				String quality = free == all ? "Excellent" : free * 2 >= all ? "Good" : free > 0 ? "Fair" : "Poor";
				sb.append("<t:SuggestionDayResult><t:Date>").append(day).append("T00:00:00</t:Date><t:DayQuality>").append(quality)
						.append("</t:DayQuality><t:SuggestionArray>").append(slots).append("</t:SuggestionArray></t:SuggestionDayResult>");
			}
			sb.append("</m:SuggestionDayResultArray></m:SuggestionsResponse>");
		}
		return sb.append("</m:GetUserAvailabilityResponse>").toString();
	}

	/** The merged free/busy digit of [from, to): 0 free, 1 tentative, 2 busy, 3 away, 4 working elsewhere. */
	private static char busy(List<Element> events, Instant from, Instant to) {
		return CalendarRules.DIGITS.charAt(events.stream().filter(e -> Instant.parse(txt(e, "Start")).isBefore(to) && Instant.parse(txt(e, "End")).isAfter(from))
				.mapToInt(e -> CalendarRules.rank(txt(e, "LegacyFreeBusyStatus"))).max().orElse(0));
	}

	private static Instant utc(String local) {
		return LocalDateTime.parse(local.replace("Z", "")).toInstant(ZoneOffset.UTC);
	}

	private static String local(Instant t) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC).format(t);
	}
}
