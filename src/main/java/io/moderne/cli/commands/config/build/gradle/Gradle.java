/*
 * Groups the Gradle configuration subcommands: extra build arguments, installation locations, the
 * shared Timeout command and the Gradle version selection. The class adds no behavior of its own.
 */
package io.moderne.cli.commands.config.build.gradle;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.build.Timeout;

import picocli.CommandLine.Command;

@Command(name = "gradle", header = "Configures Gradle as it is used to resolve recipe dependencies and when running recipes.", description = "", descriptionHeading = " ", subcommands = {
        GradleArguments.class,
        Installation.class,
        Timeout.class,
        GradleVersion.class
})
public class Gradle extends StandardCommand {
}
