/*
 * Groups the build-tool configuration commands under one "build" command, and picocli routes each
 * invocation to the named subcommand. The class adds no state or behavior beyond what
 * StandardCommand supplies.
 */
package io.moderne.cli.commands.config.build;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.build.bazel.Bazel;
import io.moderne.cli.commands.config.build.dotnet.DotNet;
import io.moderne.cli.commands.config.build.gradle.Gradle;
import io.moderne.cli.commands.config.build.javascript.JavaScript;
import io.moderne.cli.commands.config.build.mainframe.Mainframe;
import io.moderne.cli.commands.config.build.maven.Maven;
import io.moderne.cli.commands.config.build.node.Node;
import io.moderne.cli.commands.config.build.python.Python;
import io.moderne.cli.commands.config.build.style.Style;

import picocli.CommandLine.Command;

/**
 * Subcommands are listed alphabetically. Environment and Parsers live in this package, while the
 * rest come from per-tool subpackages.
 */
@Command(name = "build",
        header = "Configures build tools used to produce LSTs.",
        description = "",
        descriptionHeading = " ",
        subcommands = {
            Bazel.class,
            DotNet.class,
            Environment.class,
            Gradle.class,
            JavaScript.class,
            Mainframe.class,
            Maven.class,
            Node.class,
            Parsers.class,
            Python.class,
            Style.class
        }
)
public class Build extends StandardCommand {

}
