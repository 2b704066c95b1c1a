package io.moderne.serialization.v3;

import com.github.luben.zstd.Zstd;

import io.moderne.serialization.JavaTypeVariants;
import io.moderne.serialization.LstFormatVersion;
import io.moderne.serialization.v3.a.aE;
import io.moderne.serialization.v3.a.ar;
import io.moderne.serialization.v3.a.au;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import org.jspecify.annotations.Nullable;
import org.openrewrite.SourceFile;
import org.openrewrite.java.tree.JavaType;

/**
 * Incremental, file-based access to a v3 Moderne serialization store.
 * <p>
 * A store is a directory containing:
 * <ul>
 *   <li>{@code meta.bin}     - single-file catalogs: type table + marker table +
 *       file index, plus optional schema, dictionary and ownership sections</li>
 *   <li>{@code objects/}     - per-file body blobs, each zstd-compressed on its own</li>
 * </ul>
 *
 * <h2>Commit rules</h2>
 * <ul>
 *   <li><b>Body objects</b> - write-if-absent. Same {@code objectKey} means same
 *       body; the writer writes to a deterministic path and is a no-op if the
 *       file already exists. Never overwritten.</li>
 *   <li><b>{@code meta.bin}</b> - always rewritten via temp file in the store
 *       directory + {@code Files.move(REPLACE_EXISTING, ATOMIC_MOVE)}. Readers
 *       see either the old file or the new file, never partial.</li>
 * </ul>
 *
 * <h2>Lifecycle</h2>
 * <p>
 * Readers open a store with {@link #open} and iterate source files via
 * {@link #readAll}, {@link #streamAll}, or {@link #iterate}. After an update the
 * sections are re-read from disk on the next read.
 * <p>
 * Writers open with {@link #open} (or {@link #create}), call
 * {@link #update(Map, List, Set)} one or more times to add / replace / delete
 * source files, and then {@link #flush} to write a new {@code meta.bin}. Multiple
 * {@code update} calls coalesce into one flush.
 * <p>
 * Each flush deletes body objects that are no longer referenced by the file index.
 */
public final class V3Store implements AutoCloseable {

    private final Path storeDir;

    /**
     * Type table writer. Seeded from the on-disk type table at open and extended
     * by each {@code update()} call. Unused during reads.
     */
    private final e typeTableWriter;
    /** Marker table writer, seeded at open from the schemas and the on-disk marker table. */
    private final b markerTableWriter;

    /**
     * Dict builder, seeded at open from the on-disk dict (if any) and written
     * as its own {@code meta.bin} section on flush.
     */
    private final R dictBuilder;

    /**
     * Schema catalog. Seeded at open from {@code meta.bin}'s schema section and
     * handed to each update's object writer.
     */
    private final X schemas;

    /**
     * Current file index. LinkedHashMap so writes preserve the prior ordering.
     * Key is {@link SourceFile#getSourcePath} converted to a String.
     */
    private final LinkedHashMap<String, FileIndex.Entry> files;

    /** Inline dict bytes (may be null), as read at open. */
    private final byte @Nullable [] zstdDict;

    /** Ownership section state, as last read or written. */
    private @Nullable u ownership;
    private final boolean schemaBased;

    /**
     * Object keys of the body files known to this store. Used by flush() to
     * delete body files that no longer have a referent.
     * Seeded from on-disk state at open and extended by update().
     */
    private final Set<String> storedObjectKeys = new HashSet<>();

    /**
     * Pending ownership overrides: sourcePath -> owner. Applied on flush() and
     * cleared.
     */
    private final Map<String, String> pendingOwnership = new HashMap<>();

    /**
     * True if {@link #files} has diverged from what {@code meta.bin} currently
     * contains. Set by {@code update()}, cleared by {@code flush()}. Used by
     * {@code flush()} to no-op and by {@code close()} to decide whether to auto-flush.
     */
    private boolean dirty;

    /**
     * Durable per-file ownership: sourcePath -> owner. Loaded from disk at
     * open and updated by flush(). Entries for paths no longer present in
     * {@link #files} are dropped on flush.
     */
    private final Map<String, String> ownershipByPath;

    /**
     * Sibling type registry shared across all {@code update()} calls, seeded
     * with the persisted types.
     */
    private final JavaTypeVariants javaTypeVariants = new JavaTypeVariants();

