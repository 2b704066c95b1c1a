/*
 * Stand-in for rewrite-scala's org.openrewrite.scala.ScalaParser (not served on Maven Central): parses
 * nothing, since the Scala compiler front end of rewrite-scala is not part of this build; .scala and
 * .sc files become parse errors that say so.
 */
package org.openrewrite.scala;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Parser;
import org.openrewrite.SourceFile;
import org.openrewrite.tree.ParseError;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class ScalaParser implements Parser {
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every input becomes a {@link ParseError} (which keeps the file's text) carrying the reason,
     * reported to the context's error handler like any parser failure.
     */
    @Override
    public Stream<SourceFile> parseInputs(Iterable<Input> sources, @Nullable Path relativeTo, ExecutionContext ctx) {
        return StreamSupport.stream(sources.spliterator(), false).map(input -> {
            UnsupportedOperationException unavailable = new UnsupportedOperationException(
                    "Scala parser unavailable: rewrite-scala is not part of this build, cannot parse " + input.getPath());
            ctx.getOnError().accept(unavailable);
            return ParseError.build(this, input, relativeTo, ctx, unavailable);
        });
    }

    @Override
    public boolean accept(Path path) {
        String name = path.getFileName() == null ? "" : path.getFileName().toString();
        return name.endsWith(".scala") || name.endsWith(".sc");
    }

    @Override
    public Path sourcePathFromSourceText(Path prefix, String sourceCode) {
        return prefix.resolve("Source.scala");
    }

    public static class Builder extends Parser.Builder {
        private final List<Path> classpath = new ArrayList<>();

        /**
         * The compile classpath the Scala sources would be type-attributed against.
         */
        public Builder classpath(Collection<Path> classpath) {
            this.classpath.addAll(classpath);
            return this;
        }

        public Builder() {
            super(SourceFile.class);
        }

        @Override
        public ScalaParser build() {
            // The classpath collected above is not passed on, unlike rewrite-scala, which
            // type-attributes sources against it; nothing is parsed here anyway.
            return new ScalaParser();
        }

        @Override
        public String getDslName() {
            return "scala";
        }
    }
}
