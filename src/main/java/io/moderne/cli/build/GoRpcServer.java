/*
 * Builds and caches the Go `rewrite-go-rpc` executable in one of two forms. The canonical form
 * goes in a directory keyed by the loaded rewrite-go version. The workspace form is built from a
 * generated main.go that activates each module recorded in a JSON manifest. `activeBinary` reads
 * the manifest and falls back to `bootstrapBinary` when it lists no modules. It reuses the
 * workspace executable when that file is executable and its recorded version matches. Otherwise it
 * takes the workspace file lock and rebuilds: extract sources, fix up go.mod, generate main.go,
 * run `go mod tidy`, build to a `.building` file, move it into place, then record the version in
 * the manifest. The in-memory `BUILD_LOCK` covers only canonical builds inside one JVM, while the
 * workspace steps rely on the file lock held by callers.
 */
package io.moderne.cli.build;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.FileLockHandle;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.utils.OperatingSystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.golang.rpc.GoRpcSourceExtractor;

/**
 * Lifecycle for the Go-side {@code rewrite-go-rpc} subprocess: extract the Go
 * sources from the rewrite-go JAR, run {@code go build}, cache the resulting binary.
 *
 * <p>Two binaries are managed:
 *
 * <ul>
 *   <li>Canonical ({@link #bootstrapBinary}) — built via {@code go build
 *       ./cmd/rpc} against the embedded upstream Go source, without recipe
 *       activation. Used whenever the manifest lists no modules.
 *   <li>Workspace ({@link #rebuildWorkspaceBinary}) — generated {@code main.go}
 *       that imports and activates each recorded recipe module.
 * </ul>
 *
 * <p>The classpath JAR is the single source of truth: {@link #rewriteGoVersion()}
 * reads {@code META-INF/rewrite-go.properties} from the loaded JAR on every call.
 */
public final class GoRpcServer {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private GoRpcServer() {
    }

    /**
     * Serializes canonical builds among threads of this JVM only; separate processes are
     * coordinated for the workspace through the file lock, not through this monitor.
     */
    private static final Object BUILD_LOCK = new Object();

    /**
     * Shared Jackson mapper used for both reading and writing manifest.json.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Build (or reuse) the canonical (no-recipe) {@code rewrite-go-rpc} binary.
     * Appends {@code go build}'s output to {@code buildLog} when supplied.
     */
    public static Path bootstrapBinary(@Nullable Path buildLog) {
        // The version forms part of the cache path, so loading a different rewrite-go JAR leads to
        // a fresh directory and a fresh build rather than reuse of an older executable.
        String version = rewriteGoVersion();
        Path binRoot = ConfigurationDirectory.dotModerne("go-rpc", version);
        Path binary = binRoot.resolve(executableName());

        // Fast path without locking once a previous call has produced the executable.
        if (Files.isExecutable(binary)) {
            return binary;
        }

        synchronized (BUILD_LOCK) {
            // Re-checked under the lock because another thread may have finished the build while
            // this one waited.
            if (Files.isExecutable(binary)) {
                return binary;
            }

            // Sources are extracted into `src` beside the executable inside the same version
            // directory.
            Path workingDir = binRoot.resolve("src");
            try {
                Files.createDirectories(workingDir);
                GoRpcSourceExtractor.extractTo(workingDir);
            } catch (IOException e) {
                throw new UncheckedIOException(
                        "Failed to extract rewrite-go-rpc sources to " + workingDir,
                        e);
            }

            // Output goes straight to the final path, and the executable check above is what later
            // calls treat as a finished build.
            buildBinary(workingDir, "./cmd/rpc", binary, buildLog);
            return binary;
        }
    }

    /**
     * Build (or reuse) the active workspace binary at {@link #workspaceDir()}.
     * If the manifest is empty, falls through to {@link #bootstrapBinary}. If the
     * workspace binary is missing or the stored rewrite-go version differs from
     * the loaded JAR's, the workspace is rebuilt under the workspace lock.
     */
    public static Path activeBinary(@Nullable Path buildLog) {
        // A missing manifest file reads as an empty module list, so a first run lands on the
        // canonical executable.
        Manifest manifest = readManifest();
        if (manifest.getModules().isEmpty()) {
            return bootstrapBinary(buildLog);
        }
        Path binary = workspaceDir().resolve(executableName());
        // Both conditions must hold; for example a manifest recording version 1.2 while the JAR
        // reports 1.3 forces a rebuild even though the file exists.
        if (Files.isExecutable(binary)
                && rewriteGoVersion().equals(manifest.getRewriteGoVersion())) {
            return binary;
        }
        // Try-with-resources releases the lock even when the rebuild throws.
        try (FileLockHandle lock = acquireWorkspaceLock()) {
            return rebuildWorkspaceBinary(buildLog, manifest);
        }
    }

