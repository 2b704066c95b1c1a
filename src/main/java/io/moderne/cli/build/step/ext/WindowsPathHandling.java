package io.moderne.cli.build.step.ext;

import io.moderne.cli.utils.OperatingSystem;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Makes paths safe to hand to Windows batch scripts ({@code mvn.cmd}, {@code gradlew.bat}) in
 * environment variables such as {@code JAVA_HOME}: backslashes only, and no trailing backslash,
 * which would escape the closing quote of {@code "%JAVA_HOME%\bin\java.exe"}. Elsewhere paths are
 * left as they are.
 */
final class WindowsPathHandling {
    private WindowsPathHandling() {
    }

    static @Nullable String safeWindowsPath(@Nullable Path path) {
        return path == null ? null : safeWindowsPath(path.toString());
    }

    static @Nullable String safeWindowsPath(@Nullable String path) {
        // Elsewhere the string comes back unchanged, forward slashes and trailing separators
        // included.
        if (path == null || !OperatingSystem.isWindows()) {
            return path;
        }
        return safe(path);
    }

    static String safe(String path) {
        // For example, "C:/jdk//" becomes "C:\jdk", while "C:/" stays "C:\".
        String p = path.replace('/', '\\');
        // Keep the separator of a drive root ("C:\")
        while (p.endsWith("\\") && !(p.length() == 3 && p.charAt(1) == ':')) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