    /**
     * True after the first {@code update()} has registered every type from the
     * persisted type table into the typeTableWriter / variants. Gates the
     * one-time seeding so repeated updates don't re-register.
     */
    private boolean typesRegistered;

    /**
     * Snapshot of the store's sections read from disk. Populated at open and by
     * {@link #readSections} after each update or flush, and reused across reader
     * calls within the same state. Every update and flush clears it so the next
     * reader call re-reads from disk.
     */
    private @Nullable ad sections;

    private final V3Reader reader = new V3Reader();

    private boolean closed;

    private V3Store(Path storeDir,
                     e typeTableWriter,
                     b markerTableWriter,
                     R dictBuilder,
                     X schemas,
                     LinkedHashMap<String, FileIndex.Entry> files,
                     byte @Nullable [] zstdDict,
                     @Nullable u ownership,
                     boolean schemaBased,
                     Map<String, String> ownershipByPath,
                     ad initialSections) {
        this.storeDir = storeDir;
        this.typeTableWriter = typeTableWriter;
        this.markerTableWriter = markerTableWriter;
        this.dictBuilder = dictBuilder;
        this.schemas = schemas;
        this.files = files;
        this.zstdDict = zstdDict;
        this.ownership = ownership;
        this.schemaBased = schemaBased;
        this.ownershipByPath = ownershipByPath;
        this.sections = initialSections;
        // The constructor seeds storedObjectKeys from the on-disk index, so a flush can delete
        // bodies that were already present before this instance opened the store.
        for (FileIndex.Entry e : initialSections.c.getEntries()) {
            storedObjectKeys.add(e.getObjectKey());
        }
    }

    // =========================================================================
    // Factory methods
    // =========================================================================

    /**
     * Open a store for reading and writing. Loads {@code meta.bin} and
     * pre-hydrates the persistent type / marker tables and dict from its
     * sections so subsequent {@link #update} calls extend them incrementally.
     */
    public static V3Store open(Path storeDir) throws IOException {
        ad sections = V3Reader.readSections(storeDir);
        X schemas = X.a(sections.e.b());

        // Seed the marker table with the schemas.
        e typeTableWriter = new e();
        b markerTableWriter = new b();
        markerTableWriter.a(schemas);

        // Seed the dict builder
        R dictBuilder = new R(64);
        if (sections.h != null) {
            dictBuilder.a(sections.h);
        }
        typeTableWriter.a(dictBuilder);
        typeTableWriter.a(sections.a);
        if (sections.b != null) {
            markerTableWriter.a(sections.b);
        }

        LinkedHashMap<String, FileIndex.Entry> files = new LinkedHashMap<>();
        for (FileIndex.Entry e : sections.c.getEntries()) {
            files.put(e.getSourcePath(), e);
        }
        // Seed the durable per-file ownership map from the on-disk section.
        Map<String, String> ownershipByPath = new HashMap<>();
        if (sections.i != null) {
            List<FileIndex.Entry> fEntries = sections.c.getEntries();
            for (int i = 0; i < fEntries.size(); i++) {
                String owner = sections.i.a(i);
                if (owner != null) {
                    ownershipByPath.put(fEntries.get(i).getSourcePath(), owner);
                }
            }
        }
        return new V3Store(storeDir, typeTableWriter, markerTableWriter,
                dictBuilder, schemas, files, sections.d, sections.i,
                sections.f, ownershipByPath, sections);
    }

    /**
     * Create an empty store at {@code storeDir}. Creates the directory if
     * needed. Fails if {@code meta.bin} already exists (to avoid silently
     * destroying an existing store).
     */
    public static V3Store create(Path storeDir) throws IOException {
        Path meta = storeDir.resolve("meta.bin");
        if (Files.exists(meta)) {
            throw new FileAlreadyExistsException(meta.toString());
        }
        Files.createDirectories(storeDir);

        // Write an initial empty store (no files, no types).
        af writer = new af();
        writer.a(Stream.empty(), storeDir);

        return V3Store.open(storeDir);
    }

    // =========================================================================
    // Reads - delegators to V3Reader
    // =========================================================================

