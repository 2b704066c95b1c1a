/*
 * Works out the Java versions a Gradle build can run on, as a list of constraints gathered in one
 * DetectedVersionConstraints. That list starts with the range the Gradle version supports, found
 * by floor lookups in two version tables. It then gains entries from walking the Gradle root:
 * build scripts are scanned with two regular expressions, and each .sdkmanrc is read as a
 * properties file. The result is logged to the build log and returned.
 */
package io.moderne.cli.build.java;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.constraints.JavaVersionConstraint;
import io.moderne.cli.constraints.VersionRange;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.openrewrite.maven.tree.Version;

/**
 * Works out which Java versions a Gradle build can run on: those the Gradle version supports,
 * narrowed by the Java levels stated in the build scripts and by an {@code .sdkmanrc}.
 */
public final class GradleJavaVersionDetector {
    /**
     * The newest Java each Gradle version (from that version on) can run on.
     */
    private static final TreeMap<Version, Integer> MAX_JAVA = new TreeMap<>(Map.ofEntries(
            Map.entry(new Version("0.0.0"), 7),
            Map.entry(new Version("2.0"), 8),
            Map.entry(new Version("4.3"), 9),
            Map.entry(new Version("4.7"), 10),
            Map.entry(new Version("5.0"), 11),
            Map.entry(new Version("5.4"), 12),
            Map.entry(new Version("6.0"), 13),
            Map.entry(new Version("6.3"), 14),
            Map.entry(new Version("6.7"), 15),
            Map.entry(new Version("7.0"), 16),
            Map.entry(new Version("7.3"), 17),
            Map.entry(new Version("7.5"), 18),
            Map.entry(new Version("7.6"), 19),
            Map.entry(new Version("8.3"), 20),
            Map.entry(new Version("8.5"), 21),
            Map.entry(new Version("8.8"), 22),
            Map.entry(new Version("8.10"), 23),
            Map.entry(new Version("8.14"), 24),
            Map.entry(new Version("9.1"), 25)
    ));

    /**
     * The oldest Java each Gradle version (from that version on) can run on.
     */
    private static final TreeMap<Version, Integer> MIN_JAVA = new TreeMap<>(Map.of(
            new Version("0.0.0"), 6,
            new Version("3.0"), 7,
            new Version("5.0"), 8,
            new Version("9.0"), 17
    ));

    /**
     * Matches sourceCompatibility, targetCompatibility or release, optionally followed by = or
     * .set(. Group 2 holds the number of the JavaVersion.VERSION_ form, so VERSION_1_8 and
     * VERSION_11 give 8 and 11. Group 3 holds a plain number, optionally quoted and with a 1.
     * prefix, so '1.8' gives 8 and release.set(17) gives 17.
     */
    private static final Pattern LEVEL = Pattern.compile(
            "\\b(sourceCompatibility|targetCompatibility|release)\\b\\s*(?:=|\\.set\\()?\\s*" +
            "(?:JavaVersion\\.VERSION_(?:1_)?(\\d+)|['\"]?(?:1\\.)?(\\d+)['\"]?)");
    /**
     * Matches a toolchain language version such as JavaLanguageVersion.of(17) or of("21"), with
     * the number in group 1.
     */
    private static final Pattern TOOLCHAIN = Pattern.compile("JavaLanguageVersion\\.of\\(\\s*['\"]?(\\d+)['\"]?\\s*\\)");

    private GradleJavaVersionDetector() {
    }

    /**
     * The Java versions the given Gradle version can run on.
     */
    public static JavaVersionConstraint getGradleJavaVersionConstraint(Version gradleVersion) {
        // floorEntry takes the greatest key not above the given version. For Gradle 8.6 that is
        // 5.0 (8) here and 8.5 (21) below, giving the range 8 to 21; the 0.0.0 keys give a floor
        // for ordinary versions.
        int min = MIN_JAVA.floorEntry(gradleVersion).getValue();
        int max = MAX_JAVA.floorEntry(gradleVersion).getValue();
        return new JavaVersionConstraint("Gradle " + gradleVersion, VersionRange.of(min, max));
    }

    public static Collection<JavaVersionConstraint> getJavaVersionConstraints(Path gradleRoot, Version gradleVersion,
                                                                              @Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec,
                                                                              @Nullable Path buildLog) {
        DetectedVersionConstraints detected = new DetectedVersionConstraints();
        // The Gradle range goes in first, so it heads the list that is logged and returned.
        detected.add(getGradleJavaVersionConstraint(gradleVersion));
        try {
            // Symbolic links are followed and depth is unlimited, so linked directories are
            // scanned as well.
            Files.walkFileTree(gradleRoot, Set.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // Skips default-excluded directories and any directory named src, so source
                    // trees are not searched for build scripts. Git-ignored directories are
                    // skipped only when a repository spec is given.
                    if (RepositoryDirectory.directoryExcludedByDefault(dir) || dir.endsWith("src") ||
                        (repositorySpec != null && repositorySpec.getMaterialized().getDirectory().isGitIgnored(dir))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    String name = file.getFileName().toString();
                    if (name.endsWith(".gradle") || name.endsWith(".gradle.kts")) {
                        // The label uses the script's path relative to the Gradle root, and the
                        // content is decoded as UTF-8. A read failure here propagates out of the
                        // walk.
                        detectInBuildScript(gradleRoot.relativize(file), new String(Files.readAllBytes(file), StandardCharsets.UTF_8), detected);
                    } else if (name.equals(".sdkmanrc")) {
                        detectInSdkmanrc(file, detected);
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // Exceptions raised by the walk, including failed script reads, leave the method
            // unchecked.
            throw new UncheckedIOException(e);
        }
        detected.writeConstraintsToLog(buildLog);
        return detected.getConstraints();
    }

    static void detectInBuildScript(Path script, String content, DetectedVersionConstraints detected) {
        Matcher m = LEVEL.matcher(content);
        while (m.find()) {
            // Exactly one of groups 2 and 3 is set per match. Levels of 3 or below are ignored.
            // Through source(), a level of 8 becomes 8 upward, while 7 becomes 7 to 19.
            int level = Integer.parseInt(m.group(2) != null ? m.group(2) : m.group(3));
            if (level > 3) {
                detected.source("%s: `%s`".formatted(script, m.group().trim()), level);
            }
        }
        m = TOOLCHAIN.matcher(content);
        while (m.find()) {
            // A toolchain number n adds a range from n upward, labelled with the untrimmed match.
            detected.atLeast("%s: `%s`".formatted(script, m.group()), Integer.parseInt(m.group(1)));
        }
    }

    private static void detectInSdkmanrc(Path file, DetectedVersionConstraints detected) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(in);
        }
        // Before a dot, 11.0.2-open gives 11. Without a dot, the text is split on non-word
        // characters, so 21-tem gives 21.
        String java = properties.getProperty("java");
        if (java != null) {
            // java=11.0.2-open or java=21-tem
            String major = java.contains(".") ? java.split("\\.")[0] : java.split("\\W+")[0];
            try {
                // This constraint is the single version read, marked verified. A value whose first
                // part is not a number, such as tem, adds nothing.
                detected.add(new JavaVersionConstraint("`%s` use of `java=%s`".formatted(file.getFileName(), java),
                        VersionRange.of(Integer.parseInt(major))).setVerified(true));
            } catch (NumberFormatException ignored) {
                // Not a version this can read
            }
        }
    }
}
