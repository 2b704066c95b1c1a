package io.moderne.cli.build.prebuild.jvm;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

/**
 * Reads the JVM source set descriptors of the prebuild tree. Paths in a descriptor are kept as
 * written, relative ones being relative to the repository (or exec) root.
 */
public final class JvmDescriptorStore {
    /**
     * Unknown properties are ignored, so a descriptor with extra fields still reads. The parameter
     * names module lets Jackson bind the record's constructor parameters by name.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new ParameterNamesModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(SerializationFeature.INDENT_OUTPUT);

    private JvmDescriptorStore() {
    }

    /**
     * A missing or malformed descriptor throws an UncheckedIOException that names the file.
     */
    public static JvmDescriptors.SourceSet readSourceSet(Path descriptor) {
        try {
            return MAPPER.readValue(descriptor.toFile(), JvmDescriptors.SourceSet.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read the source set descriptor " + descriptor, e);
        }
    }
}
