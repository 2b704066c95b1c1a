/*
 * Implements `config user`, whose edit, show and delete subcommands store, print and clear the
 * active user as one name-and-email value under ConfigKeys.activeUser(). All three extend
 * GlobalConfigCommand rather than ConfigCommand, so they accept no --local and act only on the
 * global configuration.
 */
package io.moderne.cli.commands.config;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ConfigKeys;

import picocli.CommandLine;

@CommandLine.Command(
        name = "user",
        header = "Configure the active user.",
        description = "The active user is reported for activity metrics in Moderne DX environments. If not explicitly set in @|bold mod config|@, the active user is inferred from global git configuration.",
        subcommands = {
                User.Delete.class,
                User.Edit.class,
                User.Show.class
        }
)
public class User extends StandardCommand {
    @CommandLine.Command(name = "edit",
            header = "Configure the active user.",
            description = "The active user is reported for activity metrics in Moderne DX environments.")

    public static class Edit extends GlobalConfigCommand {
        @CommandLine.Option(names = "--name", required = true, description = "The name of the active user.")
        String name;

        @CommandLine.Option(names = "--email", required = true, description = "The email of the active user.")
        String email;

        @Override
        public void run() {
            printAction("Configuring the active user");
            // The config User type is fully qualified because this command class is also named
            // User; both --name and --email are required, so neither field is null here.
            setValue(ConfigKeys.activeUser(), new io.moderne.cli.config.User(name, email));
        }
    }

    @CommandLine.Command(name = "show", header = "Displays the configured active user.")
    public static class Show extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the configured active user");
            // A stored user prints as the name followed by the email in angle brackets, so name n
            // and email e give "n <e>".
            showValue(ConfigKeys.activeUser(), "No active user is configured.", user -> String.format("%s <%s>", user.getName(), user.getEmail()));
        }
    }

    @CommandLine.Command(name = "delete", header = "Removes the configured active user.")
    public static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured active user.");
            // clearValue stores null through setValue, which removes the global active user.
            clearValue(ConfigKeys.activeUser());
        }
    }
}
