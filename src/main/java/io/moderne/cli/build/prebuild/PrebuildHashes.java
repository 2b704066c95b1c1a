package io.moderne.cli.build.prebuild;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.jspecify.annotations.Nullable;

/**
 * Content hashes of files, used to tell whether a file really changed since the LST was built.
 */
public final class PrebuildHashes {
    private PrebuildHashes() {
    }

    /**
     * @return the SHA-256 of the file's content in hex, or null when the file can't be read (e.g.
     * it was deleted or is a directory).
     */
    public static @Nullable String hashFile(Path file) {
        // A directory or a missing file returns null before any stream is opened, so only read
        // failures reach the IOException branch.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream and, with a non-empty buffer, never 0, so the loop
            // ends only at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            // The digest is 32 bytes, so this gives 64 lower-case hex characters.
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException e) {
            return null;
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
