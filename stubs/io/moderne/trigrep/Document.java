/*
 * Stand-in for the trigrep library: a file to be indexed.
 */
package io.moderne.trigrep;

import org.jspecify.annotations.Nullable;

import java.util.List;

public final class Document {
    private final String name;
    private final byte[] content;
    private final List<String> branches;
    private final @Nullable String subRepositoryPath;
    private final @Nullable String language;
    private final List<Section> symbols;
    private final List<String> symbolKinds;

    /**
     * @param name        repository-relative path with forward slashes
     * @param symbols     where symbols are declared in the content; searched by {@code sym:}
     * @param symbolKinds the kind of each symbol ("class", "method", ...), parallel to
     *                    {@code symbols}; may be empty
     */
    public Document(String name, byte[] content, @Nullable List<String> branches, @Nullable String subRepositoryPath,
                    @Nullable String language, @Nullable List<Section> symbols, @Nullable List<String> symbolKinds) {
        this.name = name;
        this.content = content;
        this.branches = branches == null ? List.of() : branches;
        this.subRepositoryPath = subRepositoryPath;
        this.language = language;
        this.symbols = symbols == null ? List.of() : symbols;
        this.symbolKinds = symbolKinds == null ? List.of() : symbolKinds;
    }

    public String getName() {
        return name;
    }

    public byte[] getContent() {
        return content;
    }

    public List<String> getBranches() {
        return branches;
    }

    public @Nullable String getSubRepositoryPath() {
        return subRepositoryPath;
    }

    public @Nullable String getLanguage() {
        return language;
    }

    public List<Section> getSymbols() {
        return symbols;
    }

    public List<String> getSymbolKinds() {
        return symbolKinds;
    }

    /** A byte range {@code [start, end)} of the content. */
    public record Section(int start, int end) {
    }
}
