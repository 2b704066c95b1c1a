/*
 * Groups three picocli subcommands, edit, show and delete, under active-styles, and all three work
 * on the one key ConfigKeys.activeStyles(). Edit takes one or more positional words and passes
 * them to setValue as a list. Show formats whatever is held under the key by joining it with
 * single spaces, and delete calls clearValue on the key. Each run calls printAction before
 * touching configuration, and no subcommand depends on another having run first.
 */
package io.moderne.cli.commands.config.build;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ConfigKeys;
import io.moderne.cli.commands.config.ConfigCommand;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

import java.util.List;

@Command(name = "active-styles",
        header = "Configure the active styles to use when building LSTs.",
        description = "Overriding active styles circumvents auto-detection of styles in the production of LSTs.",
        subcommands = {
                ActiveStyles.Delete.class,
                ActiveStyles.Edit.class,
                ActiveStyles.Show.class,
        })
public class ActiveStyles extends StandardCommand {

    @SuppressWarnings("NullAway.Init")
    @Command(name = "edit",
            header = "Configure the active styles to use when building LSTs.",
            description = "Overriding active styles circumvents auto-detection of styles in the production of LSTs.")
    public static class Edit extends ConfigCommand {

        /**
         * index 0..* collects every positional word in order, and arity 1..* makes picocli reject
         * the command when none is given, so run never sees an empty list.
         */
        @Parameters(index = "0..*",
                arity = "1..*",
                description = "Additional build arguments that are added to the end of the Gradle command line.")
        List<String> activeStyles;

        @Override
        public void run() {
            printAction("Configuring Gradle plugin settings");
            setValue(ConfigKeys.activeStyles(), activeStyles);
        }
    }

    @Command(name = "show",
            header = "Displays the configured overriding active styles.")
    public static class Show extends ConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving the overriding active styles");
            showValue(ConfigKeys.activeStyles(),
                    "No override of styles is configured.", arguments -> String.join(" ", arguments));
        }
    }

    @Command(name = "delete",
            header = "Removes overriding active styles.")
    public static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printAction("Removing override of active styles");
            clearValue(ConfigKeys.activeStyles());
        }
    }
}
