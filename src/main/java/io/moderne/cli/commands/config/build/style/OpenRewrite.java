/*
 * Picocli commands that record an OpenRewrite style YAML file whose named styles are added to
 * LSTs. Edit stores the location as a path in the CONFIGURED property of
 * OpenRewriteStyleConfiguration. Show prints it as a link or as a plain not-configured message,
 * and Delete removes it. All three work on that one property only.
 */
package io.moderne.cli.commands.config.build.style;

import io.moderne.cli.build.step.OpenRewriteStyleConfiguration;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.ui.Links;

import java.nio.file.Path;

import picocli.CommandLine;

@CommandLine.Command(name = "openrewrite", header = "Configure OpenRewrite style.",
        description = "Allows you to specify the location of an OpenRewrite style YAML file " +
                "that should be included in LSTs. The YAML file may contain zero or more named styles " +
                "These styles take precedence over any other styles." +
                "https://docs.openrewrite.org/concepts-and-explanations/styles",
        subcommands = {OpenRewrite.Delete.class, OpenRewrite.Edit.class, OpenRewrite.Show.class})
public class OpenRewrite extends StandardCommand {

    @CommandLine.Command(name = "edit",
            header = "Configure OpenRewrite style.",
            description = "Allows you to specify the location of an OpenRewrite style YAML file " +
                    "that should be included in LSTs so that recipe results respect the configured code style.")
    public static class Edit extends ConfigCommand {
        /**
         * This is the first positional value, required by picocli. The text is taken as a path
         * with no check here that it names YAML.
         */
        @CommandLine.Parameters(index = "0", description = "The location of an OpenRewrite style YAML file to use.")
        String rewriteYaml;

        @Override
        public void run() {
            printHeader("Configuring OpenRewrite style file");
            // Path.of turns the text into a path without reading the file, so a missing or
            // malformed YAML file is not caught by this command.
            setProperty(OpenRewriteStyleConfiguration.CONFIGURED, Path.of(rewriteYaml));
        }
    }

    @CommandLine.Command(name = "show", header = "Displays the configured OpenRewrite style.",
            description = "",
            descriptionHeading = " ")
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            printHeader("Retrieving the configured OpenRewrite style");
            showProperty(OpenRewriteStyleConfiguration.CONFIGURED,
                    "No OpenRewrite style file is configured.",
                    p -> "An OpenRewrite style file has been configured: %s\n".formatted(Links.link(p))
            );
        }
    }

    @CommandLine.Command(name = "delete", header = "Removes the configured OpenRewrite style.",
            description = "",
            descriptionHeading = " ")
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printHeader("Removing the configured OpenRewrite style");
            deleteProperty(OpenRewriteStyleConfiguration.CONFIGURED);
        }
    }
}
