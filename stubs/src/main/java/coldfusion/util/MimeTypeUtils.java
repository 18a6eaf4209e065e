package coldfusion.util;

import java.net.URLConnection;

/** Stands in for the host engine: MIME types from file names. */
public final class MimeTypeUtils {
	private MimeTypeUtils() {
	}

	/** null when the name gives no type */
	public static String guessMimeType(String fileName) {
		return fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
	}
}
