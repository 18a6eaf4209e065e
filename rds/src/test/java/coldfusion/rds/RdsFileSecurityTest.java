/*
 * Checks RdsFileSecurity.resolveCanonical against java.io.File's own canonical form and its exact
 * refusal texts, and checks normalizeDriveLetter.
 */
package coldfusion.rds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class RdsFileSecurityTest {

	@Test
	void goodPathsGiveTheCanonicalFile() throws IOException {
		// The expected file is computed against the working directory, the same way the code
		// resolves it; a "." segment is accepted.
		File rel = new File("src/./main").getCanonicalFile();
		assertEquals(rel, RdsFileSecurity.resolveCanonical("src/./main"));
		assertEquals(rel, RdsFileSecurity.resolveCanonical(rel.getPath()));
		// "..x" is an ordinary name, not a ".." segment, so it resolves.
		assertEquals(new File("..x").getCanonicalFile(), RdsFileSecurity.resolveCanonical("..x"));
	}

	@Test
	void refusedPathsGiveTheirTexts() {
		assertRefused("", "The path is empty or not valid.");
		// null and "" give the same text.
		assertRefused(null, "The path is empty or not valid.");
		assertRefused("a\0b", "The path contains a null byte and was rejected.");
		// Covers ".." alone, first, last and in the middle, and with backslash separators on any
		// platform.
		for (String p : new String[] {"..", "../a", "a/..", "a/../b", "a\\..\\b"}) {
			assertRefused(p, "The path contains a \"..\" segment and was rejected.");
		}
	}

	@Test
	void driveLetterGetsASeparator() {
		// A bare drive or a drive followed directly by a name gets File.separator; "C:/dir"
		// already has one and stays unchanged.
		assertEquals("C:" + File.separator, RdsFileSecurity.normalizeDriveLetter("C:"));
		assertEquals("C:" + File.separator + "dir", RdsFileSecurity.normalizeDriveLetter("C:dir"));
		assertEquals("C:/dir", RdsFileSecurity.normalizeDriveLetter("C:/dir"));
	}

	/**
	 * Requires an IOException, then compares its exact message.
	 */
	private static void assertRefused(String path, String text) {
		assertEquals(text, assertThrows(IOException.class, () -> RdsFileSecurity.resolveCanonical(path)).getMessage());
	}
}
