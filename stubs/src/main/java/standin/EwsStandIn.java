package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for an Exchange server's EWS endpoint (SOAP 1.1 at /EWS/Exchange.asmx) and its form
 * login. Every item and folder is kept as its element subtree in the types namespace, with its id,
 * change key and parent folder id as children, so what a client saves is what it reads back;
 * answers (restrictions, paging, counts, moves and copies with new ids, conversations, deliveries
 * to the mailbox's own address) are computed from that store. Calendar work is in EwsCalendar.
 * Sign-in: Basic with the user and password given on the command line (a DOMAIN\ prefix is
 * ignored), or the session cookie the form login hands out.
 */
final class EwsStandIn implements HttpHandler {

	static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String T = "http://schemas.microsoft.com/exchange/services/2006/types";
	static final String M = "http://schemas.microsoft.com/exchange/services/2006/messages";
	private static final String COOKIE = "ewssession";
	private static final Set<String> MESSAGES = Set.of("Message", "MeetingRequest", "MeetingResponse", "MeetingCancellation", "PostItem");

	/** A failed unit of work, answered as an error ResponseMessage with this ResponseCode. */
	static final class Fail extends RuntimeException {
		final String code;

		Fail(String code, String text) {
			super(text);
			this.code = code;
		}
	}

	final Document doc;
	final Map<String, Element> store = new LinkedHashMap<>();
	final Map<String, String> wellKnown = new HashMap<>();
	final String me, myName;
	final JsonObject seed;
	final EwsCalendar cal;
	private final String user, password;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private long seq;

	EwsStandIn(JsonObject seed, String user, String password) {
		this.seed = seed;
		this.user = user;
		this.password = password;
		JsonObject u = seed.getAsJsonObject("user");
		me = u.get("address").getAsString();
		myName = u.get("displayName").getAsString();
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
		newFolder("root", "Root", null, "IPF.Note");
		for (JsonElement j : seed.getAsJsonArray("folders")) {
			JsonObject f = j.getAsJsonObject();
			String parent = f.has("parent") ? f.get("parent").getAsString() : "root";
			newFolder(f.get("id").getAsString(), f.get("displayName").getAsString(), wellKnown.get(parent), f.get("folderClass").getAsString());
		}
		cal = new EwsCalendar(this);
	}

	private void newFolder(String name, String displayName, String parent, String folderClass) {
		Element f = el(folderType(folderClass));
		String id = newId();
		wellKnown.put(name, id);
		id(f, "FolderId", id);
		if (parent != null) {
			id(f, "ParentFolderId", parent);
		}
		set(f, "FolderClass", folderClass);
		set(f, "DisplayName", displayName);
		store.put(id, f);
		touch(f);
	}

	static String folderType(String folderClass) {
		return folderClass.startsWith("IPF.Appointment") ? "CalendarFolder" : folderClass.startsWith("IPF.Contact") ? "ContactsFolder"
				: folderClass.startsWith("IPF.Task") ? "TasksFolder" : "Folder";
	}

	// ---------------------------------------------------------------- HTTP

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			if (!authorized(ex)) {
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"EWS\"");
				ex.sendResponseHeaders(401, -1);
				return;
			}
			int status = 200;
			String body;
			try (InputStream in = ex.getRequestBody()) {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				Element env = f.newDocumentBuilder().parse(in).getDocumentElement();
				Element op = first(kid(env, "Body"));
				synchronized (this) {
					body = "<s:Header/><s:Body>" + dispatch(op) + "</s:Body>";
				}
			}
			catch (Exception e) {
				status = 500;
				body = "<s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
						+ "</faultstring></s:Fault></s:Body>";
			}
			byte[] b = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\" xmlns:m=\"" + M + "\" xmlns:t=\"" + T + "\">"
					+ body + "</s:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			ex.sendResponseHeaders(status, b.length);
			ex.getResponseBody().write(b);
		}
		finally {
			ex.close();
		}
	}

	private boolean authorized(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie != null) {
			for (String c : cookie.split(";")) {
				c = c.trim();
				if (c.startsWith(COOKIE + "=") && sessions.contains(c.substring(COOKIE.length() + 1))) {
					return true;
				}
			}
		}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			return false;
		}
		String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		int i = s.indexOf(':');
		return i > 0 && validLogin(s.substring(0, i), s.substring(i + 1));
	}

	private boolean validLogin(String name, String pw) {
		return name != null && name.substring(name.lastIndexOf('\\') + 1).equalsIgnoreCase(user) && password.equals(pw);
	}

	/**
	 * Form login: the right user and password give 302 to the posted destination with a session
	 * cookie; anything else gives the login page again with 200.
	 */
	void formLogin(HttpExchange ex) throws IOException {
		try {
			Map<String, String> form = new HashMap<>();
			String q = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String p : q.split("&")) {
				int i = p.indexOf('=');
				if (i > 0) {
					form.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
				}
			}
			if ("POST".equals(ex.getRequestMethod()) && validLogin(form.get("username"), form.get("password"))) {
				String token = UUID.randomUUID().toString();
				sessions.add(token);
				ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; path=/; HttpOnly");
				ex.getResponseHeaders().add("Location", form.getOrDefault("destination", "/EWS/Exchange.asmx"));
				ex.sendResponseHeaders(302, -1);
				return;
			}
			byte[] b = ("<html><body><form method=\"post\" action=\"/exchweb/bin/auth/owaauth.dll\">"
					+ "<input type=\"hidden\" name=\"destination\" value=\"" + esc(form.getOrDefault("destination", "")) + "\">"
					+ "User name: <input name=\"username\"> Password: <input type=\"password\" name=\"password\">"
					+ "<input type=\"submit\" value=\"Sign in\"></form></body></html>").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
		}
		finally {
			ex.close();
		}
	}

	// ---------------------------------------------------------------- operations

	private String dispatch(Element op) {
		String n = op.getLocalName();
		switch (n) {
		case "GetFolder":
			return respond(n, kids(kid(op, "FolderIds")), e -> "<m:Folders>" + folderXml(folder(e)) + "</m:Folders>");
		case "FindFolder":
			return respond(n, kids(kid(op, "ParentFolderIds")), e -> findFolders(op, folder(e)));
		case "CreateFolder":
			return respond(n, kids(kid(op, "Folders")), e -> "<m:Folders>" + idOnly(createFolder(folder(first(kid(op, "ParentFolderId"))), e)) + "</m:Folders>");
		case "UpdateFolder":
			return respond(n, kids(kid(op, "FolderChanges")), c -> {
				Element f = folder(first(c));
				update(f, kid(c, "Updates"));
				return "<m:Folders>" + idOnly(f) + "</m:Folders>";
			});
		case "DeleteFolder":
			return respond(n, kids(kid(op, "FolderIds")), e -> {
				remove(folder(e), op.getAttribute("DeleteType"));
				return "";
			});
		case "CopyFolder":
		case "MoveFolder":
			return respond(n, kids(kid(op, "FolderIds")), e -> {
				Element f = folder(e), to = folder(first(kid(op, "ToFolderId")));
				return "<m:Folders>" + idOnly(n.startsWith("Copy") ? copy(f, to) : move(f, to)) + "</m:Folders>";
			});
		case "EmptyFolder":
			return respond(n, kids(kid(op, "FolderIds")), e -> {
				String f = id(folder(e));
				for (Element x : new ArrayList<>(store.values())) {
					if (f.equals(parentId(x)) && (!isFolder(x) || "true".equals(op.getAttribute("DeleteSubFolders")))) {
						remove(x, op.getAttribute("DeleteType"));
					}
				}
				return "";
			});
		case "CreateItem":
			return respond(n, kids(kid(op, "Items")), e -> createItem(op, e));
		case "GetItem":
			return respond(n, kids(kid(op, "ItemIds")), e -> "<m:Items>" + xml(item(e), true) + "</m:Items>");
		case "FindItem":
			return respond(n, kids(kid(op, "ParentFolderIds")), e -> findItems(op, folder(e)));
		case "UpdateItem":
			return respond(n, kids(kid(op, "ItemChanges")), c -> updateItem(op, c));
		case "DeleteItem":
			return respond(n, kids(kid(op, "ItemIds")), e -> {
				deleteItem(item(e), op.getAttribute("DeleteType"), op.getAttribute("SendMeetingCancellations"));
				return "";
			});
		case "CopyItem":
		case "MoveItem":
			return respond(n, kids(kid(op, "ItemIds")), e -> {
				Element x = item(e), to = folder(first(kid(op, "ToFolderId")));
				return "<m:Items>" + idOnly(n.startsWith("Copy") ? copy(x, to) : move(x, to)) + "</m:Items>";
			});
		case "SendItem":
			return respond(n, kids(kid(op, "ItemIds")), e -> {
				Element saveTo = kid(op, "SavedItemFolderId");
				send(item(e), !"true".equals(op.getAttribute("SaveItemToFolder")) ? null
						: saveTo != null ? folder(first(saveTo)) : store.get(wellKnown.get("sentitems")));
				return "";
			});
		case "CreateAttachment":
			return respond(n, kids(kid(op, "Attachments")), a -> "<m:Attachments>" + attachmentIdOnly(addAttachment(item(kid(op, "ParentItemId")), a)) + "</m:Attachments>");
		case "GetAttachment":
			return respond(n, kids(kid(op, "AttachmentIds")), a -> "<m:Attachments>" + xml(attachment(a.getAttribute("Id")), false) + "</m:Attachments>");
		case "DeleteAttachment":
			return respond(n, kids(kid(op, "AttachmentIds")), a -> {
				Element at = attachment(a.getAttribute("Id"));
				Element owner = (Element) at.getParentNode().getParentNode();
				at.getParentNode().removeChild(at);
				if (kids(kid(owner, "Attachments")).isEmpty()) {
					owner.removeChild(kid(owner, "Attachments"));
				}
				touch(owner);
				return "<m:RootItemId RootItemId=\"" + id(owner) + "\" RootItemChangeKey=\"" + changeKey(owner) + "\"/>";
			});
		case "FindConversation":
			return single(n, findConversations(op));
		case "ApplyConversationAction":
			return respond(n, kids(kid(op, "ConversationActions")), this::conversationAction);
		case "GetRoomLists":
			return single(n, cal.roomLists());
		case "GetRooms":
			return single(n, cal.rooms(txt(kid(op, "RoomList"), "EmailAddress")));
		case "GetUserAvailabilityRequest":
			return cal.availability(op);
		case "ResolveNames":
			return respond(n, List.of(kid(op, "UnresolvedEntry")), e -> cal.resolve(e.getTextContent().trim()));
		default:
			throw new IllegalArgumentException("The EWS stand-in does not answer " + n);
		}
	}

	/** One ResponseMessage per unit: the payload on success, the error otherwise. */
	static String respond(String op, List<Element> units, Function<Element, String> work) {
		StringBuilder sb = new StringBuilder("<m:" + op + "Response><m:ResponseMessages>");
		String msg = "m:" + op + "ResponseMessage";
		for (Element u : units) {
			try {
				String payload = work.apply(u);
				sb.append('<').append(msg).append(" ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>").append(payload);
			}
			catch (Fail f) {
				sb.append('<').append(msg).append(" ResponseClass=\"Error\"><m:MessageText>").append(esc(f.getMessage()))
						.append("</m:MessageText><m:ResponseCode>").append(f.code).append("</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>");
			}
			sb.append("</").append(msg).append('>');
		}
		return sb.append("</m:ResponseMessages></m:").append(op).append("Response>").toString();
	}

	/** A response that is itself the response message (FindConversation, GetRooms...). */
	static String single(String op, String payload) {
		return "<m:" + op + "Response ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + payload + "</m:" + op + "Response>";
	}

	// ---------------------------------------------------------------- folders

	Element folder(Element ref) {
		String id = ref.getAttribute("Id");
		if ("DistinguishedFolderId".equals(ref.getLocalName())) {
			id = wellKnown.get(id);
		}
		Element f = id == null ? null : store.get(id);
		if (f == null || !isFolder(f)) {
			throw new Fail("ErrorFolderNotFound", "The specified folder could not be found in the store.");
		}
		return f;
	}

	private Element createFolder(Element parent, Element sent) {
		String name = txt(sent, "DisplayName");
		for (Element f : children(parent, true)) {
			if (name != null && name.equalsIgnoreCase(txt(f, "DisplayName"))) {
				throw new Fail("ErrorFolderExists", "A folder with the specified name already exists.");
			}
		}
		Element f = (Element) doc.importNode(sent, true);
		if (txt(f, "FolderClass") == null) {
			set(f, "FolderClass", f.getLocalName().equals("CalendarFolder") ? "IPF.Appointment" : f.getLocalName().equals("ContactsFolder")
					? "IPF.Contact" : f.getLocalName().equals("TasksFolder") ? "IPF.Task" : "IPF.Note");
		}
		put(f, parent);
		return f;
	}

	/** The folder with its counts worked out from the store. */
	String folderXml(Element f) {
		counts(f);
		return xml(f, true);
	}

	private void counts(Element f) {
		List<Element> items = children(f, false);
		set(f, "TotalCount", String.valueOf(items.size()));
		set(f, "ChildFolderCount", String.valueOf(children(f, true).size()));
		set(f, "UnreadCount", String.valueOf(items.stream().filter(i -> "false".equals(txt(i, "IsRead"))).count()));
	}

	/** The subfolders or the items (changed occurrences live with their series) directly in f. */
	List<Element> children(Element f, boolean folders) {
		String id = id(f);
		List<Element> out = new ArrayList<>();
		for (Element x : store.values()) {
			if (id.equals(parentId(x)) && isFolder(x) == folders && !"Exception".equals(txt(x, "CalendarItemType"))) {
				out.add(x);
			}
		}
		return out;
	}

	private void subfolders(Element f, boolean deep, List<Element> out) {
		for (Element c : children(f, true)) {
			out.add(c);
			if (deep) {
				subfolders(c, true, out);
			}
		}
	}

	private String findFolders(Element op, Element parent) {
		List<Element> found = new ArrayList<>();
		subfolders(parent, "Deep".equals(op.getAttribute("Traversal")), found);
		found.forEach(this::counts);
		Element r = kid(op, "Restriction");
		if (r != null) {
			found.removeIf(f -> !matches(f, first(r)));
		}
		StringBuilder sb = new StringBuilder();
		String attrs = page(op, found, f -> sb.append(folderXml(f)));
		return "<m:RootFolder" + attrs + "><t:Folders>" + sb + "</t:Folders></m:RootFolder>";
	}

	// ---------------------------------------------------------------- items

	Element item(Element ref) {
		Element x;
		switch (ref.getLocalName()) {
		case "OccurrenceItemId":
			x = cal.occurrence(store.get(ref.getAttribute("RecurringMasterId")), Integer.parseInt(ref.getAttribute("InstanceIndex")));
			break;
		case "RecurringMasterItemId":
			x = cal.master(ref.getAttribute("OccurrenceId"));
			break;
		default:
			String id = ref.getAttribute("Id");
			x = id.contains("_") ? cal.occurrence(id) : store.get(id);
		}
		if (x == null || isFolder(x)) {
			throw new Fail("ErrorItemNotFound", "The specified object was not found in the store.");
		}
		return x;
	}

	private String createItem(Element op, Element sent) {
		String type = sent.getLocalName();
		if (type.endsWith("AcceptItem") || type.equals("DeclineItem")) {
			return cal.respond(sent, op.getAttribute("MessageDisposition"));
		}
		Element saveTo = kid(op, "SavedItemFolderId");
		Element x = (Element) doc.importNode(sent, true);
		prepare(x);
		String disposition = op.getAttribute("MessageDisposition");
		if (MESSAGES.contains(type) && disposition.startsWith("Send")) {
			send(x, !disposition.equals("SendAndSaveCopy") ? null : saveTo != null ? folder(first(saveTo)) : wk("sentitems"));
			return "<m:Items/>";
		}
		put(x, saveTo != null ? folder(first(saveTo)) : wk(type.equals("CalendarItem") ? "calendar" : type.equals("Contact")
				|| type.equals("DistributionList") ? "contacts" : type.equals("Task") ? "tasks" : "drafts"));
		String invitations = op.getAttribute("SendMeetingInvitations");
		if (type.equals("CalendarItem") && (invitations.startsWith("SendOnly") || invitations.startsWith("SendToAll"))) {
			cal.notifyAttendees(x, "MeetingRequest");
		}
		return "<m:Items>" + idOnly(x) + "</m:Items>";
	}

	Element wk(String name) {
		return store.get(wellKnown.get(name));
	}

	/** Fills in what a server sets on a new item and the caller did not send. */
	void prepare(Element x) {
		String type = x.getLocalName(), now = now();
		String cls = Map.of("Message", "IPM.Note", "CalendarItem", "IPM.Appointment", "Contact", "IPM.Contact", "Task", "IPM.Task",
				"DistributionList", "IPM.DistList", "MeetingRequest", "IPM.Schedule.Meeting.Request", "MeetingResponse", "IPM.Schedule.Meeting.Resp.Pos",
				"MeetingCancellation", "IPM.Schedule.Meeting.Canceled").getOrDefault(type, "IPM.Note");
		defaults(x, "ItemClass", cls, "Sensitivity", "Normal", "Importance", "Normal", "DateTimeReceived", now, "DateTimeCreated", now,
				"DateTimeSent", now, "IsSubmitted", "false", "IsAssociated", "false", "IsDraft", String.valueOf(MESSAGES.contains(type)),
				"IsFromMe", "false", "IsResend", "false", "IsUnmodified", "false", "ReminderIsSet", "false", "ReminderMinutesBeforeStart", "15");
		if (MESSAGES.contains(type)) {
			defaults(x, "IsRead", "true", "IsDeliveryReceiptRequested", "false", "IsReadReceiptRequested", "false");
			if (kid(x, "ConversationId") == null) {
				String topic = txt(x, "ConversationTopic");
				if (topic == null) {
					topic = String.valueOf(txt(x, "Subject")).replaceAll("^(?i)((re|fw|fwd|aw|wg):\\s*)+", "");
					set(x, "ConversationTopic", topic);
				}
				String cid = "AAQk" + UUID.nameUUIDFromBytes(topic.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
				el(x, "ConversationId").setAttribute("Id", cid);
			}
		}
		else if (type.equals("CalendarItem")) {
			cal.prepare(x);
		}
		else if (type.equals("Task")) {
			defaults(x, "Status", "NotStarted", "PercentComplete", "0", "IsComplete", "false", "IsRecurring", "false", "IsTeamTask", "false",
					"ChangeCount", "1", "IsAssignmentEditable", "0");
		}
		else if (type.equals("Contact")) {
			if (txt(x, "DisplayName") == null) {
				set(x, "DisplayName", (String.valueOf(txt(x, "GivenName")).replace("null", "") + " " + String.valueOf(txt(x, "Surname")).replace("null", "")).trim());
			}
			defaults(x, "FileAs", txt(x, "DisplayName"), "HasPicture", "false");
		}
	}

	static void defaults(Element x, String... nameValues) {
		for (int i = 0; i < nameValues.length; i += 2) {
			if (kid(x, nameValues[i]) == null) {
				set(x, nameValues[i], nameValues[i + 1]);
			}
		}
	}

	/** Sends a message: stamps sender and headers, delivers it to the mailbox if addressed to it, keeps a copy in saveTo. */
	void send(Element x, Element saveTo) {
		String now = now();
		set(x, "IsDraft", "false");
		set(x, "DateTimeSent", now);
		set(x, "DateTimeReceived", now);
		set(x, "IsRead", "true");
		if (kid(x, "From") == null) {
			mailbox(el(x, "From"), myName, me);
		}
		if (kid(x, "Sender") == null) {
			mailbox(el(x, "Sender"), myName, me);
		}
		set(x, "IsFromMe", "true");
		defaults(x, "InternetMessageId", "<" + UUID.randomUUID() + "@" + me.substring(me.indexOf('@') + 1) + ">");
		Element h = kid(x, "InternetMessageHeaders");
		if (h != null) {
			x.removeChild(h);
		}
		h = el(x, "InternetMessageHeaders");
		header(h, "From", who(kid(x, "From")));
		header(h, "To", who(kid(x, "ToRecipients")));
		header(h, "Cc", who(kid(x, "CcRecipients")));
		header(h, "Subject", txt(x, "Subject"));
		header(h, "Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.parse(now).atOffset(ZoneOffset.UTC)));
		header(h, "Message-ID", txt(x, "InternetMessageId"));
		header(h, "MIME-Version", "1.0");
		Element body = kid(x, "Body");
		header(h, "Content-Type", (body != null && "Text".equals(body.getAttribute("BodyType")) ? "text/plain" : "text/html") + "; charset=\"utf-8\"");
		if (recipients(x).stream().anyMatch(this::isMe)) {
			Element in = (Element) x.cloneNode(true);
			Element bcc = kid(in, "BccRecipients");
			if (bcc != null) {
				in.removeChild(bcc);
			}
			set(in, "IsRead", "false");
			set(in, "IsFromMe", "false");
			put(in, wk("inbox"));
		}
		if (saveTo != null) {
			if (id(x) == null) {
				put(x, saveTo);
			}
			else {
				move(x, saveTo);
			}
		}
		else if (id(x) != null) {
			store.remove(id(x));
		}
	}

	private static void header(Element h, String name, String value) {
		if (value != null && !value.isEmpty()) {
			el(h, "InternetMessageHeader", value).setAttribute("HeaderName", name);
		}
	}

	/** "Name <address>" of every mailbox under e, comma separated. */
	private static String who(Element e) {
		if (e == null) {
			return null;
		}
		List<String> out = new ArrayList<>();
		for (Element mb : descendants(e, "Mailbox")) {
			String name = txt(mb, "Name"), address = txt(mb, "EmailAddress");
			out.add(name == null ? address : name + " <" + address + ">");
		}
		return String.join(", ", out);
	}

	List<String> recipients(Element x) {
		List<String> out = new ArrayList<>();
		for (String c : new String[] {"ToRecipients", "CcRecipients", "BccRecipients", "RequiredAttendees", "OptionalAttendees", "Resources"}) {
			Element e = kid(x, c);
			if (e != null) {
				descendants(e, "EmailAddress").forEach(a -> out.add(a.getTextContent().trim()));
			}
		}
		return out;
	}

	boolean isMe(String address) {
		return me.equalsIgnoreCase(address) || user.equalsIgnoreCase(address);
	}

	static Element mailbox(Element parent, String name, String address) {
		Element mb = el(parent, "Mailbox");
		el(mb, "Name", name);
		el(mb, "EmailAddress", address);
		el(mb, "RoutingType", "SMTP");
		el(mb, "MailboxType", "Mailbox");
		return mb;
	}

	private String findItems(Element op, Element folder) {
		List<Element> found = children(folder, false);
		Element view = kid(op, "CalendarView");
		if (view != null) {
			found = cal.expand(found, Instant.parse(view.getAttribute("StartDate")), Instant.parse(view.getAttribute("EndDate")));
		}
		else {
			found = new ArrayList<>(found);
			java.util.Collections.reverse(found);
		}
		Element r = kid(op, "Restriction");
		if (r != null) {
			found.removeIf(x -> !matches(x, first(r)));
		}
		String query = txt(op, "QueryString");
		if (query != null) {
			found.removeIf(x -> !query(x, query));
		}
		Element sort = kid(op, "SortOrder");
		if (sort != null) {
			Comparator<Element> c = null;
			for (Element o : kids(sort)) {
				Comparator<Element> k = Comparator.comparing((Element x) -> firstValue(x, first(o)), EwsStandIn::compareValues);
				k = "Descending".equals(o.getAttribute("Order")) ? k.reversed() : k;
				c = c == null ? k : c.thenComparing(k);
			}
			found.sort(c);
		}
		StringBuilder sb = new StringBuilder();
		String attrs = page(op, found, x -> sb.append(xml(x, true)));
		return "<m:RootFolder" + attrs + "><t:Items>" + sb + "</t:Items></m:RootFolder>";
	}

	/** Applies an indexed, fractional or calendar view and returns the RootFolder attributes. */
	private static String page(Element op, List<Element> found, java.util.function.Consumer<Element> out) {
		int total = found.size(), from = 0, to = total;
		Element v = null;
		for (Element e : kids(op)) {
			if (e.getLocalName().endsWith("View")) {
				v = e;
			}
		}
		if (v != null && v.hasAttribute("MaxEntriesReturned")) {
			int max = Integer.parseInt(v.getAttribute("MaxEntriesReturned"));
			if (v.hasAttribute("Offset")) {
				int offset = Integer.parseInt(v.getAttribute("Offset"));
				from = "End".equals(v.getAttribute("BasePoint")) ? Math.max(0, total - offset - max) : Math.min(total, offset);
				to = "End".equals(v.getAttribute("BasePoint")) ? Math.max(0, total - offset) : Math.min(total, from + max);
			}
			else if (v.hasAttribute("Numerator")) {
				from = total * Integer.parseInt(v.getAttribute("Numerator")) / Math.max(1, Integer.parseInt(v.getAttribute("Denominator")));
				to = Math.min(total, from + max);
			}
			else {
				to = Math.min(total, max);
			}
		}
		found.subList(from, to).forEach(out);
		return " IndexedPagingOffset=\"" + to + "\" TotalItemsInView=\"" + total + "\" IncludesLastItemInRange=\"" + (to >= total) + "\"";
	}

	private String updateItem(Element op, Element change) {
		Element x = item(first(change));
		if ("Occurrence".equals(txt(x, "CalendarItemType"))) {
			x = cal.exception(x);
		}
		update(x, kid(change, "Updates"));
		String disposition = op.getAttribute("MessageDisposition"), invitations = op.getAttribute("SendMeetingInvitationsOrCancellations");
		if (MESSAGES.contains(x.getLocalName()) && disposition.startsWith("Send")) {
			Element saveTo = kid(op, "SavedItemFolderId");
			send(x, !disposition.equals("SendAndSaveCopy") ? null : saveTo != null ? folder(first(saveTo)) : wk("sentitems"));
			return "<m:Items/><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>";
		}
		if (x.getLocalName().equals("CalendarItem") && (invitations.startsWith("SendOnly") || invitations.startsWith("SendToAll"))) {
			cal.notifyAttendees(x, "MeetingRequest");
		}
		return "<m:Items>" + idOnly(x) + "</m:Items><m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>";
	}

	/** SetItemField / AppendToItemField / DeleteItemField (and the folder ones) on a stored element. */
	private void update(Element x, Element updates) {
		for (Element u : kids(updates)) {
			Element path = first(u), container = kids(u).size() > 1 ? kids(u).get(1) : null;
			Element value = container == null ? null : first(container);
			String kind = u.getLocalName();
			Element existing = find(x, path);
			if (kind.startsWith("Delete")) {
				if (existing != null) {
					existing.getParentNode().removeChild(existing);
				}
				continue;
			}
			if (path.getLocalName().equals("IndexedFieldURI")) {
				// value is the indexed collection holding one entry (with one child for a 3-part path)
				Element coll = kid(x, value.getLocalName());
				if (coll == null) {
					coll = el(x, value.getLocalName());
				}
				Element entry = first(value);
				value = kids(entry).isEmpty() ? entry : first(entry);
				if (!kids(entry).isEmpty()) {
					Element own = keyed(coll, entry.getAttribute("Key"));
					if (own == null) {
						own = el(coll, "Entry");
						own.setAttribute("Key", entry.getAttribute("Key"));
					}
					replace(own, existing, value);
					continue;
				}
				replace(coll, existing, value);
				continue;
			}
			if (kind.startsWith("Append") && existing != null) {
				if (kids(value).isEmpty()) {
					existing.setTextContent(existing.getTextContent() + value.getTextContent());
				}
				else {
					kids(value).forEach(v -> existing.appendChild(doc.importNode(v, true)));
				}
				continue;
			}
			replace(x, existing, value);
		}
		touch(x);
	}

	private void replace(Element parent, Element old, Element value) {
		Node n = doc.importNode(value, true);
		if (old != null) {
			old.getParentNode().replaceChild(n, old);
		}
		else {
			parent.appendChild(n);
		}
	}

	private static Element keyed(Element coll, String key) {
		for (Element e : kids(coll)) {
			if (key.equals(e.getAttribute("Key"))) {
				return e;
			}
		}
		return null;
	}

	/** The element a FieldURI, IndexedFieldURI or ExtendedFieldURI points at within x, or null. */
	static Element find(Element x, Element path) {
		String uri = path.getAttribute("FieldURI");
		switch (path.getLocalName()) {
		case "ExtendedFieldURI":
			for (Element p : kids(x)) {
				if (p.getLocalName().equals("ExtendedProperty") && sameAttributes(kid(p, "ExtendedFieldURI"), path)) {
					return p;
				}
			}
			return null;
		case "IndexedFieldURI":
			String[] parts = uri.substring(uri.indexOf(':') + 1).split(":");
			Element coll = kid(x, parts[0] + (parts[0].endsWith("s") ? "es" : "s"));
			Element entry = coll == null ? null : keyed(coll, path.getAttribute("FieldIndex"));
			return parts.length > 1 && entry != null ? kid(entry, parts[1]) : entry;
		default:
			return kid(x, uri.substring(uri.lastIndexOf(':') + 1));
		}
	}

	private static boolean sameAttributes(Element a, Element b) {
		if (a == null || a.getAttributes().getLength() != b.getAttributes().getLength()) {
			return false;
		}
		for (int i = 0; i < b.getAttributes().getLength(); i++) {
			Attr at = (Attr) b.getAttributes().item(i);
			if (!at.getValue().equals(a.getAttribute(at.getName()))) {
				return false;
			}
		}
		return true;
	}

	void deleteItem(Element x, String deleteType, String cancellations) {
		if (x.getLocalName().equals("CalendarItem")) {
			if (cancellations != null && (cancellations.startsWith("SendToAll") || cancellations.startsWith("SendOnly"))) {
				cal.notifyAttendees(x, "MeetingCancellation");
			}
			cal.delete(x);
			if (!"RecurringMaster".equals(txt(x, "CalendarItemType")) && !"Single".equals(txt(x, "CalendarItemType"))) {
				return;
			}
		}
		remove(x, deleteType);
	}

	/** Deletes an item or folder: hard (gone), soft (to the recoverable items), or to Deleted Items. */
	void remove(Element x, String deleteType) {
		Element deleted = wk("deleteditems");
		if ("MoveToDeletedItems".equals(deleteType) && !id(deleted).equals(parentId(x))) {
			setParent(x, deleted);
		}
		else if ("SoftDelete".equals(deleteType) && !isFolder(x)) {
			setParent(x, wk("recoverableitemsdeletions"));
		}
		else {
			if (isFolder(x)) {
				for (Element c : new ArrayList<>(store.values())) {
					if (id(x).equals(parentId(c))) {
						remove(c, "HardDelete");
					}
				}
			}
			store.remove(id(x));
		}
	}

	/** Moves an item (new id, as a server gives) or a folder (same id). */
	Element move(Element x, Element to) {
		if (!isFolder(x)) {
			store.remove(id(x));
			id(x, "ItemId", newId());
			store.put(id(x), x);
		}
		setParent(x, to);
		return x;
	}

	/** Copies an item or a folder with everything in it, under new ids. */
	Element copy(Element x, Element to) {
		Element c = (Element) x.cloneNode(true);
		for (Element a : descendants(c, "AttachmentId")) {
			a.setAttribute("Id", newId());
		}
		put(c, to);
		if (isFolder(x)) {
			for (Element child : new ArrayList<>(store.values())) {
				if (id(x).equals(parentId(child))) {
					copy(child, c);
				}
			}
		}
		return c;
	}

	/** Stores x under a new id in folder f. */
	void put(Element x, Element f) {
		String id = newId();
		id(x, isFolder(x) ? "FolderId" : "ItemId", id);
		store.put(id, x);
		setParent(x, f);
	}

	private void setParent(Element x, Element f) {
		id(x, "ParentFolderId", id(f));
		touch(x);
	}

	/** New change key and the properties a server derives from the rest. */
	void touch(Element x) {
		Element key = kid(x, isFolder(x) ? "FolderId" : "ItemId");
		key.setAttribute("ChangeKey", "CQAAAB" + (++seq));
		if (isFolder(x)) {
			return;
		}
		set(x, "LastModifiedTime", now());
		Element at = kid(x, "Attachments");
		set(x, "HasAttachments", String.valueOf(at != null && kids(at).stream().anyMatch(a -> !"true".equals(txt(a, "IsInline")))));
		if (x.getLocalName().equals("CalendarItem")) {
			cal.refresh(x);
		}
		if (x.getLocalName().equals("Task") && "Completed".equals(txt(x, "Status"))) {
			set(x, "PercentComplete", "100");
		}
		if (x.getLocalName().equals("Task")) {
			set(x, "IsComplete", String.valueOf("Completed".equals(txt(x, "Status"))));
		}
		if (MESSAGES.contains(x.getLocalName())) {
			set(x, "DisplayTo", names(kid(x, "ToRecipients")));
			set(x, "DisplayCc", names(kid(x, "CcRecipients")));
		}
		set(x, "Size", "0");
		set(x, "Size", String.valueOf(xml(x, false).length()));
	}

	private static String names(Element e) {
		return e == null ? "" : descendants(e, "Mailbox").stream().map(m -> txt(m, "Name") != null ? txt(m, "Name") : txt(m, "EmailAddress"))
				.collect(Collectors.joining("; "));
	}

	// ---------------------------------------------------------------- attachments

	private Element addAttachment(Element owner, Element sent) {
		Element a = (Element) doc.importNode(sent, true);
		Element id = doc.createElementNS(T, "t:AttachmentId");
		id.setAttribute("Id", newId());
		a.insertBefore(id, a.getFirstChild());
		String content = txt(a, "Content");
		if (content != null) {
			defaults(a, "Size", String.valueOf(Base64.getMimeDecoder().decode(content).length));
		}
		String guessed = txt(a, "Name") == null ? null : URLConnection.guessContentTypeFromName(txt(a, "Name"));
		defaults(a, "ContentType", guessed != null ? guessed : "application/octet-stream", "LastModifiedTime", now(), "IsInline", "false");
		Element list = kid(owner, "Attachments");
		(list != null ? list : el(owner, "Attachments")).appendChild(a);
		touch(owner);
		return a;
	}

	private String attachmentIdOnly(Element a) {
		Element owner = (Element) a.getParentNode().getParentNode();
		return "<t:" + a.getLocalName() + "><t:AttachmentId Id=\"" + kid(a, "AttachmentId").getAttribute("Id") + "\" RootItemId=\"" + id(owner)
				+ "\" RootItemChangeKey=\"" + changeKey(owner) + "\"/></t:" + a.getLocalName() + ">";
	}

	private Element attachment(String id) {
		for (Element x : store.values()) {
			Element list = kid(x, "Attachments");
			if (list != null) {
				for (Element a : kids(list)) {
					if (id.equals(kid(a, "AttachmentId").getAttribute("Id"))) {
						return a;
					}
				}
			}
		}
		throw new Fail("ErrorInvalidAttachmentId", "The attachment could not be found.");
	}

	// ---------------------------------------------------------------- conversations

	private Map<String, List<Element>> conversations(Predicate<Element> where) {
		Map<String, List<Element>> out = new LinkedHashMap<>();
		for (Element x : store.values()) {
			Element c = kid(x, "ConversationId");
			if (c != null && !isFolder(x) && where.test(x)) {
				out.computeIfAbsent(c.getAttribute("Id"), k -> new ArrayList<>()).add(x);
			}
		}
		return out;
	}

	private String findConversations(Element op) {
		Element f = folder(first(kid(op, "ParentFolderId")));
		Map<String, List<Element>> local = conversations(x -> id(f).equals(parentId(x)));
		Map<String, List<Element>> global = conversations(x -> true);
		List<String> ids = new ArrayList<>(local.keySet());
		ids.sort(Comparator.comparing((String c) -> max(local.get(c), "DateTimeReceived")).reversed());
		StringBuilder sb = new StringBuilder();
		page(op, ids.stream().map(c -> local.get(c).get(0)).collect(Collectors.toList()), x -> {
			String c = kid(x, "ConversationId").getAttribute("Id");
			sb.append("<t:Conversation><t:ConversationId Id=\"").append(c).append("\"/><t:ConversationTopic>")
					.append(esc(String.valueOf(txt(x, "ConversationTopic")))).append("</t:ConversationTopic>");
			summary(sb, "", local.get(c));
			summary(sb, "Global", global.get(c));
			sb.append("</t:Conversation>");
		});
		return "<m:Conversations>" + sb + "</m:Conversations>";
	}

	private static void summary(StringBuilder sb, String g, List<Element> items) {
		Set<String> recipients = new LinkedHashSet<>(), senders = new LinkedHashSet<>(), unread = new LinkedHashSet<>(),
				categories = new LinkedHashSet<>(), classes = new LinkedHashSet<>();
		int unreadCount = 0, size = 0;
		boolean attachments = false;
		String importance = "Low", flag = "NotFlagged";
		for (Element x : items) {
			for (String c : new String[] {"ToRecipients", "CcRecipients"}) {
				if (kid(x, c) != null) {
					descendants(kid(x, c), "Mailbox").forEach(m -> recipients.add(nameOf(m)));
				}
			}
			String from = kid(x, "From") == null ? null : nameOf(kid(kid(x, "From"), "Mailbox"));
			if (from != null) {
				senders.add(from);
			}
			if ("false".equals(txt(x, "IsRead"))) {
				unreadCount++;
				if (from != null) {
					unread.add(from);
				}
			}
			if (kid(x, "Categories") != null) {
				kids(kid(x, "Categories")).forEach(c -> categories.add(c.getTextContent()));
			}
			classes.add(txt(x, "ItemClass"));
			size += Integer.parseInt(txt(x, "Size"));
			attachments |= "true".equals(txt(x, "HasAttachments"));
			String imp = txt(x, "Importance");
			importance = "High".equals(imp) || "High".equals(importance) ? "High" : "Normal".equals(imp) ? "Normal" : importance;
			Element fl = kid(x, "Flag");
			String fs = fl == null ? null : txt(fl, "FlagStatus");
			flag = "Flagged".equals(fs) || "Flagged".equals(flag) ? "Flagged" : "Complete".equals(fs) ? "Complete" : flag;
		}
		strings(sb, g + "UniqueRecipients", "String", recipients);
		strings(sb, g + "UniqueUnreadSenders", "String", unread);
		strings(sb, g + "UniqueSenders", "String", senders);
		sb.append("<t:").append(g).append("LastDeliveryTime>").append(max(items, "DateTimeReceived")).append("</t:").append(g).append("LastDeliveryTime>");
		strings(sb, g + "Categories", "String", categories);
		value(sb, g + "FlagStatus", flag);
		value(sb, g + "HasAttachments", String.valueOf(attachments));
		value(sb, g + "MessageCount", String.valueOf(items.size()));
		value(sb, g + "UnreadCount", String.valueOf(unreadCount));
		value(sb, g + "Size", String.valueOf(size));
		strings(sb, g + "ItemClasses", "ItemClass", classes);
		value(sb, g + "Importance", importance);
		sb.append("<t:").append(g).append("ItemIds>");
		items.forEach(x -> sb.append("<t:ItemId Id=\"").append(id(x)).append("\" ChangeKey=\"").append(changeKey(x)).append("\"/>"));
		sb.append("</t:").append(g).append("ItemIds>");
	}

	private static String nameOf(Element mailbox) {
		return mailbox == null ? null : txt(mailbox, "Name") != null ? txt(mailbox, "Name") : txt(mailbox, "EmailAddress");
	}

	private static void strings(StringBuilder sb, String name, String item, Set<String> values) {
		sb.append("<t:").append(name).append('>');
		values.forEach(v -> value(sb, item, v));
		sb.append("</t:").append(name).append('>');
	}

	static void value(StringBuilder sb, String name, String v) {
		sb.append("<t:").append(name).append('>').append(esc(v)).append("</t:").append(name).append('>');
	}

	private static String max(List<Element> items, String field) {
		return items.stream().map(x -> txt(x, field)).filter(v -> v != null).max(String::compareTo).orElse("");
	}

	private String conversationAction(Element a) {
		String action = txt(a, "Action"), cid = kid(a, "ConversationId").getAttribute("Id");
		Element context = kid(a, "ContextFolderId"), dest = kid(a, "DestinationFolderId");
		Element in = context == null ? null : folder(first(context)), to = dest == null ? null : folder(first(dest));
		String before = txt(a, "ConversationLastSyncTime");
		List<Element> items = conversations(x -> (in == null || id(in).equals(parentId(x)))
				&& (before == null || compareValues(txt(x, "DateTimeReceived"), before) <= 0)).getOrDefault(cid, List.of());
		for (Element x : items) {
			switch (action) {
			case "Copy":
				copy(x, to);
				break;
			case "Move":
				move(x, to);
				break;
			case "SetReadState":
				set(x, "IsRead", txt(a, "IsRead"));
				touch(x);
				break;
			case "Delete":
				remove(x, txt(a, "DeleteType"));
				break;
			default:
				throw new Fail("ErrorInvalidOperation", "The stand-in does not apply conversation action " + action + ".");
			}
		}
		return "";
	}

	// ---------------------------------------------------------------- restrictions

	boolean matches(Element x, Element r) {
		switch (r.getLocalName()) {
		case "And":
			return kids(r).stream().allMatch(c -> matches(x, c));
		case "Or":
			return kids(r).stream().anyMatch(c -> matches(x, c));
		case "Not":
			return !matches(x, first(r));
		case "Exists":
			return !values(x, first(r)).isEmpty();
		case "Contains": {
			String mode = r.getAttribute("ContainmentMode"), cmp = r.getAttribute("ContainmentComparison");
			boolean ignoreCase = !cmp.isEmpty() && !cmp.equals("Exact") && !cmp.equals("IgnoreNonSpacingCharacters");
			String c = kid(r, "Constant").getAttribute("Value");
			String want = ignoreCase ? c.toLowerCase() : c;
			return values(x, first(r)).stream().map(v -> ignoreCase ? v.toLowerCase() : v).anyMatch(v -> mode.equals("FullString") ? v.equals(want)
					: mode.equals("Prefixed") ? v.startsWith(want) : mode.equals("PrefixOnWords") ? (" " + v).contains(" " + want) : v.contains(want));
		}
		default:
			Element other = first(kid(r, "FieldURIOrConstant"));
			String c = other.getLocalName().equals("Constant") ? other.getAttribute("Value") : firstValue(x, other);
			List<String> vs = values(x, first(r));
			if (r.getLocalName().equals("IsNotEqualTo")) {
				return vs.stream().noneMatch(v -> compareValues(v, c) == 0);
			}
			return vs.stream().anyMatch(v -> {
				int k = compareValues(v, c);
				switch (r.getLocalName()) {
				case "IsEqualTo":
					return k == 0;
				case "IsGreaterThan":
					return k > 0;
				case "IsGreaterThanOrEqualTo":
					return k >= 0;
				case "IsLessThan":
					return k < 0;
				case "IsLessThanOrEqualTo":
					return k <= 0;
				default:
					throw new Fail("ErrorInvalidRestriction", "Restriction " + r.getLocalName() + " is not supported.");
				}
			});
		}
	}

	/** The values a field path has on x: an id attribute, the text, or the texts of every leaf below it. */
	static List<String> values(Element x, Element path) {
		Element e = find(x, path);
		List<String> out = new ArrayList<>();
		if (e == null) {
			return out;
		}
		if (e.getLocalName().equals("ExtendedProperty")) {
			e = kid(e, "Value") != null ? kid(e, "Value") : kid(e, "Values");
		}
		if (e.hasAttribute("Id")) {
			out.add(e.getAttribute("Id"));
		}
		else {
			leaves(e, out);
		}
		return out;
	}

	private static void leaves(Element e, List<String> out) {
		if (kids(e).isEmpty()) {
			out.add(e.getTextContent());
		}
		else {
			kids(e).forEach(k -> leaves(k, out));
		}
	}

	private static String firstValue(Element x, Element path) {
		List<String> v = values(x, path);
		return v.isEmpty() ? "" : v.get(0);
	}

	/** Compares as numbers, as instants, or as text ignoring case. */
	static int compareValues(String a, String b) {
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		}
		catch (RuntimeException e) {
			// not numbers
		}
		try {
			return Instant.parse(a).compareTo(Instant.parse(b));
		}
		catch (RuntimeException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	/** A small AQS: "field:value" looks in the element of that name, a bare word in every text. */
	private static boolean query(Element x, String q) {
		for (String term : q.trim().split("\\s+")) {
			int i = term.indexOf(':');
			String want = term.substring(i + 1).replace("\"", "").toLowerCase();
			Element where = i < 0 ? x : kids(x).stream().filter(k -> k.getLocalName().equalsIgnoreCase(term.substring(0, i))).findFirst().orElse(null);
			if (where == null || !where.getTextContent().toLowerCase().contains(want)) {
				return false;
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- XML helpers

	String newId() {
		return "AAMkAD" + String.format("%07d", ++seq) + "AAA=";
	}

	static String now() {
		return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	static boolean isFolder(Element x) {
		return x.getLocalName().endsWith("Folder");
	}

	static String id(Element x) {
		Element e = kid(x, isFolder(x) ? "FolderId" : "ItemId");
		return e == null ? null : e.getAttribute("Id");
	}

	static String changeKey(Element x) {
		return kid(x, isFolder(x) ? "FolderId" : "ItemId").getAttribute("ChangeKey");
	}

	static String parentId(Element x) {
		Element p = kid(x, "ParentFolderId");
		return p == null ? null : p.getAttribute("Id");
	}

	/** Sets an id-like child (ItemId, FolderId, ParentFolderId) as the first children. */
	void id(Element x, String name, String id) {
		Element e = kid(x, name);
		if (e == null) {
			e = x.getOwnerDocument().createElementNS(T, "t:" + name);
			Element own = name.equals("ParentFolderId") ? kid(x, isFolder(x) ? "FolderId" : "ItemId") : null;
			x.insertBefore(e, own != null ? own.getNextSibling() : x.getFirstChild());
		}
		e.setAttribute("Id", id);
	}

	/** The element's answer form: just its type and id, as Create/Update/Move/Copy answers give. */
	static String idOnly(Element x) {
		String idName = isFolder(x) ? "FolderId" : "ItemId";
		return "<t:" + x.getLocalName() + "><t:" + idName + " Id=\"" + id(x) + "\" ChangeKey=\"" + changeKey(x) + "\"/></t:" + x.getLocalName() + ">";
	}

	static String xml(Node n, boolean withoutContent) {
		StringBuilder sb = new StringBuilder();
		write(sb, n, withoutContent);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Node n, boolean withoutContent) {
		if (n.getNodeType() == Node.ELEMENT_NODE) {
			Element e = (Element) n;
			if (withoutContent && e.getLocalName().equals("Content") && e.getParentNode() != null && ((Element) e.getParentNode()).getLocalName().equals("FileAttachment")) {
				return;
			}
			String name = (T.equals(e.getNamespaceURI()) ? "t:" : M.equals(e.getNamespaceURI()) ? "m:" : "") + e.getLocalName();
			sb.append('<').append(name);
			NamedNodeMap as = e.getAttributes();
			for (int i = 0; i < as.getLength(); i++) {
				Attr a = (Attr) as.item(i);
				if (a.getNamespaceURI() == null) {
					sb.append(' ').append(a.getName()).append("=\"").append(esc(a.getValue())).append('"');
				}
			}
			sb.append('>');
			for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
				write(sb, c, withoutContent);
			}
			sb.append("</").append(name).append('>');
		}
		else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
			sb.append(esc(n.getNodeValue()));
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static List<Element> kids(Element e) {
		List<Element> out = new ArrayList<>();
		if (e != null) {
			for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
				if (c.getNodeType() == Node.ELEMENT_NODE) {
					out.add((Element) c);
				}
			}
		}
		return out;
	}

	static Element first(Element e) {
		List<Element> k = kids(e);
		if (k.isEmpty()) {
			throw new Fail("ErrorInvalidRequest", "Element " + (e == null ? "?" : e.getLocalName()) + " is empty or missing.");
		}
		return k.get(0);
	}

	static Element kid(Element e, String name) {
		for (Element c : kids(e)) {
			if (c.getLocalName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	static List<Element> descendants(Element e, String name) {
		List<Element> out = new ArrayList<>();
		for (int i = 0; i < e.getElementsByTagNameNS("*", name).getLength(); i++) {
			out.add((Element) e.getElementsByTagNameNS("*", name).item(i));
		}
		return out;
	}

	static String txt(Element e, String name) {
		Element k = kid(e, name);
		return k == null ? null : k.getTextContent();
	}

	Element el(String name) {
		return doc.createElementNS(T, "t:" + name);
	}

	static Element el(Element parent, String name) {
		Element e = parent.getOwnerDocument().createElementNS(T, "t:" + name);
		parent.appendChild(e);
		return e;
	}

	static Element el(Element parent, String name, String text) {
		Element e = el(parent, name);
		e.setTextContent(text);
		return e;
	}

	/** Replaces the text of the named child, adding the child when missing. */
	static void set(Element x, String name, String value) {
		Element e = kid(x, name);
		if (e == null) {
			e = el(x, name);
		}
		e.setTextContent(value);
	}
}
