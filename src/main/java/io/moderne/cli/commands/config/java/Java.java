/*
 * Groups the installation, jdk, JVM options and version subcommands under a java command; the
 * class adds no behaviour beyond StandardCommand.
 */
package io.moderne.cli.commands.config.java;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "java", header = "Configures Java options used for building LSTs and running recipes.",
        description = "Must be configured before you can run the commands that involve non-standard Java configurations.",
        subcommands = {
                Installation.class,
                Jdk.class,
                JvmOptions.class,
                Version.class
        })
public class Java extends StandardCommand {
}
