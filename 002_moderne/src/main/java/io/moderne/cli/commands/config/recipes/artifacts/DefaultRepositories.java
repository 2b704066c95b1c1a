/*
 * Toggles a global boolean setting that controls whether the default public repositories may be
 * used as recipe sources, and reports its state. Enable writes true and Disable writes false to
 * the same defaultRepositories setting, and Show reads it back.
 */
package io.moderne.cli.commands.config.recipes.artifacts;

import io.moderne.cli.commands.config.GlobalConfigCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "default-repositories",
        header = "(INCUBATING) Configure the availability of default repositories.",
        subcommands = {DefaultRepositories.Enable.class, DefaultRepositories.Disable.class,
                DefaultRepositories.Show.class},
        description =
                "Maven Central and Nexus Snapshots are considered as valid recipe sources by default." +
                        "In some environments access to these repositories is not allowed. This can be used to disable any attempt to access them."
)
public class DefaultRepositories extends GlobalConfigCommand {
    @CommandLine.Command(name = "enable",
            description = "(INCUBATING) Enable default repositories.")
    public static class Enable extends GlobalConfigCommand {
        @Override
        public void run() {
            // Writes true to the setting, so a later Disable simply overwrites it, and running
            // Enable twice leaves the same value.
            printAction("Enabling default repositories. Maven Central and Nexus Snapshots will be considered as valid recipe sources.");
            //noinspection ConstantConditions
            setValue(defaultConfig.defaultRepositories(), true);
        }
    }

    @CommandLine.Command(name = "disable",
            description = "(INCUBATING) Disable default repositories.")
    public static class Disable extends GlobalConfigCommand {
        @Override
        public void run() {
            // Writes false to the same setting that Enable sets to true.
            printAction("Disabling default repositories");
            //noinspection ConstantConditions
            setValue(defaultConfig.defaultRepositories(), false);
        }
    }

    @CommandLine.Command(name = "show",
            description = "(INCUBATING) Show the current configuration of default repositories.")
    public static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            // The enabled message is passed as the default, so an unset setting reads as enabled;
            // a stored value maps true and false to the two messages.
            printAction("Retrieving the default repositories configuration");
            //noinspection ConstantConditions
            showValue(defaultConfig.defaultRepositories(), "Default repositories are enabled.", it ->
                    it ?
                            "Default repositories are enabled." :
                            "Default repositories are disabled.");
        }
    }
}
