/*
 * Serializes and deserializes lists of OpenRewrite SourceFile trees, choosing between a V3 store
 * directory and a delegate-backed archive path according to the configured LstFormatVersion. A
 * Builder collects options and hands them to a private constructor, which configures a Jackson
 * ObjectMapper and creates the delegate from the class loader, stream constraints and UUID
 * settings. Stream reads, non-V3 writes and non-V3 style writes go through that delegate, while
 * path reads and store updates use the V3 reader and store. The stream write either passes the
 * whole stream to one V3 writer or cuts it into lists that each become a separate archive through
 * write(List...). readStyles looks at the file's bytes, not the configured version, to decide how
 * to parse them.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.moderne.serialization.a.c;
import io.moderne.serialization.d.a;
import io.moderne.serialization.v3.V3Reader;
import io.moderne.serialization.v3.V3Store;
import io.moderne.serialization.v3.X;
import io.moderne.serialization.v3.ae;
import io.moderne.serialization.v3.af;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.Getter;
import org.jspecify.annotations.Nullable;
import org.openrewrite.SourceFile;
import org.openrewrite.style.NamedStyles;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.PUBLIC_ONLY;
import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

/**
 * Instances come only from builder(), because the constructor is private.
 */
public final class TreeSerializer {

    /**
     * Built from the class loader, stream constraints, UUID omission flag and UUID seed; every
     * non-V3 read and write, non-V3 style handling and getNextUUID go through it.
     */
    private final a delegate;
    /**
     * Lombok generates getMapper() for this field, so callers receive the same configured
     * instance.
     */
    @Getter
    private final ObjectMapper mapper;
    /**
     * Compared with == against LstFormatVersion.V3 in each branch, so any other value, including
     * null when the builder never set one, takes the delegate path.
     */
    private final LstFormatVersion formatVersion;

    private final MeterRegistry meterRegistry;

    /**
     * May be null; handed to the delegate on stream reads and non-V3 writes only.
     */
    private final LstMetadata metadata;

    /**
     * Passed to the segmenting collector in the stream write and to the delegate on non-V3 list
     * writes.
     */
    private final int segmentSize;

    /**
     * Optional schema map handed to the V3 writer.
     */
    private final X schemaMap;

    public static class Builder {
        /**
         * Has no default, so it stays null unless withFormatVersion is called.
         */
        private LstFormatVersion formatVersion;

        @Nullable
        private ClassLoader classLoader;

        /**
         * Jackson's default limits apply unless replaced; both are given to the delegate, not to
         * the mapper built here.
         */
        private StreamReadConstraints readConstraints = StreamReadConstraints.defaults();
        private StreamWriteConstraints writeConstraints = StreamWriteConstraints.defaults();

        private boolean omitUuidOnSerialization;

        @Nullable
        private LstMetadata metadata;

        /**
         * Defaults to 0; only passed to the delegate's constructor.
         */
        private long uuidSeed;

        /**
         * A fresh in-memory registry per builder unless one is supplied; only read(InputStream)
         * uses it.
         */
        private MeterRegistry meterRegistry = new SimpleMeterRegistry();

        /**
         * Schema map handed to the V3 writer.
         */
        @Nullable
        private X schemaMap;

        /**
         * Upper bound handed to the collector in the non-V3 stream write.
         */
        private int segmentSize = 10000;

        public Builder withFormatVersion(LstFormatVersion formatVersion) {
            this.formatVersion = formatVersion;
            return this;
        }

        public Builder withUuidSeed(long uuidSeed) {
            this.uuidSeed = uuidSeed;
            return this;
        }

        public Builder withSegmentSize(int segmentSize) {
            this.segmentSize = segmentSize;
            return this;
        }

        public Builder withClassLoader(@Nullable ClassLoader classLoader) {
            this.classLoader = classLoader;
            return this;
        }

        public Builder withOmitUuidOnSerialization(boolean omitUuidOnSerialization) {
            this.omitUuidOnSerialization = omitUuidOnSerialization;
            return this;
        }

        public Builder withReadConstraints(StreamReadConstraints readConstraints) {
            this.readConstraints = readConstraints;
            return this;
        }

        public Builder withWriteConstraints(StreamWriteConstraints writeConstraints) {
            this.writeConstraints = writeConstraints;
            return this;
        }

        public Builder withMeterRegistry(MeterRegistry meterRegistry) {
            this.meterRegistry = meterRegistry;
            return this;
        }

        public Builder withMetadata(@Nullable LstMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        /**
         * Sets the schema map handed to the V3 writer. Null by default.
         */
        public Builder withSchemaMap(@Nullable X schemaMap) {
            this.schemaMap = schemaMap;
            return this;
        }

        /**
         * Each call builds a new serializer and a new delegate from the builder's current fields,
         * so one builder can produce several serializers.
         */
        public TreeSerializer build() {
            return new TreeSerializer(meterRegistry, classLoader, readConstraints, writeConstraints,
                    omitUuidOnSerialization, metadata, uuidSeed, segmentSize, formatVersion, schemaMap);
        }
    }

