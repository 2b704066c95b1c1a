package io.moderne.cli.commands.config;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.build.Build;
import io.moderne.cli.commands.config.http.Http;
import io.moderne.cli.commands.config.java.Java;
import io.moderne.cli.commands.config.lsts.Lsts;
import io.moderne.cli.commands.config.moderne.Moderne;
import io.moderne.cli.commands.config.recipes.Recipes;
import io.moderne.cli.commands.config.scm.Scm;

import picocli.CommandLine;

/**
 * Groups every configuration area under one "config" command; each listed class becomes a
 * subcommand, so a new area is only reachable once it is added to this list.
 */
@CommandLine.Command(
        name = "config",
        header = "Global configuration options that are required by some CLI commands.",
        description = "Configuration set here is used as needed in all subsequent commands.",
        subcommands = {
                Build.class,
                Environment.class,
                Features.class,
                Http.class,
                Java.class,
                License.class,
                Lsts.class,
                Moderne.class,
                Recipes.class,
                Scm.class,
                User.class
        }
)
public class Config extends StandardCommand {
}