    /**
     * Rebuild the workspace binary against the given target manifest. Writes to
     * {@code <binary>.building} and atomic-rename on success. Caller must hold
     * {@link #acquireWorkspaceLock()}.
     */
    public static Path rebuildWorkspaceBinary(@Nullable Path buildLog, Manifest target) {
        Path workspace = workspaceDir();
        Path binary = workspace.resolve(executableName());

        // Precondition, because a workspace main.go with no added modules would differ from the
        // canonical build only in cost.
        if (target.getModules().isEmpty()) {
            throw new IllegalStateException(
                    "Cannot build workspace binary: no Go recipe modules in manifest");
        }

        Path rpcSource = workspace.resolve("rewrite-go-src");
        // Re-extracted on every rebuild so the replaced rewrite-go module always matches the JAR
        // currently loaded.
        extractRpcSources(rpcSource);
        // go.mod must redirect rewrite-go to the extracted directory before `go mod tidy` runs, or
        // tidy would try to resolve the placeholder version elsewhere.
        ensureRewriteGoReplace(workspace, rpcSource, buildLog);

        // The generated file lands in the workspace's own cmd/rpc, which is the package
        // `./cmd/rpc` builds below; the upstream copy under rewrite-go-src only serves as the
        // template.
        Path mainGoOut = workspace.resolve("cmd").resolve("rpc").resolve("main.go");
        Path mainGoIn = rpcSource.resolve("cmd").resolve("rpc").resolve("main.go");
        writeGeneratedMain(mainGoIn, mainGoOut, target.getModules());
        // Runs after main.go is written so tidy sees the new recipe imports and adds their
        // requirements to go.mod and go.sum.
        runGo(workspace, buildLog, "mod", "tidy");

        // Building under a temporary name keeps any previous workspace executable usable if this
        // build fails.
        Path building = workspace.resolve(executableName() + ".building");
        try {
            // Clears a leftover from an earlier interrupted or failed build.
            Files.deleteIfExists(building);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        buildBinary(workspace, "./cmd/rpc", building, buildLog);
        atomicMove(building, binary);

        // The version is recorded only after the move succeeds, so a failure at any earlier step
        // leaves the old version in the manifest and triggers a rebuild next time; note this
        // mutates the caller's manifest.
        target.setRewriteGoVersion(rewriteGoVersion());
        writeManifest(target);
        return binary;
    }

    /**
     * Returns the {@code Implementation-Version} declared in the rewrite-go JAR's
     * {@code META-INF/rewrite-go.properties}. This is the single source of truth
     * for what version of rewrite-go is currently loaded on the classpath.
     */
    public static String rewriteGoVersion() {
        // Read afresh on each call rather than cached, so the answer always reflects the
        // classpath.
        try (InputStream is = GoRpcServer.class.getResourceAsStream("/META-INF/rewrite-go.properties")) {
            if (is == null) {
                throw new IllegalStateException(
                        "META-INF/rewrite-go.properties not found on classpath; rewrite-go JAR must be present");
            }
            Properties props = new Properties();
            props.load(is);
            String version = props.getProperty("Implementation-Version");
            // Null and empty values are both rejected, so callers can compare the result with
            // `equals` directly.
            if (version == null || version.isEmpty()) {
                throw new IllegalStateException(
                        "Implementation-Version missing in META-INF/rewrite-go.properties");
            }
            return version;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Path workspaceDir() {
        // Fixed location shared by the manifest, the lock file, go.mod and the build artefacts.
        return ConfigurationDirectory.dotModerne("recipes", "go");
    }

    public static Path manifestPath() {
        return workspaceDir().resolve("manifest.json");
    }

    public static Manifest readManifest() {
        Path file = manifestPath();
        // The default is not written to disk here; only `rebuildWorkspaceBinary` or other callers
        // of `writeManifest` persist it.
        if (!Files.exists(file)) {
            // A mutable `ArrayList` so `upsert` and `remove` can change it in place.
            return new Manifest(rewriteGoVersion(), new ArrayList<>());
        }
        try {
            return JSON.readValue(file.toFile(), Manifest.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read Go recipes manifest at " + file, e);
        }
    }

    public static void writeManifest(Manifest manifest) {
        try {
            // Rewrites the whole file with pretty printing; any module order in the list is kept
            // as given.
            JSON.writerWithDefaultPrettyPrinter().writeValue(manifestPath().toFile(), manifest);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write Go recipes manifest", e);
        }
    }

    /**
     * Wipe build artefacts in the workspace dir (go.mod, go.sum, cmd/, helper/,
     * rewrite-go-src/, the rewrite-go-rpc binary and its in-progress build) without
     * deleting the directory, the manifest or the lock file. Caller must hold
     * {@link #acquireWorkspaceLock()}.
     */
    public static void wipeWorkspaceState() {
        Path workspace = workspaceDir();
        // Plain files are deleted one by one; directories go through `deleteTree`; manifest.json
        // and .lock are deliberately absent from both lists.
        for (String artefact : new String[]{"go.mod", "go.sum", executableName(), executableName() + ".building"}) {
            try {
                Files.deleteIfExists(workspace.resolve(artefact));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        deleteTree(workspace.resolve("cmd"));
        deleteTree(workspace.resolve("helper"));
        deleteTree(workspace.resolve("rewrite-go-src"));
    }

    public static FileLockHandle acquireWorkspaceLock() {
        Path workspace = workspaceDir();
        try {
            // The directory must exist first because the lock file lives inside it.
            Files.createDirectories(workspace);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to acquire Go recipes workspace lock", e);
        }
        // The lock file is `.lock` in the workspace, which `wipeWorkspaceState` leaves in place so
        // holders keep a stable path.
        return FileLockHandle.acquireExclusive(workspace.resolve(".lock"));
    }

    /**
     * `-trimpath` strips local file-system paths from the executable and `-ldflags=-s -w` omits
     * the symbol table and DWARF debug data, giving a smaller build.
     */
    private static void buildBinary(Path workingDir, String packagePath, Path binary, @Nullable Path buildLog) {
        Path goExe = locateGoToolchain();
        ProcessBuilder pb = new ProcessBuilder(
                goExe.toString(),
                "build",
                "-trimpath",
                "-ldflags=-s -w",
                "-o",
                binary.toString(),
                packagePath)
                .directory(workingDir.toFile())
                .redirectErrorStream(true);
        // Stderr is merged into stdout, then either appended to the log file or passed through to
        // this process's console.
        if (buildLog != null) {
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(buildLog.toFile()));
        } else {
            pb.inheritIO();
        }
        try {
            // Blocks until `go build` exits; a non-zero code becomes a user-facing error whose
            // hint depends on where the output went.
            int exit = pb.start().waitFor();
            if (exit != 0) {
                throw CommandException.builder("Failed to build " + packagePath +
                        " (go build exited with " + exit + ")")
                        .suggest(buildLog == null
                                ? "Inspect the `go build` output above."
                                : "Inspect the build log at " + buildLog.toAbsolutePath() + ".")
                        .suggest("Verify a working Go toolchain is available (https://go.dev/dl/).")
                        .build();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to invoke `go build` for " + packagePath, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new CommandException("Interrupted while building " + packagePath, e);
        }

        try {
            // Sets the executable bit only when it is missing; if that fails the error is wrapped
            // like other I/O failures.
            if (!Files.isExecutable(binary) && !binary.toFile().setExecutable(true)) {
                throw new IOException("Built binary is not executable: " + binary);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void atomicMove(Path source, Path target) {
        try {
            try {
                // Tries an atomic replace first so no reader observes a half-written target.
                Files.move(source, target,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailed) {
                // Fallback for file systems that reject `ATOMIC_MOVE`, which surfaces as an
                // `IOException`; this still replaces the existing file, without the atomic
                // guarantee.
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path locateGoToolchain() {
        // The first detected installation wins; when none is found the error lists CLI commands
        // for inspecting and configuring installations.
        return GoInstallation.installed(null).stream()
                .findFirst()
                .map(GoInstallation::getExecutable)
                .orElseThrow(() -> CommandException.builder(
                        "Could not find a Go installation to build rewrite-go-rpc")
                        .suggest("Install Go (https://go.dev/dl/).")
                        .suggest("List detected Go installations through `" +
                                CommandName.get() + " config go installation list`.")
                        .suggest("Configure a Go installation through `" +
                                CommandName.get() + " config go installation edit`.")
                        .build());
    }

    private static void ensureRewriteGoReplace(Path workspace, Path rpcSource, @Nullable Path buildLog) {
        Path goMod = workspace.resolve("go.mod");
        if (!Files.exists(goMod)) {
            try {
                // A minimal go.mod is created only when absent, so an existing one keeps earlier
                // edits until `wipeWorkspaceState` removes it.
                Files.writeString(goMod, "module rewrite-recipe-workspace\n\ngo 1.23\n");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // The replace points the rewrite-go module at the absolute, normalized path of the
        // extracted sources.
        runGo(workspace, buildLog,
                "mod", "edit",
                "-replace=github.com/openrewrite/rewrite/rewrite-go=" + rpcSource.toAbsolutePath().normalize());
        // The placeholder `v0.0.0` requirement gives the replace directive something to apply to,
        // since Go only honours replacements for modules that are required.
        runGo(workspace, buildLog,
                "mod", "edit",
                "-require=github.com/openrewrite/rewrite/rewrite-go@v0.0.0");
    }

    private static void extractRpcSources(Path target) {
        try {
            if (Files.exists(target)) {
                // Clears stale sources so files removed upstream do not linger in the extracted
                // tree.
                deleteTree(target);
            }
            Files.createDirectories(target);
            GoRpcSourceExtractor.extractTo(target);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to extract rewrite-go-rpc sources to " + target, e);
        }
    }

    private static void runGo(Path workingDir, @Nullable Path buildLog, String... args) {
        Path goExe = locateGoToolchain();
        // Builds the argv as the Go executable followed by the given arguments, e.g. `go mod tidy`
        // from ("mod", "tidy").
        String[] command = new String[args.length + 1];
        command[0] = goExe.toString();
        System.arraycopy(args, 0, command, 1, args.length);
        ProcessBuilder pb = new ProcessBuilder(command)
                .directory(workingDir.toFile())
                .redirectErrorStream(true);
        if (buildLog != null) {
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(buildLog.toFile()));
        } else {
            pb.inheritIO();
        }
        try {
            int exit = pb.start().waitFor();
            if (exit != 0) {
                throw CommandException.builder("`go " + String.join(" ", args) +
                        "` failed with exit code " + exit)
                        .suggest(buildLog == null
                                ? "Inspect the `go` output above."
                                : "Inspect the build log at " + buildLog.toAbsolutePath() + ".")
                        .build();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to invoke `go " + String.join(" ", args) + "`", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CommandException("Interrupted while running `go " + String.join(" ", args) + "`", e);
        }
    }

    /**
     * Generate the workspace main.go by inserting per-module imports and
     * {@code reg.Activate(<pkg>.Activate)} register calls into the rewrite-go
     * template. The template's existing registrations remain intact.
     */
    static void writeGeneratedMain(Path rpcMainTemplate, Path outputMain, List<Module> modules) {
        String template;
        try {
            template = Files.readString(rpcMainTemplate);
        } catch (IOException e) {
            throw new UncheckedIOException(
                    "Failed to read rewrite-go main.go template", e);
        }

        StringBuilder imports = new StringBuilder();
        StringBuilder registrations = new StringBuilder();
        // Aliases are numbered by list position; two modules yield `recipes0 "pkgA"` and `recipes1
        // "pkgB"` plus `reg.Activate(recipes0.Activate)` and `reg.Activate(recipes1.Activate)`,
        // avoiding clashes with the template's `recipes` alias and between packages sharing a
        // name.
        for (int i = 0; i < modules.size(); i++) {
            Module m = modules.get(i);
            String pkgImport = m.getActivatePkg();
            // Only `activatePkg` is needed for generation; `modulePath` appears solely in the
            // error message.
            if (pkgImport == null || pkgImport.isEmpty()) {
                throw new IllegalStateException(
                        "Module " + m.getModulePath() + " has no activatePkg recorded; cannot generate main.go");
            }
            imports.append("\trecipes").append(i).append(" \"").append(pkgImport).append("\"\n");
            registrations.append("\treg.Activate(recipes").append(i).append(".Activate)\n");
        }

        // Insert imports + registrations at the two anchors. Template MUST contain
        // both anchors; if the rewrite-go main.go layout changes, this fails loudly.
        String importAnchor = "\"github.com/openrewrite/rewrite/rewrite-go/pkg/rpc\"\n";
        // `indexOf` finds the first occurrence, so only the first matching line acts as an anchor.
        int importAnchorIdx = template.indexOf(importAnchor);
        if (importAnchorIdx < 0) {
            throw new IllegalStateException(
                    "Unable to locate import anchor in rewrite-go main.go; upstream template changed?");
        }
        // Insertion goes just past the anchor's newline, so the new imports sit inside the same
        // import block.
        int importInsertPos = importAnchorIdx + importAnchor.length();

        String activateAnchor = "reg.Activate(recipes.Activate)\n";
        int activateIdx = template.indexOf(activateAnchor);
        if (activateIdx < 0) {
            throw new IllegalStateException(
                    "Unable to locate `reg.Activate(recipes.Activate)` anchor in rewrite-go main.go; upstream template changed?");
        }
        // New registrations follow the template's own `reg.Activate(recipes.Activate)` line, so
        // upstream activation runs first.
        int activateInsertPos = activateIdx + activateAnchor.length();

        StringBuilder out = new StringBuilder(template.length() + imports.length() + registrations.length());
        // The template is cut at the two positions into three slices, and each insertion is placed
        // after the slice ending at its anchor, whichever anchor comes first.
        if (importInsertPos < activateInsertPos) {
            out.append(template, 0, importInsertPos).append(imports);
            out.append(template, importInsertPos, activateInsertPos).append(registrations);
            out.append(template, activateInsertPos, template.length());
        } else {
            // The activation anchor precedes the import anchor: insert in template order.
            out.append(template, 0, activateInsertPos).append(registrations);
            out.append(template, activateInsertPos, importInsertPos).append(imports);
            out.append(template, importInsertPos, template.length());
        }

        try {
            // Creates cmd/rpc on first generation or after a wipe.
            Files.createDirectories(outputMain.getParent());
            Files.writeString(outputMain, out.toString());
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to write generated main.go to " + outputMain, e);
        }
    }

    private static void deleteTree(Path root) {
        // A missing root is a no-op, which lets `wipeWorkspaceState` run on a partially built
        // workspace.
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse path order puts children before their parents, because a child's path sorts
            // after its parent's, so each directory is empty by the time it is deleted.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.delete(p);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String executableName() {
        // The same base name serves the canonical executable, the workspace executable and its
        // `.building` temporary.
        return OperatingSystem.isWindows() ? "rewrite-go-rpc.exe" : "rewrite-go-rpc";
    }

    /**
     * Jackson fills this through the no-argument constructor and setters; entries are treated as
     * unique by `modulePath` through `upsert`, and list order decides each module's `recipesN`
     * alias.
     */
    public static class Manifest {
        private String rewriteGoVersion;
        private List<Module> modules = new ArrayList<>();

        public Manifest() {
        }

        public Manifest(String rewriteGoVersion, List<Module> modules) {
            this.rewriteGoVersion = rewriteGoVersion;
            this.modules = modules;
        }

        public String getRewriteGoVersion() {
            return rewriteGoVersion;
        }

        public void setRewriteGoVersion(String rewriteGoVersion) {
            this.rewriteGoVersion = rewriteGoVersion;
        }

        public List<Module> getModules() {
            return modules;
        }

        public void setModules(List<Module> modules) {
            this.modules = modules;
        }

        public Manifest upsert(Module module) {
            // Replacing by `modulePath` keeps at most one entry per module; the new entry moves to
            // the end of the list, which shifts later aliases.
            modules.removeIf(m -> m.getModulePath().equals(module.getModulePath()));
            modules.add(module);
            return this;
        }

        public boolean remove(String modulePath) {
            // Returns true only when at least one entry matched and was removed.
            return modules.removeIf(m -> m.getModulePath().equals(modulePath));
        }
    }

    /**
     * A Go module hosting one or more rewrite recipes, recorded at install time and
     * fed to the regenerated main.go for activation.
     */
    @Value
    public static class Module {
        String modulePath;
        @Nullable String version;
        /** Import path of the package whose {@code Activate} function main.go
         * registers via {@code reg.Activate(<pkg>.Activate)}. */
        String activatePkg;

        /**
         * Explicit creator so Jackson can populate the final fields from the manifest's JSON
         * property names.
         */
        @JsonCreator
        public Module(@JsonProperty("modulePath") String modulePath,
                      @JsonProperty("version") @Nullable String version,
                      @JsonProperty("activatePkg") String activatePkg) {
            this.modulePath = modulePath;
            this.version = version;
            this.activatePkg = activatePkg;
        }
    }
}
