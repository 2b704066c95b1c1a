/*
 * Implements the "options" config command group, which stores, shows and clears the list of extra
 * JVM options kept under ConfigKeys.jvmOptions(). Edit collects every argument picocli leaves
 * unmatched, strips one layer of quoting and a leading backslash from each, then stores the list.
 * Show and Delete read or clear the same key, and each subcommand prints its action line before
 * touching the config.
 */
package io.moderne.cli.commands.config.java;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.ConfigKeys;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

import picocli.CommandLine;

@CommandLine.Command(name = "options",
        header = "Configures JVM options added to tools building LSTs.",
        description = "Must be configured before you can run the build command if non-standard VM options are required.",
        subcommands = {
                JvmOptions.Edit.class,
                JvmOptions.Delete.class,
                JvmOptions.Show.class
        }
)
public class JvmOptions extends StandardCommand {

    @NoArgsConstructor
    @AllArgsConstructor
    @CommandLine.Command(name = "edit",
            header = "Configures JVM options added to tools building LSTs.",
            description = "Must be configured before you can run the build command if non-standard VM options are required."
    )
    public static class Edit extends ConfigCommand {
        /**
         * Unmatched gathers every token picocli binds nowhere else, so values that begin with a
         * dash, such as -Xmx2g, land here instead of being rejected as unknown options; the list
         * is null or empty when none were given.
         */
        @CommandLine.Unmatched
        List<String> options;

        @Override
        public void run() {
            if (options == null || options.isEmpty()) {
                throw new CommandException("No JVM options provided.");
            }
            printAction("Configuring JVM options");
            // Rewrites the list in place. Quotes are stripped before the backslash, so '\-Xss4m'
            // first becomes \-Xss4m and then -Xss4m.
            for (int i = 0; i < options.size(); i++) {
                String o = options.get(i);
                if (o.startsWith("\"") && o.endsWith("\"")
                    || o.startsWith("'") && o.endsWith("'")) {
                    // trim quotes around parameter
                    o = o.substring(1, o.length() - 1);
                }
                if (o.startsWith("\\")) {
                    // trim escape if needed
                    o = o.substring(1);
                }
                options.set(i, o);
            }
            execute();
        }

        /**
         * Stores the list as it stands, so a caller that builds Edit through the all-args
         * constructor and calls this directly skips the trimming done in run.
         */
        public final void execute() {
            setValue(ConfigKeys.jvmOptions(), options);
        }
    }

    @CommandLine.Command(name = "show",
            header = "Displays the configured JVM options.",
            descriptionHeading = "%n"
    )
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            printAction("Retrieving configured JVM options");
            showValue(ConfigKeys.jvmOptions(), "No JVM options were found.", options -> options);
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes configured JVM options. The CLI will no longer use custom JVM options.",
            descriptionHeading = "%n"
    )
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured JVM options");
            clearValue(ConfigKeys.jvmOptions());
        }
    }
}
