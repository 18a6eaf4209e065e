/*
 * Runs the folder operations of an ExchangeConnection that GraphMailTestBase opens against a fresh
 * local Graph server before every test, so each test starts from the default folders. One test
 * carries a small folder tree through lookup, rename, copy, move and both delete types, checking
 * ids, paths and counts at each step. The other compares recursive, direct and filtered child
 * listings. names and flat turn results into sorted string lists, so no assert depends on server
 * order.
 */
package coldfusion.exchange.microsoft.graph;

import static org.junit.jupiter.api.Assertions.*;

import coldfusion.exchange.DeleteType;
import coldfusion.exchange.ExchangeFolder;
import coldfusion.exchange.ExchangeFolderExtendedInfo;
import coldfusion.exchange.ExchangeFolderInfo;
import coldfusion.exchange.FolderFilterInfo;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The folder jobs of an "online" connection against the Graph stand-in. */
class GraphFolderTest extends GraphMailTestBase {

	/**
	 * Folder info objects give their full path. Any other item is cast to ExchangeFolder and gives
	 * its display name, which is what the filtered listings return: Alpha, not Inbox/Alpha.
	 */
	static List<String> names(List<?> folders) {
		return folders.stream().map(f -> f instanceof ExchangeFolderInfo i ? i.getFolderPath() : ((ExchangeFolder) f).getDisplayName()).sorted().toList();
	}

	@Test
	void createsReadsUpdatesCopiesMovesAndDeletesFolders() throws Throwable {
		String reports = create("inbox", "Reports"), q1 = create(reports, "Q1");
		mail(q1, "Figures", "");
		// In these tests, true is passed with a path and false with an id. The last argument is
		// the path separator.
		ExchangeFolder info = con.getExchangeFolderInfo("Inbox/Reports/Q1", true, "/");
		assertEquals(q1, info.getId());
		assertEquals(reports, info.getParentFolderId());
		assertEquals("Inbox/Reports/Q1", info.getFolderPath());
		// The one message was posted without isRead, so total and unread are both 1, and Q1 has no
		// children.
		assertEquals(List.of(1, 1, 0), List.of(info.getTotalCount(), info.getUnreadCount(), info.getChildFolderCount()));
		assertFalse(info instanceof ExchangeFolderExtendedInfo);
		ExchangeFolderExtendedInfo ext = con.getExchangeExtendedFolderInfo(reports, false, "/");
		assertEquals("Reports", ext.getDisplayName());
		assertEquals(1, ext.getChildFolderCount());

		ExchangeFolderExtendedInfo rename = new ExchangeFolderExtendedInfo();
		rename.setDisplayName("Quarter 1");
		con.updateFolder(q1, rename);
		// The copy carries the subtree under a new id: the renamed child and its message appear
		// under Archive, and the original stays in Inbox.
		String copy = con.copyFolder(reports, "archive");
		assertNotEquals(reports, copy);
		assertEquals(List.of("Figures"), subjects("Archive/Reports/Quarter 1"));
		assertEquals(List.of("Figures"), subjects("Inbox/Reports/Quarter 1"));
		String moved = con.moveFolder(reports, "drafts");
		assertEquals("Drafts/Reports", con.getExchangeFolderInfo(moved, false, "/").getFolderPath());
		assertEquals(List.of(), names(con.getSubFolders("inbox", false)));

		con.deleteFolder(new String[] {copy}, DeleteType.HardDelete);
		assertEquals(List.of(), names(con.getSubFolders("archive", false)));
		// A soft delete keeps the subtree, so both folders reappear with their paths rebuilt under
		// Deleted Items.
		con.deleteFolder(new String[] {moved}, DeleteType.MoveToDeletedItems);
		assertEquals(List.of("Deleted Items/Reports", "Deleted Items/Reports/Quarter 1"), names(flat(con.getSubFolders("deleteditems", true))));
	}

	@Test
	void listsSubFoldersRecursiveAndFiltered() throws Throwable {
		String a = create("inbox", "Alpha"), b = create("inbox", "Beta");
		create(a, "Alpha One");
		mail(b, "Unread", "");
		assertEquals(List.of("Inbox/Alpha", "Inbox/Alpha/Alpha One", "Inbox/Beta"), names(flat(con.getSubFolders("inbox", true))));
		assertEquals(List.of("Inbox/Alpha", "Inbox/Beta"), names(con.getSubFolders("inbox", false)));
		assertTrue(names(con.getSubFolders(null, false)).containsAll(List.of("Inbox", "Archive", "Deleted Items")));

		FolderFilterInfo f = new FolderFilterInfo();
		f.setDisplayName("alp");
		// The filter looks only at direct children and matches part of the name regardless of
		// case, so Alpha One, which sits under Alpha, is not listed.
		assertEquals(List.of("Alpha"), names(con.getSubFolders("inbox", f)));
		f = new FolderFilterInfo();
		f.setFromChildFolderCount(1);
		assertEquals(List.of("Alpha"), names(con.getSubFolders("inbox", f)));
		f = new FolderFilterInfo();
		f.setFromUnreadCount(1);
		f.setToTotalCount(1);
		f.setMaxRows(5);
		// Beta holds one message, and it is unread, which meets both bounds. Alpha has no unread
		// mail, and five rows do not cut the result.
		assertEquals(List.of("Beta"), names(con.getSubFolders("inbox", f)));
	}

	/**
	 * Builds a depth-first list in which each folder is followed by its own subtree. Leaves whose
	 * sub-folder list is null end the recursion.
	 */
	static List<ExchangeFolderInfo> flat(List<?> tree) {
		List<ExchangeFolderInfo> out = new java.util.ArrayList<>();
		for (Object o : tree) {
			out.add((ExchangeFolderInfo) o);
			if (((ExchangeFolderInfo) o).getSubFolders() != null) out.addAll(flat(((ExchangeFolderInfo) o).getSubFolders()));
		}
		return out;
	}
}
