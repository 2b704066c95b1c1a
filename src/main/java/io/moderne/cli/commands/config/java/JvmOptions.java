/*
 * Assembles the JVM argument list for forked build and recipe processes, and provides edit, show
 * and delete subcommands that manage the stored options. The subcommands and buildJvmArgs all go
 * through the single jvmOptions property, so what edit saves is what later builds read.
 * buildJvmArgs appends arguments in this order: the stored or ingest-spec options, each system
 * property, each proxy property, and finally ZstdNativePath. On macOS that last path may be
 * rewritten to match the target JVM's architecture, which is found by running the file utility on
 * the target's java binary.
 */
package io.moderne.cli.commands.config.java;

import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.ProxyProperties;
import io.moderne.cli.config.SystemProperties;
import io.moderne.cli.utils.OperatingSystem;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

@CommandLine.Command(
        name = "options",
        header = "Configures JVM options for use building LSTs and running recipes.",
        description = "Must be configured before you can run the build command if non-standard VM options are required.",
        subcommands = {
                JvmOptions.Edit.class,
                JvmOptions.Delete.class,
                JvmOptions.Show.class
        }
)
public class JvmOptions extends StandardCommand {
    // Property keyed by "java.options". The override adds a per-repository fallback only when a
    // repository is given, so a null argument returns just the stored value.
    public static final ObjectProperty<RepositorySpec<RepositoryDirectory.Partition>, java.util.List<String>> jvmOptions = new ObjectProperty<>("java.options") {
        @Override
        public java.util.@Nullable List<String> get(@Nullable RepositorySpec<RepositoryDirectory.Partition> r) {
            java.util.List<String> options = super.get(r);
            if (r != null && options == null) {
                /*
                 * Without configured options, fall back to the JVM options of the repository's ingest spec.
                 */
                String jvmOptsStr = r.getIngestSpec().getJvmOpts();
                // The ingest spec's option string is not split and stays one list element, so
                // "-Xmx2g -Xss4m" is added to the arguments as a single entry.
                return jvmOptsStr != null ? java.util.List.of(jvmOptsStr) : null;
            } else {
                return options;
            }
        }
    };

    @SuppressWarnings("unchecked")
    public static java.util.List<String> buildJvmArgs(@Nullable JavaRuntime targetRuntime, @Nullable RepositorySpec<RepositoryDirectory.Partition> repositorySpec, @Nullable Integer jvmDebug) {
        java.util.List<String> args = new ArrayList<>();

        // Stored or fallback options come first, ahead of all generated -D properties.
        java.util.List<String> jvmOpts = jvmOptions.get(repositorySpec);
        if (jvmOpts != null) {
            args.addAll(jvmOpts);
        }

        // Add system properties
        for (Map.Entry<String, String> entry : SystemProperties.asMap().entrySet()) {
            // Values containing a space or a pipe are quoted; for example, key a with value "x y"
            // gives -Da='x y' on Unix.
            args.add("-D" + entry.getKey() + "=" + quoteArgument(entry.getValue()));
        }

        // Add proxy properties
        for (Map.Entry<String, String> entry : ProxyProperties.asMap().entrySet()) {
            args.add("-D" + entry.getKey() + "=" + quoteArgument(entry.getValue()));
        }

        // On macOS, point ZstdNativePath at the target JVM's architecture when that library exists;
        // otherwise keep the configured path.
        String zstdPath = System.getProperty("ZstdNativePath");
        if (zstdPath != null && targetRuntime != null && OperatingSystem.isMacOS()) {
            String arch = detectArchitecture(targetRuntime.getJava());
            if (arch != null) {
                // Both known architecture segments are rewritten. For example,
                // /opt/z/darwin/aarch64/libzstd-jni.dylib with an x86_64 target becomes
                // /opt/z/darwin/x86_64/libzstd-jni.dylib, while a path without a darwin segment is
                // left unchanged.
                String adapted = zstdPath.replace("/darwin/aarch64/", "/darwin/" + arch + "/")
                                         .replace("/darwin/x86_64/", "/darwin/" + arch + "/");
                // The rewritten path is kept only if that file exists; otherwise the configured
                // path is passed on as it was.
                if (Files.exists(Path.of(adapted))) {
                    zstdPath = adapted;
                }
            }
        }
        if (zstdPath != null) {
            args.add("-DZstdNativePath=" + zstdPath);
        }

        return args;
    }

