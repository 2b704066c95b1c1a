/*
 * Stand-in for the trigrep library: trigram keys shared by the shard writer and the searcher.
 */
package io.moderne.trigrep.v3.shard;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A trigram is three consecutive bytes of UTF-8 text, with ASCII letters folded to lower
 * case, packed into an int. Folding lets one index serve case-sensitive and
 * case-insensitive searches.
 */
public final class Trigrams {
    private Trigrams() {
    }

    public static int key(byte a, byte b, byte c) {
        return (fold(a) & 0xff) << 16 | (fold(b) & 0xff) << 8 | (fold(c) & 0xff);
    }

    private static byte fold(byte b) {
        return b >= 'A' && b <= 'Z' ? (byte) (b + ('a' - 'A')) : b;
    }

    /** The distinct trigram keys of the content, sorted. */
    public static int[] of(byte[] content) {
        if (content.length < 3) {
            return new int[0];
        }
        int[] keys = new int[content.length - 2];
        for (int i = 0; i + 2 < content.length; i++) {
            keys[i] = key(content[i], content[i + 1], content[i + 2]);
        }
        Arrays.sort(keys);
        int n = 0;
        for (int i = 0; i < keys.length; i++) {
            if (i == 0 || keys[i] != keys[i - 1]) {
                keys[n++] = keys[i];
            }
        }
        return Arrays.copyOf(keys, n);
    }

    /**
     * The trigram keys a text must contain to contain {@code literal}. When matching ignores
     * case, trigrams with non-ASCII bytes are left out, since their case is not folded.
     */
    public static int[] required(String literal, boolean caseSensitive) {
        byte[] bytes = literal.getBytes(StandardCharsets.UTF_8);
        if (bytes.length < 3) {
            return new int[0];
        }
        int[] keys = new int[bytes.length - 2];
        int n = 0;
        for (int i = 0; i + 2 < bytes.length; i++) {
            if (!caseSensitive && (bytes[i] < 0 || bytes[i + 1] < 0 || bytes[i + 2] < 0)) {
                continue;
            }
            keys[n++] = key(bytes[i], bytes[i + 1], bytes[i + 2]);
        }
        return Arrays.copyOf(keys, n);
    }
}
