package io.moderne.serialization.v3;

import lombok.Value;

import java.util.List;

/**
 * Every source file of an LST store: its path, the source set it belongs to and the segment it is
 * written in. Kept in the store's meta.bin, in the order the files were written.
 */
@Value
public class FileIndex {
    /**
     * Several entries may name the same segment; V3Reader reads each segment once, in the order it
     * first appears here.
     */
    List<Entry> entries;

    /**
     * @param sourcePath     the file's source path with '/' separators
     * @param sourceSet      the source set's path within the store, e.g. "app/main"
     * @param lst            the segment holding the file, relative to the store, e.g. "sources/app/main/0.lst"
     * @param sourceFileType e.g. "J.CompilationUnit"
     */
    @Value
    public static class Entry {
        String sourcePath;
        String sourceSet;
        String lst;
        String sourceFileType;
    }
}
