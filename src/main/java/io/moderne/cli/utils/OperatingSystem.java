package io.moderne.cli.utils;

import java.util.Locale;

/**
 * The operating system the CLI runs on, from the {@code os.name} system property. Systems other
 * than Windows and macOS are treated as Linux (they share its paths and conventions).
 */
public enum OperatingSystem {
    Linux,
    MacOS,
    Windows;

    public static OperatingSystem get() {
        return of(System.getProperty("os.name", ""));
    }

    static OperatingSystem of(String osName) {
        String name = osName.toLowerCase(Locale.ROOT);
        if (name.startsWith("windows")) {
            return Windows;
        } else if (name.startsWith("mac") || name.startsWith("darwin")) {
            return MacOS;
        }
        return Linux;
    }

    public static boolean isWindows() {
        return get() == Windows;
    }

    public static boolean isMacOS() {
        return get() == MacOS;
    }

    public static boolean isLinux() {
        return get() == Linux;
    }

    /**
     * The name of the executable search path variable: {@code Path} on Windows, {@code PATH} elsewhere.
     */
    public static String getPathEnvVarName() {
        return isWindows() ? "Path" : "PATH";
    }
}
