package io.moderne.cli;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * The name the user runs the CLI by, used in help text and in suggested commands ("Run mod config ...").
 * The launcher script passes its own path as the {@code mod.script.path} system property; the script's
 * file name (without a {@code .cmd}, {@code .bat}, {@code .sh} or {@code .ps1} extension) is the
 * command name. Without the property the name is {@code mod}.
 */
public final class CommandName {
    private static final String DEFAULT = "mod";

    private CommandName() {
    }

    public static String get() {
        return fromScriptPath(System.getProperty("mod.script.path"));
    }

    static String fromScriptPath(@Nullable String scriptPath) {
        if (scriptPath == null || scriptPath.isBlank()) {
            return DEFAULT;
        }
        Path fileName = Path.of(scriptPath).getFileName();
        // A root path such as "/" has no file name.
        if (fileName == null) {
            return DEFAULT;
        }
        // Case-insensitive, and only a final extension is removed: "mod.CMD" gives "mod",
        // "mod.sh.bak" stays whole, and a file named ".sh" falls back to mod.
        String name = fileName.toString().replaceFirst("(?i)\\.(cmd|bat|sh|ps1)$", "");
        return name.isEmpty() ? DEFAULT : name;
    }
}
