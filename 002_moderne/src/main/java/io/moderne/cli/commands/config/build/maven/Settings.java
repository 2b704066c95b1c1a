/*
 * Lets the user point the CLI at a Maven settings.xml through edit, show and delete subcommands
 * that share ConfigKeys.mavenSettings(). Edit turns its single positional argument into a Path
 * before passing it to setValue. Show prints the configured path through Links.link inside a fixed
 * sentence, and delete calls clearValue on the key.
 */
package io.moderne.cli.commands.config.build.maven;

import io.moderne.cli.ui.Links;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import java.nio.file.Paths;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "settings",
        header = "Configure Maven settings.",
        description = "Allows you to specify the location of a Maven @|italic settings.xml|@ file that should be used " +
                "when Maven is being used to resolve recipe dependencies or run recipes. You can also use an environment variable " +
                "that points to location of the file with @|bold $${ENV_VAR}|@ syntax.",
        subcommands = {
                Settings.Delete.class,
                Settings.Edit.class,
                Settings.Show.class
        })
public class Settings extends StandardCommand {

    @SuppressWarnings("NullAway.Init")
    @Command(name = "edit",
            header = "Configure Maven settings.",
            description = "Allows you to specify the location of a Maven @|italic settings.xml|@ file that should be used " +
                    "when Maven is being used to resolve recipe dependencies or run recipes.")
    public static class Edit extends ConfigCommand {

        @Parameters(index = "0", description = "The location of a Maven @|italic settings.xml|@ file to use.")
        String settingsXml;

        @Override
        public void run() {
            printAction("Configuring Maven settings file");
            // Paths.get only parses the string and does not check that the file exists. It throws
            // InvalidPathException for a string the platform cannot express as a path.
            setValue(ConfigKeys.mavenSettings(), Paths.get(settingsXml));
        }
    }

    @Command(name = "show",
            header = "Displays the configured Maven settings.",
            description = "",
            descriptionHeading = " ")
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured Maven settings");
            showValue(
                    ConfigKeys.mavenSettings(),
                    "There is no currently configured Maven settings.",
                    settings -> String.format("A maven settings file has been configured: %s\n", Links.link(settings)));
        }
    }

    @Command(name = "delete",
            header = "Removes the configured Maven settings.",
            description = "",
            descriptionHeading = " ")
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured Maven settings");
            clearValue(ConfigKeys.mavenSettings());
        }
    }
}
