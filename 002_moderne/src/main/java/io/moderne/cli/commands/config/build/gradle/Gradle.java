/*
 * Declares the gradle command, an empty picocli node that places the arguments and root
 * subcommands, defined by GradleArguments and GradleRoot, beneath it.
 */
package io.moderne.cli.commands.config.build.gradle;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine.Command;

@Command(name = "gradle",
        header = "Configures Gradle as it is used to resolve recipe dependencies and when running recipes.",
        description = "",
        descriptionHeading = " ",
        subcommands = {
                GradleArguments.class,
                GradleRoot.class
        })
public class Gradle extends StandardCommand {
}
