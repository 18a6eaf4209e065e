package coldfusion.rds;

import coldfusion.util.RB;

import java.io.File;
import java.io.IOException;

/**
 * Path checks for {@link File} operations reachable from RDS command handlers.
 */
final class RdsFileSecurity {

    private RdsFileSecurity() {
    }

    /**
     * Rejects empty paths, paths with NUL characters and paths with ".." segments, then returns the
     * canonical {@link File} for the drive-normalized path.
     */
    static File resolveCanonical(String path) throws IOException {
        if (path != null && !path.isEmpty()) {
            if (path.indexOf('\0') >= 0) {
                throw new IOException(RB.getString(RdsFileSecurity.class, "RdsFileSecurity.NullByteRejected"));
            }
            if (containsParentDirSegment(path)) {
                throw new IOException(RB.getString(RdsFileSecurity.class, "RdsFileSecurity.TraversalRejected"));
            }
            return new File(normalizeDriveLetter(path)).getCanonicalFile();
        }
        throw new IOException(RB.getString(RdsFileSecurity.class, "RdsFileSecurity.InvalidPath"));
    }

    /**
     * Inserts a separator after a Windows drive token that lacks one, so {@code C:} becomes
     * {@code C:\} and {@code C:dir} becomes {@code C:\dir}.
     */
    static String normalizeDriveLetter(String name) {
        if (name != null && name.length() > 1 && name.charAt(1) == ':') {
            if (name.length() == 2 || (name.charAt(2) != '\\' && name.charAt(2) != '/')) {
                return name.substring(0, 2) + File.separator + name.substring(2);
            }
        }
        return name;
    }

    /**
     * Detects relative directory traversal segments before touching the filesystem.
     */
    private static boolean containsParentDirSegment(String path) {
        String p = path.replace('\\', '/');
        return p.equals("..")
            || p.startsWith("../")
            || p.endsWith("/..")
            || p.contains("/../");
    }
}
