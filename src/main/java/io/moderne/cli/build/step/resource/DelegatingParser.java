/*
 * Wraps another parser so that it claims only paths matching at least one glob pattern, and passes
 * it inputs rebuilt around fresh file streams. The constructor fixes the pattern list once, which
 * accept consults; parseInputs rewraps every input before delegating, and source path derivation
 * goes straight to the delegate.
 */
package io.moderne.cli.build.step.resource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Parser;
import org.openrewrite.PathUtils;
import org.openrewrite.SourceFile;

/**
 * Claims files matching a newline-separated glob allowlist and parses them
 * with a delegate. Each input is re-read from disk through a buffered stream.
 */
class DelegatingParser implements Parser {

    private final Parser delegate;
    private final String[] patterns;

    DelegatingParser(Parser delegate, String globAllowlist) {
        this.delegate = delegate;
        // Whitespace-only lines are dropped, so "a\n\n  b " yields ["a", "b"]; an empty allowlist
        // gives no patterns, and accept then rejects every path.
        this.patterns = globAllowlist.lines()
                .map(String::trim)
                .filter(line -> !line.isEmpty())
                .toArray(String[]::new);
    }

    @Override
    public boolean accept(Path path) {
        for (String pattern : patterns) {
            if (PathUtils.matchesGlob(path, pattern)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Stream<SourceFile> parseInputs(Iterable<Input> sources, @Nullable Path relativeTo, ExecutionContext ctx) {
        // All inputs are rewrapped before the delegate runs; only each original's path and
        // attributes are reused, never its stream supplier.
        List<Input> buffered = new ArrayList<>();
        for (Input source : sources) {
            Path path = source.getPath();
            buffered.add(new Input(path, source.getFileAttributes(),
                    () -> {
                        try {
                            // Each supplier call opens a new stream from disk, and a missing file
                            // fails only when the delegate reads it.
                            return new BufferedInputStream(Files.newInputStream(path));
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    },
                    true));
        }
        return delegate.parseInputs(buffered, relativeTo, ctx);
    }

    @Override
    public Path sourcePathFromSourceText(Path prefix, String sourceCode) {
        return delegate.sourcePathFromSourceText(prefix, sourceCode);
    }
}
