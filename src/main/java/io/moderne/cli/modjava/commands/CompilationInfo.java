/*
 * Read model for one compilation_info.json produced by the Bazel aspect build. Jackson reads the
 * file, mapping snake_case keys and ignoring keys it does not know. The rule kind decides whether
 * the unit counts as Java or Kotlin. The source getters drop paths under external/, and getOption
 * looks up the value that follows a compiler flag.
 */
package io.moderne.cli.modjava.commands;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.openrewrite.internal.lang.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonNaming(PropertyNamingStrategies.SnakeCaseStrategy.class)
class CompilationInfo {
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * A file that cannot be read or parsed is rethrown as an UncheckedIOException.
     */
    public static CompilationInfo read(Path path) {
        try {
            return objectMapper.readValue(path.toFile(), CompilationInfo.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The Bazel rule kind
     */
    String ruleKind;

    private List<Path> sources;

    private List<Path> generatedSources;

    /**
     * The classpath
     */
    List<Path> classpath;

    private List<String> options;

    String projectName;

    /**
     * Rule kinds starting with java_, such as java_library, count as Java. A null rule kind throws
     * NullPointerException.
     */
    final boolean isJava() {
        return ruleKind.startsWith("java_");
    }

    /**
     * Rule kinds starting with kt_jvm_, such as kt_jvm_library, count as Kotlin.
     */
    final boolean isKotlin() {
        return ruleKind.startsWith("kt_jvm_");
    }

    public final List<Path> getSources() {
        // A null list gives an empty list. For example, [src/A.java, external/x/B.java] yields
        // [src/A.java].
        return sources == null ? Collections.emptyList() : sources.stream()
                // skip external sources
                .filter(s -> !s.toString().startsWith("external/"))
                .collect(Collectors.toList());
    }

    public final List<Path> getGeneratedSources() {
        // Same rule as getSources: null gives an empty list, and paths under external/ are
        // dropped.
        return generatedSources == null ? Collections.emptyList() : generatedSources.stream()
                // skip external sources
                .filter(s -> !s.toString().startsWith("external/"))
                .collect(Collectors.toList());
    }

    @Nullable
    public final String getOption(String optionName) {
        if (options == null) {
            return null;
        }
        // Returns the element right after the first matching flag that has a successor. For
        // [-source, 11, -target, 17], getOption("-target") gives 17, while an absent flag or one
        // in last place gives null.
        Iterator<String> iter = options.iterator();
        while (iter.hasNext()) {
            String option = iter.next();
            if (option.equals(optionName) && iter.hasNext()) {
                return iter.next();
            }
        }
        return null;
    }
}
