/*
 * Groups the install and sync subcommands under the moderne command; it adds no options or
 * behavior beyond what StandardCommand provides.
 */
package io.moderne.cli.commands.config.recipes.moderne;

import io.moderne.cli.commands.StandardCommand;

import picocli.CommandLine;

@SuppressWarnings("NotNullFieldNotInitialized")
@CommandLine.Command(name = "moderne",
        header = "Configures which Moderne recipes should be installed and used in the local CLI marketplace.",
        description = "The recipes installed will then be available to run locally.",
        subcommands = {Install.class, Sync.class}
)
public class Moderne extends StandardCommand {
}
