/*
 * Writes each named style into a styles subdirectory of a store and reads them back, each time
 * through a TreeSerializer built with default settings. A store without that directory reads as
 * having no styles, and the files are read in sorted path order.
 */
package io.moderne.serialization.v3.marker;

import io.moderne.serialization.TreeSerializer;
import org.openrewrite.style.NamedStyles;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * The named styles of an LST store in format 3, each in {@code styles/<name>.styles} under the
 * store's directory.
 */
public final class V3StyleSerializer {
    private static final String STYLES = "styles";

    private V3StyleSerializer() {
    }

    public static void write(Collection<? extends NamedStyles> styles, Path storeDir) {
        Path dir = storeDir.resolve(STYLES);
        try {
            // createDirectories does nothing when the directory already exists, so write can be
            // called again for the same store.
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        TreeSerializer serializer = TreeSerializer.builder().build();
        for (NamedStyles style : styles) {
            serializer.writeStyles(style, dir);
        }
    }

    public static List<NamedStyles> read(Path storeDir) {
        Path dir = storeDir.resolve(STYLES);
        List<NamedStyles> styles = new ArrayList<>();
        // A store written without styles has no such directory; an empty list is returned instead
        // of an error.
        if (!Files.isDirectory(dir)) {
            return styles;
        }
        TreeSerializer serializer = TreeSerializer.builder().build();
        try (Stream<Path> files = Files.list(dir)) {
            // Other files in the directory are ignored, and the files are sorted because
            // Files.list guarantees no order, so repeated reads return the styles in the same
            // order.
            files.filter(f -> f.getFileName().toString().endsWith(".styles")).sorted()
                    .forEach(f -> styles.add(serializer.readStyles(f.toFile())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return styles;
    }
}
