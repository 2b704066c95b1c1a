/*
 * Manages Go modules that supply recipes: `install` adds them to the recipe marketplace and
 * `delete` removes them, and both keep a module manifest and a rebuilt Go RPC server binary in
 * step with the marketplace. Install is a multi-task command. prepare() takes the workspace lock,
 * reads the manifest into pendingManifest, and queues one install step per module spec followed by
 * a single build step. Each install step resolves its module into the marketplace and upserts it
 * into that shared manifest; the build step rebuilds only if the module list differs from the
 * snapshot taken in prepare(). complete() shuts down the current RPC connection, releases the lock
 * and reports counts. Delete holds the same lock, drops the module from the manifest, re-resolves
 * the remaining modules, rebuilds, and then uninstalls the module's recipes from the marketplace.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.FileLockHandle;
import io.moderne.cli.build.GoRpcServer;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.run.Timeout;
import io.moderne.cli.commands.task.ActionStep;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.GoEnvironment;
import io.moderne.cli.recipe.GoRecipeBundleResolverFactory;
import io.moderne.cli.recipe.LazyRecipeBundleResolver;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.utils.LogUtils;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;
import org.openrewrite.golang.marketplace.GolangRecipeBundleResolver;
import org.openrewrite.golang.rpc.GoRewriteRpc;
import org.openrewrite.golang.rpc.InstallRecipesResponse;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeMarketplace;

import picocli.CommandLine;

@CommandLine.Command(name = "go",
        header = "Adds or updates a Go module that contains recipes that should be added to the recipe marketplace in the CLI.",
        description = "Allows installing and deleting recipes from Go modules.",
        subcommands = {
                Go.Install.class,
                Go.Delete.class
        })
public class Go extends StandardCommand {

    // Lombok supplies the no-argument constructor that picocli uses to instantiate the command,
    // plus an all-arguments constructor.
    @AllArgsConstructor
    @NoArgsConstructor
    @CommandLine.Command(
            name = "install",
            header = "Adds or updates a Go module that contains recipes that should be added to the recipe marketplace in the CLI.",
            description = "The recipes defined by this Go module will then be available to run.")
    public static class Install extends MultiTaskCommand {
        /**
         * Arity "1..*" makes picocli reject a call with no module; each spec becomes exactly one
         * install step.
         */
        @CommandLine.Parameters(arity = "1..*",
                paramLabel = "MODULE[@VERSION]",
                description = "The Go module path with an optional version in the format module@version, where @version is optional.")
        public List<String> modules;

        /**
         * Incremented by an install step only after its module has been upserted into the
         * manifest; complete() reads it for the finish message.
         */
        final AtomicInteger installedCount = new AtomicInteger();

        /**
         * Marketplace configuration to use. Exposed so that tests can replace it.
         */
        @VisibleForTesting
        RecipeMarketplaceConfiguration marketplaceConfig = new RecipeMarketplaceConfiguration();

        /**
         * Workspace lock acquired in {@link #prepare()} and released in {@link #complete()}.
         * {@code null} when {@link #prepare()} did not get as far as acquiring it.
         */
        private @Nullable FileLockHandle workspaceLock;

        /**
         * The manifest read at the start of this session. Each install step upserts its
         * module into it, and the build step rebuilds the Go RPC server from it.
         */
        GoRpcServer.@Nullable Manifest pendingManifest;

        @Override
        protected final void prepare() {
            // Every step in this session appends to this one log under the session's recipes
            // directory, and each failure result points the user to it.
            Path logPath = LogUtils.createMultiTaskLog(
                    ConfigurationDirectory.dotModerne("recipes", sessionId),
                    "recipes.log");

            // Acquire the workspace lock before anything touches the manifest, the
            // marketplace, or the workspace dir. Held until complete() releases it.
            this.workspaceLock = GoRpcServer.acquireWorkspaceLock();

            // Snapshot the modules at session start so the rebuild step can tell
            // whether the install steps changed anything.
            this.pendingManifest = GoRpcServer.readManifest();
            // The new ArrayList holds the modules as they are at session start, so it keeps those
            // elements even if later upserts change the manifest's own list.
            final List<GoRpcServer.Module> priorModules = new ArrayList<>(pendingManifest.getModules());

            // Go environment derived from the configured recipe artifact repositories.
            final Map<String, String> goEnv = GoEnvironment.toEnvironment(
                    GoEnvironment.goRepositories(ArtifactStore.RECIPE_ARTIFACTS.get()));

            // One step per module spec, in command-line order, each named by the spec exactly as
            // typed.
            addAction("Installing recipes from Go modules",
                    modules.stream().map(moduleSpec -> new ActionStep() {
                        @Override
                        public final String getName() {
                            return moduleSpec;
                        }

                        @Override
                        public TaskResult run(TaskProgressBar progressBar) {
                            // Any Throwable is logged and turned into a failed result for this
                            // step instead of propagating out of run().
                            try {
                                // The double-brace initializer builds an anonymous LinkedHashMap
                                // subclass holding one entry for the log header.
                                LogUtils.logCommandInfo(logPath, new LinkedHashMap<String, Object>() {{
                                    put("Recipe Go module", moduleSpec);
                                }});

                                RecipeBundle bundle = parseRecipeBundle(moduleSpec);

                                Path path = GoRpcServer.workspaceDir();
                                // The binary path is resolved once here and then handed to the
                                // factory through a supplier that always returns this same path.
                                Path binaryPath = GoRpcServer.bootstrapBinary(logPath);

                                GoRecipeBundleResolverFactory factory =
                                        new GoRecipeBundleResolverFactory(path, () -> binaryPath, goEnv);
                                String activatePkg;
                                // The marketplace is opened afresh for each step, and the install
                                // call below goes through the same marketplaceConfig.
                                RecipeMarketplace marketplace = marketplaceConfig.open(null);
                                // The Activate package is read from the resolver inside this
                                // block, while it is still open and right after the install, and
                                // the resolver is closed when the block exits.
                                try (LazyRecipeBundleResolver resolver =
                                             factory.create(logPath, marketplace, Objects.requireNonNull(Timeout.timeoutProperty.get()))) {
                                    marketplaceConfig.install(resolver, bundle, progressBar);
                                    activatePkg = getActivatePackage(resolver, bundle.getPackageName());
                                }
                                // Adds or replaces this module's entry with the bundle's package
                                // name, version and Activate package; the build step later reads
                                // this manifest.
                                pendingManifest.upsert(new GoRpcServer.Module(
                                        bundle.getPackageName(),
                                        bundle.getVersion(),
                                        activatePkg));

                                installedCount.incrementAndGet();
                                // Reached only when installing, reading the Activate package and
                                // upserting all succeeded.
                                return progressBar.recordSuccess("Resolved");
                            } catch (Throwable t) {
                                LogUtils.logStackTrace(logPath, "Recipe artifact install failed with exception", t);
                                return progressBar.recordFailed(CommandException.builder("Failed to install artifact").cause(t), logPath);
                            }
                        }
                    })).printAction("Recipe resolution output will be written to " +
                                    Hyperlinks.linkOrText(new Hyperlinks.Link("log", logPath), Links.link(logPath)));

            // Queued after the install action, with a single step that decides from the final
            // manifest whether to rebuild the RPC server.
            addAction("Building Go RPC server", java.util.List.of(new ActionStep() {
                @Override
                public final String getName() {
                    return "rewrite-go-rpc";
                }

                // Keeps a reference to the enclosing command so run() reads pendingManifest when
                // it executes, after the install steps have upserted into it.
                private final Install install = Install.this;

                @Override
                public TaskResult run(TaskProgressBar progressBar) {
                    // Skip the rebuild when the set of modules did not change.
                    if (!modulesChanged(priorModules, install.pendingManifest.getModules())) {
                        // For example, if every install step failed, or each reinstalled a module
                        // with the same version and Activate package, the lists compare equal and
                        // no rebuild happens.
                        return progressBar.recordSuccess("Skipped (no changes)");
                    }
                    try {
                        // The current Go RPC connection is shut down before the workspace binary
                        // is rebuilt.
                        GoRewriteRpc.shutdownCurrent();
                        GoRpcServer.rebuildWorkspaceBinary(logPath, install.pendingManifest);
                        return progressBar.recordSuccess("Built");
                    } catch (Throwable t) {
                        LogUtils.logStackTrace(logPath, "Building Go RPC server failed", t);
                        return progressBar.recordFailed(
                                CommandException.builder("Failed to build Go RPC server").cause(t), logPath);
                    }
                }
            }));
        }

        // Returns the Activate package that rewrite-go reported for the last resolved module.
        static String getActivatePackage(LazyRecipeBundleResolver<GolangRecipeBundleResolver> resolver, String modulePath) {
            // The delegate can be null on the lazy resolver; a null delegate, null response or
            // null package all end in the exception below.
            GolangRecipeBundleResolver delegate = resolver.getDelegate();
            InstallRecipesResponse response = delegate == null ? null : delegate.getLastResponse();
            String pkg = response == null ? null : response.getActivatePkg();
            // An empty package name is rejected in the same way as a missing one, with a hint
            // about the expected Activate function.
            if (pkg == null || pkg.isEmpty()) {
                throw CommandException.builder("rewrite-go did not report an Activate package for " + modulePath + ".")
                        .suggest("Verify the recipe module exposes `func Activate(*recipe.Registry)`.")
                        .build();
            }
            return pkg;
        }

        @VisibleForTesting
        static boolean modulesChanged(List<GoRpcServer.Module> prior, List<GoRpcServer.Module> current) {
            // List.equals compares element by element in order, so a change in module order alone
            // also counts as a change and triggers a rebuild.
            return !current.equals(prior);
        }

        @VisibleForTesting
        static RecipeBundle parseRecipeBundle(String mod) {
            // The limit of 2 splits only at the first "@", so "foo/bar@v1@x" gives version "v1@x";
            // a spec with no "@" yields one part.
            String[] parts = mod.split("@", 2);
            String packageName = parts[0];
            @Nullable String version = parts.length > 1 ? parts[1] : null;
            // Bundles are always tagged with the "go" ecosystem, which is what Delete filters on.
            return new RecipeBundle("go", packageName, version, null, null);
        }

        @Override
        public final Completion complete() {
            // Shutdown is attempted first, and the finally block releases the lock even if it
            // throws; the lock is null when prepare() failed before acquiring it.
            try {
                GoRewriteRpc.shutdownCurrent();
            } finally {
                if (workspaceLock != null) {
                    workspaceLock.close();
                }
            }
            CommandException.Builder exception = null;
            // The choice format picks the wording by count, so 1 gives "1 recipe module" and 3
            // gives "3 recipe modules"; {1} names the task that errored.
            if (countFailures() > 0) {
                exception = CommandException.builder(MessageFormat.format(
                        "{0,choice,0#0 recipe modules|1#1 recipe module|1<{0} recipe modules} failed to install. The exception for the failure on {1} is shown above.",
                        countFailures(), findErroredTask()));
            }
            // The finish message counts successful installs even when some failed; the exception
            // stays null when nothing failed.
            return Completion.builder()
                    .finishMessage(MessageFormat.format("Installed {0,choice,0#0 recipe modules|1#1 recipe module|1<{0} recipe modules}.", installedCount.get()))
                    .exception(exception)
                    .build();
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes a Go module supplying recipes from the marketplace.",
            description = "The recipes defined by this Go module will then no longer be available to run.")
    public static class Delete extends StandardCommand {
        /**
         * Matched exactly against the package names of "go" bundles; no version is taken.
         */
        @CommandLine.Parameters(description = "A Go module path.")
        String modulePath;

        @VisibleForTesting
        private RecipeMarketplaceConfiguration marketplaceConfig = new RecipeMarketplaceConfiguration();

        @Override
        public void run() {
            printAction("Removing recipes from the marketplace");
            Path logPath = LogUtils.createMultiTaskLog(
                    ConfigurationDirectory.dotModerne("recipes", sessionId),
                    "recipes.log");
            // Hold the same workspace lock that install uses while the manifest and workspace change.
            try (FileLockHandle ignored = GoRpcServer.acquireWorkspaceLock()) {
                GoRpcServer.Manifest preDeleteManifest = GoRpcServer.readManifest();
                // When the module is not in the manifest, only its marketplace entries are removed
                // and the manifest is written back, with no wipe and no rebuild.
                boolean deletedFromEdge = preDeleteManifest.remove(modulePath);
                if (!deletedFromEdge) {
                    removeFromMarketplace();
                    GoRpcServer.writeManifest(preDeleteManifest);
                    return;
                }

                // Clear the workspace state before re-resolving the remaining modules.
                GoRpcServer.wipeWorkspaceState();

                // When the removed module was the last one, the now-empty manifest is saved and
                // nothing is re-resolved or rebuilt.
                if (preDeleteManifest.getModules().isEmpty()) {
                    GoRpcServer.writeManifest(preDeleteManifest);
                } else {
                    // Re-resolve the remaining modules, then rebuild the binary from the new manifest.
                    Path binaryPath = GoRpcServer.bootstrapBinary(logPath);
                    // The Go environment is built from the recipe artifact repositories in the
                    // same way install builds it.
                    final Map<String, String> goEnv = io.moderne.cli.recipe.GoEnvironment.toEnvironment(
                            io.moderne.cli.recipe.GoEnvironment.goRepositories(io.moderne.cli.config.ArtifactStore.RECIPE_ARTIFACTS.get()));
                    GoRecipeBundleResolverFactory factory =
                            new GoRecipeBundleResolverFactory(GoRpcServer.workspaceDir(), () -> binaryPath, goEnv);
                    try (LazyRecipeBundleResolver resolver = factory.create(
                            logPath, marketplaceConfig.open(null), Objects.requireNonNull(Timeout.timeoutProperty.get()))) {
                        // Each remaining module is resolved again from the version stored in the
                        // manifest, in manifest order, into the freshly wiped workspace.
                        for (GoRpcServer.Module m : preDeleteManifest.getModules()) {
                            resolver.resolve(new RecipeBundle("go",
                                    m.getModulePath(), m.getVersion(), null, null));
                        }
                    }
                    // Any current RPC connection is shut down before the binary is rebuilt from
                    // the reduced manifest.
                    GoRewriteRpc.shutdownCurrent();
                    GoRpcServer.rebuildWorkspaceBinary(logPath, preDeleteManifest);
                }

                // The marketplace is changed only after the manifest and binary work has
                // succeeded; on an exception this line is skipped.
                removeFromMarketplace();
            } catch (Throwable t) {
                LogUtils.logStackTrace(logPath, "Recipe artifact delete failed with exception", t);
                // After logging, runtime exceptions are rethrown unchanged, and errors or checked
                // throwables are wrapped in a RuntimeException.
                if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
                throw new RuntimeException(t);
            } finally {
                // Runs on every exit from the block, including the early return for a module that
                // was not in the manifest.
                GoRewriteRpc.shutdownCurrent();
            }
        }

        /**
         * Opens the stored marketplace, uninstalls the matching recipes from the whole category
         * tree, then saves the result.
         */
        private void removeFromMarketplace() {
            RecipeMarketplace marketplace = marketplaceConfig.open(null);
            removeRecipesFromCategory(marketplace, marketplace.getRoot());
            marketplaceConfig.save(marketplace);
        }

        /**
         * Walks the category tree depth-first, uninstalling matches at each level before
         * descending into its subcategories.
         */
        private void removeRecipesFromCategory(RecipeMarketplace marketplace, RecipeMarketplace.Category category) {
            // Matches the exact module path in the "go" ecosystem only; a Maven package with the
            // same name is kept.
            // the category lists are read-only, so matches are uninstalled from the marketplace
            category.getRecipes().stream().filter(recipe -> {
                if (!recipe.getBundle().getPackageEcosystem().equals("go")) {
                    return false;
                }
                return recipe.getBundle().getPackageName().equals(modulePath);
            }).toList().forEach(r -> marketplace.uninstall(r.getBundle().getPackageEcosystem(), r.getBundle().getPackageName()));

            // Recursion reaches recipes at any depth of nesting.
            for (RecipeMarketplace.Category subCategory : category.getCategories()) {
                removeRecipesFromCategory(marketplace, subCategory);
            }
        }
    }
}
