package io.moderne.cli.build.lst;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Parser;
import org.openrewrite.SourceFile;
import org.openrewrite.gradle.GradleParser;
import org.openrewrite.groovy.GroovyParser;
import org.openrewrite.java.JavaParser;
import org.openrewrite.kotlin.KotlinParser;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.quark.QuarkParser;
import org.openrewrite.scala.ScalaParser;

/**
 * Parses source files into LSTs using the appropriate OpenRewrite parser for each file kind,
 * passing along the classpath recorded for the file's source set.
 * <p>
 * Files are grouped by source set and then by file kind within that group (each kind requires
 * a distinct parser builder):
 * <ul>
 *   <li>Java ({@code .java}) — {@code JavaParser.fromJavaVersion()} with {@link SourceSetCatalog.SourceSet#classpath()}</li>
 *   <li>Kotlin ({@code .kt}, {@code .kts}, including {@code .gradle.kts}) — {@code KotlinParser}</li>
 *   <li>Gradle build files ({@code .gradle}) — {@code GradleParser}</li>
 *   <li>Groovy ({@code .groovy}) — {@code GroovyParser}</li>
 *   <li>Scala ({@code .scala}, {@code .sc}) — {@code ScalaParser}</li>
 * </ul>
 * <p>
 * All other files are parsed by {@link OmniParser}, or by {@link QuarkParser} when
 * {@code OmniParser} does not accept them.
 */
public final class SourceSetParser {
    private final Path repoRoot;
    private final SourceSetCatalog catalog;

    public SourceSetParser(Path repoRoot, SourceSetCatalog catalog) {
        this.repoRoot = repoRoot;
        this.catalog = catalog;
    }

    /**
     * Returns the attribute tag for the given relative path via the source set catalog,
     * or {@code "~unattributed"} when the file is not in any recorded source set.
     */
    public String attribute(String relativePath) {
        String a = catalog.attribute(relativePath);
        return a != null ? a : "~unattributed";
    }

    /**
     * Returns the language identifier for the given relative path: the lower-cased name of
     * its {@link ParserKind}.
     */
    public String language(String relativePath) {
        return parserKindOf(relativePath).name().toLowerCase(Locale.ROOT);
    }

    /**
     * Parses all given absolute paths into LSTs. Files are grouped by source set
     * (each group gets its own parser instance). Within each source set group the files
     * are further grouped by {@link ParserKind} so that each parser is created once per
     * group rather than once per file.
     *
     * @param absolutePaths paths to parse (must be under {@code repoRoot})
     * @param ctx           shared execution context
     * @param errorLog      callback invoked with a human-readable message for each failed group
     *                      (parsing continues on failure)
     * @return list of successfully parsed source files
     */
    public List<SourceFile> parseChanged(List<Path> absolutePaths, ExecutionContext ctx, Consumer<String> errorLog) {
        Map<ParseGroupKey, List<Path>> groups = new LinkedHashMap<>();
        for (Path path : absolutePaths) {
            // Backslashes are turned into forward slashes so group keys and extension checks see
            // the same relative path on Windows as on Unix.
            String relativePath = repoRoot.relativize(path).toString().replace('\\', '/');
            String attrTag = attribute(relativePath);
            ParserKind kind = parserKindOf(relativePath);
            // A LinkedHashMap keeps groups in the order their first file appeared, so results come
            // back in that order; files sharing a source-set tag and kind share one parser
            // instance.
            groups.computeIfAbsent(new ParseGroupKey(attrTag, kind), k -> new ArrayList<>()).add(path);
        }
        List<SourceFile> results = new ArrayList<>();
        for (var entry : groups.entrySet()) {
            // A failing group is logged and skipped, so files in other groups still come back; no
            // file of the failed group is returned.
            try {
                results.addAll(parseGroup(entry.getKey(), entry.getValue(), ctx));
            } catch (Exception e) {
                // Only the exception message is reported; the stack trace is dropped.
                errorLog.accept("Failed to re-parse group " + entry.getKey() + ": " + e.getMessage());
            }
        }
        return results;
    }

    /**
     * Parses files for the source set described by {@code info} at {@code files} into LSTs.
     * Files are grouped by parser kind (each kind requires a distinct parser builder), and the
     * classpath from the source set is forwarded to the parsers that take one.
     *
     * <p>Unlike {@link #parseChanged}, parse failures are not caught here; they propagate to the caller.
     */
    public List<SourceFile> parseSourceSet(SourceSetCatalog.SourceSet info, List<Path> files, ExecutionContext ctx) {
        Map<ParserKind, List<Path>> groups = new LinkedHashMap<>();
        for (Path file : files) {
            String relativePath = repoRoot.relativize(file).toString().replace('\\', '/');
            groups.computeIfAbsent(parserKindOf(relativePath), k -> new ArrayList<>()).add(file);
        }
        List<SourceFile> results = new ArrayList<>();
        for (var entry : groups.entrySet()) {
            // The group key is built from info.key() rather than the catalog attribute, so
            // classpathOf looks the source set up again by that key.
            results.addAll(parseGroup(new ParseGroupKey(info.key(), entry.getKey()), entry.getValue(), ctx));
        }
        return results;
    }

