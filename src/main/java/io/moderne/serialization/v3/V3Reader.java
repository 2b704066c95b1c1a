package io.moderne.serialization.v3;

import io.moderne.serialization.LstWriter;
import io.moderne.serialization.TreeSerializer;
import lombok.Value;
import io.moderne.serialization.v3.marker.V3StyleSerializer;
import org.openrewrite.SourceFile;
import org.openrewrite.java.tree.J;
import org.openrewrite.kotlin.tree.K;
import org.openrewrite.style.NamedStyles;
import org.openrewrite.xml.tree.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Reads the LST store that {@link LstWriter} writes in format 3: the index in meta.bin, the
 * segments it names and the styles written with them (see {@link V3StyleSerializer}).
 * <p>
 * meta.bin holds the magic bytes "MLST", the layout version, the number of entries and then each
 * entry's source path, source set, segment and source file type as modified UTF-8 strings.
 */
public class V3Reader {
    public static final String INDEX = "meta.bin";
    /**
     * Written first in meta.bin; any other leading int makes readIndex reject the file.
     */
    private static final int MAGIC = 0x4d4c5354;
    /**
     * Only this layout is read; any other value fails instead of being read as this one.
     */
    private static final int LAYOUT = 1;

    public IndexResult readIndex(Path dir) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(dir.resolve(INDEX))))) {
            if (in.readInt() != MAGIC) {
                throw new IOException(dir.resolve(INDEX) + " is not an LST index");
            }
            int layout = in.readInt();
            if (layout != LAYOUT) {
                throw new IOException("Unsupported LST index layout " + layout + " in " + dir.resolve(INDEX));
            }
            int count = in.readInt();
            // count comes from the file; a negative value makes the ArrayList constructor throw
            // IllegalArgumentException.
            List<FileIndex.Entry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                // Arguments are evaluated left to right, matching the order in which writeIndex
                // writes the four strings.
                entries.add(new FileIndex.Entry(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
            }
            return new IndexResult(new FileIndex(entries));
        }
    }

    /**
     * Written to a temporary file first and moved into place, so a reader never sees half an index.
     */
    public static void writeIndex(Path dir, FileIndex index) throws IOException {
        Files.createDirectories(dir);
        // Files.newOutputStream truncates, so a temporary file left by an earlier failed write is
        // simply overwritten.
        Path tmp = dir.resolve(INDEX + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
            out.writeInt(MAGIC);
            out.writeInt(LAYOUT);
            out.writeInt(index.getEntries().size());
            for (FileIndex.Entry entry : index.getEntries()) {
                // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes;
                // the move is then never reached and the old index stays as it was.
                out.writeUTF(entry.getSourcePath());
                out.writeUTF(entry.getSourceSet());
                out.writeUTF(entry.getLst());
                out.writeUTF(entry.getSourceFileType());
            }
        }
        Files.move(tmp, dir.resolve(INDEX), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The indexed source files, segment by segment in index order. A file written again later
     * (e.g. by an incremental build) is returned from its latest segment only, and files dropped
     * from the index are not returned.
     */
    public Stream<SourceFile> read(Path dir) throws IOException {
        FileIndex index = readIndex(dir).getFileIndex();
        // LinkedHashMap keeps segments in the order they first appear in the index.
        Map<String, Set<String>> pathsBySegment = new LinkedHashMap<>();
        for (FileIndex.Entry entry : index.getEntries()) {
            // A set per segment, so duplicate entries for one path in one segment count once.
            pathsBySegment.computeIfAbsent(entry.getLst(), k -> new HashSet<>()).add(entry.getSourcePath());
        }
        Map<Class<?>, NamedStyles> stylesByTreeType = new LinkedHashMap<>();
        for (NamedStyles styles : V3StyleSerializer.read(dir)) {
            // Styles arrive in file name order, so when two have the same autodetect name, the
            // later one replaces the earlier.
            switch (styles.getName()) {
                case "org.openrewrite.java.Autodetect" -> stylesByTreeType.put(J.CompilationUnit.class, styles);
                case "org.openrewrite.xml.Autodetect" -> stylesByTreeType.put(Xml.Document.class, styles);
                case "org.openrewrite.kotlin.Autodetect" -> stylesByTreeType.put(K.CompilationUnit.class, styles);
                default -> {
                }
            }
        }
        // Built with no settings from the caller, unlike the serializers given class loader,
        // constraints or seed.
        TreeSerializer serializer = TreeSerializer.builder().build();
        return pathsBySegment.entrySet().stream().flatMap(segment -> {
            // The input is closed when this lambda returns, before flatMap consumes the stream
            // built from the read result.
            try (InputStream is = Files.newInputStream(dir.resolve(segment.getKey()))) {
                return serializer.read(is).stream()
                        .filter(sf -> segment.getValue().contains(sf.getSourcePath().toString().replace('\\', '/')))
                        .map(sf -> withStyles(sf, stylesByTreeType));
            } catch (IOException e) {
                // Checked exceptions cannot leave the lambda; this surfaces when the stream is
                // consumed, not when read returns.
                throw new UncheckedIOException(e);
            }
        });
    }

    /**
     * The detected styles written with the store are attached to the files of the kind they were
     * detected from.
     */
    private static SourceFile withStyles(SourceFile sourceFile, Map<Class<?>, NamedStyles> stylesByTreeType) {
        for (Map.Entry<Class<?>, NamedStyles> styles : stylesByTreeType.entrySet()) {
            // isInstance also matches subclasses, so a file gets every style whose key type it is
            // an instance of.
            if (styles.getKey().isInstance(sourceFile)) {
                sourceFile = sourceFile.withMarkers(sourceFile.getMarkers().add(styles.getValue()));
            }
        }
        return sourceFile;
    }

    @Value
    public static class IndexResult {
        FileIndex fileIndex;
    }
}
