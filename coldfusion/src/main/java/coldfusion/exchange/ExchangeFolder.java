/*
 * Mutable holder for one folder's ids, names and counts, with plain getter and setter pairs and no
 * logic. The counts are Integer, so each stays null until set and is not derived from any other
 * field. Nothing here keeps folderPath in step with displayName or parentFolderId.
 */
package coldfusion.exchange;

/**
 * One mail folder with its item counts. The folder path is the display-name path from the
 * mailbox root, such as "Inbox/Reports".
 */
public class ExchangeFolder {

	private String id;
	private String parentFolderId;
	private String displayName;
	private String folderPath;
	/**
	 * Null means not set, and unboxing a null count into an int throws NullPointerException.
	 */
	private Integer childFolderCount;
	private Integer totalCount;
	private Integer unreadCount;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentFolderId() {
		return parentFolderId;
	}

	public void setParentFolderId(String parentFolderId) {
		this.parentFolderId = parentFolderId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFolderPath() {
		return folderPath;
	}

	/**
	 * Stored as given and not checked against displayName.
	 */
	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public Integer getChildFolderCount() {
		return childFolderCount;
	}

	public void setChildFolderCount(Integer childFolderCount) {
		this.childFolderCount = childFolderCount;
	}

	public Integer getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(Integer totalCount) {
		this.totalCount = totalCount;
	}

	public Integer getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(Integer unreadCount) {
		this.unreadCount = unreadCount;
	}
}
