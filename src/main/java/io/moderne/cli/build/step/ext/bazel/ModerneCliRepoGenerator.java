package io.moderne.cli.build.step.ext.bazel;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.config.Versions;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.OperatingSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Generates the external Bazel repository backing {@code @moderne_cli}.
 *
 * <p>What is generated depends on the <em>running</em> mod process:
 * <ul>
 *   <li>a <em>snapshot</em> build links (or copies) the running fat jar as
 *       {@code moderne-cli.jar} and declares a JDK target;</li>
 *   <li>a <em>release</em> build gets an empty {@code moderne-cli.jar}
 *       placeholder; the staged {@code cli_dist} distribution is used instead.</li>
 * </ul>
 *
 * <p>Generation is idempotent and keyed by CLI version, jar content hash and
 * mode under the {@code bazel-cache} directory of {@code .moderne}.
 */
class ModerneCliRepoGenerator {
    private ModerneCliRepoGenerator() {
    }

    /**
     * Generates (or reuses) the repository and returns its root.
     *
     * <p>The {@code //:BUILD.bazel} content follows {@code bzlmod}: a snapshot
     * build in workspace mode selects a per-exec-platform remote JDK, otherwise
     * the JDK target points at the running JVM's {@code java.home}.
     */
    static Path generate(boolean bzlmod) {
        Path jarSource = getOwnJarPath();
        if (jarSource == null) {
            throw new IllegalStateException(
                    "Cannot generate @moderne_cli repo: the running process is not a fat jar. " +
                            "Build the fat jar first with ./gradlew :mod:devFatJar.");
        }

        // Only a -SNAPSHOT version counts as a snapshot build; every other version string takes
        // the release path with the empty jar placeholder.
        boolean dev = Versions.getCliVersion().endsWith("-SNAPSHOT");
        // In bzlmod mode the JDK feature version is part of the key, because the generated
        // java_runtime hard-codes it; workspace mode selects a remotejdk and doesn't depend on it.
        String mode = bzlmod ? "mod_" + javaHomeFeature() : "ws";
        // The key combines version, the first 16 hex chars of the jar's SHA-256 and the mode, so a
        // rebuilt snapshot jar with an unchanged version still gets a fresh directory.
        String key = Versions.getCliVersion() + "_" + sha256Hex(jarSource) + "_" + mode;

        Path repo = ConfigurationDirectory.dotModerne("bazel-cache", "moderne_cli_" + key);
        Path marker = repo.resolve(".generated");
        // The marker is written last, so an interrupted generation leaves no marker and is redone
        // on the next call.
        if (Files.exists(marker)) {
            return repo;
        }

        try {
            Files.createDirectories(repo.resolve("cli_dist"));
            Files.writeString(repo.resolve("WORKSPACE"), "workspace(name = \"moderne_cli\")\n");
            Files.writeString(repo.resolve("BUILD.bazel"), buildBazel(bzlmod, dev));

            if (dev) {
                // Snapshot: expose the running fat jar under the stable label.
                link(repo.resolve("moderne-cli.jar"), jarSource);
            } else {
                // Release: empty placeholder; the staged cli_dist distribution is used instead.
                Files.createFile(repo.resolve("moderne-cli.jar"));
            }
            // Written only after every other file exists; its presence is the sole proof that the
            // repo is complete.
            Files.createFile(marker);
            return repo;
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to generate @moderne_cli repo at " + repo, e);
        }
    }

