/*
 * Re-resolves and reinstalls installed recipe artifacts as one multi-task command. prepare opens
 * the marketplace and keeps one bundle per ecosystem and package for maven, npm, nuget, pip and
 * go. It fails if none are found; otherwise it creates a shared log and registers one
 * UpgradeClosure task per bundle, each given this command. The per-ecosystem upgrade methods
 * reinstall a package through the matching resolver or installer, reopening the marketplace
 * through the shared configuration field. isDynamicVersion classifies requested versions. complete
 * shuts down the language RPC servers and reports upgradeCount and any failures.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.ExecShell;
import io.moderne.cli.FileLockHandle;
import io.moderne.cli.build.DotNetInstallation;
import io.moderne.cli.build.GoRpcServer;
import io.moderne.cli.build.NodeInstallation;
import io.moderne.cli.build.PythonInstallation;
import io.moderne.cli.commands.config.run.Timeout;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.commands.task.PrintableStepTask;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;
import io.moderne.cli.recipe.GoRecipeBundleResolverFactory;
import io.moderne.cli.recipe.LazyRecipeBundleResolver;
import io.moderne.cli.recipe.NpmRecipeBundleResolverFactory;
import io.moderne.cli.recipe.NuGetRecipeBundleResolverFactory;
import io.moderne.cli.recipe.PipRecipeBundleResolverFactory;
import io.moderne.cli.recipe.RecipeBundleInstaller;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.fusesource.jansi.Ansi;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;
import org.openrewrite.Validated;
import org.openrewrite.csharp.rpc.CSharpRewriteRpc;
import org.openrewrite.golang.rpc.GoRewriteRpc;
import org.openrewrite.javascript.rpc.JavaScriptRewriteRpc;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeListing;
import org.openrewrite.marketplace.RecipeMarketplace;
import org.openrewrite.python.rpc.PythonRewriteRpc;
import org.openrewrite.semver.ExactVersion;
import org.openrewrite.semver.Semver;

import picocli.CommandLine;

@CommandLine.Command(name = "upgrade",
        header = "Upgrades all installed recipe artifacts to the latest available version.",
        description = "For each installed recipe artifact with a dynamic requested version, re-resolves the latest version from the configured artifact source and reinstalls it.")
public class Upgrade extends MultiTaskCommand {

    /**
     * Non-final and marked for testing so a test can substitute the configuration. prepare and
     * every upgrade method go through this one instance.
     */
    @VisibleForTesting
    private RecipeMarketplaceConfiguration marketplaceConfiguration = new RecipeMarketplaceConfiguration();

    /**
     * Read in complete for the "Upgraded N" message. It is atomic so task code can bump it without
     * extra locking.
     */
    final AtomicInteger upgradeCount = new AtomicInteger();

    @Override
    public final void prepare() {
        RecipeMarketplace marketplace = marketplaceConfiguration.open(null);
        // Get a snapshot of distinct bundles currently in the marketplace, for supported ecosystems only.
        Map<String, RecipeBundle> distinctBundles = new LinkedHashMap<>();
        // Many recipes share a bundle. The key ecosystem:packageName with putIfAbsent keeps only
        // the first bundle seen, so 40 recipes from npm package x yield one "npm:x" upgrade.
        // Insertion order is preserved for task order.
        for (RecipeListing recipe : marketplace.getAllRecipes()) {
            RecipeBundle bundle = recipe.getBundle();
            String ecosystem = bundle.getPackageEcosystem();
            // Bundles from any other ecosystem are left out and never upgraded.
            if ("maven".equals(ecosystem) || "npm".equals(ecosystem) ||
                    "nuget".equals(ecosystem) || "pip".equals(ecosystem) ||
                    "go".equals(ecosystem)) {
                String key = ecosystem + ":" + bundle.getPackageName();
                distinctBundles.putIfAbsent(key, bundle);
            }
        }

        if (distinctBundles.isEmpty()) {
            throw CommandException.builder("No recipe artifacts are currently installed.")
                    .suggest(Ansi.ansi().render("Run @|bold " + CommandName.get() + " config recipes jar install <groupId>:<artifactId>:LATEST|@ to install a recipe JAR").toString())
                    .showStack(false)
                    .build();
        }

        // All tasks write resolution output to this one log in a session-specific directory.
        Path log = LogUtils.createMultiTaskLog(ConfigurationDirectory.dotModerne("recipes", sessionId), "recipes.log");
        // One UpgradeClosure task per distinct bundle, each given this command and the shared log.
        addAction("Upgrading installed recipe artifacts to latest",
                distinctBundles.values().stream().map(b -> new UpgradeClosure(this, b, log)))
                .note("Recipe resolution output will be written to " + Hyperlinks.linkOrText(new Hyperlinks.Link("log", log), Links.link(log)));
    }

    static void upgradeMaven(Path log, String packageName, String requestedVersion,
                                     TaskProgressBar progressBar) {
        // The try block closes the pom cache statistics once the install finishes or fails.
        try (MavenPomCacheUsageStatistics stats = MavenPomCacheUsageStatistics.global()) {
            RecipeBundleInstaller installer = new RecipeBundleInstaller(log, null, packageName, requestedVersion, requestedVersion, stats);
            installer.install(progressBar);
        }
    }

    final void upgradeNpm(Path log, String packageName, String requestedVersion,
                          TaskProgressBar progressBar) {
        // The npx path is resolved once and captured by the supplier handed to the factory.
        Path npxExecutable = NodeInstallation.getGlobal().getNpxExecutable();
        try (LazyRecipeBundleResolver<RecipeBundleResolver> recipeBundleResolver = new NpmRecipeBundleResolverFactory(() -> npxExecutable)
                .create(log, marketplaceConfiguration.open(null), Objects.requireNonNull(Timeout.timeoutProperty.get()))) {
            // The bundle carries only ecosystem, name and requested version. The resolver works
            // out the rest during install.
            marketplaceConfiguration.install(recipeBundleResolver,
                    new RecipeBundle("npm", packageName, requestedVersion, null, null), progressBar);
        }
    }

    final void upgradeNuGet(Path log, String packageName, String requestedVersion,
                            TaskProgressBar progressBar) {
        DotNetInstallation installation = DotNetInstallation.requireForDotNetRecipes(null);
        progressBar.intermediateResult("Using .NET " + installation.getVersion());
        Path nuget = installation.getExecutable();
        try (LazyRecipeBundleResolver resolver = new NuGetRecipeBundleResolverFactory(() -> nuget)
                .create(log, marketplaceConfiguration.open(null), Duration.ofMinutes(10))) {
            marketplaceConfiguration.install(resolver,
                    new RecipeBundle("nuget", packageName, requestedVersion, null, null), progressBar);
        }
    }

    final void upgradePip(Path log, String packageName, String requestedVersion,
                          TaskProgressBar progressBar) {
        PythonInstallation installation = PythonInstallation.global();
        progressBar.intermediateResult("Using Python " + installation.getVersion());
        // "foo" with version "1.2" gives "foo==1.2". A null version gives plain "foo", which lets
        // pip pick its newest release.
        String pipSpec = requestedVersion != null ? packageName + "==" + requestedVersion : packageName;
        progressBar.intermediateResult("Installing " + pipSpec);
        try {
            // pip's --target directory is created first so the install has somewhere to write.
            Files.createDirectories(PipRecipeBundleResolverFactory.RECIPE_PIP_INSTALL_DIR);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Reinstalls the package into the shared recipe directory with a five-minute limit. The
        // command output goes to the log, and the returned string is not used.
        ExecShell.shellCommand(installation.getExecutable(), PipRecipeBundleResolverFactory.RECIPE_PIP_INSTALL_DIR)
                .param("-m").param("pip").param("install")
                .arg("--target", PipRecipeBundleResolverFactory.RECIPE_PIP_INSTALL_DIR.toString())
                .param("--force-reinstall")
                .param("--upgrade")
                .param(pipSpec)
                .log(log)
                .timeout(Duration.ofMinutes(5))
                .readString();
        Path pythonExecutable = installation.getExecutable();
        PipRecipeBundleResolverFactory factory = new PipRecipeBundleResolverFactory(() -> pythonExecutable);
        // With the package now on disk, the resolver registers it in the marketplace.
        try (LazyRecipeBundleResolver<RecipeBundleResolver> resolver = factory.create(log,
                marketplaceConfiguration.open(null), Objects.requireNonNull(Timeout.timeoutProperty.get()))) {
            marketplaceConfiguration.install(resolver,
                    new RecipeBundle("pip", packageName, requestedVersion, null, null), progressBar);
        }
    }

    final void upgradeGo(Path log, String packageName, String requestedVersion,
                         TaskProgressBar progressBar) {
        // The workspace and toolchain are resolved before taking the lock. The lock then covers
        // install, manifest update and rebuild together.
        Path workspaceDir = GoRpcServer.workspaceDir();
        Path toolchain = GoRpcServer.bootstrapBinary(log);

        try (FileLockHandle ignored = GoRpcServer.acquireWorkspaceLock()) {
            GoRecipeBundleResolverFactory factory =
                    new GoRecipeBundleResolverFactory(workspaceDir, () -> toolchain);
            RecipeMarketplace marketplace = marketplaceConfiguration.open(null);
            RecipeBundle bundle = new RecipeBundle("go", packageName, requestedVersion, null, null);
            String activePackage;
            try (LazyRecipeBundleResolver resolver = factory.create(log, marketplace,
                    Objects.requireNonNull(Timeout.timeoutProperty.get()))) {
                marketplaceConfiguration.install(resolver, bundle, progressBar);
                // The active package is read while the resolver is still open, before
                // try-with-resources closes it.
                activePackage = Go.Install.getActivatePackage(resolver, packageName);
            }

            GoRpcServer.Manifest manifest = GoRpcServer.readManifest();
            // Records the module with the bundle's version and active package in the manifest,
            // inserting or updating its entry.
            manifest.upsert(new GoRpcServer.Module(packageName, bundle.getVersion(), activePackage));
            // The running Go RPC server is stopped before the workspace binary is rebuilt from the
            // updated manifest.
            GoRewriteRpc.shutdownCurrent();
            GoRpcServer.rebuildWorkspaceBinary(log, manifest);
        }
    }

    @VisibleForTesting
    static boolean isDynamicVersion(String ecosystem, @Nullable String requestedVersion) {
        if (requestedVersion == null || requestedVersion.isEmpty()) {
            return true;
        }
        switch (ecosystem) {
            case "maven":
                String upper = requestedVersion.toUpperCase(Locale.ROOT);
                if ("LATEST".equals(upper) || "RELEASE".equals(upper) ||
                        upper.contains("SNAPSHOT")) {
                    return true;
                }
                break;
            case "npm":
                if ("latest".equals(requestedVersion)) {
                    return true;
                }
                break;
            case "nuget":
                if ("*".equals(requestedVersion)) {
                    return true;
                }
                break;
            default:
                break;
        }

        Validated<?> validated = Semver.validate(requestedVersion, null);
        return !validated.isValid() || !(validated.getValue() instanceof ExactVersion);
    }

    @Override
    public final Completion complete() {
        // Stops every language RPC server the upgrade tasks may have started, so none outlive the
        // command.
        JavaScriptRewriteRpc.shutdownCurrent();
        CSharpRewriteRpc.shutdownCurrent();
        PythonRewriteRpc.shutdownCurrent();
        GoRewriteRpc.shutdownCurrent();

        CommandException.Builder postCommandFailure = null;
        // The choice pattern picks the noun: 1 gives "1 recipe artifact" and 3 gives "3 recipe
        // artifacts". The message names the first failed task.
        if (countFailures() > 0) {
            PrintableStepTask firstFailedTask = findErroredTask();
            postCommandFailure = CommandException.builder(MessageFormat.format(
                    "{0,choice,0#0 recipe artifacts|1#1 recipe artifact|1<{0} recipe artifacts} failed to upgrade. " +
                    "The exception for the failure on {1} is shown above.",
                    countFailures(), firstFailedTask));
        }

        // failure stays null when no task failed, so the completion carries only the upgrade
        // count.
        return Completion.builder()
                .message(MessageFormat.format("Upgraded {0,choice,0#0 recipe artifacts|1#1 recipe artifact|1<{0} recipe artifacts}.",
                        upgradeCount.get()))
                .failure(postCommandFailure)
                .build();
    }
}
