/*
 * Holds the bounds EWSConnection.getSubFolders turns into a search over one folder's direct
 * children: each set bound becomes a greater-or-equal or less-or-equal condition, the display name
 * a substring condition, all joined by And, and with no condition at all the children are listed
 * without a filter.
 */
package coldfusion.exchange;

/**
 * Selects child folders. Each count bound is inclusive, and -1 marks it unset. A null display
 * name adds no condition. A maxRows of -1 returns all matches.
 */
public class FolderFilterInfo {

	/**
	 * A positive value reads one page of that size; -1 reads pages of 100 until none remain.
	 */
	private int maxRows = -1;
	private String displayName;
	private int fromChildFolderCount = -1;
	private int toChildFolderCount = -1;
	/**
	 * Example: 5 here with toTotalCount -1 keeps folders holding at least 5 items.
	 */
	private int fromTotalCount = -1;
	private int toTotalCount = -1;
	private int fromUnreadCount = -1;
	private int toUnreadCount = -1;

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getFromChildFolderCount() {
		return fromChildFolderCount;
	}

	public void setFromChildFolderCount(int fromChildFolderCount) {
		this.fromChildFolderCount = fromChildFolderCount;
	}

	public int getToChildFolderCount() {
		return toChildFolderCount;
	}

	public void setToChildFolderCount(int toChildFolderCount) {
		this.toChildFolderCount = toChildFolderCount;
	}

	public int getFromTotalCount() {
		return fromTotalCount;
	}

	public void setFromTotalCount(int fromTotalCount) {
		this.fromTotalCount = fromTotalCount;
	}

	public int getToTotalCount() {
		return toTotalCount;
	}

	public void setToTotalCount(int toTotalCount) {
		this.toTotalCount = toTotalCount;
	}

	public int getFromUnreadCount() {
		return fromUnreadCount;
	}

	public void setFromUnreadCount(int fromUnreadCount) {
		this.fromUnreadCount = fromUnreadCount;
	}

	public int getToUnreadCount() {
		return toUnreadCount;
	}

	public void setToUnreadCount(int toUnreadCount) {
		this.toUnreadCount = toUnreadCount;
	}
}
