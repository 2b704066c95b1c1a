package io.moderne.cli.build.step;

import io.moderne.cli.config.ObjectProperty;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * A configured file location. The stored value may be a path (a leading {@code ~} standing for
 * the user's home) or a reference to an environment variable as {@code $NAME} or {@code ${NAME}};
 * a reference to an unset variable counts as no value.
 */
class PathConfiguration extends ObjectProperty<String, Path> {
    /**
     * Matches a value that is a single reference. Example: both "$MAVEN_SETTINGS" and
     * "${MAVEN_SETTINGS}" capture MAVEN_SETTINGS.
     */
    private static final Pattern ENV_REFERENCE = Pattern.compile("^\\$\\{?([^${}]+)}?$");

    PathConfiguration(String propertyName) {
        super(propertyName, (name, stored) -> toPath(stored), Path::toString);
    }

    static @Nullable Path toPath(String stored) {
        // Surrounding whitespace is dropped before matching, so " $X " still counts as a
        // reference.
        String value = stored.trim();
        Matcher m = ENV_REFERENCE.matcher(value);
        if (m.matches()) {
            value = System.getenv(m.group(1));
            if (value == null) {
                return null;
            }
        }
        // Also applied to a value taken from an environment variable. quoteReplacement keeps
        // backslashes or '$' in the home path from being read as group references.
        if (value.startsWith("~")) {
            value = value.replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home")));
        }
        return Path.of(value);
    }
}
