package io.moderne.cli.build;

import io.moderne.cli.ExecShell;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Environment variables configured with {@code mod config build environment edit KEY=VALUE ...},
 * applied to the environment of every build tool process. A value may refer to variables of the
 * environment {@code mod} itself runs in as {@code ${NAME}}; an unset one is replaced by nothing.
 */
public final class BuildEnvironmentVariables {
    public static final Property<List<String>> CONFIGURED = new ObjectProperty<>("build.environment");

    /**
     * NAME is one or more characters other than '}', so "${}" does not match and stays as written.
     */
    private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)}");

    private BuildEnvironmentVariables() {
    }

    /**
     * @param environment the environment that {@code ${NAME}} references are looked up in.
     * @param repository  the repository whose configuration applies.
     * @param builder     the build tool command to add the variables to.
     */
    public static void applyEnvironment(Map<String, String> environment, RepositoryDirectory repository, ExecShell.Builder builder) {
        builder.env(resolve(environment, CONFIGURED.get(repository)));
    }

    /**
     * Turns {@code KEY=VALUE} entries into a map, expanding references in the values. Entries
     * without {@code =} are skipped; a later entry for the same key wins.
     */
    static Map<String, String> resolve(Map<String, String> environment, @org.jspecify.annotations.Nullable List<String> keyValuePairs) {
        Map<String, String> variables = new LinkedHashMap<>();
        if (keyValuePairs == null) {
            return variables;
        }
        for (String pair : keyValuePairs) {
            int eq = pair.indexOf('=');
            // An entry starting with '=' is skipped as well, since it would give an empty key.
            if (eq <= 0) {
                continue;
            }
            // The key is trimmed but the value is not. For example, " A = x" gives key "A" and
            // value " x".
            String key = pair.substring(0, eq).trim();
            Matcher m = REFERENCE.matcher(pair.substring(eq + 1));
            StringBuilder value = new StringBuilder();
            while (m.find()) {
                // quoteReplacement keeps a $ or backslash in a looked-up value literal. For
                // example, with HOME=/h, "${HOME}/bin" becomes "/h/bin".
                m.appendReplacement(value, Matcher.quoteReplacement(environment.getOrDefault(m.group(1), "")));
            }
            m.appendTail(value);
            variables.put(key, value.toString());
        }
        return variables;
    }
}
