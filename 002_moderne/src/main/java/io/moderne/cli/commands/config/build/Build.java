/*
 * Declares the build command, a picocli node with no behaviour of its own that only groups the
 * active-styles, bazel, gradle and maven subcommands so they appear beneath it.
 */
package io.moderne.cli.commands.config.build;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.build.bazel.Bazel;
import io.moderne.cli.commands.config.build.gradle.Gradle;
import io.moderne.cli.commands.config.build.maven.Maven;

import picocli.CommandLine.Command;

@Command(name = "build",
        header = "Configures build tools used to produce LSTs.",
        description = "",
        descriptionHeading = " ",
        subcommands = {
                ActiveStyles.class,
                Bazel.class,
                Gradle.class,
                Maven.class
        })
public class Build extends StandardCommand {
}
