/*
 * Checks that PrebuildHashes.hashFile depends only on a file's content: rewriting the same text
 * keeps the hash, changing the text changes it, and a missing file gives null.
 */
package io.moderne.cli.build.prebuild;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PrebuildHashesTest {

    @Test
    void hashTellsContentChangesFromTouches(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("A.java");
        Files.writeString(file, "class A {}");
        String before = PrebuildHashes.hashFile(file);

        // Rewriting the same content (a touch) keeps the hash
        Files.writeString(file, "class A {}");
        assertEquals(before, PrebuildHashes.hashFile(file));

        Files.writeString(file, "class A { int x; }");
        assertNotEquals(before, PrebuildHashes.hashFile(file));

        Files.delete(file);
        // A deleted file yields null rather than throwing, so its result differs from the hash of
        // any content.
        assertNull(PrebuildHashes.hashFile(file));
    }
}
