package io.moderne.cli.build;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * Accepts files that hold text and so can be parsed; rejects binary files (those with a NUL byte
 * among their first bytes), which are kept in the LST only as binaries. An unreadable file counts
 * as binary.
 */
public class BuildFilter implements Predicate<Path> {
    private static final int SNIFF_LENGTH = 8192;

    @Override
    public boolean test(Path path) {
        try (InputStream in = Files.newInputStream(path)) {
            // Only the first 8192 bytes are examined, so a NUL later in the file still counts as
            // text. An empty file passes.
            byte[] head = in.readNBytes(SNIFF_LENGTH);
            for (byte b : head) {
                if (b == 0) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
