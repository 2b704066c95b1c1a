/*
 * Reinstalls one installed recipe bundle so that a dynamic version picks up a newer release. run
 * reads the package name, ecosystem and requested version from the bundle and logs them. It then
 * asks Upgrade.isDynamicVersion whether the version can move, and dispatches by ecosystem to an
 * upgrade method on Upgrade: a static one for maven and instance methods for the others. The
 * owning Upgrade's upgradeCount is incremented only when the dispatched method returns without
 * throwing.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.task.ActionStep;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.utils.LogUtils;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Objects;

import org.openrewrite.marketplace.RecipeBundle;

/**
 * Upgrades one installed bundle by reinstalling it through its ecosystem's resolver. A bundle
 * pinned to an exact version is skipped; any Throwable is recorded as a failure of this bundle
 * alone.
 */
class UpgradeClosure implements ActionStep {
    private final Upgrade outer;
    private final RecipeBundle bundle;
    private final Path log;

    UpgradeClosure(Upgrade outer, RecipeBundle bundle, Path log) {
        this.outer = Objects.requireNonNull(outer);
        this.bundle = bundle;
        this.log = log;
    }

    @Override
    public TaskResult run(TaskProgressBar progressBar) {
        String packageName = bundle.getPackageName();
        String ecosystem = bundle.getPackageEcosystem();
        String requestedVersion = bundle.getRequestedVersion();
        try {
            LogUtils.logCommandInfo(log, new LogHeader(this, packageName, ecosystem, bundle, requestedVersion));

            // A version that can't move is reported as skipped, not failed, and is not counted.
            if (!Upgrade.isDynamicVersion(ecosystem, requestedVersion)) {
                return progressBar.recordSkipped("Pinned to " + requestedVersion);
            }

            // Ecosystem names must match exactly. A null ecosystem reaching this switch throws
            // NullPointerException, which the catch records as a failure.
            switch (ecosystem) {
                // With no requested version, the newest release is resolved.
                case "maven" -> Upgrade.upgradeMaven(log, packageName, requestedVersion == null ? "LATEST" : requestedVersion, progressBar);
                // The requested version is passed as is, null included; the method for each
                // ecosystem decides what null means.
                case "npm" -> outer.upgradeNpm(log, packageName, requestedVersion, progressBar);
                case "nuget" -> outer.upgradeNuGet(log, packageName, requestedVersion, progressBar);
                case "pip" -> outer.upgradePip(log, packageName, requestedVersion, progressBar);
                case "go" -> outer.upgradeGo(log, packageName, requestedVersion, progressBar);
                // An ecosystem without an upgrade path throws, so this bundle is recorded as
                // failed and the count is not touched.
                default -> throw new IllegalStateException("Recipe artifacts of the " + ecosystem + " ecosystem cannot be upgraded");
            }
            outer.upgradeCount.incrementAndGet();
            return progressBar.recordSuccess("Upgraded");
        } catch (Throwable e) {
            LogUtils.logStackTrace(log, "Recipe artifact upgrade failed with exception", e);
            return progressBar.recordFailed(
                    CommandException.builder("Failed to upgrade artifact").cause(e),
                    log
            );
        }
    }

    @Override
    public final String getName() {
        // For example, a maven bundle named org.example:recipes is shown as
        // maven:org.example:recipes.
        return bundle.getPackageEcosystem() + ":" + bundle.getPackageName();
    }

    /**
     * Holds four entries in insertion order. "From version" is the installed version and
     * "Requested version" may be null.
     */
    static class LogHeader extends LinkedHashMap<String, Object> {
        private String packageName;
        private String ecosystem;
        private RecipeBundle bundle;
        private String requestedVersion;
        private UpgradeClosure outerUpgrade;

        LogHeader(UpgradeClosure upgradeTask, String packageName, String ecosystem, RecipeBundle bundle, String requestedVersion) {
            this.packageName     = packageName;
            this.ecosystem       = ecosystem;
            this.bundle          = bundle;
            this.requestedVersion = requestedVersion;
            this.outerUpgrade    = upgradeTask;
            this.put("Upgrading", packageName);
            this.put("Ecosystem", ecosystem);
            this.put("From version", bundle.getVersion());
            this.put("Requested version", requestedVersion);
        }
    }
}
