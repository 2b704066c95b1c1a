package io.moderne.cli.commands.config.recipes;

import java.util.LinkedHashMap;

import org.openrewrite.marketplace.RecipeBundle;

/**
 * Holds the fields of one upgrade and exposes them as ordered label/value pairs, in insertion
 * order, for display.
 */
class UpgradeClosure1x1 extends LinkedHashMap<String, Object> {
    private String packageName;
    private String ecosystem;
    private RecipeBundle bundle;
    private String requestedVersion;
    private UpgradeClosure outerUpgrade;

    UpgradeClosure1x1(UpgradeClosure upgradeTask, String packageName, String ecosystem, RecipeBundle bundle, String requestedVersion) {
        this.packageName     = packageName;
        this.ecosystem       = ecosystem;
        this.bundle          = bundle;
        this.requestedVersion = requestedVersion;
        this.outerUpgrade    = upgradeTask;
        this.put("Upgrading", packageName);
        this.put("Ecosystem", ecosystem);
        // From version is taken from the installed bundle, while Requested version is the spec the
        // upgrade resolves against.
        this.put("From version", bundle.getVersion());
        this.put("Requested version", requestedVersion);
    }
}
