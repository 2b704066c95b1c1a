/*
 * Stores, shows and clears one string setting under the key "bazel.executable" through three
 * subcommands that share a single private StringProperty. The Executable class itself extends
 * nothing and only groups them.
 */
package io.moderne.cli.commands.config.build.bazel;

import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.Property;
import io.moderne.cli.config.StringProperty;

import picocli.CommandLine.Command;
import picocli.CommandLine.Parameters;

@Command(name = "executable",
        header = "Configure Bazel executable.",
        description = "Allows you to specify the location of a Bazel @|italic settings.xml|@ file that should be used when " +
                "Bazel is being used to resolve recipe dependencies or run recipes. You can also use " +
                "an environment variable that points to location of the file with @|bold `$${ENV_VAR}`|@ syntax.",
        subcommands = {
            Executable.Delete.class,
            Executable.Edit.class,
            Executable.Show.class,
        }
)
public class Executable {

    // Private and static, so only the nested commands here read or write this key. All three use
    // this one instance, so edit, show and delete act on the same setting.
    private static final Property<String> executableProperty = new StringProperty("bazel.executable");

    @Command(name = "edit",
            header = "Configure the Bazel executable.",
            description = "Determines whether @|italic bazelisk|@ or @|italic bazel|@ will be used."
    )
    public static class Edit extends ConfigCommand {
        @Parameters(index = "0",
                description = "The bazel executable to use. This can be just @|italic bazelisk|@ or @|italic bazel|@ if " +
                        "either is on PATH or a fully qualified executable name if not."
        )
        String executable;

        @Override
        public void run() {
            action("Configuring Bazel executable");
            // The value is stored as typed; nothing here checks that the executable exists or is
            // on PATH.
            setProperty(executableProperty, executable);
        }
    }

    @Command(name = "show",
            header = "Displays the configured Bazel executable.",
            description = "",
            descriptionHeading = " "
    )
    static class Show extends ConfigCommand {
        @Override
        public void run() {
            action("Retrieving the configured Bazel executable");
            // The formatter wraps the stored value in a sentence ending in a newline, so
            // "bazelisk" shows as "Bazel builds will use the executable 'bazelisk'".
            showProperty(executableProperty,
                    "There is no currently configured Bazel executable.",
                    s -> "Bazel builds will use the executable '%s'\n".formatted(s));
        }
    }

    @Command(name = "delete",
            header = "Removes the configured Bazel executable.",
            description = "The CLI will revert to its default mode of detecting the Bazel executable.",
            descriptionHeading = " "
    )
    static class Delete extends ConfigCommand {

        @Override
        public void run() {
            action("Removing the configured Bazel executable");
            // Clears only this key; Bazel arguments and timeout are held under separate properties
            // and are left as they are.
            removeProperty(executableProperty);
        }
    }
}
