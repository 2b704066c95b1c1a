package io.moderne.serialization;

import org.apache.commons.compress.compressors.zstandard.ZstdCompressorOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * How an LST segment is compressed. Readers detect the compression from the leading bytes, so
 * the choice is not recorded anywhere else.
 */
public enum CompressionAlgorithm {
    GZIP,
    ZSTD;

    public static final CompressionAlgorithm DEFAULT = GZIP;

    OutputStream wrap(OutputStream out) throws IOException {
        return switch (this) {
            // A 64 KiB buffer replaces the 512-byte default, so large LSTs are deflated in fewer,
            // bigger chunks.
            case GZIP -> new GZIPOutputStream(out, 64 * 1024);
            case ZSTD -> new ZstdCompressorOutputStream(out);
        };
    }

    /**
     * Wraps the stream with each algorithm in order, the first one applied last to the bytes
     * written; with none given the default is used, since readers expect compressed input.
     */
    public static OutputStream compressor(CompressionAlgorithm[] algos, OutputStream out) throws IOException {
        if (algos == null || algos.length == 0) {
            return DEFAULT.wrap(out);
        }
        OutputStream wrapped = out;
        // Iterating backwards makes algos[0] the outermost stream. For example, {ZSTD, GZIP}
        // returns a zstd stream over a gzip stream: written bytes are zstd-compressed, then
        // gzipped.
        for (int i = algos.length - 1; i >= 0; i--) {
            wrapped = algos[i].wrap(wrapped);
        }
        return wrapped;
    }
}