    private TreeSerializer(MeterRegistry meterRegistry,
                           @Nullable ClassLoader classLoader,
                           StreamReadConstraints readConstraints,
                           StreamWriteConstraints writeConstraints,
                           boolean omitUuidOnSerialization,
                           LstMetadata metadata,
                           long uuidSeed,
                           int segmentSize,
                           LstFormatVersion formatVersion,
                           @Nullable X schemaMap) {
        this.meterRegistry = meterRegistry;
        this.metadata = metadata;
        this.segmentSize = segmentSize;
        this.formatVersion = formatVersion;
        this.schemaMap = schemaMap;
        this.delegate = new a(classLoader, readConstraints, writeConstraints,
                omitUuidOnSerialization, uuidSeed);

        // Properties-based detection makes Jackson treat single-argument constructors as property
        // creators rather than delegating ones, and PROPAGATE_TRANSIENT_MARKER makes transient
        // fields skipped entirely instead of only hiding their accessors.
        this.mapper = JsonMapper.builder()
                // Choose which constructors to auto-detect
                .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)

                .configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true)

                // This feature requires that all subtypes are annotated with JsonTypeInfo. For example, if Java classes A and B both
                // implement interface C, but only A is annotated with JsonTypeInfo, deserialization of B will fail if this feature is enabled.
                .disable(MapperFeature.REQUIRE_TYPE_ID_FOR_SUBTYPES)
                .build()

                .registerModule(new ParameterNamesModule());


        // These registrations run after build() on the returned mapper; JavaTimeModule adds
        // support for java.time types.
        this.mapper.registerModule(new io.moderne.serialization.a.k());
        this.mapper.registerModule(new JavaTimeModule());
        this.mapper.registerModule(new c());
        this.mapper.registerModule(new io.moderne.serialization.a.f());

