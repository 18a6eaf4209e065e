/*
 * Tests folder management by path and by id. create returns the id that createFolder writes into
 * the folder object it was given, and later calls accept either a path, a well-known name or such
 * an id. The tests check lookup, extended info, recursive and flat subfolder lists, and filters on
 * name and child count. They then copy, move, rename, empty and delete folders, reading back the
 * result after each step.
 */
package coldfusion.exchange.webservice;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.DeleteType;
import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeFolder;
import coldfusion.exchange.ExchangeFolderExtendedInfo;
import coldfusion.exchange.ExchangeFolderInfo;
import coldfusion.exchange.ExchangeMessage;
import coldfusion.exchange.FolderFilterInfo;
import coldfusion.exchange.MessageFilterInfo;

import java.util.List;

import org.junit.jupiter.api.Test;

class EWSFolderTest extends EwsStandInFixture {

	/**
	 * A null parent creates the folder at the mailbox root, as the listing of "Top" under a null
	 * parent shows.
	 */
	private static String create(ExchangeConnection con, String parent, String name) throws Throwable {
		ExchangeFolderExtendedInfo folder = new ExchangeFolderExtendedInfo();
		folder.setDisplayName(name);
		con.createFolder(parent, folder);
		return folder.getId();
	}

	@Test
	void createsReadsAndListsFolders() throws Throwable {
		ExchangeConnection con = open("2016");
		String projects = create(con, "Inbox", "Projects");
		create(con, "Inbox/Projects", "2024");
		create(con, null, "Top");

		// The third argument is the regex used to split the path into segments.
		ExchangeFolder info = con.getExchangeFolderInfo("Inbox/Projects", true, "/");
		assertEquals(projects, info.getId());
		assertEquals("Inbox/Projects", info.getFolderPath());
		assertEquals(1, info.getChildFolderCount());
		assertEquals(0, info.getTotalCount());
		ExchangeFolderExtendedInfo extended = con.getExchangeExtendedFolderInfo(projects, false, null);
		assertEquals("Projects", extended.getDisplayName());
		// The parent id equals the id found for "inbox" in lower case, so well-known names resolve
		// without regard to case.
		assertEquals(con.getExchangeFolderInfo("inbox", false, null).getId(), extended.getParentFolderId());

		// A recursive listing nests each folder's children under it, and every path is built from
		// the root.
		List<ExchangeFolderInfo> tree = con.getSubFolders("Inbox", true);
		assertEquals("Inbox/Projects", tree.get(0).getFolderPath());
		assertEquals("Inbox/Projects/2024", tree.get(0).getSubFolders().get(0).getFolderPath());
		// Without recursion the subfolder list is null, not an empty list.
		assertNull(((ExchangeFolderInfo) con.getSubFolders("Inbox", false).get(0)).getSubFolders());
		assertTrue(((List<ExchangeFolderInfo>) con.getSubFolders(null, false)).stream().anyMatch(f -> f.getFolderPath().equals("Top")));

		FolderFilterInfo filter = new FolderFilterInfo();
		// The display name matches by substring without case, and child-count bounds are
		// inclusive: Projects has one child, so a lower bound of 1 keeps it.
		filter.setDisplayName("proj");
		filter.setFromChildFolderCount(1);
		assertEquals(1, con.getSubFolders("Inbox", filter).size());
		// Adding an upper bound of 0, below that one child, excludes Projects.
		filter.setToChildFolderCount(0);
		assertEquals(0, con.getSubFolders("Inbox", filter).size());
	}

	@Test
	void copiesMovesRenamesEmptiesAndDeletesFolders() throws Throwable {
		ExchangeConnection con = open("2010_SP1");
		String reports = create(con, "Inbox", "Reports");
		create(con, "Inbox/Reports", "Old");
		ExchangeMessage msg = new ExchangeMessage();
		msg.setSubject("In reports");
		msg.setFolderId(reports);
		con.createMessage(msg, null, null);

		// copyFolder returns a new id for the copy, and the copy brings its subtree along, since
		// Old later shows up under the moved folder.
		String copy = con.copyFolder("Inbox/Reports", "Archive");
		assertNotEquals(reports, copy);
		assertEquals("Archive/Reports", con.getExchangeFolderInfo(copy, false, null).getFolderPath());
		// moveFolder returns the id of the moved folder, which the rename and delete steps below
		// use.
		String moved = con.moveFolder("Archive/Reports", "Junk Email");
		assertEquals("Junk Email/Reports/Old", ((ExchangeFolderInfo) con.getSubFolders("Junk Email", true).get(0)).getSubFolders().get(0).getFolderPath());

		ExchangeFolderExtendedInfo rename = new ExchangeFolderExtendedInfo();
		rename.setDisplayName("Reports 2");
		// updateFolder renames by path, and reading by the id from moveFolder shows the new name.
		con.updateFolder("Junk Email/Reports", rename);
		assertEquals("Reports 2", con.getExchangeFolderInfo(moved, false, null).getDisplayName());

		// Emptying with true also removes subfolders, so both counts drop to zero while the folder
		// itself remains.
		con.emptyFolder("Inbox/Reports", DeleteType.HardDelete, true);
		ExchangeFolder emptied = con.getExchangeFolderInfo(reports, false, null);
		assertEquals(0, emptied.getTotalCount());
		assertEquals(0, emptied.getChildFolderCount());

		// Paths and ids may be mixed in one delete call.
		con.deleteFolder(new String[] {"Inbox/Reports", moved}, DeleteType.HardDelete);
		assertEquals(0, con.getSubFolders("Junk Email", false).size());
		// The id of a deleted folder no longer resolves, so the lookup throws.
		assertThrows(EWSOperationException.class, () -> con.getExchangeFolderInfo(reports, false, null));
	}

	/**
	 * A first segment may be a well-known name in any case and spacing; the rest are display names
	 * under their parent, split by the given regex; a segment matching nothing is used as an id.
	 */
	@Test
	void resolvesFolderPaths() throws Throwable {
		ExchangeConnection con = open("2019");
		String a = create(con, "sent items", "A.B");
		String c = create(con, "SentItems/A.B", "C");
		// The separator is a regex, so the pipe has to be escaped. Split on it, "Sent Items|A.B|C"
		// gives three segments, and the dot stays inside A.B.
		assertEquals(c, con.getExchangeFolderInfo("Sent Items|A.B|C", true, "\\|").getId());
		// A bare id matches no display name, so it is used as an id.
		assertEquals(a, con.getExchangeFolderInfo(a, true, "/").getId());
		// The returned path spells the well-known folder by its display name, not as it was given.
		assertEquals("Sent Items/A.B/C", con.getExchangeFolderInfo("SENTITEMS/A.B/C", true, "/").getFolderPath());
		MessageFilterInfo f = new MessageFilterInfo();
		f.setFolder("Sent Items/A.B/C");
		// A message filter accepts the same path form for its folder.
		assertEquals(0, con.getMessages(f).size());
		EWSOperationException e = assertThrows(EWSOperationException.class, () -> con.getExchangeFolderInfo("Sent Items/Nothing", true, "/"));
		assertTrue(e.getDetails().length() > 0);
	}
}