    /**
     * Populate {@code cli_dist} with the self-contained distribution for the
     * arch reported by the probe ({@code uname -sm}), downloaded from Maven
     * Central. A no-op if already staged for that arch; switching arches
     * re-stages cleanly.
     */
    static void stageDistribution(Path repoDir, String unameSm) {
        String archId = archIdFor(unameSm);
        Path dest = repoDir.resolve("cli_dist");
        // The marker is per arch, so a different probe result misses it and re-stages from
        // scratch.
        Path marker = dest.resolve(".staged-" + archId);
        if (Files.exists(marker)) {
            return;
        }
        try {
            String artifactId = "moderne-cli-" + archId;
            String version = Versions.getCliVersion();
            String url = MAVEN_CENTRAL + "/io/moderne/" + artifactId + "/" + version + "/" +
                    artifactId + "-" + version + ".sh";

            // Downloaded to a temp file, not into cli_dist, so a failed download leaves the staged
            // tree untouched; the old tree is deleted only after the download succeeds.
            Path sh = Files.createTempFile("moderne-cli-dist-" + archId, ".sh");
            try {
                download(url, sh);
                // Clearing first removes another arch's files and its .staged- marker.
                FileUtils.deleteDirectory(dest);
                Files.createDirectories(dest);
                extractSelfExtracting(sh, dest);
            } finally {
                Files.deleteIfExists(sh);
            }
            // Created only after a successful extraction, so a failed or partial stage is retried
            // on the next call.
            Files.createFile(marker);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to stage the " + archId + " CLI distribution into " + dest, e);
        }
    }

    /**
     * Maps a probed {@code uname -sm} string to the CLI's published arch id.
     * macOS maps to {@code osx} regardless of arch; unrecognized systems are
     * treated as Linux.
     */
    static String archIdFor(String unameSm) {
        // Any text containing aarch64 or arm64 counts as ARM, e.g. "Darwin arm64" or "Linux
        // aarch64".
        String u = unameSm.trim().toLowerCase(Locale.ROOT);
        boolean arm = u.contains("aarch64") || u.contains("arm64");
        if (u.startsWith("linux")) {
            return arm ? "linux-aarch64" : "linux-x64";
        }
        if (u.startsWith("darwin")) {
            return "osx";
        }
        // Windows has no ARM variant here: any MinGW, MSYS, Cygwin or Windows report maps to
        // "windows".
        if (u.contains("mingw") || u.contains("msys") || u.contains("cygwin") || u.startsWith("windows")) {
            return "windows";
        }
        // Fallback for unrecognized systems, e.g. a FreeBSD report, which becomes linux-x64.
        return arm ? "linux-aarch64" : "linux-x64";
    }

    private static final String MAVEN_CENTRAL = "https://repo1.maven.org/maven2";

    /**
     * {@code //:BUILD.bazel}. Always exports the jar, a {@code get_arch} probe,
     * a {@code cli_dist} filegroup and a {@code jdk25_with_jmods} target.
     */
    private static String buildBazel(boolean bzlmod, boolean dev) {
        return "load(\"@rules_java//java:defs.bzl\", \"java_runtime\")\n\n" +
                "exports_files([\"moderne-cli.jar\"])\n\n" +
                "# Probe: a CLI-free genrule that runs on the execution platform (the\n" +
                "# RBE worker, same exec config as the parse actions) and reports the\n" +
                "# arch it actually runs as. The host builds this first, then fetches\n" +
                "# exactly that arch's self-contained distribution — no all-arches\n" +
                "# download, and Rosetta-correct (it reports the execution arch).\n" +
                "genrule(\n" +
                "    name = \"get_arch\",\n" +
                "    outs = [\"arch.txt\"],\n" +
                "    cmd = \"uname -sm > $@\",\n" +
                "    visibility = [\"//visibility:public\"],\n" +
                ")\n\n" +
                "# Release: the staged self-contained distribution (jlink'd JRE + the\n" +
                "# CLI fat jar). Empty until stageDistribution() populates it post-probe.\n" +
                "filegroup(\n" +
                "    name = \"cli_dist\",\n" +
                "    srcs = glob([\"cli_dist/**\"], allow_empty = True),\n" +
                "    visibility = [\"//visibility:public\"],\n" +
                ")\n\n" +
                "# Dev bootstrap: the running (universal) jar + a per-exec-platform JDK.\n" +
                jdkTarget(bzlmod, dev);
    }

