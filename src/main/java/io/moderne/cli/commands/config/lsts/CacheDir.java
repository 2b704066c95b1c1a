/*
 * Manages the LST cache directory stored under LstArtifacts.cacheDir in the global configuration.
 * Edit stores the given path. Show prints it, or a notice that LSTs stay in repository build
 * folders. Delete removes the setting. The three subcommands share only that configuration key,
 * through the inherited update, show and remove helpers.
 */
package io.moderne.cli.commands.config.lsts;

import io.moderne.cli.LstArtifacts;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;

import java.nio.file.Path;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "cache-dir",
        header = "(INCUBATING) Configures the directory for caching LSTs on disk.",
        description = "When configured, LSTs will be downloaded to this cache directory and symlinked to organization directories.",
        subcommands = {
                CacheDir.Edit.class,
                CacheDir.Show.class,
                CacheDir.Delete.class
        })
public class CacheDir extends StandardCommand {

    @CommandLine.Command(name = "edit", header = "(INCUBATING) Configures the LST cache directory.",
            description = "All subsequent operations will use this cache directory for storing LSTs.")
    public static class Edit extends GlobalConfigCommand {
        @CommandLine.Parameters(
                index = "0",
                arity = "1",
                description = "The path to the directory where LSTs should be cached. Can be an absolute path or start with ~ for home directory."
        )
        String cacheDir;

        @Override
        public void run() {
            printAction("Configuring the LST cache directory");
            // Path.of neither expands ~ nor makes the path absolute, so "~/lsts" is stored as a
            // relative path whose first element is "~". Characters the file system cannot
            // represent raise InvalidPathException here.
            Path path = Path.of(cacheDir);
            updateConfig(LstArtifacts.cacheDir, path);
        }
    }

    @CommandLine.Command(name = "show", header = "(INCUBATING) Displays the LST cache directory configuration.",
            description = "Shows the currently configured cache directory for LSTs.")
    public static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured LST cache directory");
            // The first text is shown when no directory is set. The lambda formats a configured
            // path, e.g. "LST cache directory: /data/lsts".
            showConfig(LstArtifacts.cacheDir,
                    Ansi.ansi().render("No LST cache directory configured. LSTs will be stored directly in repository build folders.").toString(),
                    path -> "LST cache directory: " + path.toString()
            );
        }
    }

    @CommandLine.Command(name = "delete", header = "(INCUBATING) Removes the LST cache directory configuration.",
            description = "LSTs will be stored directly in repository build folders instead of being cached centrally.")
    public static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Removing the LST cache directory configuration");
            // Removing the setting leaves any files already in the old cache directory untouched
            // by this command.
            removeConfig(LstArtifacts.cacheDir);
        }
    }
}
