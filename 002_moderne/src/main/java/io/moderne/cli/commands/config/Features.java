package io.moderne.cli.commands.config;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ConfigKeys;

import picocli.CommandLine;

/**
 * Container for experimental toggles stored in global configuration.
 */
@CommandLine.Command(name = "features",
        header = "Configures experimental features.",
        description = "Experimental features are not guaranteed to be stable and may change in future releases.",
        subcommands = {Features.IndexRecipes.class})
public class Features extends StandardCommand {
    @CommandLine.Command(name = "index-recipes",
            description = "Index recipes to avoid classloading expense on every repository. This experimental " +
                    "feature does not change the command line for running a recipe, but since recipes " +
                    "are instantiated differently, is considered experimental initially.")
    public static class IndexRecipes extends GlobalConfigCommand {
        @CommandLine.Option(names = "--enabled")
        Boolean enabled;

        /**
         * A missing --enabled means enable; only an explicit false disables, so "--enabled=false"
         * is the one way to turn indexing off.
         */
        @Override
        public void run() {
            printAction((enabled != null && !enabled ? "Disabling" : "Enabling") + " recipe indexing.");
            setValue(ConfigKeys.indexRecipes(), enabled == null || enabled);
        }
    }
}
