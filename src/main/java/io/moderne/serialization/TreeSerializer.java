/*
 * Reads and writes LSTs as compressed Smile-encoded arrays of SourceFile, using one ObjectMapper
 * set up in the constructor. Reading detects the compression and deserializes each array element
 * separately, so a file that fails becomes a Quark with a DeserializationError instead of failing
 * the whole read. It then adds any metadata marker for each path and postprocesses the list.
 * Writing preprocesses the files and splits a stream into segment files of at most segmentSize
 * files each. Load and postprocess times go to the MeterRegistry, and styles use separate .styles
 * files through the same mapper.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.CoercionAction;
import com.fasterxml.jackson.databind.cfg.CoercionInputShape;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.deser.BeanDeserializerFactory;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.type.LogicalType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fasterxml.jackson.dataformat.smile.SmileGenerator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.serialization.internal.LstMarkersModule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.internal.MetricsHelper;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.marker.DeserializationError;
import org.openrewrite.marker.Marker;
import org.openrewrite.marker.Markers;
import org.openrewrite.quark.Quark;
import org.openrewrite.style.NamedStyles;

public final class TreeSerializer {
    private final ObjectMapper mapper;

    private final MeterRegistry meterRegistry;

    private final LstMetadata lstMetadata;

    /**
     * Largest number of source files in one LST file; write(List, ...) rejects larger lists.
     */
    private final int segmentSize;

    /**
     * Built from the omit setting and seed, registered with the mapper as a module, and the source
     * getNextUUID draws from.
     */
    private final io.moderne.serialization.sourcefile.UuidSerialization uuidGenerator;

    private TreeSerializer(MeterRegistry meterRegistry, @Nullable ClassLoader classLoader,
                           StreamReadConstraints streamReadConstraints, StreamWriteConstraints streamWriteConstraints,
                           boolean omitUuidOnSerialization, LstMetadata lstMetadata, long uuidSeed, int segmentSize) {
        this.meterRegistry = meterRegistry;
        this.lstMetadata = lstMetadata;
        this.segmentSize = segmentSize;
        uuidGenerator = new io.moderne.serialization.sourcefile.UuidSerialization(omitUuidOnSerialization, uuidSeed);

        // Smile is Jackson's binary JSON format; CHECK_SHARED_STRING_VALUES lets the generator
        // write repeated short string values as back-references to earlier ones.
        SmileFactory factory = SmileFactory.builder()
                .streamReadConstraints(streamReadConstraints)
                .streamWriteConstraints(streamWriteConstraints)
                .enable(SmileGenerator.Feature.CHECK_SHARED_STRING_VALUES)
                .build();
        // readSourceFiles casts the mapper's deserialization context back to
        // LstDeserializationContext, so the context passed here must stay that type; unknown
        // properties are ignored on read, and AUTO_CLOSE_TARGET is off so writeValue leaves the
        // compressor stream for the caller's try-with-resources to close.
        ObjectMapper mapper = new TreeMapperBuilder(this, new ObjectMapper(factory, null,
                new io.moderne.serialization.internal.LstDeserializationContext(BeanDeserializerFactory.instance)))
                .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
                .configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true)
                .disable(MapperFeature.REQUIRE_TYPE_ID_FOR_SUBTYPES)
                .build()
                .registerModule(new LstModule())
                .registerModule(new io.moderne.serialization.sourcefile.TypeHandlingModule())
                .registerModule(new ParameterNamesModule())
                .registerModule(uuidGenerator)
                .registerModule(new LstMarkersModule())
                .registerModule(new LstStylesModule())
                .registerModule(new JavaTimeModule())
                .registerModule(new LstPathsModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // For collection types an empty string in the input reads as null, and a blank string is
        // accepted as empty.
        mapper.coercionConfigFor(LogicalType.Collection)
                .setCoercion(CoercionInputShape.EmptyString, CoercionAction.AsNull)
                .setAcceptBlankAsEmpty(Boolean.TRUE);

        // With a class loader, Jackson resolves types through it; otherwise the default type
        // factory stays.
        if (classLoader != null) {
            mapper.setTypeFactory(TypeFactory.defaultInstance().withClassLoader(classLoader));
        }
        // Jackson sees fields of any visibility, no getters and only public creators, so the
        // serialized form follows the fields.
        this.mapper = mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker()
                .withCreatorVisibility(JsonAutoDetect.Visibility.PUBLIC_ONLY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY));
    }

    public long getNextUUID() {
        return uuidGenerator.nextUuid();
    }

    /**
     * The compression format is detected from the stream's leading bytes; CompressorStreamFactory
     * needs mark support for that, which the BufferedInputStream provides.
     */
    public List<SourceFile> read(InputStream inputStream) throws IOException, CompressorException {
        Timer.Sample sample = Timer.start();
        // Stays unknown when detection fails, and the error timer is tagged that way.
        String compressorName = "unknown";
        try (CompressorInputStream compress = new CompressorStreamFactory().createCompressorInputStream(new BufferedInputStream(inputStream))) {
            compressorName = compress.getClass().getSimpleName();
            List<SourceFile> sourceFiles = readSourceFiles(compress);
            // The load timer covers decompression and deserialization; postprocessing gets its own
            // timer below.
            sample.stop(MetricsHelper.successTags(Timer.builder("moderne.ast.load")
                    .tag("compressor", compressorName)).register(meterRegistry));

            sample = Timer.start();
            sourceFiles = new io.moderne.serialization.visitors.LstPostprocessor(lstMetadata).postprocess(sourceFiles);
            sample.stop(Timer.builder("moderne.ast.postprocess").register(meterRegistry));

            return sourceFiles;
        } catch (Throwable e) {
            // Any failure, checked or not, is timed with error tags and rethrown unchanged.
            sample.stop(MetricsHelper.errorTags(Timer.builder("moderne.ast.load")
                    .tag("compressor", compressorName), e).register(meterRegistry));
            throw e;
        }
    }

    private List<SourceFile> readSourceFiles(InputStream inputStream) throws IOException {
        JsonParser jp = mapper.getFactory().createParser(inputStream);
        // One context is made for this parser and serves every element of the stream, with reset
        // called after each element.
        io.moderne.serialization.internal.LstDeserializationContext ctxt = (io.moderne.serialization.internal.LstDeserializationContext) ((DefaultDeserializationContext) mapper.getDeserializationContext()).createInstance(
                mapper.getDeserializationConfig(), jp, mapper.getInjectableValues()
        );
        JavaType valueType = mapper.constructType(SourceFile.class);
        // The root deserializer for SourceFile is looked up once and reused for every element.
        JsonDeserializer<Object> rootDeserializer = ctxt.findRootValueDeserializer(valueType);
        JsonToken token;
        token = jp.nextToken();
        // The input must be one JSON array; these asserts check that only when assertions are
        // enabled.
        assert token == JsonToken.START_ARRAY;
        List<SourceFile> sources = new ArrayList<>();
        // Loops while the next token starts an object, so the array's END_ARRAY or any other token
        // ends it.
        for (token = jp.nextToken(); token == JsonToken.START_OBJECT; ) {
            try {
                try {
                    SourceFile tree = (SourceFile) ctxt.readRootValue(jp, valueType, rootDeserializer, null);
                    // Fails the element when an object id referenced inside it was never defined.
                    ctxt.checkUnresolvedObjectId();
                    // A null result is dropped without a placeholder.
                    if (tree != null) {
                        // When metadata holds a marker for this path, it is added to the tree's
                        // markers.
                        Optional<Marker> sourceFileMarker = lstMetadata.markerFor(tree.getSourcePath());
                        if (sourceFileMarker.isPresent()) {
                            tree = tree.withMarkers(tree.getMarkers().add(sourceFileMarker.get()));
                        }
                        sources.add(tree);
                    }
                } finally {
                    // Runs after every element, whether it was read or failed, before the next one
                    // starts.
                    ctxt.reset();
                }
            } catch (Exception e) {
                // Depth 1 is inside the top-level array; reading until the depth drops back leaves
                // the parser on the failed element's closing token, so the finally step reaches
                // the next element.
                while (jp.getParsingContext().getNestingDepth() > 1) {
                    jp.nextToken();
                }
                // in case of an exception, create a Quark containing the exception instead of skipping the file
                Path deserializedPath = (Path) jp.getParsingContext().getCurrentValue();
                // A failed file keeps its metadata marker when its path is known.
                Markers markers = Markers.EMPTY;
                if (deserializedPath != null) {
                    Optional<Marker> sourceFileMarker = lstMetadata.markerFor(deserializedPath);
                    if (sourceFileMarker.isPresent()) {
                        markers = markers.add(sourceFileMarker.get());
                    }
                }
                // Without a known path the Quark gets an unknown- path with a random id, so
                // several failures do not share one path.
                Quark quark = new Quark(Tree.randomId(), deserializedPath != null ? deserializedPath : Paths.get("unknown-" + Tree.randomId()), markers.add(new DeserializationError(Tree.randomId(), "LST deserialization failed: " + e.getMessage(), e)), null, null);

                sources.add(quark);
            } finally {
                // Moves past the element just handled, whether it succeeded or failed.
                token = jp.nextToken();
            }
        }
        assert jp.currentToken() == JsonToken.END_ARRAY;

        return sources;
    }

    public List<File> write(Stream<SourceFile> sourceStream, Path output, CompressionAlgorithm... algos) {
        // Each segment is named with a random UUID and a .lst extension.
        return write(sourceStream, output, () -> UUID.randomUUID() + ".lst", algos);
    }

    /**
     * @param sourceStream  The source stream to write. No more than the configured segment size of source files
     *                      are written to each segment.
     * @param output        A directory containing the LST segments.
     * @param segmentSource A strategy for naming LST segments.
     * @param algos         Compression algorithms to apply, in order.
     * @return An ordered list of the LST segment files that were written.
     */
    public List<File> write(Stream<SourceFile> sourceStream, Path output, Supplier<String> segmentSource, CompressionAlgorithm... algos) {
        // Creates the output directory when it is missing and reports a failure to create it as
        // unchecked.
        if (!Files.exists(output) && !output.toFile().mkdirs()) {
            throw new UncheckedIOException(new IOException("Unable to write LSTs to " + output));
        }

        List<File> segments = new ArrayList<>();
        // SegmentCollector hands over chunks sized by segmentSize; an empty chunk writes no file.
        sourceStream.collect(new SegmentCollector(segmentSize, sourceFiles -> {
            if (sourceFiles.isEmpty()) {
                return;
            }
            // The supplier is called once for each non-empty segment, in the order the segments
            // are written.
            File lstFile = output.resolve(segmentSource.get()).toFile();
            try {
                // Segments written this way pass null variants.
                write(sourceFiles, null, lstFile, algos);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Files are appended in write order, which is the order returned.
            segments.add(lstFile);
        }));
        return segments;
    }

    /**
     * Writes one segment: sourceFiles must not exceed segmentSize, and larger inputs go through
     * the stream overload, which splits them.
     */
    public void write(List<SourceFile> sourceFiles, @Nullable JavaTypeVariants variants, File jarFile, CompressionAlgorithm... algos) throws IOException {
        io.moderne.serialization.visitors.LstPreprocessor reloadableJavaTypeWriter =
                new io.moderne.serialization.visitors.LstPreprocessor(variants, lstMetadata.getFormatVersion());
        if (sourceFiles.size() > segmentSize) {
            throw new IllegalArgumentException("Use write(Stream, Path, ..) instead.");
        }
        // Bytes pass through the compressors in the order given by algos, then the buffer, then
        // the file; resources close in reverse, so the compressors finish their output before the
        // file closes.
        try (OutputStream fos = Files.newOutputStream(jarFile.toPath());
             OutputStream bos = new BufferedOutputStream(fos);
             OutputStream compressor = CompressionAlgorithm.compressor(algos, bos)) {
            // Preprocessing uses the variants and the metadata's format version before anything is
            // serialized.
            List<SourceFile> preprocessed = reloadableJavaTypeWriter.preprocess(sourceFiles);

            // Written as a list of SourceFile, so each element carries its type id for the reader.
            mapper.writerFor(mapper.getTypeFactory().constructCollectionType(List.class, SourceFile.class))
                    .writeValue(compressor, preprocessed);
        }
    }

    public void writeStyles(NamedStyles styles, Path root) {
        // The file is named after the style set, e.g. a set named team is written as team.styles
        // under root.
        File file = root.resolve(styles.getName() + ".styles").toFile();
        try {
            mapper.writeValue(file, styles);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public NamedStyles readStyles(File file) {
        try {
            // Reads the format that writeStyles produces with this mapper; I/O failures are
            // rethrown unchecked.
            return mapper.readValue(file, NamedStyles.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Exposes the configured mapper, which LargeSourceChangeset and EditPageIterator also use to
     * read edit lists.
     */
    public ObjectMapper getMapper() {
        return mapper;
    }

    /**
     * Settings for a serializer; everything has a default, so {@code builder().build()} gives a
     * serializer for the back-reference layout with a seed of zero.
     */
    public static class Builder {
        private MeterRegistry meterRegistry = Metrics.globalRegistry;
        @Nullable
        private ClassLoader classLoader;
        private StreamReadConstraints streamReadConstraints = StreamReadConstraints.defaults();
        private StreamWriteConstraints streamWriteConstraints = StreamWriteConstraints.defaults();
        private boolean omitUuidOnSerialization;
        private LstMetadata lstMetadata = LstMetadata.defaults();
        private long uuidSeed;
        /**
         * Default largest number of source files per LST segment.
         */
        private int segmentSize = 10000;

        public Builder meterRegistry(MeterRegistry meterRegistry) {
            this.meterRegistry = meterRegistry;
            return this;
        }

        public Builder classLoader(@Nullable ClassLoader classLoader) {
            this.classLoader = classLoader;
            return this;
        }

        public Builder streamReadConstraints(StreamReadConstraints streamReadConstraints) {
            this.streamReadConstraints = streamReadConstraints;
            return this;
        }

        public Builder streamWriteConstraints(StreamWriteConstraints streamWriteConstraints) {
            this.streamWriteConstraints = streamWriteConstraints;
            return this;
        }

        public Builder omitUuidOnSerialization(boolean omitUuidOnSerialization) {
            this.omitUuidOnSerialization = omitUuidOnSerialization;
            return this;
        }

        /**
         * A null metadata keeps the default.
         */
        public Builder lstMetadata(@Nullable LstMetadata lstMetadata) {
            if (lstMetadata != null) {
                this.lstMetadata = lstMetadata;
            }
            return this;
        }

        public Builder uuidSeed(long uuidSeed) {
            this.uuidSeed = uuidSeed;
            return this;
        }

        public Builder segmentSize(int segmentSize) {
            this.segmentSize = segmentSize;
            return this;
        }

        /**
         * Every setting has a default, so any subset of the setters may be called, in any order,
         * before building.
         */
        public TreeSerializer build() {
            return new TreeSerializer(meterRegistry, classLoader, streamReadConstraints, streamWriteConstraints,
                    omitUuidOnSerialization, lstMetadata, uuidSeed, segmentSize);
        }
    }
}
