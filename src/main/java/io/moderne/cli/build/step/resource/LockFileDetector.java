/*
 * Answers whether a directory directly contains a given package manager's lock file by checking
 * fixed file names with Files.exists. Parent directories are not searched, and npm counts as
 * present when either of its two lock file names exists.
 */
package io.moderne.cli.build.step.resource;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Helper class for detecting different types of JavaScript package manager lock files.
 */
class LockFileDetector {

    static boolean hasBunLockFile(Path rootDir) {
        return hasFile(rootDir, "bun.lock");
    }

    static boolean hasPnpmLockFile(Path rootDir) {
        return hasFile(rootDir, "pnpm-lock.yaml");
    }

    static boolean hasYarnLockFile(Path rootDir) {
        return hasFile(rootDir, "yarn.lock");
    }

    static boolean hasNpmLockFile(Path rootDir) {
        return hasFile(rootDir, "package-lock.json") ||
               hasFile(rootDir, "npm-shrinkwrap.json");
    }

    private static boolean hasFile(Path rootDir, String filename) {
        return Files.exists(rootDir.resolve(filename));
    }
}
