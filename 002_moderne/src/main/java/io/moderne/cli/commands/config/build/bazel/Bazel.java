/*
 * Declares the bazel command, a picocli node with no body that exists only to register the Rule
 * subcommand.
 */
package io.moderne.cli.commands.config.build.bazel;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine.Command;

@Command(name = "bazel",
        header = "Configures the Bazel build tool.",
        description = "",
        descriptionHeading = " ",
        subcommands = {Rule.class})
public class Bazel extends StandardCommand {
}
