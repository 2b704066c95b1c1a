package io.moderne.cli.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.utils.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.Value;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.PathUtils;
import org.openrewrite.maven.MavenSettings;

/**
 * Extracts classpath resources (plugin JARs, the Gradle prebuild classpath, the zstd native
 * library) into Maven local and the distribution directory; public entry points are synchronized
 * so extraction does not race.
 */
public class ClasspathResource {

    /**
     * JAR paths already handled in this JVM; a path is written at most once per run, even for
     * snapshot versions.
     */
    private static final Set<Path> installedJars = new HashSet<>();
    /**
     * Cached result of resolvePrebuildClasspath; volatile so a value set under the lock is visible
     * to later readers.
     */
    private static volatile Path prebuildDir;

    /// @param projectDir   The repository root.
    /// @param resourceName Directory name under `META-INF/` in the classpath.
    /// @return The Maven coordinates of the installed JAR.
    public static synchronized String installToMavenLocal(Path projectDir, String resourceName, @Nullable Path mavenSettings, String... expectedResources) {
        String version = Versions.getCliVersion();
        // The resource name doubles as the artifactId, so it must be a valid Maven artifactId.
        String artifactId = resourceName;

        Path repo = resolveMavenRepo(projectDir, mavenSettings);
        // Standard Maven layout, e.g.
        // repo/io/moderne/prebuild-maven/1.2.3/prebuild-maven-1.2.3.jar.
        Path artifactDir = repo.resolve("io").resolve("moderne").resolve(artifactId).resolve(version);
        FileUtils.createDirectoriesIfNotExists(artifactDir);
        Path jarPath = artifactDir.resolve(artifactId + "-" + version + ".jar");
        boolean isSnapshot = version.contains("SNAPSHOT");
        // Adding to installedJars first means a failed extraction is not retried in the same run.
        // A release JAR already on disk is reused; a SNAPSHOT is always rewritten once per run,
        // since its contents may change under the same version.
        if (installedJars.add(jarPath) && (!Files.exists(jarPath) || isSnapshot)) {
            ClassLoader classLoader = ConfigurationDirectory.class.getClassLoader();

            try (InputStream pomStream = classLoader.getResourceAsStream("META-INF/%s/pom.xml".formatted(resourceName))) {
                if (pomStream != null) {
                    String jarName = artifactId + "-" + version + ".jar";
                    // A bundled prebuilt JAR wins; without one (development runs) the JAR is
                    // assembled from build output.
                    try (InputStream jarStream = classLoader.getResourceAsStream("META-INF/lib/" + jarName)) {
                        if (jarStream != null) {
                            Files.copy(jarStream, jarPath, StandardCopyOption.REPLACE_EXISTING);
                        } else {
                            buildPluginJar(resourceName, jarPath, expectedResources);
                        }
                    }

                    // The pom sits beside the JAR with the same base name, e.g. x-1.0.jar becomes
                    // x-1.0.pom.
                    Path pomPath = jarPath.resolveSibling(jarPath.getFileName().toString().replaceFirst("\\.jar$", ".pom"));
                    Files.copy(pomStream, pomPath, StandardCopyOption.REPLACE_EXISTING);
                } else {
                    throw new CommandException("Expected to find META-INF/" + resourceName + "/pom.xml in the classpath", "If developing the CLI, run `./gradlew :mod:processResources`");
                }
            } catch (IOException e) {
                throw new CommandException("Unable to extract " + resourceName + " to Maven local.", e);
            }
        }

        // Coordinates use the io.moderne groupId, matching the directory layout above.
        return "io.moderne:" + artifactId + ":" + version;
    }

