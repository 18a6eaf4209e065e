package coldfusion.vfs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stands in for the host engine: its virtual file system, here the local one only. */
public final class VFSFileFactory {
	private VFSFileFactory() {
	}

	public static File getFileObject(String path) {
		return new File(path);
	}

	public static InputStream getInputStream(File file) throws IOException {
		return new FileInputStream(file);
	}

	public static OutputStream getOutputStream(File file) throws IOException {
		return new FileOutputStream(file);
	}
}
