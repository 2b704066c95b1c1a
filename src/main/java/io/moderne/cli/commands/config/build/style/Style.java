package io.moderne.cli.commands.config.build.style;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "style", header = "Configures style settings used for LST production.",
        description = "Allows you to specify style configuration files (e.g., Checkstyle) " +
                "that should be included in LSTs so that recipe results respect the configured code style.",
        descriptionHeading = " ",
        subcommands = {Checkstyle.class, OpenRewrite.class})
public class Style extends StandardCommand {
}