    /// Read `META-INF/prebuild-gradle/manifest.txt` and return a directory containing all JARs it lists.
    /// Without a manifest, the prebuild project's dependency directory is returned.
    public static synchronized Path resolvePrebuildClasspath() {
        // Once resolved, the same directory is returned for the rest of the run.
        if (prebuildDir != null) {
            return prebuildDir;
        }

        ClassLoader classLoader = ClasspathResource.class.getClassLoader();

        try (InputStream stream = classLoader.getResourceAsStream("META-INF/prebuild-gradle/manifest.txt")) {
            if (stream != null) {
                // Production path - extract JARs listed in manifest
                Path prebuildDir = ConfigurationDirectory.getDistDir().resolve("metadata").resolve(Versions.getCliVersion());
                FileUtils.createDirectoriesIfNotExists(prebuildDir);

                boolean isSnapshot = Versions.getCliVersion().contains("SNAPSHOT");
                String manifestContent = new String(stream.readAllBytes(), StandardCharsets.UTF_8);

                // Fallback directory for JARs that are missing from the classpath
                Path localMaven = ConfigurationDirectory.getDistDir().resolve("classpath").resolve(Versions.getCliVersion()).resolve("META-INF").resolve("lib");

                // Each non-empty manifest line is a JAR file name; the \R split accepts both LF
                // and CRLF endings.
                for (String line : manifestContent.trim().split("\\R")) {
                    if (!line.isEmpty()) {
                        Path target = prebuildDir.resolve(line);
                        if (!Files.exists(target) || isSnapshot) {
                            try (InputStream resource = classLoader.getResourceAsStream("META-INF/lib/" + line)) {
                                if (resource != null) {
                                    Files.copy(resource, target, StandardCopyOption.REPLACE_EXISTING);
                                } else {
                                    // A missing JAR is matched by name with any version, so the
                                    // copied file may carry a different version than the manifest
                                    // line. A JAR found nowhere is skipped silently.
                                    Path localJarPath = findJarByName(localMaven, line);
                                    if (localJarPath != null) {
                                        // The copy takes the manifest line's name, so the cleanup
                                        // below keeps it.
                                        Files.copy(localJarPath, target, StandardCopyOption.REPLACE_EXISTING);
                                    }
                                }
                            }
                        }
                    }
                }

                // Remove JARs that are not listed in the manifest
                Set<String> manifest = new HashSet<>();
                // The manifest is parsed a second time to build the set of names to keep.
                for (String line : manifestContent.trim().split("\\R")) {
                    if (!line.isEmpty()) {
                        manifest.add(line);
                    }
                }
                // Only .jar files not named in the manifest are removed, so stale JARs from an
                // earlier run of the same version go away.
                try (var entries = Files.list(prebuildDir)) {
                    entries.filter(p -> p.toString().endsWith(".jar"))
                            .filter(p -> !manifest.contains(p.getFileName().toString()))
                            .forEach(p -> {
                                try {
                                    Files.delete(p);
                                } catch (IOException ignored) {
                                    // Best effort
                                }
                            });
                }

                // Cached only after extraction and cleanup finish; an exception leaves it null so
                // the next call retries.
                ClasspathResource.prebuildDir = prebuildDir;
            } else {
                // Development path - use the prebuild project's dependency directory
                Path projectRoot = findProjectRoot();
                // In development the deps directory is used as-is, without checking that it
                // exists.
                prebuildDir = projectRoot.resolve(Path.of("prebuild", "gradle", "build", "deps"));
            }
        } catch (IOException e) {
            throw new CommandException("Unable to extract Gradle prebuild classpath", e);
        }

        return prebuildDir;
    }

    /// Sets the `ZstdNativePath` system property to a zstd native library extracted into the
    /// distribution's `lib` directory, when one is available. Failures are ignored.
    public static synchronized void configureZstdNativePath() {

        try {
            var osArch = new OsAndArch(
                    System.getProperty("os.name"),
                    System.getProperty("os.arch")
            ).detect();
            String os = osArch.getOs();
            String arch = osArch.getArch();

            // Prefer aarch64 on Apple Silicon
            if ("darwin".equals(os)) {
                // os.arch reports x86_64 for a JVM under Rosetta, so sysctl is asked whether the
                // hardware is arm64.
                arch = detectArm64Arch(arch);
            }

            String zstdVersion = null;
            try (InputStream manifest = ClasspathResource.class.getClassLoader().getResourceAsStream("META-INF/modjava/manifest.txt")) {
                if (manifest != null) {
                    try (
                            InputStreamReader isr = new InputStreamReader(Objects.requireNonNull(manifest), StandardCharsets.UTF_8);
                            BufferedReader br = new BufferedReader(isr)
                    ) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            if (line.startsWith("zstd-jni")) {
                                // Takes the text between the "zstd-jni-" prefix and the last dot,
                                // e.g. "zstd-jni-1.5.7-11.jar" gives "1.5.7-11". A matching line
                                // without a dot throws, and the outer catch then skips the whole
                                // setup.
                                zstdVersion = line.substring("zstd-jni-".length(), line.lastIndexOf('.'));
                                break;
                            }
                        }
                    }
                }
            }
            if (zstdVersion == null) {
                // Fallback when the manifest or its zstd-jni line is missing.
                zstdVersion = "1.5.7-11";
            }

