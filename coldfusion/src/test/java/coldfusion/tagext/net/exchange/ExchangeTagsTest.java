package coldfusion.tagext.net.exchange;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeFolderExtendedInfo;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.exchange.microsoft.graph.GraphConnection;
import coldfusion.exchange.webservice.EWSConnection;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.JSONUtils;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.validation.RequiredAttributesException;

import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import jakarta.servlet.jsp.JspException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.mock.web.MockPageContext;

import standin.StandInServer;

/** The three tags as the host engine drives them (page context, setters, start and end tag), on the stand-in. */
class ExchangeTagsTest {
	static final String USER = "user@contoso.test";
	/**
	 * An unsigned token whose payload names USER as upn; online tags sign in with it.
	 */
	static final String TOKEN = jwt("{\"upn\":\"" + USER + "\"}");
	/** One stand-in for the class: the Graph task manager keeps the task list id it first resolved. */
	static HttpServer server;
	static String base;
	/**
	 * Static so folder names stay distinct across test instances that share the one server.
	 */
	static int boxes;
	/**
	 * A field initializer, so each test instance gets its own page and attributes such as "seed"
	 * do not carry over.
	 */
	MockPageContext page = new MockPageContext();
	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		server = StandInServer.start(0, USER, "secret");
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1.0";
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@AfterEach
	void noApplication() {
		// Puts back a context without an application, so the application scope that
		// versionRulesOfCreateConnection sets does not reach later tests.
		FusionContext.setCurrent(new FusionContext(null));
	}

	static String jwt(String payload) {
		// JWT segments are URL-safe Base64 without padding; the header names alg none and the
		// third segment is the literal "sig", so only the payload carries meaning.
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		return b64.encodeToString("{\"alg\":\"none\"}".getBytes()) + "." + b64.encodeToString(payload.getBytes()) + ".sig";
	}

	/** A tag on the page with the action and the settings of server version v ("online": Graph by token). */
	<T extends ExchangeTag> T tag(T t, String v, String action) {
		t.setPageContext(page);
		t.setAction(action);
		// "online" selects Graph: the server is the base URL and the token replaces username and
		// password; any other value is a server version used with host, port and credentials.
		if (v.equals("online")) {
			t.setServer(base);
			t.setAccess_token(TOKEN);
		} else {
			t.setServerVersion(v);
			t.setServer("127.0.0.1");
			t.setPort(server.getAddress().getPort());
			t.setUsername(USER);
			t.setPassword("secret");
		}
		return t;
	}

	ExchangeMailTag mail(String v, String action) {
		return tag(new ExchangeMailTag(), v, action);
	}

	ExchangeTaskTag task(String v, String action) {
		return tag(new ExchangeTaskTag(), v, action);
	}

	/**
	 * Whatever the tag does, including its exceptions, happens within these two calls; the tag is
	 * returned for chaining.
	 */
	static <T extends ExchangeTag> T run(T t) throws JspException {
		t.doStartTag();
		t.doEndTag();
		return t;
	}

	static Struct struct(String json) {
		// The cast requires the text to be a JSON object; task and message attributes are built
		// this way.
		return (Struct) JSONUtils.deserializeJSON(json);
	}

	/** One column of the page query name, row by row. */
	List<Object> column(String name, String col) {
		QueryTable q = (QueryTable) page.getAttribute(name);
		List<Object> l = new ArrayList<>();
		// Rows are read by index from 0 to getRowCount() - 1; the attribute must hold a
		// QueryTable.
		for (int r = 0; r < q.getRowCount(); r++) l.add(q.getValue(r, col));
		return l;
	}

	/** The connection the test seeds mail through, opened by cfexchangeconnection on the page. */
	ExchangeConnection seeder(String v) throws JspException {
		// Opens the seed connection only on the first call in a test, so the version v of that
		// call serves every later call.
		if (page.getAttribute("seed") == null) {
			ExchangeConnectionTag open = tag(new ExchangeConnectionTag(), v, "open");
			open.setConnection("seed");
			run(open);
		}
		return (ExchangeConnection) page.getAttribute("seed");
	}

