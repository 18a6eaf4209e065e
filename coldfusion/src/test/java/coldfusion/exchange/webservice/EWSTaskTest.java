package coldfusion.exchange.webservice;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.ExchangeAttachment;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeTask;
import coldfusion.exchange.TaskFilterInfo;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class EWSTaskTest extends EwsStandInFixture {

	/**
	 * Builds an unsaved task with the five fields the filter test compares; the tests read getId()
	 * from this same object after createTask, so createTask is relied on to fill the id in.
	 */
	private static ExchangeTask task(String subject, String status, int priority, Date due, String categories) {
		ExchangeTask t = new ExchangeTask();
		t.setSubject(subject);
		t.setStatus(status);
		t.setPriority(priority);
		t.setDueDate(due);
		t.setCategories(categories);
		return t;
	}

	@Test
	void createsGetsModifiesAndDeletesTasks() throws Throwable {
		ExchangeConnection con = open("2010_SP1");
		// Drops the milliseconds so the later due-date equality holds if the round trip keeps only
		// whole seconds, e.g. 1700000000123 becomes 1700000000000.
		Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
		ExchangeTask report = task("Write report", "In_Progress", 2, now, "Work,Urgent");
		report.setMessage("Chapters 1-3");
		report.setPercentComplete(40);
		report.setActualWork(60);
		report.setCompanies("Contoso");
		// Names and contents pair by index, so outline.txt gets the bytes of "1. intro".
		con.createTask(report, new String[] {"outline.txt"}, new Object[] {"1. intro".getBytes()});
		// 86_400_000 ms is one day; with a second task present, the read-back below has to select
		// by id.
		con.createTask(task("Call Bob", "Not_Started", 0, new Date(now.getTime() + 86_400_000L), "Home"));

		ExchangeTask read = (ExchangeTask) con.getTasks(new TaskFilterInfo()).stream()
				.filter(t -> ((ExchangeTask) t).getId().equals(report.getId())).findFirst().get();
		assertEquals("Write report", read.getSubject());
		assertEquals("In_Progress", read.getStatus());
		assertEquals(2, read.getPriority());
		// Percent complete was set as the int 40 but comes back as a float.
		assertEquals(40f, read.getPercentComplete());
		assertEquals(now, read.getDueDate());
		assertEquals("Work,Urgent", read.getCategories());
		assertEquals("Chapters 1-3", read.getMessage());
		assertEquals(60, read.getActualWork());
		assertEquals("Contoso", read.getCompanies());
		// True because the first createTask call carried an attachment.
		assertEquals(Boolean.TRUE, read.getHasAttachment());

		// Carries only id, status and percent, so modifyTask is exercised as a partial change of
		// an existing task.
		ExchangeTask change = new ExchangeTask();
		change.setId(report.getId());
		change.setStatus("Completed");
		change.setPercentComplete(100);
		// Adds final.txt while modifying; with notes.txt added next, the task holds three
		// attachments.
		con.modifyTask(change, new String[] {"final.txt"}, new Object[] {"done".getBytes()});
		con.addTaskAttachments(report.getId(), new String[] {"notes.txt"}, new Object[] {"n".getBytes()});
		TaskFilterInfo byId = new TaskFilterInfo();
		byId.setId(report.getId());
		assertEquals("Completed", ((ExchangeTask) con.getTasks(byId).get(0)).getStatus());

		List<ExchangeAttachment> atts = con.getTaskAttachments(report.getId(), true);
		// The first attachment is expected to be the one given at creation, with its bytes intact.
		assertEquals(3, atts.size());
		assertEquals("1. intro", new String(atts.get(0).getFileContent()));
		// Null names; the check after this expects every attachment to be gone.
		con.deleteTaskAttachments(report.getId(), null);
		assertEquals(0, con.getTaskAttachments(report.getId(), false).size());

		con.deleteTasks(new String[] {report.getId()});
		TaskFilterInfo bySubject = new TaskFilterInfo();
		// Lower case against the stored "Write report" matches, since the subject match ignores
		// case, so zero means the task is deleted.
		bySubject.setSubject("write report");
		assertEquals(0, con.getTasks(bySubject).size());
	}

	/** Every criterion set must hold; several categories must all be set; maxRows caps the list. */
	@Test
	void filtersTasks() throws Throwable {
		ExchangeConnection con = open("2013");
		// Ten days ahead.
		Date day = new Date(System.currentTimeMillis() + 10 * 86_400_000L);
		con.createTask(task("Alpha plan", "Waiting", 1, day, "Red,Blue"));
		con.createTask(task("Beta plan", "Deferred", 2, new Date(day.getTime() + 86_400_000L), "Red"));
		con.createTask(task("Gamma", "Waiting", 2, day, "Blue"));

		TaskFilterInfo f = new TaskFilterInfo();
		f.setSubject("PLAN");
		// "PLAN" matches Alpha plan and Beta plan regardless of case, but not Gamma.
		assertEquals(2, con.getTasks(f).size());
		// Both categories must be set: Beta plan has only Red, which leaves Alpha plan.
		f.setCategories("Red,Blue");
		assertEquals("Alpha plan", ((ExchangeTask) con.getTasks(f).get(0)).getSubject());
		f = new TaskFilterInfo();
		f.setStatus("waiting");
		f.setPriority(2);
		// "waiting" matches Waiting; priority 2 then excludes Alpha (priority 1), which leaves
		// Gamma.
		assertEquals("Gamma", ((ExchangeTask) con.getTasks(f).get(0)).getSubject());
		f = new TaskFilterInfo();
		// One second after day excludes Alpha and Gamma, which are due exactly at day, and leaves
		// Beta, which is due a day later.
		f.setFromDueDate(new Date(day.getTime() + 1000));
		assertEquals("Beta plan", ((ExchangeTask) con.getTasks(f).get(0)).getSubject());
		// A to-date before the from-date leaves nothing.
		f.setToDueDate(day);
		assertEquals(0, con.getTasks(f).size());
		f = new TaskFilterInfo();
		f.setMaxRows(2);
		// At least three tasks exist, so the cap of two gives exactly two.
		assertEquals(2, con.getTasks(f).size());
	}
}