            String libname = "libzstd-jni-" + zstdVersion;
            if (os.equals("win")) {
                libname += ".dll";
            } else if (os.equals("darwin")) {
                libname += ".dylib";
            } else {
                libname += ".so";
            }

            extractZstdLib(os, arch, libname, zstdVersion);

            // On macOS also extract the library for the other architecture
            if ("darwin".equals(os)) {
                // Both macOS architectures are extracted so either JVM type finds its library.
                extractZstdLib(os, "aarch64".equals(arch) ? "x86_64" : "aarch64", libname, zstdVersion);
            }

            Path libPath = ConfigurationDirectory.getDistDir().resolve("lib").resolve(os + "/" + arch + "/" + libname);
            // The property is set only when a library for the detected os/arch is on disk;
            // otherwise zstd-jni falls back to its own loading.
            if (Files.exists(libPath)) {
                System.setProperty("ZstdNativePath", libPath.toAbsolutePath().toString());
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    private static void extractZstdLib(String os, String arch, String libname, String zstdVersion) {
        Path libDir = ConfigurationDirectory.getDistDir().resolve("lib");
        Path target = libDir.resolve(os + "/" + arch + "/" + libname);
        // An existing file is never replaced, even for snapshot versions.
        if (Files.exists(target)) {
            return;
        }

        String resourcePath = os + "/" + arch + "/" + libname;

        // Try the native library as a classpath resource first
        try (InputStream nativeLib = ClasspathResource.class.getClassLoader().getResourceAsStream(resourcePath)) {
            if (nativeLib != null) {
                Files.createDirectories(target.getParent());
                Files.copy(nativeLib, target, StandardCopyOption.REPLACE_EXISTING);
                return;
            }
        } catch (Exception ignored) {
            // Continue to extract from JAR
        }

        // Otherwise extract it from the bundled zstd-jni JAR
        String jarResourcePath = "META-INF/lib/zstd-jni-" + zstdVersion + ".jar";
        try {
            // Any extraction failure is swallowed; the caller checks whether the file exists.
            extractZstdFromJar(jarResourcePath, os, arch, libname, target);
        } catch (IOException ignored) {
            // If extraction fails, ZstdNativePath won't be set
        }
    }

    /**
     * Operating system and architecture names, with detect() giving the normalized form.
     */
    @Value
    static class OsAndArch {
        String os;
        String arch;

        // Normalize OS/arch names to the directory names used for the zstd native libraries
        OsAndArch detect() {

            // E.g. "Mac OS X" becomes "mac_os_x", and "Windows 11" contains "win". Note "darwin"
            // itself also contains "win" and maps to "win".
            String detectedOS = os.toLowerCase().replace(' ', '_');
            String detectedArch = arch;

            String normalizedOS;
            String normalizedArch = detectedArch;

            if (detectedOS.contains("win")) {
                normalizedOS = "win";
            } else if (detectedOS.startsWith("mac") || detectedOS.contains("os_x")) {
                normalizedOS = "darwin";
                // Only on macOS is amd64 renamed; Linux and Windows keep the raw os.arch value.
                if (normalizedArch.equals("amd64")) {
                    normalizedArch = "x86_64";
                }
            } else {
                // Every OS that is neither Windows nor macOS is treated as Linux.
                normalizedOS = "linux";
            }

            return new OsAndArch(normalizedOS, normalizedArch);
        }
    }

    /// Extracts the zstd native library from the zstd-jni JAR on the classpath, if that JAR is present.
    private static void extractZstdFromJar(String zstdJarPath, String os, String arch, String libname, Path target) throws IOException {
        ClassLoader classLoader = ClasspathResource.class.getClassLoader();
        URL jarUrl = classLoader.getResource(zstdJarPath);
        if (jarUrl == null) {
            return;
        }

        // The JAR is copied to a temp file because the zip filesystem needs a real file, and the
        // URL may point inside another JAR.
        Path tempJar = Files.createTempFile("zstd-jni", ".jar");
        try (InputStream jarStream = jarUrl.openStream()) {
            Files.copy(jarStream, tempJar, StandardCopyOption.REPLACE_EXISTING);
        }

        // The null class loader uses only the installed filesystem providers.
        try (FileSystem jarFs = FileSystems.newFileSystem(tempJar, (ClassLoader) null)) {
            Path libInJar = jarFs.getPath("/" + os + "/" + arch + "/" + libname);
            if (Files.exists(libInJar)) {
                if (!Files.exists(target.getParent())) {
                    Files.createDirectories(target.getParent());
                }
                Files.copy(libInJar, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // The temp copy is removed even when the copy step fails.
            Files.deleteIfExists(tempJar);
        }
    }

    /// Returns `aarch64` when `sysctl` reports an arm64 CPU, otherwise the given fallback.
    private static String detectArm64Arch(String fallbackArch) {
        try {
            Process p = new ProcessBuilder("sysctl", "-n", "hw.optional.arm64")
                    .redirectErrorStream(true).start();
            // stderr is merged into the output, so any error text just fails the "1" check.
            String result = new String(IOUtils.toByteArray(p.getInputStream())).trim();
            int exitCode = p.waitFor();
            if (exitCode == 0 && "1".equals(result)) {
                return "aarch64";
            }
        } catch (Exception ignored) {
            // Keep fallback
        }
        return fallbackArch;
    }

    /// Find a JAR by name supporting fuzzy matching of version numbers.
    ///
    /// @param directory Directory to search
    /// @param jarName Original JAR name (e.g., `protobuf-java-9.0.0.jar`)
    /// @return Path to matching JAR or null if not found
    private static @Nullable Path findJarByName(Path directory, String jarName) {
        // Strips a version suffix, e.g. protobuf-java-9.0.0.jar gives protobuf-java, and
        // foo-1.2-SNAPSHOT.jar gives foo.
        String baseName = jarName.replaceAll("-\\d+\\.[\\d.]+(-[A-Za-z][\\w.-]*)?\\.jar$", "");

        // Build pattern: match base name followed by version pattern and .jar extension
        String quotedBase = Pattern.quote(baseName);
        // Any version beginning with digit-dot matches; with several candidates, the first one
        // listed wins in directory order.
        String versionedPattern = quotedBase + "-\\d+\\..*\\.jar$";
        Pattern pattern = Pattern.compile(versionedPattern);
        try (var files = Files.list(directory)) {
            return files
                    .filter(p -> pattern.matcher(p.getFileName().toString()).matches())
                    .findFirst()
                    .orElse(null);
        } catch (IOException e) {
            // A missing or unreadable directory counts as "not found".
            return null;
        }
    }

    /// Returns the path of the currently running JAR, or null if not running from a JAR file.
    public static @Nullable Path getCurrentJarPath() {
        try {
            Path jarPath = Path.of(ClasspathResource.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            // From an IDE or exploded classes the location is a directory, so null is returned.
            if (Files.isRegularFile(jarPath) && jarPath.toString().endsWith(".jar")) {
                return jarPath;
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /// Find the project root directory by looking for `settings.gradle.kts` file.
    ///
    /// @return Root Path of the project
    private static Path findProjectRoot() {
        Path path = Path.of("").toAbsolutePath();
        while (path != null) {
            // Both markers are required so a nested Gradle build without a mod directory is not
            // mistaken for the root.
            if (Files.exists(path.resolve("settings.gradle.kts")) &&
                Files.exists(path.resolve("mod"))) {
                return path;
            }
            path = path.getParent();
        }

        // Fallback: look for "moderne-cli" directory
        path = Path.of("").toAbsolutePath();
        // If neither marker is found, this stops at the filesystem root.
        while (!path.toFile().getName().equals("moderne-cli") && path.getParent() != null) {
            path = path.getParent();
        }
        return path;
    }

    /// Assemble a plugin JAR from build output directories. This method packages:
    /// <ul>
    ///   <li>classes from `prebuild/maven/build/classes/java/main`</li>
    ///   <li>resources from `prebuild/maven/build/resources/main`</li>
    ///   <li>resources from `prebuild/maven/src/main/resources`</li>
    /// </ul>
    /// A path that is already packaged is not added again.
    private static void buildPluginJar(String name, Path target, String... expectedResources) {

        // Expected resources are ticked off as they are packaged; any left over cause an error
        // after the JAR is written.
        Set<String> toAdd = new HashSet<>(List.of(expectedResources));

        Path root = findProjectRoot();
        String pluginName;
        switch (name) {
            // Only prebuild-maven can be assembled from build output.
            case "prebuild-maven" -> pluginName = "maven";
            default -> throw new IllegalArgumentException("Unknown plugin resource: " + name);
        }
        Path pluginProjectDir = root.resolve(Path.of("prebuild", pluginName));
        Path classesDir = pluginProjectDir.resolve(Path.of("build", "classes", "java", "main"));
        Path buildResourcesDir = pluginProjectDir.resolve(Path.of("build", "resources", "main"));
        Path sourceResourcesDir = pluginProjectDir.resolve(Path.of("src", "main", "resources"));

        if (!Files.isDirectory(classesDir)) {
            throw new CommandException(
                "Plugin classes directory does not exist: " + classesDir,
                "If developing the CLI, run `./gradlew :" + name.replace('-', ':') + ":jar`");
        }

        // Paths already packaged, shared across all directories
        Set<String> toSkip = new HashSet<>();
        // The target is truncated first, so a failure leaves a partial JAR on disk, and
        // installedJars keeps it from being rebuilt this run.
        try (OutputStream out = Files.newOutputStream(target);
             JarOutputStream jaro = new JarOutputStream(out)) {
            try (Stream<Path> classes = Files.walk(classesDir)) {
                addFilesToJar(jaro, classesDir, classes, toSkip);
            }

            // Build resources first; source resources with an already packaged path are skipped
            if (Files.isDirectory(buildResourcesDir)) {
                try (Stream<Path> res = Files.walk(buildResourcesDir)) {
                    // Only entries added by this call count; a resource with the same path as an
                    // earlier class is not credited.
                    toAdd.removeAll(addFilesToJar(jaro, buildResourcesDir, res, toSkip));
                }
            }
            if (Files.isDirectory(sourceResourcesDir)) {
                try (Stream<Path> res = Files.walk(sourceResourcesDir)) {
                    // Source resources come last, so processed build resources take precedence for
                    // the same path.
                    toAdd.removeAll(addFilesToJar(jaro, sourceResourcesDir, res, toSkip));
                }
            }
        } catch (IOException e) {
            throw new CommandException("Unable to assemble plugin JAR for " + name, e);
        }

        // Checked after the JAR is closed, so a failed check still leaves the written JAR behind.
        if (!toAdd.isEmpty()) {
            throw new CommandException(
                "Expected resources not found in " + name + ": " + toAdd,
                "If developing the CLI, run `./gradlew :" + name.replace('-', ':') + ":processResources`");
        }
    }

    /// Adds all files from `classes` to the given `jaro`, using `relativeTo` as the base path.
    /// Paths to files already in the JAR (added by `classes` or in other calls to `addFilesToJar`) are tracked in `exclusions`.
    /// Returns the entry names added by this call.
    private static Set<String> addFilesToJar(JarOutputStream jaro, Path relativeTo, Stream<Path> classes,
                                             Set<String> exclusions) {

        Set<String> added = new HashSet<>();
        classes.forEach(file -> {
            // Directories are walked but not given entries; the JAR holds files only.
            if (file.toFile().isFile()) {
                try {
                    // Create JAR entry name relative to the base path
                    String entryName = PathUtils.separatorsToUnix(relativeTo.relativize(file).toString());

                    // Skip entries that were already added
                    if (exclusions.add(entryName)) {
                        added.add(entryName);
                        jaro.putNextEntry(new JarEntry(entryName));
                        Files.copy(file, jaro);
                        jaro.closeEntry();
                    }
                } catch (IOException e) {
                    // Wrapped because forEach cannot throw checked exceptions; buildPluginJar does
                    // not catch this.
                    throw new UncheckedIOException(e);
                }
            }
        });
        return added;
    }

    /// Resolve the Maven local repository path using the following precedence:
    /// 1. Explicit Maven settings path (parsed for `<localRepository>`) if provided
    /// 2. Maven settings read from disk
    /// 3. `~/.m2/repository`
    public static Path resolveMavenRepo(Path projectDir, @Nullable Path mavenSettingsPath) {
        MavenSettings settings;
        if (mavenSettingsPath != null) {
            settings = MavenSettings.parse(mavenSettingsPath, new InMemoryExecutionContext());
        } else {
            settings = MavenSettings.readMavenSettingsFromDisk(new InMemoryExecutionContext());
        }
        // A null settings result or an unset localRepository falls back to ~/.m2/repository.
        Path mavenRepoPath = Optional.ofNullable(settings)
                .map(MavenSettings::getLocalRepository)
                .map(Path::of)
                .orElse(Path.of(System.getProperty("user.home"), ".m2", "repository"));
        if (!mavenRepoPath.isAbsolute()) {
            // A relative localRepository is resolved against the repository root, not the working
            // directory.
            mavenRepoPath = projectDir.resolve(mavenRepoPath);
        }
        return mavenRepoPath;
    }
}
