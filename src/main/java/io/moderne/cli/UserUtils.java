/*
 * Reads the git user.email setting by running git in the working directory, returning null on any
 * failure.
 */
package io.moderne.cli;

import java.nio.file.Paths;

import org.openrewrite.internal.lang.Nullable;

public class UserUtils {
    @Nullable
    public static String findGitEmail() {
        try {
            return new ExecShell("git",Paths.get("."))
                    .args("config user.email").readString().trim();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
