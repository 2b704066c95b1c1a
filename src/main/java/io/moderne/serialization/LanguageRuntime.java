package io.moderne.serialization;

import lombok.Value;

/**
 * The language and its version that the files of a source set were compiled for, e.g. java 21.
 */
@Value
public class LanguageRuntime {
    String language;
    /**
     * Kept as text, e.g. "21" or "1.8".
     */
    String version;
}