	/** A new mail folder under the mailbox root, of this test's own; returns its name and id. */
	String[] box(String v) throws Throwable {
		ExchangeFolderExtendedInfo f = new ExchangeFolderExtendedInfo();
		// Pre-increment, so the first folder is Box1.
		f.setDisplayName("Box" + ++boxes);
		// A null parent puts the folder under the mailbox root; createFolder fills in the id that
		// is returned.
		seeder(v).createFolder(null, f);
		return new String[] {f.getDisplayName(), f.getId()};
	}

	/** The page query's rows as "a|b|..." of these columns (null as empty), sorted */
	List<String> rows(String name, String... cols) {
		QueryTable q = (QueryTable) page.getAttribute(name);
		List<String> l = new ArrayList<>();
		for (int r = 0; r < q.getRowCount(); r++) {
			int row = r;
			// row is a final copy of r for the lambda; null values become "" through
			// Objects.toString.
			l.add(Arrays.stream(cols).map(c -> Objects.toString(q.getValue(row, c), "")).collect(Collectors.joining("|")));
		}
		// Natural order makes the assertions independent of the order in which the server returns
		// rows.
		l.sort(null);
		return l;
	}

	/** Puts mail into the folder as if it had arrived (Graph: the stand-in's own POST; EWS: saved there); returns its id. */
	String arrive(String v, String[] box, String subject, String body, boolean read, String attachment) throws Throwable {
		if (v.equals("online")) {
			// %s is filled with the Base64 of the attachment text.
			String file = "{'@odata.type':'#microsoft.graph.fileAttachment',name:'a.txt',contentType:'text/plain',contentBytes:'%s'}";
			// Graph path: the message JSON is posted into the folder directly, and the attachments
			// part is added only when one is given.
			return post("/me/mailFolders/" + box[1] + "/messages", "{subject:'" + subject + "',from:{emailAddress:{address:'boss@contoso.test'}},"
					+ "toRecipients:[{emailAddress:{address:'" + USER + "'}}],body:{contentType:'text',content:'" + body + "'},isRead:" + read
					+ (attachment == null ? "" : ",attachments:[" + String.format(file, Base64.getEncoder().encodeToString(attachment.getBytes())) + "]") + "}");
		}
		ExchangeMessage m = new ExchangeMessage();
		m.setFolderId(box[1]);
		m.setSubject(subject);
		m.setFromId("boss@contoso.test");
		m.setToId(USER);
		m.setMessage(body);
		m.setRead(read);
		// The name and content arrays pair by index and are both null when there is no attachment;
		// createMessage sets the id read below.
		seeder(v).createMessage(m, attachment == null ? null : new String[] {"a.txt"}, attachment == null ? null : new Object[] {attachment.getBytes()});
		return m.getId();
	}

	/** A meeting request in the mailbox (Graph: posted into the folder; EWS: sent by a meeting with the user invited); returns its id. */
	String invite(String v, String[] box, String subject) throws Throwable {
		if (v.equals("online")) {
			// A Graph eventMessage of type meetingRequest with fixed 2030 times, which
			// mailGetMeetingInfo later compares.
			return post("/me/mailFolders/" + box[1] + "/messages", "{subject:'" + subject + "','@odata.type':'#microsoft.graph.eventMessage',"
					+ "meetingMessageType:'meetingRequest',startDateTime:{dateTime:'2030-01-10T10:00:00',timeZone:'UTC'},"
					+ "endDateTime:{dateTime:'2030-01-10T11:00:00',timeZone:'UTC'}}");
		}
		ExchangeAppointment a = new ExchangeAppointment();
		a.setSubject(subject);
		a.setStartTime(Date.from(Instant.parse("2030-01-10T10:00:00Z")));
		a.setEndTime(Date.from(Instant.parse("2030-01-10T11:00:00Z")));
		a.setRequiredAttendees(USER);
		// EWS path: an appointment with the user as required attendee; the request is then found
		// in Inbox by subject.
		seeder(v).createAppointment(a, true);
		MessageFilterInfo f = new MessageFilterInfo();
		f.setFolder("Inbox");
		f.setSubject(subject);
		// Takes the first match; callers make the subject unique by adding the folder name.
		return ((ExchangeMessage) seeder(v).getMessages(f).get(0)).getId();
	}

