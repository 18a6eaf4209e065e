package coldfusion.exchange;

import java.io.IOException;
import java.io.InputStream;

/**
 * One attachment of an item. The content is held in memory; it is null when the content was not
 * fetched.
 */
public class ExchangeAttachment {

	private String fileName;
	private String fileExt;
	private String mimeType;
	private Integer fileSize;
	private String cid;
	private byte[] fileContent;
	// an attached item (such as a mail) rather than a file; AttachmentQuery saves only files
	private Boolean message = Boolean.FALSE;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileExt() {
		return fileExt;
	}

	public void setFileExt(String fileExt) {
		this.fileExt = fileExt;
	}

	public String getMimeType() {
		return mimeType;
	}

	/**
	 * Takes any object, because the type may come out of an untyped map; a non-null value is stored
	 * as its string form.
	 */
	public void setMimeType(Object mimeType) {
		this.mimeType = mimeType == null ? null : String.valueOf(mimeType);
	}

	public Integer getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getCID() {
		return cid;
	}

	public void setCID(String cid) {
		this.cid = cid;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	/**
	 * Reads the stream to its end into memory. The stream is not closed here.
	 */
	public void setFileContent(InputStream in) throws IOException {
		this.fileContent = in.readAllBytes();
	}

	public Boolean isMessage() {
		return message;
	}

	public void setMessage(Boolean message) {
		this.message = message;
	}
}