    private static String jdkTarget(boolean bzlmod, boolean dev) {
        // Only a workspace-mode snapshot gets the per-platform select; bzlmod and release builds
        // point at the running JVM.
        if (dev && !bzlmod) {
            // Workspace-mode snapshot: select a remotejdk per exec platform
            // (mac/linux arm64+x64); other platforms fall back to the host's remotejdk.
            return "alias(\n" +
                    "    name = \"jdk25_with_jmods\",\n" +
                    "    actual = select({\n" +
                    "        \":macos_arm64\": \"@remotejdk25_macos_aarch64//:jdk-with-jmods\",\n" +
                    "        \":macos_x86_64\": \"@remotejdk25_macos//:jdk-with-jmods\",\n" +
                    "        \":linux_arm64\": \"@remotejdk25_linux_aarch64//:jdk-with-jmods\",\n" +
                    "        \":linux_x86_64\": \"@remotejdk25_linux//:jdk-with-jmods\",\n" +
                    "        \"//conditions:default\": \"" + hostRemoteJdkLabel() + "\",\n" +
                    "    }),\n" +
                    "    visibility = [\"//visibility:public\"],\n" +
                    ")\n\n" +
                    "config_setting(name = \"macos_arm64\", constraint_values = [\"@platforms//os:macos\", \"@platforms//cpu:arm64\"])\n" +
                    "config_setting(name = \"macos_x86_64\", constraint_values = [\"@platforms//os:macos\", \"@platforms//cpu:x86_64\"])\n" +
                    "config_setting(name = \"linux_arm64\", constraint_values = [\"@platforms//os:linux\", \"@platforms//cpu:arm64\"])\n" +
                    "config_setting(name = \"linux_x86_64\", constraint_values = [\"@platforms//os:linux\", \"@platforms//cpu:x86_64\"])\n";
        }
        // Backslashes become forward slashes so a Windows java.home doesn't put escape sequences
        // into the Starlark string.
        String javaHome = System.getProperty("java.home").replace('\\', '/');
        return "java_runtime(\n" +
                "    name = \"jdk25_with_jmods\",\n" +
                "    java_home = \"" + javaHome + "\",\n" +
                "    version = " + javaHomeFeature() + ",\n" +
                "    visibility = [\"//visibility:public\"],\n" +
                ")\n";
    }

    /**
     * The host OS/arch {@code remotejdk25_<os>_<arch>} repo used as the
     * exec-platform JDK when no per-platform remotejdk matches.
     */
    private static String hostRemoteJdkLabel() {
        boolean arm = isArm();
        switch (OperatingSystem.get()) {
            case MacOS:
                return arm ? "@remotejdk25_macos_aarch64//:jdk-with-jmods" : "@remotejdk25_macos//:jdk-with-jmods";
            case Windows:
                return arm ? "@remotejdk25_windows_arm64//:jdk-with-jmods" : "@remotejdk25_windows//:jdk-with-jmods";
            default:
                return arm ? "@remotejdk25_linux_aarch64//:jdk-with-jmods" : "@remotejdk25_linux//:jdk-with-jmods";
        }
    }

    private static boolean isArm() {
        String v = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        // Matches "aarch64" as well as any "arm" value; on Windows the result selects the
        // windows_arm64 remotejdk.
        return v.contains("aarch64") || v.contains("arm");
    }

    /** The running JDK's feature version (from {@link Runtime}, no process fork). */
    private static int javaHomeFeature() {
        return Runtime.version().feature();
    }

