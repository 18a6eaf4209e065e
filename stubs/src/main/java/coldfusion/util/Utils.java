package coldfusion.util;

import java.io.File;
import java.io.IOException;

/** Stands in for the host engine: the file and text helpers the tags call. */
public final class Utils {
	private Utils() {
	}

	/**
	 * The file fileName in the directory dirPath. When unique is set and that file exists, a
	 * counter goes before the extension: name1.txt, name2.txt, ...
	 */
	public static File getFullName(String dirPath, String fileName, boolean unique) {
		File file = new File(dirPath, fileName);
		if (unique && file.exists()) {
			int dot = fileName.lastIndexOf('.');
			String base = dot > 0 ? fileName.substring(0, dot) : fileName;
			String ext = dot > 0 ? fileName.substring(dot) : "";
			for (int i = 1; file.exists(); i++) {
				file = new File(dirPath, base + i + ext);
			}
		}
		return file;
	}

	/** True when the canonical path of file is baseDir's or lies below it. */
	public static boolean isWithinBase(File file, String baseDir) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/** s without carriage returns and line feeds */
	public static String stripCRLF(String s) {
		return s == null ? null : s.replace("\r", "").replace("\n", "");
	}
}
