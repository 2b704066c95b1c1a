package io.moderne.cli.parsing;

import io.moderne.serialization.StyleAccumulator;
import org.jspecify.annotations.Nullable;
import org.openrewrite.marker.LstProvenance;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Writes one project's parsed sources into an output directory of their own, for builds whose
 * output directories are collected one by one (e.g. a Bazel target's). Format 3 keeps the store in
 * that directory too.
 */
public class LstWriter {
    private final String cliVersion;
    private final String astWriteVersion;
    private final LstProvenance.Type provenanceType;
    private final @Nullable Integer lstVersion;

    public LstWriter(String cliVersion, String astWriteVersion, LstProvenance.Type provenanceType, @Nullable Integer lstVersion) {
        this.cliVersion = cliVersion;
        this.astWriteVersion = astWriteVersion;
        this.provenanceType = provenanceType;
        this.lstVersion = lstVersion;
    }

    /**
     * Styles may be null and are handed on to the serialization writer unchanged.
     */
    public void write(Autodetections sources, Path projectDir, Path outputDir, @Nullable StyleAccumulator styles) throws IOException {
        // The writer class is chosen by lstVersion. Try-with-resources closes it even when write
        // throws.
        try (io.moderne.serialization.LstWriter writer = io.moderne.serialization.LstWriter.create(
                lstVersion, outputDir, cliVersion, astWriteVersion, provenanceType)) {
            writer.write(sources, projectDir, outputDir, styles);
        }
    }
}
