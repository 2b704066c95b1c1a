package io.moderne.cli.commands.config.build.style;

import io.moderne.cli.build.step.CheckstyleConfiguration;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.ui.Links;

import java.nio.file.Path;

import picocli.CommandLine;

@CommandLine.Command(name = "checkstyle", header = "Configure Checkstyle style.",
        description = "Allows you to specify the location of a Checkstyle configuration XML file " +
                "that should be included in LSTs. When set, the Checkstyle rules will be parsed " +
                "into OpenRewrite styles and attached to LSTs so that recipe results respect the " +
                "configured code style.",
        subcommands = {Checkstyle.Delete.class, Checkstyle.Edit.class, Checkstyle.Show.class})
public class Checkstyle extends StandardCommand {

    @CommandLine.Command(name = "edit",
            header = "Configure Checkstyle style.",
            description = "Allows you to specify the location of a Checkstyle configuration XML file " +
                    "that should be included in LSTs so that recipe results respect the configured code style.")
    public static class Edit extends ConfigCommand {
        /**
         * This is the first positional value, and picocli refuses a missing value before run is
         * reached.
         */
        @CommandLine.Parameters(index = "0", description = "The location of a Checkstyle configuration XML file to use.")
        String checkstyleXml;

        @Override
        public void run() {
            printHeader("Configuring Checkstyle configuration file");
            // Path.of only converts the text, so neither the file's existence nor its XML content
            // is checked here.
            setProperty(CheckstyleConfiguration.CONFIGURED, Path.of(checkstyleXml));
        }
    }

    @CommandLine.Command(name = "show", header = "Displays the configured Checkstyle configuration.",
            description = "",
            descriptionHeading = " ")
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            printHeader("Retrieving the configured Checkstyle configuration");
            // Unlike the Maven settings message, this text has no Ansi markup, so it is passed as
            // a plain string. The configured branch shows the path through Links.link.
            showProperty(CheckstyleConfiguration.CONFIGURED,
                    "No Checkstyle configuration file is configured.\n" +
                            "By default, Checkstyle configuration will be auto-detected from the build tool if available.",
                    p -> "A Checkstyle configuration file has been configured: %s\n".formatted(Links.link(p))
            );
        }
    }

    @CommandLine.Command(name = "delete", header = "Removes the configured Checkstyle configuration.",
            description = "",
            descriptionHeading = " ")
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printHeader("Removing the configured Checkstyle configuration");
            deleteProperty(CheckstyleConfiguration.CONFIGURED);
        }
    }
}
