package coldfusion.exchange;

import java.util.ArrayList;

/**
 * One node of a folder tree listing: name, display-name path and, when listed recursively, the
 * child folders (null otherwise, and for folders without children).
 */
public class ExchangeFolderInfo {

	private String folderName;
	private String folderPath;
	private ArrayList<ExchangeFolderInfo> subFolders;

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public ArrayList<ExchangeFolderInfo> getSubFolders() {
		return subFolders;
	}

	public void setSubFolders(ArrayList<ExchangeFolderInfo> subFolders) {
		this.subFolders = subFolders;
	}
}
