package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeAttachment;
import coldfusion.log.CFLogs;
import coldfusion.sql.QueryTable;
import coldfusion.util.AttachmentSavePolicy;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

public class AttachmentQuery extends QueryTable {
	/**
	 * 
	 * @param atchmtArray		 ArrayList of ExchangeAttachment objects.
	 * @param dirPath 			the destination directory
	 * @param generateUniqueFileNames	whether unique file names are generated when saving
	 * 		
	 */
	public void populate(ArrayList atchmtArray, String dirPath, boolean generateUniqueFileNames) {
		populate(atchmtArray, dirPath, generateUniqueFileNames, null);
	}

	/**
	 * Populates the QueryTable with the ExchangeAttachments contained in atchmtArray.
	 * It does this by constructing the appropriate QueryColumns, and then adding a 
	 * row to the QueryTable for each ExchangeAttachment in atchmtArray. If dirPath is
	 * not null, saves the permitted non-message attachments to the dirPath directory, and if 
	 * generateUniqueFileNames is true, generates unique file names when saving the attachments.
	 * @param atchmtArray		ArrayList of ExchangeAttachment objects.
	 * @param dirPath			the destination directory
	 * @param generateUniqueFileNames	whether unique file names are generated when saving
	 * @param _accept			list of allowed files (equivalent to tag attribute)	
	 */
	public void populate(ArrayList atchmtArray, String dirPath, boolean generateUniqueFileNames, String _accept) {

        meta = new AttachmentQueryMetaData();
        col_count = meta.getColumnCount();
        col_names = meta.getColumnLabels();
        
    	//There are no attachments->make an empty QueryTable
		if ((atchmtArray == null) || (atchmtArray.size() == 0)) {
			// Empty input still yields the columns with no rows, and the accept list is not
			// parsed.
			row_count = 0;
			return;
		}
		String[] accepted;
		try {
			accepted = AttachmentSavePolicy.parseAccept(_accept);
		} catch (IllegalArgumentException ex) {
			ExchangeExceptions.throwInvalidAttributeValueException("accept");
			// The return keeps "accepted" definitely assigned, since the compiler cannot tell that
			// the helper always throws.
			return;
		}
        ensureCapacity(atchmtArray.size());

        //iterate through the atchmtArray and add a row to the resultant table for each
        //attachment
		Iterator iterate = atchmtArray.iterator();
		while (iterate.hasNext()) {
            ExchangeAttachment atch = (ExchangeAttachment)iterate.next();
			Object[] colData = new Object[col_count];
			colData[0] = atch.getFileName();          
			colData[1] = atch.getMimeType();
			colData[2] = atch.getFileSize();
			colData[3] = atch.isMessage();
			colData[4] = "";			
			addRow(colData);

			colData[5] = atch.getCID();
			if(colData[5] == null){
				colData[5] = "";
			}

			//Only non-message attachments are saved to dirPath
			if (dirPath!=null && atch.isMessage()!=null && !atch.isMessage())
			{
				File attachmentFile = null;
				try{
					String attchFileName = atch.getFileName();
					// Separators are removed rather than rejected, so the name cannot reach a
					// subdirectory; for example "..\evil.exe" becomes "..evil.exe".
					if(attchFileName.contains("\\")) {
						attchFileName = attchFileName.replace("\\", "");
					} 
					
					if(attchFileName.contains("/")) {
						attchFileName = attchFileName.replace("/", "");
					}
									
					//attachment file must be in whitelist
					if (!AttachmentSavePolicy.isSaveAllowed(attchFileName, atch.getMimeType(), accepted)) {
						// The name is stripped of CR/LF and of U+2028/U+2029 so that an attachment
						// name cannot break or forge lines in the server log.
						CFLogs.SERVER_LOG.warn("This Exchange attachment was blocked because its file type isn't permitted: " + Utils.stripCRLF(attchFileName).replaceAll("[\\u2028\\u2029]", "_"));
						// Skipped attachments keep their row, with an empty path in column 4.
						continue;
					}
					attachmentFile = Utils.getFullName(dirPath, attchFileName, generateUniqueFileNames);

					/* CWE-22: refuse to write the local copy anywhere
					 * outside the caller's dirPath. */
					if (!Utils.isWithinBase(attachmentFile, dirPath)) {
						CFLogs.SERVER_LOG.warn("Blocked attachment write, target outside configured directory [" + dirPath + "]");
						continue;
					}
					// The path is recorded before writing, so it is set even when the content is
					// null and no file is written.
					colData[4] = attachmentFile.getAbsolutePath();
			        saveAttachment(attachmentFile, atch.getFileContent());
				}
				catch(IOException ioe){
					// The resolved path is reported if it is known, and the raw attachment name
					// otherwise.
					ExchangeExceptions.throwExchangeAttachmentIOException((attachmentFile==null ? atch.getFileName() : attachmentFile.getAbsolutePath()));
	            }
			}
		}
	}
	   /**
     * This saves an attachment to the given file.
     * @param attachFile The file to which to save this attachment
     * @param content The attachment content; nothing is written if null
     * @throws IOException if there is an error writing to the file
     */
    private void saveAttachment(File attachFile, byte[] content) throws IOException {                 
        if (content==null)
            return;          
        if(!attachFile.exists())
            attachFile.createNewFile(); 
    	try (OutputStream outStream = VFSFileFactory.getOutputStream(attachFile)) {
            outStream.write(content);
        }
    }
}
