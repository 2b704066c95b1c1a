/*
 * Groups Bazel's arguments, executable and timeout commands; the shared Timeout command checks for
 * this class as its parent to pick Bazel's timeout property.
 */
package io.moderne.cli.commands.config.build.bazel;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.build.Timeout;

import picocli.CommandLine.Command;

@Command(name = "bazel",
        header = "Configures Bazel as it is used for LST production.",
        description = "",
        descriptionHeading = " ",
        subcommands = {
                BazelArguments.class,
                Executable.class,
                Timeout.class
        }
)
public class Bazel extends StandardCommand {

}
