/*
 * Covers task operations on a Graph connection: creation with extra fields and files, filtered
 * lookup, attachment listing and deletion, partial modification, deletion, and how status,
 * percentage and priority are normalised. A last test checks that each connection stores tasks in
 * its own default list. task and byId build and fetch tasks. byId throws once the id no longer
 * exists, because the lookup itself raises GraphException.
 */
package coldfusion.exchange.microsoft.graph;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.TaskFilterInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

class GraphTaskTest extends GraphClassTestBase {

	static ExchangeTask task(String subject, String status, int priority) {
		ExchangeTask t = new ExchangeTask();
		t.setSubject(subject);
		t.setStatus(status);
		t.setPriority(priority);
		return t;
	}

	static ExchangeTask byId(String id) throws Throwable {
		TaskFilterInfo f = new TaskFilterInfo();
		f.setId(id);
		return con.getTasks(f).get(0);
	}

	@Test
	void taskJobs() throws Throwable {
		// Status values use the underscore form; the last test shows they are matched regardless
		// of case.
		ExchangeTask t = task("Quarterly report", "In_Progress", 2);
		t.setMessage("Figures for Q3");
		t.setPercentComplete(40f);
		t.setStartDate(at("2031-09-01T08:00:00Z"));
		t.setDueDate(at("2031-09-30T17:00:00Z"));
		t.setActualWork(3);
		t.setTotalWork(8);
		t.setBillingInfo("ACME-1");
		t.setMileage("42 km");
		t.setCompanies("Fabrikam");
		// createTask writes the new id back into t, which later steps use.
		con.createTask(t, new String[] {"q3.csv", "notes.txt"}, new Object[] {"a,b".getBytes(), "hi".getBytes()});
		// A second task that differs in subject, status and priority, so the filter must exclude
		// it.
		con.createTask(task("Call back", "Not_Started", 0));

		TaskFilterInfo f = new TaskFilterInfo();
		f.setSubject("report");
		f.setStatus("In_Progress");
		f.setPriority(2);
		f.setFromDueDate(at("2031-09-30T00:00:00Z"));
		// Every criterion must hold. The start equals the upper bound exactly, and the task still
		// matches, so that bound includes its end.
		f.setToStartDate(at("2031-09-01T08:00:00Z"));
		ArrayList<ExchangeTask> got = con.getTasks(f);
		assertEquals(1, got.size());
		ExchangeTask r = got.get(0);
		assertEquals(t.getId(), r.getId());
		assertEquals("Figures for Q3", r.getMessage());
		assertEquals(at("2031-09-30T17:00:00Z"), r.getDueDate());
		assertEquals(List.of(3, 8, 40f), List.of(r.getActualWork(), r.getTotalWork(), r.getPercentComplete()));
		assertEquals(List.of("ACME-1", "42 km", "Fabrikam"), List.of(r.getBillingInfo(), r.getMileage(), r.getCompanies()));
		assertEquals(Boolean.TRUE, r.getHasAttachment());

		ArrayList<ExchangeAttachment> files = con.getTaskAttachments(t.getId(), true);
		// Sorted by name because attachment order is not fixed. Index 1 is then q3.csv.
		files.sort((x, y) -> x.getFileName().compareTo(y.getFileName()));
		assertEquals(List.of("notes.txt", "q3.csv"), files.stream().map(ExchangeAttachment::getFileName).toList());
		assertEquals("a,b", new String(files.get(1).getFileContent()));
		con.deleteTaskAttachments(t.getId(), new String[] {"q3.csv"});
		assertEquals("notes.txt", con.getTaskAttachments(t.getId(), false).get(0).getFileName());

		// Subject, status, priority and mileage are given. Billing info is not given and survives
		// the modify (next assert).
		ExchangeTask m = task("Quarterly report, final", "In_Progress", 1);
		m.setId(t.getId());
		m.setMileage("50 km");
		con.modifyTask(m, new String[] {"final.txt"}, new Object[] {"x".getBytes()});
		r = byId(t.getId());
		assertEquals(List.of("Quarterly report, final", "50 km", "ACME-1"), List.of(r.getSubject(), r.getMileage(), r.getBillingInfo()));
		assertEquals(1, r.getPriority());
		// One file was left after deleting q3.csv, and final.txt is added to it, which makes two.
		assertEquals(2, con.getTaskAttachments(t.getId(), false).size());

		con.deleteTasks(new String[] {t.getId()});
		assertThrows(GraphException.class, () -> byId(t.getId()));
	}

	static List<String> subjects(String status) throws Throwable {
		TaskFilterInfo f = new TaskFilterInfo();
		f.setStatus(status);
		return con.getTasks(f).stream().map(ExchangeTask::getSubject).sorted().toList();
	}

	@Test
	void extensionsAndStatusMapping() throws Throwable {
		ExchangeTask plain = task("Plain", "Waiting", 0);
		con.createTask(plain);
		ExchangeTask m = task("Plain", "Waiting", 0);
		m.setId(plain.getId());
		m.setBillingInfo("B-7");
		m.setTotalWork(5);
		con.modifyTask(m);
		ExchangeTask r = byId(plain.getId());
		// Arrays.asList accepts nulls, so a missing value fails the assert instead of throwing
		// inside List.of. The fields added by modify appear, and status and priority are kept.
		assertEquals(Arrays.asList("B-7", 5, "Waiting", 0), Arrays.asList(r.getBillingInfo(), r.getTotalWork(), r.getStatus(), r.getPriority()));

		ExchangeTask done = new ExchangeTask();
		done.setSubject("Done");
		// Only the percentage is set. 100 reads back as status Completed with a completion date.
		done.setPercentComplete(100f);
		con.createTask(done);
		r = byId(done.getId());
		assertEquals(List.of("Completed", 100f), List.of(r.getStatus(), r.getPercentComplete()));
		assertNotNull(r.getDateCompleted());
		// A lower-case status and priority 7 come back as Deferred and 1.
		ExchangeTask later = task("Later", "deferred", 7);
		con.createTask(later);
		r = byId(later.getId());
		assertEquals(List.of("Deferred", 1), List.of(r.getStatus(), r.getPriority()));

		// The status filter matches regardless of case.
		assertEquals(List.of("Plain"), subjects("waiting"));
		assertEquals(List.of("Done"), subjects("Completed"));
	}

	@Test
	void eachConnectionHasItsOwnDefaultList() throws Throwable {
		HttpServer other = StandInServer.start(0, "user@contoso.test", "secret");
		try {
			// connect opens a separate connection to a second server, so the tasks of each
			// connection must stay apart.
			GraphConnection second = connect(other);
			ExchangeTask t = task("Elsewhere", "Not_Started", 1);
			second.createTask(t);
			TaskFilterInfo f = new TaskFilterInfo();
			f.setSubject("Elsewhere");
			assertEquals(t.getId(), second.getTasks(f).get(0).getId());
			assertTrue(con.getTasks(f).isEmpty());
		} finally {
			other.stop(0);
		}
	}
}