    private ad readSections() {
        if (closed) throw new IllegalStateException("V3Store is closed");
        if (sections == null) {
            // Flush pending writes so readers see them.
            try {
                // Reads trigger a flush when updates are pending, so any read call can write
                // meta.bin and delete body files.
                if (dirty) {
                    flush();
                }
                sections = V3Reader.readSections(storeDir);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return sections;
    }

    /** Read every file into a list. */
    public final List<SourceFile> readAll() {
        return reader.readAll(storeDir, readSections());
    }

    /** Stream every file. */
    public final Stream<SourceFile> streamAll() {
        return reader.streamAll(storeDir, readSections());
    }

    /** Iterate {@link SourceFile} entries. */
    public final Iterable<SourceFile> iterate() {
        return reader.iterate(storeDir, readSections());
    }

    /** Read one file by sourcePath, or null if not present. */
    public final @Nullable SourceFile readOne(String sourcePath) {
        return reader.readOne(storeDir, sourcePath, readSections());
    }

    /** @return set of sourcePaths currently indexed by this store (a copy). */
    public final Set<String> sourcePaths() {
        if (closed) throw new IllegalStateException("V3Store is closed");
        // A copy is returned so callers can't change the index, and it reflects staged updates
        // even before they are flushed.
        return new LinkedHashSet<>(files.keySet());
    }

    // =========================================================================
    // Writes
    // =========================================================================

    /**
     * Stage a batch of changes: replace existing files with matching sourcePaths,
     * append new files, and/or delete files by sourcePath. Changes are applied to
     * the in-memory file index; call {@link #flush} to persist.
     * <p>
     * Replacements, additions, and deletions can be combined in a single call.
     * Multiple calls to {@code update} coalesce into a single flush.
     * <p>
     * Body blobs are written-if-absent to {@code objects/}; file-index entries
     * swap in memory.
     */
    public final void update(Map<String, SourceFile> replacements,
                             List<SourceFile> additions,
                             Set<String> deletions) {
        update(replacements, additions, deletions, null, null);
    }

    /**
     * Like {@link #update(Map, List, Set)} but with an optional object key
     * provider and ownership to record on the next {@link #flush}.
     *
     * @param objectKeyProvider provider of the object key for each staged file;
     *                          when null the key is derived from the body bytes.
     * @param newOwnership      sourcePath -> owner entries recorded on the next
     *                          flush; may be null or empty.
     */
    @SneakyThrows
    public final void update(Map<String, SourceFile> replacements,
                             List<SourceFile> additions,
                             Set<String> deletions,
                             @Nullable ah objectKeyProvider,
                             @Nullable Map<String, String> newOwnership) {
        if (closed) throw new IllegalStateException("V3Store is closed");
        // A call with no changes and no ownership returns without clearing sections or setting
        // dirty, so it neither forces a re-read nor makes close() flush.
        if ((newOwnership == null || newOwnership.isEmpty())
                && replacements.isEmpty() && additions.isEmpty() && deletions.isEmpty()) {
            return;
        }

        // Seeding is deferred to the first update and keyed on sections being non-null; once an
        // update has cleared sections, a later update will not seed, which is why typesRegistered
        // is set only after the loop has run.
        if (!typesRegistered && sections != null) {
            q types = sections.a;
            int typeCount = types.a();
            for (int i = 0; i < typeCount; i++) {
                JavaType type = types.a(i);
                // Null slots in the persisted table are skipped, but the index still advances, so
                // later types keep their positions.
                if (type == null) {
                    continue;
                }
                // Each persisted type is registered under its original table index i, so ids
                // already recorded in existing file-index entries keep pointing at the same type.
                typeTableWriter.a(type, i);
                javaTypeVariants.variantsOf(type).add(type);
            }
            typesRegistered = true;
        }

        Path objectsDir = storeDir.resolve("objects");
        // Apply deletions to the file index (in memory).
        for (String removed : deletions) {
            files.remove(removed);
        }

        // Staging buffer, reused for every file.
        d objectBuf = new d();
        au objectWriter =
                new au(objectBuf, typeTableWriter, markerTableWriter);
        objectWriter.a(dictBuilder);
        objectWriter.a(schemas);

        // Replacements keep their map key; additions are keyed by their sourcePath.
        List<Map.Entry<String, SourceFile>> stageEntries = new ArrayList<>();
        for (Map.Entry<String, SourceFile> entry : replacements.entrySet()) {
            stageEntries.add(entry);
        }
        for (SourceFile s : additions) {
            stageEntries.add(new AbstractMap.SimpleEntry<>(s.getSourcePath().toString(), s));
        }
        io.moderne.serialization.b.i stripper =
                new io.moderne.serialization.b.i(javaTypeVariants, LstFormatVersion.V3);
        UnaryOperator<SourceFile> sanitize = stripper.a();
        for (var e : stageEntries) {
            String key = e.getKey();
            SourceFile source = sanitize.apply(e.getValue());
            // Reset the buffer and per-file tables before writing each file.
            objectBuf.b();
            typeTableWriter.d();
            objectWriter.a();
            objectWriter.a(source);

            int kind = aE.a(source.getClass());
            int[] typesInUse = typeTableWriter.e();
            int[] usedMethods = typeTableWriter.f();
            int[] declaredMethods = af.b;
            int[] variables = typeTableWriter.g();
            int rawLen = objectBuf.a();
            // With a provider the key comes from the provider for each staged file; otherwise it
            // is derived from the uncompressed body bytes, so identical bodies share one object
            // file.
            String key1 = objectKeyProvider != null ? objectKeyProvider.a()
                    : af.a(objectBuf.c(), 0, objectBuf.a());

            // Per-file zstd, no dict: each body is a self-contained zstd frame.
            Path bodyPath = objectsDir.resolve(key1 + ".body");
            int compressedLen;
            // Write-if-absent: an existing body under the same key is taken as the same body, and
            // only its size is read back for the index entry.
            if (Files.exists(bodyPath)) {
                compressedLen = (int) Files.size(bodyPath);
            } else {
                // Compression level 3 with no dictionary, so each body can be decompressed on its
                // own without the store's dict.
                byte[] compressed = Zstd.compress(objectBuf.d(), 3);
                compressedLen = compressed.length;
                Files.createDirectories(bodyPath.getParent());
                Files.write(bodyPath, compressed);
            }

            FileIndex.Entry entry = new FileIndex.Entry(key,
                    key1, compressedLen, rawLen, kind,
                    typesInUse, usedMethods,
                    declaredMethods, variables);
            // put on the LinkedHashMap keeps a replaced path in its old position and appends new
            // paths at the end, which fixes the order of the index written on flush.
            files.put(key, entry);
            // The key is recorded even when it replaces another entry's key, so flush can later
            // delete the body that lost its last reference.
            storedObjectKeys.add(key1);
        }

        // Ownership updates are keyed on sourcePath and applied by flush().
        if (newOwnership != null && !newOwnership.isEmpty()) {
            pendingOwnership.putAll(newOwnership);
        }
        // Drop stale sections cache - files map has changed.
        sections = null;
        dirty = true;
    }

    /**
     * Persist any uncommitted {@link #update} calls to {@code meta.bin} - rebuilds
     * and atomically replaces the single metadata file. Body blobs written by
     * {@code update} are already durable at this point. Also deletes any
     * {@code objects/*.body} files that are no longer referenced by the index.
     * <p>
     * No-op (returns immediately, does not touch the filesystem) if there have
     * been no {@code update} calls since the previous flush.
     */
    public final void flush() throws IOException {
        if (closed) throw new IllegalStateException("V3Store is closed");
        // Nothing is written when no update happened since the last flush, so meta.bin and
        // objects/ stay untouched.
        if (!dirty) return;
        Path objectsDir = storeDir.resolve("objects");

        // Serialize the marker table, the type table and the file index.
        d tableAndMarkerBufUnc = new d();
        markerTableWriter.a(tableAndMarkerBufUnc,
                new ar(typeTableWriter, markerTableWriter));
        int tableAndMarkerLen = tableAndMarkerBufUnc.a();
        d typeTableBufUnc = new d();
        typeTableWriter.a(typeTableBufUnc);
        int typeTableLen = typeTableBufUnc.a();
        d fileIndexBufUnc = new d();
        d fib = fileIndexBufUnc;
        fib.e(files.size());
        for (FileIndex.Entry e : files.values()) {
            fib.a(e.getSourcePath());
            fib.a(e.getObjectKey());
            fib.d(e.getBodyCompressedSize());
            fib.d(e.getBodyUncompressedSize());
            fib.d(e.getRootTag());
            af.a(fib, e.getTypesInUse());
            af.a(fib, e.getUsedMethods());
            af.a(fib, e.getDeclaredMethods());
            af.a(fib, e.getVariables());
        }
        int fileIndexLen = fib.a();
        // The type and marker tables are compressed back to back into one buffer.
        d typeTableBufCmp = new d();
        // Both tables are appended into typeTableBufCmp, so the marker table's compressed bytes
        // start at offset typeTableBodyLen; the write order into meta.bin below relies on this.
        int typeTableBodyLen = af.a(typeTableBufUnc.c(), 0, typeTableLen, typeTableBufCmp);
        int tableAndMarkerBodyLen = af.a(tableAndMarkerBufUnc.c(), 0, tableAndMarkerLen, typeTableBufCmp);
        d fileIndexBufCmp = new d();
        int fileIndexBodyLen = af.a(fileIndexBufUnc.c(), 0, fileIndexLen, fileIndexBufCmp);
        int schemaCompressedSize = 0;
        int schemaUncompressedSize = 0;
        d schemaDictBuf = new d();
        T.a(schemas.b(), schemaDictBuf);
        int schemaDictSize = schemaDictBuf.a();
        d schemaCompBuf = new d();
        // The schema section is built every time but only compressed and written when the store is
        // schema based; its sizes stay 0 otherwise.
        if (schemaBased) {
            schemaUncompressedSize = schemaDictSize;
            schemaCompressedSize = af.a(schemaDictBuf.c(), 0, schemaDictSize, schemaCompBuf);
        }
        // Dictionary section, written only when the dict builder holds entries.
        d dictBuf = new d();
        dictBuilder.a(dictBuf);
        int dictUncompressedSize = dictBuf.a();
        int dictCompressedSize = 0;
        d dictCompBuf = new d();
        // Dict bytes are serialized regardless, but the section and its flag are emitted only when
        // the builder holds at least one entry.
        boolean hasDict = dictBuilder.a() > 0;
        if (hasDict) {
            dictCompressedSize = af.a(dictBuf.c(), 0, dictUncompressedSize, dictCompBuf);
        }
        // Rebuild the ownership section to reflect the post-flush file index. Entries
        // for paths that were deleted are dropped; entries for newly-added paths get
        // the owner from pendingOwnership or are unowned.
        u nextOwnership = null;
        // When no path has ever had an owner, no ownership section is written and its flag stays
        // clear.
        if (!ownershipByPath.isEmpty() || !pendingOwnership.isEmpty()) {
            Map<String, Integer> ownerToIdx = new LinkedHashMap<>();
            List<String> owners = new ArrayList<>();
            int[] fileToOwner = new int[files.size()];
            int i = 0;
            for (String sourcePath : files.keySet()) {
                // Pending override wins over the durable map.
                String owner = pendingOwnership.get(sourcePath);
                if (owner == null) {
                    owner = ownershipByPath.get(sourcePath);
                }
                if (owner != null) {
                    // Owner strings are interned into a table in first-seen order; for example
                    // owners A, B, A yield table [A, B] and indexes 0, 1, 0.
                    Integer idx = ownerToIdx.get(owner);
                    if (idx == null) {
                        idx = owners.size();
                        ownerToIdx.put(owner, idx);
                        owners.add(owner);
                    }
                    fileToOwner[i] = idx;
                } else {
                    // -1 marks a file with no owner.
                    fileToOwner[i] = -1;
                }
                i++;
            }
            nextOwnership = new u(owners, fileToOwner);
        }
        u finalOwnership = nextOwnership;
        int ownershipUncompLen = 0;
        int ownershipCompLen = 0;
        d ownCompBuf = new d();
        d ownUncBuf = new d();
        boolean hasOwn = finalOwnership != null;
        if (hasOwn) {
            finalOwnership.a(ownUncBuf);
            ownershipUncompLen = ownUncBuf.a();
            ownershipCompLen = af.a(ownUncBuf.c(), 0, ownershipUncompLen, ownCompBuf);
        }
        // Assemble meta.bin
        d metaOut = new d(41);

        // ---- Header (41 B) ----
        metaOut.a(af.a);
        // Flag bits: 3 is the base value, 7 adds the schema bit (4), 8 marks a dict section and
        // 0x10 an ownership section; readers decide which trailing sections exist from these bits.
        byte flags = 3;
        if (schemaBased) flags = 7;
        if (hasDict) flags |= 8;
        if (hasOwn) flags |= 0x10;
        metaOut.c(flags);
        metaOut.d(files.size());
        metaOut.d(typeTableBodyLen);
        metaOut.d(typeTableLen);
        metaOut.d(tableAndMarkerBodyLen);
        metaOut.d(tableAndMarkerLen);
        metaOut.d(fileIndexBodyLen);
        metaOut.d(fileIndexLen);
        // The last two header words are written as zero.
        metaOut.d(0);
        metaOut.d(0);

        // Atomic write: write to temp in the same directory, then move over meta.bin.
        // ATOMIC_MOVE guarantees readers see either the old or new file, never a mix.
        Path metaPath = storeDir.resolve("meta.bin");
        // The temp file is in the store directory so the move stays on one filesystem, which
        // ATOMIC_MOVE needs.
        Path tmpPath = storeDir.resolve("meta.bin.tmp");
        try (BufferedOutputStream bout = new BufferedOutputStream(Files.newOutputStream(tmpPath))) {
            bout.write(metaOut.c(), 0, metaOut.a());
            byte[] compactBytes = typeTableBufCmp.c();
            bout.write(compactBytes, 0, typeTableBodyLen);
            // Section order in the file must match the header and flags: header, type table,
            // marker table, file index, then the optional schema, dict and ownership sections in
            // that order.
            bout.write(compactBytes, typeTableBodyLen, tableAndMarkerBodyLen);
            bout.write(fileIndexBufCmp.c(), 0, fileIndexBodyLen);
            if (schemaBased) {
                af.a(bout, schemaCompBuf, schemaCompressedSize, schemaUncompressedSize);
            }
            if (hasDict) {
                af.a(bout, dictCompBuf, dictCompressedSize, dictUncompressedSize);
            }
            if (hasOwn) {
                af.a(bout, ownCompBuf, ownershipCompLen, ownershipUncompLen);
            }
        }
        // The move happens only after the stream is closed by try-with-resources, so the complete
        // content is in the file before it replaces meta.bin.
        Files.move(tmpPath, metaPath,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);

        // Hand the serialized type table back to the type table writer.
        typeTableWriter.a(typeTableBufUnc.c(),
                typeTableWriter.a(), typeTableWriter.b());

        // GC: delete any body objects no longer referenced by the file index.
        Set<String> activeSet = new HashSet<>();
        for (FileIndex.Entry e : files.values()) activeSet.add(e.getObjectKey());
        Path objectsPath = objectsDir;
        for (String stored : storedObjectKeys) {
            if (!activeSet.contains(stored)) {
                // deleteIfExists tolerates a body that was already removed, so a repeated flush
                // does not fail.
                Files.deleteIfExists(objectsPath.resolve(stored + ".body"));
            }
        }
        storedObjectKeys.clear();
        // From here on only keys referenced by the new index are tracked as stored.
        storedObjectKeys.addAll(activeSet);

        // Refresh the in-memory ownership pointer from the rebuilt section.
        ownership = finalOwnership;
        // Commit pending ownership overrides for paths still present to the durable map.
        for (Map.Entry<String, String> e : pendingOwnership.entrySet()) {
            // Pending owners for paths that were removed before this flush are discarded rather
            // than made durable.
            if (files.containsKey(e.getKey())) {
                ownershipByPath.put(e.getKey(), e.getValue());
            }
        }
        // Any paths that were in ownershipByPath but are no longer in files are
        // cleaned up here so a later re-add of the same sourcePath doesn't
        // inherit the old file's owner.
        ownershipByPath.keySet().retainAll(files.keySet());
        pendingOwnership.clear();
        // The cache is cleared so the next read loads the meta.bin that was just written.
        sections = null;
        dirty = false;
    }

    @Override
    public final void close() throws IOException {
        if (closed) return;
        // closed is set in finally, so the store is closed even if the automatic flush throws, and
        // a second close() is a no-op.
        try {
            if (dirty) {
                flush();
            }
        } finally {
            closed = true;
        }
    }

}
