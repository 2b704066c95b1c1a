/*
 * Defines the `config` parent command, which does no work of its own and only gathers the
 * subcommands that read, write and remove the settings later commands rely on.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.build.Build;
import io.moderne.cli.commands.config.build.Environment;
import io.moderne.cli.commands.config.clone.Clone;
import io.moderne.cli.commands.config.dotnet.DotNet;
import io.moderne.cli.commands.config.go.Go;
import io.moderne.cli.commands.config.http.Http;
import io.moderne.cli.commands.config.java.Java;
import io.moderne.cli.commands.config.license.License;
import io.moderne.cli.commands.config.lsts.Lsts;
import io.moderne.cli.commands.config.metrics.Metrics;
import io.moderne.cli.commands.config.moderne.Moderne;
import io.moderne.cli.commands.config.node.Node;
import io.moderne.cli.commands.config.python.Python;
import io.moderne.cli.commands.config.recipes.Recipes;
import io.moderne.cli.commands.config.run.Run;
import io.moderne.cli.commands.config.scm.Scm;
import io.moderne.cli.commands.config.skills.AgentTools;

import picocli.CommandLine;

/**
 * Picocli instantiates every class listed here as a subcommand of `config`, so a new configuration
 * area becomes reachable only once its class is added to this list, which is kept in alphabetical
 * order. Features and User live in this package, so they need no import.
 */
@CommandLine.Command(
        name = "config",
        header = "Global configuration options that are required by some CLI commands.",
        description = "Configuration set here is used as needed in all subsequent commands.",
        subcommands = {
                AgentTools.class,
                Build.class,
                Clone.class,
                DotNet.class,
                Environment.class,
                Features.class,
                Go.class,
                Http.class,
                Java.class,
                License.class,
                Lsts.class,
                Metrics.class,
                Moderne.class,
                Node.class,
                Python.class,
                Recipes.class,
                Run.class,
                Scm.class,
                User.class
        }
)
public class Config extends StandardCommand {
}
