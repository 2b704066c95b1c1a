/*
 * Picocli commands that point Maven at a settings.xml file for resolving recipe dependencies and
 * running recipes. Edit stores the given location as a path in the CONFIGURED property of
 * MavenSettingsConfiguration. Show prints it as a link or explains the default, and Delete removes
 * it.
 */
package io.moderne.cli.commands.config.build.maven;

import io.moderne.cli.build.step.MavenSettingsConfiguration;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.ui.Links;

import java.nio.file.Path;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

@CommandLine.Command(name = "settings", header = "Configure Maven settings.",
        description = "Allows you to specify the location of a Maven @|italic settings.xml|@ file " +
                "that should be used when Maven is being used to resolve recipe dependencies or run recipes. " +
                "You can also use an environment variable that points to location of the file with " +
                "@|bold `$${ENV_VAR}`|@ syntax.",
        subcommands = {Settings.Delete.class, Settings.Edit.class, Settings.Show.class})
public class Settings extends StandardCommand {

    @CommandLine.Command(name = "edit",
            header = "Configure Maven settings.",
            description = "Allows you to specify the location of a Maven @|italic settings.xml|@ file " +
                    "that should be used when Maven is being used to resolve recipe dependencies or run recipes."
    )
    public static class Edit extends ConfigCommand {
        /**
         * Exactly one positional value is expected. It may be relative or contain ${ENV_VAR} text,
         * as the command description allows.
         */
        @CommandLine.Parameters(index = "0", description = "The location of a Maven @|italic settings.xml|@ file to use.")
        String settingsXml;

        @Override
        public void run() {
            printHeader("Configuring Maven settings file");
            // Path.of only converts the text. It does not check that the file exists, make the
            // path absolute or expand an environment variable reference.
            setProperty(io.moderne.cli.build.step.MavenSettingsConfiguration.CONFIGURED, Path.of(settingsXml));
        }
    }

    @CommandLine.Command(name = "show", header = "Displays the configured Maven settings.",
            description = "",
            descriptionHeading = " ")
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            printHeader("Retrieving the configured Maven settings");
            // The unset message carries @|bold|@ markup, so it is rendered through Ansi into
            // escape codes before being handed over. The configured branch instead formats the
            // path with Links.link and ends with a newline.
            showProperty(io.moderne.cli.build.step.MavenSettingsConfiguration.CONFIGURED,
                    Ansi.ansi()
                            .render("No Maven settings file is configured.\n" +
                                    "By default, Maven will use @|bold ~/.m2/settings.xml|@ if it exists.")
                            .toString(),
                    p -> "A maven settings file has been configured: %s\n".formatted(Links.link(p))
            );
        }
    }

    @CommandLine.Command(name = "delete", header = "Removes the configured Maven settings.",
            description = "",
            descriptionHeading = " ")
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printHeader("Removing the configured Maven settings");
            deleteProperty(MavenSettingsConfiguration.CONFIGURED);
        }
    }
}
