package coldfusion.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Stands in for the host engine: which attachments may be saved, from an accept list of file
 * extensions (".pdf" or "pdf") and MIME types ("text/plain", "image/*").
 */
public final class AttachmentSavePolicy {
	private static final Pattern EXTENSION = Pattern.compile("\\.?[a-z0-9_+-]+(\\.[a-z0-9_+-]+)*");
	private static final Pattern MIME_TYPE = Pattern.compile("[a-z0-9][a-z0-9.+_-]*/(\\*|[a-z0-9][a-z0-9.+_-]*)");

	private AttachmentSavePolicy() {
	}

	/**
	 * The trimmed, lower-cased entries of the comma list; null for a null or blank list, which
	 * allows everything. An entry that is neither an extension nor a MIME type is refused with an
	 * IllegalArgumentException.
	 */
	public static String[] parseAccept(String accept) {
		if (accept == null || accept.isBlank()) {
			return null;
		}
		String[] entries = accept.split(",", -1);
		for (int i = 0; i < entries.length; i++) {
			entries[i] = entries[i].trim().toLowerCase(Locale.ROOT);
			if (!EXTENSION.matcher(entries[i]).matches() && !MIME_TYPE.matcher(entries[i]).matches()) {
				throw new IllegalArgumentException("Invalid accept entry: \"" + entries[i] + "\"");
			}
		}
		return entries;
	}

	/**
	 * True when accepted is null, when fileName ends with one of its extensions, or when mimeType
	 * (parameters ignored) is one of its types or falls under one of its "type/*" entries.
	 */
	public static boolean isSaveAllowed(String fileName, String mimeType, String[] accepted) {
		if (accepted == null) {
			return true;
		}
		String name = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
		String type = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
		for (String entry : accepted) {
			if (entry.indexOf('/') < 0) {
				if (name.endsWith(entry.startsWith(".") ? entry : "." + entry)) {
					return true;
				}
			} else if (entry.endsWith("/*") ? type.startsWith(entry.substring(0, entry.length() - 1)) : type.equals(entry)) {
				return true;
			}
		}
		return false;
	}
}
