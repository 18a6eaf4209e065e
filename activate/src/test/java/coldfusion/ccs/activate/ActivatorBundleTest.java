/*
 * Builds a bundle jar from the compiled classes and their manifest in a temporary directory, then
 * starts an embedded Felix framework and checks that the bundle reaches ACTIVE on start and
 * RESOLVED on stop.
 */
package coldfusion.ccs.activate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;

/** Packs target/classes with the module's manifest into a bundle jar and runs it in an embedded Felix. */
class ActivatorBundleTest {

	@Test
	void startsAndStopsInFelix(@TempDir Path dir) throws Exception {
		Path classes = Path.of("target/classes"), jar = dir.resolve("activate.jar");
		// The resources close in reverse order, so the jar is complete on disk before Felix reads
		// it.
		try (InputStream mf = Files.newInputStream(classes.resolve("META-INF/MANIFEST.MF"));
				JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), new Manifest(mf));
				Stream<Path> files = Files.walk(classes)) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				// Jar entry names need '/' separators, also on Windows.
				String name = classes.relativize(f).toString().replace('\\', '/');
				// The manifest already went in through the JarOutputStream constructor, so writing
				// it again would duplicate that entry.
				if (!name.startsWith("META-INF/")) {
					out.putNextEntry(new JarEntry(name));
					Files.copy(f, (OutputStream) out);
				}
			}
		}
		// The framework cache lives in the temp dir and is emptied on first init.
		Felix felix = new Felix(Map.of("org.osgi.framework.storage", dir.resolve("cache").toString(),
				"org.osgi.framework.storage.clean", "onFirstInit"));
		felix.start();
		try {
			Bundle bundle = felix.getBundleContext().installBundle(jar.toUri().toString());
			bundle.start();
			assertEquals(Bundle.ACTIVE, bundle.getState());
			bundle.stop();
			assertEquals(Bundle.RESOLVED, bundle.getState());
		} finally {
			felix.stop();
			felix.waitForStop(10000);
		}
	}
}
