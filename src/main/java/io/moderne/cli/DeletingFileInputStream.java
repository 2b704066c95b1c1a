package io.moderne.cli;

import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/// An input stream over a file that deletes the file when the stream is closed.
final class DeletingFileInputStream extends FilterInputStream {
    private final Path file;

    DeletingFileInputStream(Path file) throws IOException {
        // The stream is opened before the field is set; if opening fails, no object exists and the
        // file is left in place.
        super(Files.newInputStream(file));
        this.file = file;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            // The delete runs in finally, so the file is removed even when closing the underlying
            // stream throws.
            Files.deleteIfExists(file);
        }
    }
}