        // Unknown JSON properties are ignored on read, and classes with no visible properties
        // serialize as empty objects instead of failing.
        this.mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        this.mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        // Without this, Jackson would close a caller's output stream after each value it writes.
        this.mapper.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);  // keep the target streams open

        // Null fields are omitted from output, and visibility is set so only fields of any access
        // level and public creators are used; getters and is-getters are ignored.
        this.mapper.setSerializationInclusion(NON_NULL);
        this.mapper.setVisibility(this.mapper.getSerializationConfig().getDefaultVisibilityChecker()
                .withCreatorVisibility(PUBLIC_ONLY)
                .withGetterVisibility(NONE)
                .withIsGetterVisibility(NONE)
                .withFieldVisibility(ANY));

        // Only with a custom loader does the TypeFactory resolve class names through it; otherwise
        // the mapper keeps the default factory.
        if (classLoader != null) {
            this.mapper.setTypeFactory(TypeFactory.defaultInstance().withClassLoader(classLoader));
        }
    }


    /**
     * Returns whatever the delegate produces; the delegate was constructed with the builder's
     * uuidSeed.
     */
    public long getNextUUID() {
        return delegate.a();
    }


    /**
     * Returns the parsed source files from the provided InputStream.
     *
     * @param inputStream the InputStream
     * @return the list of source files
     */
    public List<SourceFile> read(InputStream inputStream) {
        // An already buffered stream is reused as is to avoid a second buffer layer; this method
        // never closes the stream itself.
        BufferedInputStream bufferedInputStream;
        if (inputStream instanceof BufferedInputStream) {
            bufferedInputStream = (BufferedInputStream) inputStream;
        } else {
            bufferedInputStream = new BufferedInputStream(inputStream);
        }
        return delegate.a(bufferedInputStream, meterRegistry, metadata);
    }

    /**
     * Reads a V3 store from the given directory.
     *
     * @param path directory containing the V3 store
     * @return list of deserialized source files
     * @throws IOException if files cannot be read
     */
    public List<SourceFile> read(Path path) throws IOException {
        // A new V3Reader is created per call and neither formatVersion, the class loader nor the
        // metadata is consulted.
        return new V3Reader().readAll(path);
    }

    public List<File> write(Stream<SourceFile> s, Path output, CompressionAlgorithm... algs) {
        // The supplier runs once per written archive, and each name ends in ".lst".
        return this.write(s, output, () -> io.moderne.serialization.c.a.a() + ".lst", algs);
    }

    public List<File> write(Stream<SourceFile> sourceFiles,
                            Path destination,
                            Supplier<String> targetFileNameGenerator,
                            CompressionAlgorithm... algs) {

        // Fails before consuming any source file when the directory is missing and cannot be
        // created.
        if (!Files.exists(destination) && !destination.toFile().mkdirs()) {
            throw new UncheckedIOException(new IOException("Unable to write LSTs to " + destination));
        }

        List<File> lstFiles = new ArrayList<>();
        // In V3 mode the whole stream goes to one writer aimed at the destination directory,
        // regardless of segmentSize or compression algorithms.
        if (formatVersion == LstFormatVersion.V3) {
            // V3 format
            try {
                af v3writer = new af();
                // A schema map is applied only when one was configured on the builder.
                if (schemaMap != null) {
                    v3writer.a(schemaMap);
                }
                // Each source file is mapped through a fresh JavaTypeVariants instance created for
                // this call before the writer receives it.
                v3writer.a(
                        sourceFiles.map(new io.moderne.serialization.b.i(new JavaTypeVariants(), LstFormatVersion.V3).a()),
                        destination
                );
                // Only the meta.bin file inside the store is reported, not every file the writer
                // creates.
                lstFiles.add(destination.resolve("meta.bin").toFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            // Non-V3 mode: the collector receives segmentSize and a callback that turns each list
            // it delivers into one archive.
            sourceFiles.collect(
                    new a_2(segmentSize, lstFile -> {
                        // An empty list produces no archive and does not call the name generator.
                        if (lstFile.isEmpty()) {
                            return;
                        }
                        File archive = destination.resolve(targetFileNameGenerator.get()).toFile();
                        try {
                            // With formatVersion not V3 this call reaches the delegate, with null
                            // JavaTypeVariants.
                            this.write(lstFile, null, archive, algs);

                        } catch (JsonMappingException jme) {
                            //Attempt to construct a path to the affected source file
                            List<JsonMappingException.Reference> path = jme.getPath();
                            if (!path.isEmpty()) {
                                JsonMappingException.Reference reference = path.get(0);
                                if (reference.getFrom() == lstFile && reference.getIndex() != -1) {
                                    SourceFile sourceFile = lstFile.get(reference.getIndex());
                                    throw new UncheckedIOException("Failed to serialize the source file " + sourceFile.getSourcePath(), jme);
                                }
                            }
                            throw new UncheckedIOException(jme);
                        } catch (IOException ioe) {
                            throw new UncheckedIOException(ioe);
                        }
                        // Added only after a successful write, so the list follows the order in
                        // which archives were written.
                        lstFiles.add(archive);
                    })
            );
        }
        return lstFiles;
    }

    /**
     * In V3 mode the archive's path is used as the store directory, and neither algs, metadata nor
     * the schema map is passed on.
     */
    public void write(List<SourceFile> sourceFiles,
                      @Nullable JavaTypeVariants javaTypeVariants,
                      File archive,
                      CompressionAlgorithm... algs) throws IOException {

        // Without JavaTypeVariants the stream reaches the V3 writer unmapped.
        if (formatVersion == LstFormatVersion.V3) {
            Path destination = archive.toPath();
            Stream<SourceFile> stream = sourceFiles.stream();
            new af()
                    .a(
                            javaTypeVariants == null
                                    ? stream
                                    : stream.map(new io.moderne.serialization.b.i(javaTypeVariants, LstFormatVersion.V3).a()),
                            destination
                    );
        } else {
            delegate.a(sourceFiles, javaTypeVariants, archive, metadata, segmentSize, algs);
        }
    }

    /**
     * Apply a delta to a V3 store at {@code rootDir}: replace existing entries,
     * append new entries and delete entries.
     *
     * @param rootDir     the V3 store directory
     * @param updated     source path to the new version of an existing entry
     * @param added       source files to append as new entries
     * @param deleted     source paths of entries to delete
     */
    @Deprecated
    public void update(Path rootDir, Map<String, SourceFile> updated, List<SourceFile> added, Set<String> deleted) throws IOException {
        // The store is closed when update returns or throws.
        try (V3Store store = V3Store.open(rootDir)) {
            store.update(updated, added, deleted);
        }
    }

    /**
     * Open a V3 store at {@code rootDir}. The caller closes the returned {@link V3Store}.
     *
     * @param rootDir the V3 store directory
     */
    public V3Store openV3Store(Path rootDir) throws IOException {
        // Ownership passes to the caller, which must close the store.
        return V3Store.open(rootDir);
    }

    /**
     * Create a V3 store at {@code rootDir}. The caller closes the returned {@link V3Store}.
     *
     * @param rootDir   the V3 store directory
     * @return the new {@link V3Store}
     */
    public V3Store createV3Store(Path rootDir) throws IOException {
        // As with openV3Store, the caller owns and closes the returned store.
        return V3Store.create(rootDir);
    }

    public void writeStyles(NamedStyles styles, Path destination) {
        // The configured version picks the writer here, whereas readStyles chooses by content.
        if (formatVersion == LstFormatVersion.V3) {
            ae.a(styles, destination);
        } else {
            delegate.a(styles, destination);
        }
    }

    public NamedStyles readStyles(Path source) {
        try {
            // The whole file is loaded into memory, and the check on its bytes picks the parser,
            // so either format is read whatever formatVersion is configured.
            byte[] bytes = Files.readAllBytes(source);
            if (ae.b(bytes)) {
                return ae.a(bytes);
            }
            return delegate.a(bytes);
        } catch (IOException e) {
            // Read failures surface as unchecked exceptions, keeping the signature free of
            // IOException.
            throw new UncheckedIOException(e);
        }
    }

    public static Builder builder() {
        // Each call returns an independent builder with default settings.
        return new Builder();
    }
}
