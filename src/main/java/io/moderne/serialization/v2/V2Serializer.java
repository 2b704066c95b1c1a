package io.moderne.serialization.v2;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;
import io.moderne.serialization.TreeSerializer;
import org.jspecify.annotations.Nullable;
import org.openrewrite.style.NamedStyles;

import java.nio.file.Path;

/**
 * Reads and writes what an LST in format 2 holds beside its segments: named styles, each in a
 * file {@code <name>.styles}.
 */
public class V2Serializer {
    /**
     * One serializer for both directions, so reads and writes use the same class loader,
     * constraints and UUID settings.
     */
    private final TreeSerializer serializer;

    /**
     * @param classLoader resolves the classes named in what is read; null for this class's own
     */
    public V2Serializer(@Nullable ClassLoader classLoader, StreamReadConstraints streamReadConstraints,
                        StreamWriteConstraints streamWriteConstraints, boolean omitUuidOnSerialization, long uuidSeed) {
        this.serializer = TreeSerializer.builder()
                .classLoader(classLoader)
                .streamReadConstraints(streamReadConstraints)
                .streamWriteConstraints(streamWriteConstraints)
                .omitUuidOnSerialization(omitUuidOnSerialization)
                .uuidSeed(uuidSeed)
                .build();
    }

    public void writeStyles(NamedStyles styles, Path dir) {
        // The file is named after the styles, so writing two styles with the same name into one
        // directory targets one file.
        serializer.writeStyles(styles, dir);
    }

    public NamedStyles readStyles(Path file) {
        // The file is read as given; nothing here checks that its name ends in .styles.
        return serializer.readStyles(file.toFile());
    }
}
