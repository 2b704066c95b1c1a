/*
 * Defines the run.timeout setting, which bounds how long a single recipe run execution is waited
 * on, with edit, show and delete subcommands. Values must lie between 10 minutes and one day, and
 * TimeoutProperty supplies a one-hour default when nothing is set. Edit parses its argument
 * through DurationConverter, which delegates to the property's convert and reports
 * CommandException as a picocli conversion error. These subcommands extend ConfigCommand, not the
 * GlobalConfigCommand used by polyglot-parallel.
 */
package io.moderne.cli.commands.config.run;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine;

@CommandLine.Command(name = "timeout",
        header = "Configure the run timeout.",
        description = "Limits the amount of time the CLI will wait for a single execution of a recipe run.",
        subcommands = {
                Timeout.Delete.class,
                Timeout.Edit.class,
                Timeout.Show.class
        }
)
public class Timeout extends StandardCommand {

    // Bounds are 10 minutes and 1 day. The default is not given here; it comes from
    // TimeoutProperty.getDefault, which returns one hour.
    public static final TimeoutProperty timeoutProperty = new TimeoutProperty("run.timeout", Duration.ofMinutes(10), Duration.ofDays(1));

    private static class DurationConverter implements CommandLine.ITypeConverter<Duration> {
        private static Duration parse(String input) {
            try {
                // The input is an ISO-8601 duration such as PT30M. A value outside the bounds,
                // e.g. PT5M, fails here and is reported by picocli as an invalid parameter.
                return timeoutProperty.convert("duration", input);
            } catch (CommandException e) {
                throw new CommandLine.TypeConversionException(e.getMessage());
            }
        }

        @Override
        public Duration convert(String input) {
            return parse(input);
        }
    }

    @CommandLine.Command(name = "edit",
            header = "Configure the timeout for recipe runs.",
            description = "Limits the amount of time the CLI will wait for a single execution of a recipe run."
    )
    @AllArgsConstructor
    @NoArgsConstructor
    public static class Edit extends ConfigCommand {

        @CommandLine.Parameters(index = "0",
                description = "The duration of the timeout expressed as an ISO-8601 duration. For example: 'PT1H' for one hour, 'PT30M' for 30 minutes, 'PT1H30M' for one hour and 30 minutes.",
                converter = DurationConverter.class)
        Duration duration;

        @Override
        public void run() {
            printAction("Configuring the run timeout");
            // The duration arrives already parsed and range-checked by DurationConverter.
            setProperty(timeoutProperty, duration);
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the configured run timeout."
    )
    public static class Show extends ConfigCommand {

        @Override
        public void run() {
            printAction("Retrieving the run timeout");
            // Stored values print in ISO-8601 form, e.g. PT1H for one hour.
            showProperty(timeoutProperty,
                    "No run timeout has been set. Using the default value.",
                    Duration::toString);
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Restores the configured run timeout to the default value."
    )
    public static class Delete extends ConfigCommand {

        @Override
        public void run() {
            printAction("Removing the run timeout");
            // Once removed, the one-hour default from TimeoutProperty applies.
            deleteProperty(timeoutProperty);
        }
    }
}