    // Runs the file utility on the binary and maps its description to a darwin directory name. Any
    // I/O error, interruption, timeout, non-zero exit or unrecognised output yields null, so the
    // caller keeps the configured path.
    private static @Nullable String detectArchitecture(Path javaBinary) {
        Process process = null;
        try {
            process = new ProcessBuilder("file", javaBinary.toString())
                    .redirectErrorStream(true)
                    .start();
            // Output, with stderr merged in, is read to the end before waiting, so a full pipe
            // cannot stall the child while waitFor runs.
            String output = new String(process.getInputStream().readAllBytes()).trim();
            if (!process.waitFor(10, TimeUnit.SECONDS) || process.exitValue() != 0) {
                return null;
            }
            // arm64 is tested first, so output that names both architectures resolves to aarch64.
            if (output.contains("arm64")) {
                return "aarch64";
            }
            if (output.contains("x86_64")) {
                return "x86_64";
            }
            return null;
        } catch (IOException | InterruptedException e) {
            return null;
        } finally {
            if (process != null) {
                // The process is forcibly destroyed on every path, including after a timeout, so
                // no file process outlives this call.
                process.destroyForcibly();
            }
        }
    }

    /**
     * Quote a JVM argument value if it contains spaces or pipe characters.
     * Uses single quotes on Unix/Linux and double quotes on Windows.
     * For Windows, also escapes pipe character with carrot (^|) since pipes
     * have special meaning in cmd.exe and escaping with quotes alone is not sufficient.
     *
     * @param value The value to potentially quote
     * @return The quoted value, or the original if no spaces or pipes present
     */
    private static String quoteArgument(String value) {
        if (value.contains(" ") || value.contains("|")) {
            String quoteChar = OperatingSystem.isWindows() ? "\"" : "'";
            // For Windows, escape pipes with carrot before quoting
            String escapedValue = value.contains("|") && OperatingSystem.isWindows() ?
                value.replace("|", "^|") : value;
            // For example, on Windows a|b becomes "a^|b", and on Unix it becomes 'a|b'.
            return quoteChar + escapedValue + quoteChar;
        }
        return value;
    }

    @CommandLine.Command(
            name = "edit",
            header = "Configures JVM options for use building LSTs and running recipes.",
            description = "Must be configured before you can run the build command if non-standard VM options are required."
    )
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Edit extends ConfigCommand {
        /**
         * Unmatched collects every argument picocli does not recognise, so options such as -Xmx4g
         * are taken verbatim instead of being rejected as unknown.
         */
        @CommandLine.Unmatched
        java.util.@Nullable List<String> options;

        @Override
        public void run() {
            if (options == null || options.isEmpty()) {
                throw new CommandException("No JVM options provided.");
            }
            title("Configuring JVM options");
            printNameValueSingle(options);
            if (options == null || options.isEmpty()) {
                throw new CommandException("No options provided");
            } else {
                // Stores the whole list under the same property that buildJvmArgs reads.
                save(jvmOptions, options);
            }
        }
    }

    @CommandLine.Command(name = "show", header = "Displays the configured JVM options.", descriptionHeading = "%n")
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            title("Retrieving configured JVM options");
            // The identity formatter prints the stored list as it is.
            printSingle(
                    jvmOptions,
                    "No JVM options were found.",
                    it -> it
            );
        }
    }

    @CommandLine.Command(name = "delete", header = "Removes configured JVM options. The CLI will no longer use custom JVM options.", descriptionHeading = "%n")
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            title("Removing the configured JVM options");
            // After removal, jvmOptions.get falls back to a repository's ingest-spec options
            // whenever a repository is passed.
            delete(jvmOptions);
        }
    }
}