    /**
     * Extract a makeself-style self-extracting distribution: a POSIX shell
     * script whose payload after the {@code __ARCHIVE__} marker is a gzipped
     * tar. We locate the marker's line offset in Java, then pipe the payload to
     * {@code tar} via a shell. Requires a POSIX shell + {@code tar} on PATH.
     */
    private static void extractSelfExtracting(Path sh, Path destDir) throws IOException {
        // Stays -1 when no marker line is found; that case raises an IOException below.
        long tailFrom = -1;
        long line = 0;
        // ISO-8859-1 maps every byte to a char, so reading the binary payload after the marker
        // can't throw a decoding error.
        try (BufferedReader reader = Files.newBufferedReader(sh, StandardCharsets.ISO_8859_1)) {
            String current;
            while ((current = reader.readLine()) != null) {
                line++;
                if (current.equals("__ARCHIVE__")) { // payload starts on the next line
                    // tail -n is 1-based: a marker on line 10 gives "tail -n +11", the first
                    // payload line.
                    tailFrom = line + 1;
                    break;
                }
            }
        }
        if (tailFrom < 0) {
            throw new IOException("No __ARCHIVE__ marker in self-extracting distribution " + sh);
        }

        try {
            // Paths go in as $0 and $1 instead of being spliced into the command, so spaces or
            // quotes in them need no escaping.
            Process p = new ProcessBuilder("sh", "-c",
                    "tail -n +" + tailFrom + " \"$0\" | tar xzf - -C \"$1\"",
                    "sh", sh.toAbsolutePath().toString(), destDir.toAbsolutePath().toString())
                    .redirectErrorStream(true).start();
            // Output is merged but never read; a large amount of tar output could fill the pipe
            // before waitFor returns.
            int exit = p.waitFor();
            if (exit != 0) {
                throw new IOException("Distribution extraction failed (exit " + exit + ") for " + sh);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while extracting " + sh, e);
        }
    }

    /** Follow HTTP redirects and save to {@code dest}. */
    private static void download(String url, Path dest) throws IOException {
        try {
            HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
            HttpResponse<Path> response = client.send(
                    HttpRequest.newBuilder(URI.create(url)).GET().build(),
                    HttpResponse.BodyHandlers.ofFile(dest));
            // The body is written to dest before the status is checked, so a non-200 leaves an
            // error page there; the caller deletes the temp file.
            if (response.statusCode() != 200) {
                throw new IOException("Download of " + url + " returned HTTP " + response.statusCode());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted downloading " + url, e);
        }
    }

    private static void link(Path dest, Path src) throws IOException {
        try {
            Files.deleteIfExists(dest);
            // If dest and src are on different file systems, createLink throws and the copy runs
            // instead.
            Files.createLink(dest, src); // hard link, falling back to a copy
        } catch (UnsupportedOperationException | IOException e) {
            Files.copy(src, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String sha256Hex(Path path) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            try (InputStream in = Files.newInputStream(path)) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    digest.update(buf, 0, n);
                }
            }
            // Only 16 hex chars (64 bits) are kept, enough to tell jar builds apart in a directory
            // name.
            return HexFormat.of().formatHex(digest.digest()).substring(0, 16);
        } catch (NoSuchAlgorithmException | IOException e) {
            // NoSuchAlgorithmException is wrapped in an IOException so callers see only
            // UncheckedIOException.
            throw new UncheckedIOException("Failed to hash " + path, e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }

    /**
     * The jar the running process was launched from. Honors the
     * {@code mod.jar} system property and otherwise reads this class's code
     * source; returns {@code null} if neither is a regular {@code .jar} file.
     */
    static Path getOwnJarPath() {
        String override = System.getProperty("mod.jar");
        if (override != null) {
            Path p = Path.of(override);
            // An override that isn't an existing .jar file is ignored, and the code source is
            // tried next.
            if (Files.isRegularFile(p) && p.toString().endsWith(".jar")) {
                return p;
            }
        }
        try {
            URI location = ModerneCliRepoGenerator.class
                    .getProtectionDomain().getCodeSource().getLocation().toURI();
            Path p = Path.of(location);
            if (Files.isRegularFile(p) && p.toString().endsWith(".jar")) {
                return p;
            }
        } catch (Exception ignored) {
        }
        return null;
    }
}