	static String post(String path, String body) throws Exception {
		HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + path))
				.POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofString());
		// The response body must be JSON with an id, which is returned as a string.
		return ((Map<?, ?>) JSONUtils.deserializeJSON(r.body())).get("id").toString();
	}

	/** The subjects of a folder's mail (a uid given: of that message only), with query q on the page */
	List<String> subjects(String v, String folder, String... uid) throws JspException {
		ExchangeMailTag get = mail(v, "get");
		get.setName("q");
		get.setFolder(folder);
		// With a uid the id filter applies, and folder may be null (mailGetMeetingInfo passes
		// null).
		if (uid.length > 0) get.getFilterInfo().setId(uid[0]);
		run(get);
		return rows("q", "SUBJECT");
	}

	/** A column of the tasks with these uids (all tasks without), as a filter tag in the body would select them */
	List<Object> tasks(String v, String col, String... uids) throws JspException {
		ExchangeTaskTag get = task(v, "get");
		get.setName("t");
		// Several uids become one comma-separated id filter.
		if (uids.length > 0) get.getFilterInfo().setId(String.join(",", uids));
		run(get);
		return column("t", col);
	}

	String create(String v, String json) throws JspException {
		ExchangeTaskTag create = task(v, "create");
		create.setTask(struct(json));
		// The tag stores the new task's id in the page attribute named uid.
		create.setResult("uid");
		run(create);
		return (String) page.getAttribute("uid");
	}

	static void fails(Class<? extends Throwable> type, String text, Executable run) {
		// Checks both the exception type and that its message contains text; the message is shown
		// if it does not.
		String message = assertThrows(type, run).getMessage();
		assertTrue(message.contains(text), message);
	}

	@Test
	void connectionOpensIsReusedAndCloses() throws Throwable {
		ExchangeConnectionTag open = tag(new ExchangeConnectionTag(), "online", "open");
		open.setConnection("ex");
		run(open);
		ExchangeConnection con = (ExchangeConnection) page.getAttribute("ex");
		assertTrue(con.isOpen());
		String[] box = box("online");
		arrive("online", box, "Hello", "", false, null);
		// Built without tag(), so it has no server settings and can work only through the named
		// connection.
		ExchangeMailTag get = new ExchangeMailTag();
		get.setPageContext(page);
		get.setAction("get");
		get.setName("q");
		get.setFolder(box[0]);
		get.setConnection("ex");
		run(get);
		assertEquals(List.of("Hello"), column("q", "SUBJECT"));

		ExchangeConnectionTag close = new ExchangeConnectionTag();
		close.setPageContext(page);
		close.setAction("close");
		close.setConnection("ex");
		run(close);
		assertFalse(con.isOpen());
		assertNull(page.getAttribute("ex"));
		// Close removed the name from the page, so get and a second close fail with the same text.
		fails(ExchangeException.class, "no Exchange connection named ex", () -> run(get));
		fails(ExchangeException.class, "no Exchange connection named ex", () -> run(close));
		// Putting the closed connection back gives "is closed"; putting a non-connection value
		// there gives "not an Exchange connection".
		page.setAttribute("ex", con);
		fails(ExchangeException.class, "is closed", () -> run(get));
		page.setAttribute("ex", "text");
		fails(ExchangeException.class, "not an Exchange connection", () -> run(get));

		// After release the tag no longer has a connection name, as the expected error shows, so
		// it is set up again with only action and token.
		open.release();
		open.setPageContext(page);
		open.setAction("open");
		open.setAccess_token(TOKEN);
		fails(RequiredAttributesException.class, "cfexchangeconnection requires the attribute(s): connection", () -> run(open));
		// An unknown action is rejected with a message naming the attribute.
		open.setAction("reopen");
		fails(ExchangeException.class, "action", () -> run(open));
	}

	/** Without a connection name a tag opens a connection of its own, and closes it also when the action fails. */
	@Test
	void temporaryConnectionClosesWhenTheActionFails() throws Throwable {
		List<ExchangeConnection> made = new ArrayList<>();
		// An anonymous subclass records each connection the tag creates, so they can be checked
		// after the failures.
		Function<String, ExchangeMailTag> mail = action -> tag(new ExchangeMailTag() {
			@Override
			protected ExchangeConnection createConnection() {
				made.add(super.createConnection());
				return made.get(made.size() - 1);
			}
		}, "online", action);
		Function<String, ExchangeTaskTag> task = action -> tag(new ExchangeTaskTag() {
			@Override
			protected ExchangeConnection createConnection() {
				made.add(super.createConnection());
				return made.get(made.size() - 1);
			}
		}, "online", action);
		ExchangeMailTag set = mail.apply("set");
		set.setUid("x");
		set.setMessage(struct("{importance:'urgent'}"));
		assertThrows(ExchangeException.class, () -> run(set));
		ExchangeTaskTag create = task.apply("create");
		create.setTask(struct("{status:'someday'}"));
		assertThrows(ExchangeException.class, () -> run(create));
		// Each of the three actions lacks uid. Three actions on two tags give six runs, plus set
		// and create gives eight connections, so every failing run creates its connection before
		// the check and closes it afterwards.
		for (String action : new String[] {"delete", "getAttachments", "deleteAttachments"}) {
			assertThrows(RequiredAttributesException.class, () -> run(mail.apply(action)));
			assertThrows(RequiredAttributesException.class, () -> run(task.apply(action)));
		}
		assertEquals(8, made.size());
		made.forEach(c -> assertFalse(c.isOpen()));
	}

	@ParameterizedTest
	@ValueSource(strings = {"online", "2010", "2016"})
	void mailGet(String v) throws Throwable {
		// Mail in another folder that must not appear in this folder's query.
		arrive(v, box(v), "Elsewhere", "", false, null);
		String[] box = box(v);
		arrive(v, box, "Budget", "the budget", false, null);
		arrive(v, box, "Lunch", "", true, null);
		subjects(v, box[0]);
		// Rows are sorted, so Budget comes before Lunch; Lunch's empty body gives an empty
		// MESSAGE.
		assertEquals(List.of("Budget|the budget|false|Mail|" + box[0], "Lunch||true|Mail|" + box[0]), rows("q", "SUBJECT", "MESSAGE", "ISREAD", "MESSAGETYPE", "FOLDER"));
		fails(RequiredAttributesException.class, "name", () -> run(mail(v, "get")));
	}

	@ParameterizedTest
	@ValueSource(strings = {"online", "2010", "2016"})
	void mailSet(String v) throws Throwable {
		String[] box = box(v);
		String id = arrive(v, box, "Set me", "", false, null);
		ExchangeMailTag set = mail(v, "set");
		set.setUid(id);
		set.setMessage(struct("{isRead:true,importance:'high',sensitivity:'private'}"));
		run(set);
		subjects(v, box[0]);
		assertEquals(List.of(true), column("q", "ISREAD"));
		// Compared in lower case, so either casing of the value passes.
		assertEquals("high", column("q", "IMPORTANCE").get(0).toString().toLowerCase());
		assertEquals("private", column("q", "SENSITIVITY").get(0).toString().toLowerCase());
	}

	@ParameterizedTest
	@ValueSource(strings = {"online", "2010", "2016"})
	void mailDeleteAndMove(String v) throws Throwable {
		String[] box = box(v), to = box(v);
		// Subjects carry the folder name because Deleted Items is shared by every test and
		// version.
		String a = arrive(v, box, "Delete " + box[0], "", false, null), b = arrive(v, box, "Delete " + box[0] + " too", "", false, null);
		arrive(v, box, "C", "", false, null);
		arrive(v, box, "D", "", false, null);
		ExchangeMailTag delete = mail(v, "delete");
		// Comma-separated uids delete both messages in one run.
		delete.setUid(a + "," + b);
		run(delete);
		assertTrue(subjects(v, "Deleted Items").containsAll(List.of("Delete " + box[0], "Delete " + box[0] + " too")));
		// With a folder but no uid, the move takes every message left in it, here C and D.
		ExchangeMailTag move = mail(v, "move");
		move.setFolder(box[0]);
		move.setDestinationFolder(to[0]);
		run(move);
		assertEquals(List.of("C", "D"), subjects(v, to[0]));
		assertEquals(List.of(), subjects(v, box[0]));
		fails(RequiredAttributesException.class, "destinationFolder", () -> run(mail(v, "move")));
		fails(RequiredAttributesException.class, "uid", () -> run(mail(v, "delete")));
	}

	@ParameterizedTest
	@ValueSource(strings = {"online", "2010", "2016"})
	void mailAttachments(String v) throws Throwable {
		String id = arrive(v, box(v), "Files", "", false, "alpha");
		ExchangeMailTag get = mail(v, "getAttachments");
		get.setUid(id);
		get.setName("a");
		// The directory is not created beforehand; the file is still expected under it.
		get.setAttachmentPath(dir.resolve("saved").toString());
		run(get);
		assertEquals(List.of("a.txt"), column("a", "FILENAME"));
		// FILEPATH holds the full path of the written file.
		assertEquals("alpha", Files.readString(Path.of((String) column("a", "FILEPATH").get(0))));
		ExchangeMailTag delete = mail(v, "deleteAttachments");
		delete.setUid(id);
		run(delete);
		// Runs the same get tag again; after the delete the query is empty.
		run(get);
		assertEquals(List.of(), column("a", "FILENAME"));
	}

	@ParameterizedTest
	@ValueSource(strings = {"online", "2010", "2016"})
	void mailGetMeetingInfo(String v) throws Throwable {
		String[] box = box(v);
		String id = invite(v, box, "Planning " + box[0]);
		// No folder and a filter by id; the query's MEETINGUID column supplies the value
		// getMeetingInfo needs.
		subjects(v, null, id);
		assertEquals(List.of("Meeting_Request"), column("q", "MESSAGETYPE"));
		ExchangeMailTag info = mail(v, "getMeetingInfo");
		info.setName("m");
		info.setMailUID(id);
		// mailUID alone is not enough.
		fails(RequiredAttributesException.class, "meetingUID", () -> run(info));
		info.setMeetingUID((String) column("q", "MEETINGUID").get(0));
		run(info);
		assertEquals(List.of("Planning " + box[0]), column("m", "SUBJECT"));
		assertEquals(column("q", "MEETINGUID"), column("m", "MEETINGUID"));
		assertEquals(Date.from(Instant.parse("2030-01-10T10:00:00Z")), column("m", "STARTTIME").get(0));
	}

	@ParameterizedTest
	@ValueSource(strings = {"online", "2010", "2016"})
	void taskCreateAndGet(String v) throws Exception {
		// priority 'high' is read back as 2, and the percentCompleted key fills PERCENTCOMPLETE as
		// 25.0f; mileage stays a string.
		String uid = create(v, "{subject:'Report',priority:'high',status:'In_Progress',percentCompleted:25,dueDate:'2030-01-15',"
				+ "actualWork:3,totalWork:8,billingInfo:'B-7',companies:'Contoso',mileage:'12'}");
		// The unfiltered list must contain the new uid; filtering by it then puts the task in row
		// 0.
		assertTrue(tasks(v, "UID").contains(uid));
		tasks(v, "UID", uid);
		QueryTable t = (QueryTable) page.getAttribute("t");
		Object[] expected = {uid, "Report", "In_Progress", 2, 25.0f, 3, 8, "B-7", "Contoso", "12"};
		String[] cols = {"UID", "SUBJECT", "STATUS", "PRIORITY", "PERCENTCOMPLETE", "ACTUALWORK", "TOTALWORK", "BILLINGINFO", "COMPANIES", "MILEAGE"};
		// The third argument names the column in a failure message.
		for (int i = 0; i < cols.length; i++) assertEquals(expected[i], t.getValue(0, cols[i]), cols[i]);
	}

	@ParameterizedTest
	@ValueSource(strings = {"online", "2010", "2016"})
	void taskModifyAndDelete(String v) throws Exception {
		String a = create(v, "{subject:'Old',priority:'low'}"), b = create(v, "{subject:'B'}"), c = create(v, "{subject:'C'}");
		ExchangeTaskTag modify = task(v, "modify");
		modify.setUid(a);
		modify.setTask(struct("{subject:'New',status:'Completed'}"));
		run(modify);
		tasks(v, "SUBJECT", a, b, c);
		// The untouched tasks keep Not_Started and priority 1. The modified one shows its new
		// subject and status and still has priority 0 from 'low', so modify keeps fields it was
		// not given.
		assertEquals(List.of("B|Not_Started|1", "C|Not_Started|1", "New|Completed|0"), rows("t", "SUBJECT", "STATUS", "PRIORITY"));
		ExchangeTaskTag delete = task(v, "delete");
		delete.setUid(a + "," + b);
		run(delete);
		List<Object> left = tasks(v, "UID");
		// Other tests' tasks may remain, so only containment is checked.
		assertTrue(left.contains(c) && !left.contains(a) && !left.contains(b));
	}

	@ParameterizedTest
	@ValueSource(strings = {"online", "2010", "2016"})
	void taskAttachments(String v) throws Exception {
		Path file = Files.writeString(dir.resolve("notes.txt"), "beta");
		// Backslashes are doubled so Windows paths survive the JSON string.
		String uid = create(v, "{subject:'With file',attachments:'" + file.toString().replace("\\", "\\\\") + "'}");
		ExchangeTaskTag get = task(v, "getAttachments");
		get.setUid(uid);
		get.setName("a");
		get.setAttachmentPath(dir.resolve("out").toString());
		run(get);
		assertEquals(List.of("notes.txt"), column("a", "FILENAME"));
		assertEquals("beta", Files.readString(Path.of((String) column("a", "FILEPATH").get(0))));
		ExchangeTaskTag delete = task(v, "deleteAttachments");
		delete.setUid(uid);
		run(delete);
		run(get);
		assertEquals(List.of(), column("a", "FILENAME"));
	}

	@Test
	void versionRulesOfCreateConnection() throws Exception {
		// open() overwrites the version tag() set, so null means no serverversion attribute:
		// online stays "online" and the EWS tag falls back to "2010".
		ExchangeConnection online = open("online", null), ews = open("2016", null);
		assertInstanceOf(GraphConnection.class, online);
		assertEquals("online", online.getLoginInfo().getExchangeVersion());
		assertInstanceOf(EWSConnection.class, ews);
		assertEquals("2010", ews.getLoginInfo().getExchangeVersion());
		// "2019" is accepted; "Exchange2010" is rejected with a message naming serverversion.
		assertEquals("2019", open("2016", "2019").getLoginInfo().getExchangeVersion());
		fails(ExchangeException.class, "serverversion", () -> open("2016", "Exchange2010"));

		// With no attribute, the application's exchangeserverversion "2010_SP1" applies; an
		// explicit attribute such as 2013 takes precedence over it.
		FusionContext.setCurrent(new FusionContext("app"));
		ApplicationScopeTracker.setApplicationScope("app", new ApplicationScope(Map.of("exchangeserverversion", "2010_SP1")));
		assertEquals("2010_SP1", open("2016", null).getLoginInfo().getExchangeVersion());
		assertEquals("2013", open("2016", "2013").getLoginInfo().getExchangeVersion());
		// An invalid application value "2000" fails even for online without the attribute, while
		// an explicit "online" avoids it.
		ApplicationScopeTracker.setApplicationScope("app", new ApplicationScope(Map.of("exchangeserverversion", "2000")));
		fails(ExchangeException.class, "serverversion", () -> open("online", null));
		assertInstanceOf(GraphConnection.class, open("online", "online"));

		// With no server, username or token, the missing username or access_token is reported
		// first, and server once a username is set.
		ExchangeMailTag nobody = new ExchangeMailTag();
		nobody.setPageContext(page);
		nobody.setAction("get");
		nobody.setName("q");
		fails(RequiredAttributesException.class, "username or access_token", () -> run(nobody));
		nobody.setUsername(USER);
		fails(RequiredAttributesException.class, "server", () -> run(nobody));
	}

	/** The connection cfexchangeconnection opens with the settings of v and this serverversion attribute */
	ExchangeConnection open(String v, String version) throws JspException {
		ExchangeConnectionTag open = tag(new ExchangeConnectionTag(), v, "open");
		// A null here clears the version that tag() set.
		open.setServerVersion(version);
		open.setConnection("ex");
		run(open);
		return (ExchangeConnection) page.getAttribute("ex");
	}

	@Test
	void ewsSignInFailuresGiveTheTagsOwnTexts() throws Exception {
		int closed;
		// Binds a free port and closes it at once, so connecting there is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		ExchangeConnectionTag open = tag(new ExchangeConnectionTag(), "2016", "open");
		open.setConnection("ex");
		open.setPort(closed);
		fails(ExchangeException.class, "server 127.0.0.1 refused the connection", () -> run(open));
		// The .invalid top-level domain is reserved and never resolves.
		open.setServer("nohost.invalid");
		fails(ExchangeException.class, "host nohost.invalid is unknown", () -> run(open));
	}

	@Test
	void userPrincipalNameComesFromTheToken() throws Exception {
		ExchangeConnectionTag open = tag(new ExchangeConnectionTag(), "online", "open");
		open.setConnection("ex");
		// With no username, the mail id comes from the token's upn; setting a username then
		// overrides it.
		open.setAccess_token(jwt("{\"upn\":\"boss@contoso.test\",\"name\":\"Boss\"}"));
		run(open);
		assertEquals("boss@contoso.test", ((ExchangeConnection) page.getAttribute("ex")).getLoginInfo().getMailId());
		open.setUsername(USER);
		run(open);
		assertEquals(USER, ((ExchangeConnection) page.getAttribute("ex")).getLoginInfo().getMailId());
	}

	@Test
	void attributesAreValidatedBeforeAnyChange() throws Exception {
		// Every case below must fail before any change, so the task count afterwards must be
		// unchanged.
		int before = tasks("online", "UID").size();
		// Each pair is a message struct and the text the error must contain, covering bad values,
		// an unknown key and an empty message.
		String[][] mailCases = {{"{importance:'urgent'}", "Importance"}, {"{sensitivity:'secret'}", "Sensitivity"},
				{"{toId:'a@contoso.test, not an address'}", "ToId"}, {"{cc:'<x'}", "CC"}, {"{colour:'red'}", "colour"}, {"{}", "message"}};
		for (String[] c : mailCases) {
			ExchangeMailTag set = mail("online", "set");
			set.setUid("id1");
			set.setMessage(struct(c[0]));
			fails(ExchangeException.class, c[1], () -> run(set));
		}
		String[][] taskCases = {{"{actualWork:-1}", "must not be negative"}, {"{totalWork:-2}", "TotalWork"},
				{"{priority:'urgent'}", "Priority"}, {"{status:'Busy'}", "not a valid task status"}, {"{dueDate:'soon'}", "must be a date"}};
		for (String[] c : taskCases) {
			ExchangeTaskTag create = task("online", "create");
			create.setTask(struct(c[0]));
			fails(ExchangeException.class, c[1], () -> run(create));
		}
		ExchangeMailTag set = mail("online", "set");
		// set and modify reject more than one uid.
		set.setUid("a,b");
		set.setMessage(struct("{isRead:true}"));
		fails(ExchangeException.class, "cfexchangemail changes one item", () -> run(set));
		ExchangeTaskTag modify = task("online", "modify");
		modify.setUid("a,b");
		modify.setTask(struct("{subject:'x'}"));
		fails(ExchangeException.class, "cfexchangetask changes one item", () -> run(modify));
		fails(RequiredAttributesException.class, "task", () -> run(task("online", "create")));
		fails(ExchangeException.class, "action", () -> run(task("online", "archive")));
		fails(ExchangeException.class, "action", () -> run(mail("online", "send")));
		assertEquals(before, tasks("online", "UID").size());
	}

	@Test
	void attachmentsAreSavedUnderAttachmentPathOnly() throws Exception {
		Path file = Files.writeString(dir.resolve("a.txt"), "new");
		String uid = create("online", "{subject:'Files',attachments:'" + file + "'}");
		Path saved = Files.createDirectory(dir.resolve("saved")), outside = Files.writeString(dir.resolve("outside.txt"), "old");
		ExchangeTaskTag get = task("online", "getAttachments");
		get.setUid(uid);
		get.setName("a");
		get.setAttachmentPath(saved.toString());
		// With unique names on, the second run finds a.txt present and writes a1.txt, leaving the
		// first file unchanged.
		get.setGenerateuniquefilenames(true);
		run(get);
		run(get);
		assertEquals(saved.resolve("a1.txt").toString(), column("a", "FILEPATH").get(0));
		assertEquals("new", Files.readString(saved.resolve("a.txt")));

		Files.delete(saved.resolve("a.txt"));
		// a.txt becomes a link to a file outside the directory; with unique names off, the tag
		// must not write through it, so FILEPATH is empty and the outside file keeps "old".
		Files.createSymbolicLink(saved.resolve("a.txt"), outside);
		get.setGenerateuniquefilenames(false);
		run(get);
		assertEquals(List.of(""), column("a", "FILEPATH"));
		assertEquals("old", Files.readString(outside));

		// A file given as attachmentPath is rejected.
		get.setAttachmentPath(outside.toString());
		fails(ExchangeException.class, "is not a directory", () -> run(get));
	}
}
