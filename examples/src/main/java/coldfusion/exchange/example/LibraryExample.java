/*
 * Turns the command-line arguments into Exchange login settings, opens and logs into a connection,
 * runs one listing call and prints each result as one " | "-separated line. main does every step
 * in order: it splits the arguments, builds the login info, logs in, dispatches on the first bare
 * argument and closes the connection. It uses the Graph login when the version is online and the
 * EWS login for any other version. printFolders and print only format the output.
 */
package coldfusion.exchange.example;

import coldfusion.exchange.AppointmentFilterInfo;
import coldfusion.exchange.ContactFilterInfo;
import coldfusion.exchange.ExchangeAppointment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeConnectionFactory;
import coldfusion.exchange.ExchangeContact;
import coldfusion.exchange.ExchangeFolderInfo;
import coldfusion.exchange.ExchangeLoginInfo;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.MessageFilterInfo;
import coldfusion.exchange.TaskFilterInfo;
import coldfusion.exchange.microsoft.graph.GraphLoginInfo;
import coldfusion.exchange.webservice.EWSLoginInfo;
import coldfusion.exchange.webservice.EmailAddress;
import coldfusion.tagext.net.exchange.RoomQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Library example: opens a connection through ExchangeConnectionFactory from name=value settings,
 * logs in, makes one call and prints each item's main fields, one item a line.
 * Settings: version (online, 2010 ... 2019), server, port, protocol, token, username, password.
 * Calls: messages [folder], folders, tasks, appointments, contacts, rooms.
 */
public class LibraryExample {

	public static void main(String[] args) throws Throwable {
		Map<String, String> set = new HashMap<>();
		List<String> call = new ArrayList<>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			// An argument with no '=' or with '=' first (for example "=x") counts as a call name,
			// so "=x" falls through to the unknown-call branch. Keys are lower-cased but values
			// keep their case, and a repeated key keeps its last value.
			if (eq > 0) {
				set.put(arg.substring(0, eq).toLowerCase(), arg.substring(eq + 1));
			} else {
				call.add(arg);
			}
		}
		String version = set.getOrDefault("version", ExchangeLoginInfo.ONLINE);
		ExchangeLoginInfo info;
		if (ExchangeLoginInfo.ONLINE.equals(version)) {
			GraphLoginInfo graph = new GraphLoginInfo(version);
			graph.setAccessToken(set.get("token"));
			info = graph;
		} else {
			info = new EWSLoginInfo(version);
			info.setProtocol("http");
		}
		if (set.containsKey("server")) info.setExchangeHost(set.get("server"));
		// A non-numeric port throws NumberFormatException before any connection is made.
		if (set.containsKey("port")) info.setPort(Integer.parseInt(set.get("port")));
		if (set.containsKey("protocol")) info.setProtocol(set.get("protocol"));
		// A missing username or password is passed on as null.
		info.setMailId(set.get("username"));
		info.setUserPassword(set.get("password"));

		ExchangeConnection con = ExchangeConnectionFactory.createExchangeConnection(info);
		con.login();
		// With no bare argument the call is messages; bare arguments after the second are ignored.
		String what = call.isEmpty() ? "messages" : call.get(0);
		switch (what) {
			case "messages" -> {
				MessageFilterInfo filter = new MessageFilterInfo();
				if (call.size() > 1) filter.setFolder(call.get(1));
				for (Object o : con.getMessages(filter)) {
					ExchangeMessage m = (ExchangeMessage) o;
					// Anything other than Boolean.TRUE, including null, prints as unread.
					print(m.getId(), m.getFolder(), m.getFromId(), m.getToId(), m.getSubject(), m.getTimeReceived(), Boolean.TRUE.equals(m.isRead()) ? "read" : "unread");
				}
			}
			case "folders" -> printFolders(con.getSubFolders(null, true));
			case "tasks" -> {
				for (Object o : con.getTasks(new TaskFilterInfo())) {
					ExchangeTask t = (ExchangeTask) o;
					print(t.getId(), t.getSubject(), t.getStatus(), t.getDueDate());
				}
			}
			case "appointments" -> {
				for (Object o : con.getAppointments(new AppointmentFilterInfo())) {
					ExchangeAppointment a = (ExchangeAppointment) o;
					print(a.getId(), a.getSubject(), a.getStartTime(), a.getEndTime(), a.getLocation());
				}
			}
			case "contacts" -> {
				for (Object o : con.getContacts(new ContactFilterInfo())) {
					ExchangeContact c = (ExchangeContact) o;
					print(c.getId(), c.getFirstName(), c.getLastName(), c.getEMail1(), c.getCompany());
				}
			}
			case "rooms" -> {
				RoomQuery lists = new RoomQuery();
				// Each room-list row makes one getRooms call, built from the row's first two
				// columns as the two EmailAddress strings.
				lists.populate(con.getRoomList());
				for (int i = 0; i < lists.getRowCount(); i++) {
					print("roomList", lists.getValue(i, 0), lists.getValue(i, 1));
					RoomQuery rooms = new RoomQuery();
					rooms.populate(con.getRooms(new EmailAddress((String) lists.getValue(i, 0), (String) lists.getValue(i, 1))));
					for (int j = 0; j < rooms.getRowCount(); j++) {
						print("  room", rooms.getValue(j, 0), rooms.getValue(j, 1));
					}
				}
			}
			// An unknown call writes to stderr but still reaches closeConnection below.
			default -> System.err.println("Unknown call " + what + "; use messages [folder], folders, tasks, appointments, contacts or rooms.");
		}
		con.closeConnection();
	}

	/**
	 * Depth-first: each folder's path is printed before its subfolders, with no indentation; a
	 * null list ends that branch.
	 */
	private static void printFolders(List<ExchangeFolderInfo> folders) {
		if (folders == null) return;
		for (ExchangeFolderInfo f : folders) {
			print(f.getFolderPath());
			printFolders(f.getSubFolders());
		}
	}

	/**
	 * print("a", null, 3) gives "a | null | 3", because StringBuilder appends null as "null"; with
	 * no fields it prints an empty line.
	 */
	private static void print(Object... fields) {
		StringBuilder line = new StringBuilder();
		for (Object field : fields) {
			if (line.length() > 0) line.append(" | ");
			line.append(field);
		}
		System.out.println(line);
	}
}