    /**
     * Parser selection for a given source file.
     */
    private enum ParserKind {
        JAVA, KOTLIN, GROOVY, GRADLE, SCALA, RESOURCE
    }

    /**
     * Groups files that can be parsed by the same parser instance (same source set + same kind).
     */
    private record ParseGroupKey(String sourceSet, ParserKind kind) {}

    /**
     * Classify a file purely by its relative path. Files with unknown extensions fall back to
     * {@link ParserKind#RESOURCE}. Any file parsed as {@link ParserKind#RESOURCE} goes through
     * {@link OmniParser} first; paths {@code OmniParser} does not {@code accept()} are handed
     * off to {@link QuarkParser} as a last resort.
     */
    private static ParserKind parserKindOf(String relativePath) {
        String lower = relativePath.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".java")) {
            return ParserKind.JAVA;
        }
        if (lower.endsWith(".kt") || lower.endsWith(".kts")) {
            return ParserKind.KOTLIN;
        }
        // The ".gradle.kts" check here is never reached, because the ".kts" test above already
        // sends those files to KOTLIN.
        if (lower.endsWith(".gradle") || lower.endsWith(".gradle.kts")) {
            return ParserKind.GRADLE;
        }
        if (lower.endsWith(".groovy")) {
            return ParserKind.GROOVY;
        }
        // The ".sc" test matches any path ending in ".sc", so it is case-insensitive like the
        // others because of the lower-casing above.
        if (lower.endsWith(".scala") || lower.endsWith(".sc")) {
            return ParserKind.SCALA;
        }
        // Unknown extensions, and files with no extension at all, become RESOURCE.
        return ParserKind.RESOURCE;
    }

    /**
     * Returns the classpath JAR list for the given source set by looking it up in the catalog;
     * returns the empty list if the source set is not present.
     */
    private List<Path> classpathOf(String sourceSet) {
        SourceSetCatalog.SourceSet info = catalog.get(sourceSet);
        // An unattributed file ("~unattributed") or an unknown key gets an empty classpath instead
        // of a failure.
        return info != null ? info.classpath() : List.of();
    }

    private List<SourceFile> parseGroup(
            ParseGroupKey key,
            List<Path> files,
            ExecutionContext ctx) {
        // The classpath is looked up even for kinds that ignore it (GRADLE, RESOURCE); an empty
        // list is harmless there.
        List<Path> cp = classpathOf(key.sourceSet());
        return switch (key.kind()) {
            // Compiler warnings and errors are not logged, so missing or partial classpaths do not
            // flood the output.
            case JAVA -> JavaParser.fromJavaVersion()
                    .classpath(cp)
                    .logCompilationWarningsAndErrors(false)
                    .build()
                    .parse(files, repoRoot, ctx)
                    .toList();
            case KOTLIN -> KotlinParser.builder()
                    .classpath(cp)
                    .build()
                    .parse(files, repoRoot, ctx)
                    .toList();
            case GROOVY -> GroovyParser.builder()
                    .classpath(cp)
                    .build()
                    .parse(files, repoRoot, ctx)
                    .toList();
            // GradleParser is built without the source set classpath.
            case GRADLE -> GradleParser.builder()
                    .build()
                    .parse(files, repoRoot, ctx)
                    .toList();
            case SCALA -> ScalaParser.builder()
                    .classpath(cp)
                    .build()
                    .parse(files, repoRoot, ctx)
                    .toList();
            case RESOURCE -> {
                // OmniParser handles the paths it accepts; the rest are handed to QuarkParser.
                OmniParser omniParser = OmniParser.builder(OmniParser.defaultResourceParsers().toArray(new Parser[0])).build();
                List<Path> omniAccepted = new ArrayList<>();
                List<Path> omniRejected = new ArrayList<>();
                for (Path f : files) {
                    (omniParser.accept(f) ? omniAccepted : omniRejected).add(f);
                }
                List<SourceFile> result = new ArrayList<>();
                // Each parser runs only when its list is non-empty, so an all-accepted or
                // all-rejected group builds or calls just one parser.
                if (!omniAccepted.isEmpty()) {
                    result.addAll(omniParser.parse(omniAccepted, repoRoot, ctx).toList());
                }
                if (!omniRejected.isEmpty()) {
                    result.addAll(QuarkParser.builder().build().parse(omniRejected, repoRoot, ctx).toList());
                }
                yield result;
            }
        };
    }
}
