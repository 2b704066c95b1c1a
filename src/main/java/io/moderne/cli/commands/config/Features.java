/*
 * Groups experimental settings under `config features`: index-recipes stores a boolean, and lst
 * sets or shows the LST format through ArtifactStore.LST_VERSION. Both subcommands extend
 * GlobalConfigCommand, so they write only the global configuration, and the lst version passes
 * through LstVersion before run sees it.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.ConfigKeys;

import picocli.CommandLine;

@CommandLine.Command(name = "features",
        header = "Configures experimental features.",
        description = "Experimental features are not guaranteed to be stable and may change in future releases.",
        subcommands = {Features.IndexRecipes.class, Features.Lst.class})
public class Features extends StandardCommand {
    @CommandLine.Command(name = "index-recipes",
            description = "Index recipes to avoid classloading expense on every repository. This experimental " +
                    "feature does not change the command line for running a recipe, but since recipes " +
                    "are instantiated differently, is considered experimental initially.")
    public static class IndexRecipes extends GlobalConfigCommand {
        @CommandLine.Option(names = "--enabled")
        Boolean enabled;

        @Override
        public void run() {
            // A null enabled, meaning the flag is absent, counts as enabling, and only an explicit
            // false disables, so running the command bare stores true.
            printAction((enabled != null && !enabled ? "Disabling" : "Enabling") + " recipe indexing.");
            setValue(ConfigKeys.indexRecipes(), enabled == null || enabled);
        }
    }

    @CommandLine.Command(name = "lst",
            description = "The LST format builds write. Format 3 keeps the sources of a repository in one store " +
                    "with a search index, parses JVM sources from the source sets `prebuild` records, and is " +
                    "what `prebuild` and `search` need; format 2 is the default.")
    public static class Lst extends GlobalConfigCommand {
        @CommandLine.Option(names = "--version", description = "2 or 3; without it the format set is shown.",
                converter = LstVersion.class)
        Integer version;

        @Override
        public void run() {
            // Without --version the format currently in effect is shown and nothing is written.
            if (version == null) {
                showProperty(ArtifactStore.LST_VERSION, "No LST format is set: builds write format 2.", Object::toString);
                return;
            }
            printAction("Writing LSTs in format " + version + ".");
            setProperty(ArtifactStore.LST_VERSION, version);
        }
    }

    /**
     * Out-of-range versions are usage errors.
     */
    static class LstVersion implements CommandLine.ITypeConverter<Integer> {
        @Override
        public Integer convert(String input) {
            try {
                // Range checking is left to ArtifactStore.LST_VERSION.convert, and its
                // CommandException is rethrown as the TypeConversionException that picocli expects
                // from a converter, keeping the same message.
                return ArtifactStore.LST_VERSION.convert("LST version", input);
            } catch (CommandException e) {
                throw new CommandLine.TypeConversionException(e.getMessage());
            }
        }
    }
}
