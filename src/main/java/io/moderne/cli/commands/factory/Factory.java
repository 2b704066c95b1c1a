/*
 * Declares the incubating "factory" command group, which holds no logic of its own and only routes
 * to the FactoryRun subcommand.
 */
package io.moderne.cli.commands.factory;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@CommandLine.Command(
        name = "factory",
        header = "(INCUBATING) Automated recipe improvement through gap analysis.",
        description = "",
        descriptionHeading = " ",
        subcommands = FactoryRun.class
)
public class Factory extends StandardCommand {
}
