package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves the fully-qualified name of the class declared in a Java source file.
 */
public final class JavaClassNameResolver {

    private static final Pattern PACKAGE_PATTERN = Pattern.compile(
            "^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);
    /**
     * The first line that starts with a class declaration (after any annotations and modifiers)
     * wins, even a nested declaration; interfaces, enums and records are not matched.
     */
    private static final Pattern CLASS_PATTERN = Pattern.compile(
            "^[ \\t]*(?:@[\\w.]+(?:\\([^)]*\\))?\\s+)*"
                    + "(?:(?:public|protected|private|abstract|final|static|strictfp|sealed|non-sealed)\\s+)*"
                    + "class\\s+(\\w+)", Pattern.MULTILINE);

    /**
     * Computes the fully-qualified class name from a .java source file.
     */
    public static String qualifiedClassName(Path javaFile) {
        try {
            String content = Files.readString(javaFile);

            Matcher packageMatcher = PACKAGE_PATTERN.matcher(content);
            // The package line must start a line, because of MULTILINE. Without one, the bare
            // class name is returned.
            String packageName = packageMatcher.find() ? packageMatcher.group(1) : null;

            Matcher classMatcher = CLASS_PATTERN.matcher(content);
            String className = classMatcher.find() ? classMatcher.group(1) : null;

            if (className == null) {
                throw CommandException.builder("Could not find class declaration in " + javaFile)
                        .showStack(false)
                        .build();
            }

            return packageName != null
                    ? packageName + "." + className
                    : className;
        } catch (IOException e) {
            // A read failure comes out as a CommandException whose message gives the path; the
            // IOException is not attached to it.
            throw CommandException.builder("Failed to read Java file: " + javaFile)
                    .showStack(false)
                    .build();
        }
    }
}
