/*
 * Implements the "jdk" config command group. Edit checks and stores extra JDK locations under
 * ConfigKeys.jdkHomes(), Delete clears them, and list prints the runtimes that
 * JavaRuntime.installed() reports as aligned columns. The list output can be narrowed to runtimes
 * that carry a given name. The listing wraps the runtime lookup in a read-only ConfigProperty so
 * it can reuse showValue.
 */
package io.moderne.cli.commands.config.java;

import io.moderne.cli.CommandException;
import io.moderne.cli.Repository;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.ConfigCommand;
import io.moderne.cli.config.ConfigKeys;
import io.moderne.cli.config.ConfigProperty;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.openrewrite.internal.StringUtils;
import org.openrewrite.internal.lang.Nullable;

import picocli.CommandLine;

@CommandLine.Command(name = "jdk",
        header = "Configures locations of JDKs that can be used by build tools.",
        description = "Must be configured before you can run the build command if JDKs are in non-standard locations.",
        subcommands = {
            Jdk.Edit.class,
            Jdk.Delete.class,
            Jdk.ListJdks.class
        }
)
public class Jdk extends StandardCommand {

    @CommandLine.Command(name = "edit",
            header = "Configures locations of JDKs that can be used by build tools.",
            description = "Must be configured before you can run the build command if JDKs are in non-standard locations."
    )
    static class Edit extends ConfigCommand {
        /**
         * Arity 1..* requires at least one path, so javaHomes is never empty when run executes.
         */
        @CommandLine.Parameters(arity = "1..*", index = "0..*",
                description = "The paths on disk where JDK installations can be found.")
        List<Path> javaHomes;

        @Override
        public void run() {
            printAction("Configuring extra JDK installations");
            // A path is accepted if it is itself a Java home or if listJdks finds JDKs under it.
            // The first failing path throws, and because setValue comes after the loop, nothing is
            // stored when any path fails.
            javaHomes.forEach(h -> {
                if (!JavaRuntime.javaHome(h, JavaRuntime.Tool.UserProvided).isPresent() &&
                        JavaRuntime.listJdks(h, JavaRuntime.Tool.UserProvided).isEmpty()) {
                    throw new CommandException("No JDK(s) found at " + h);
                }
            });
            setValue(ConfigKeys.jdkHomes(), javaHomes);
        }
    }

    @CommandLine.Command(name = "list",
            header = "Displays the detected and configured JDK installations in the order in which they will be " +
                    "selected, constrained by versions detected from a particular repository.",
            descriptionHeading = "%n"
    )
    static class ListJdks extends ConfigCommand {
        /**
         * When null, every runtime is listed; otherwise a runtime is kept only if one of its names
         * equals this value exactly.
         */
        @CommandLine.Option(names = "--named", description = "Filter the list of JDKs to .")
        @Nullable
        private String named;

        @Override
        public void run() {
            printAction("Listing available JDKs");
            // Anonymous read-only property that lets showValue display the detected JDKs.
            // getGlobal and get return JavaRuntime.installed() for any repository, while
            // writeValue and getValue throw because nothing here reads or writes a config file.
            showValue(new ConfigProperty<List<JavaRuntime>>() {

                @Override
                protected final void writeValue(@Nullable List<JavaRuntime> value, Path configFile) {
                    throw new UnsupportedOperationException("This property is read-only");
                }

                @Override
                @Nullable
                protected final List<JavaRuntime> getValue(Path configFile) {
                    throw new UnsupportedOperationException("Should not be called");
                }

                @Override
                @Nullable
                public List<JavaRuntime> getGlobal() {
                    return JavaRuntime.installed();
                }

                @Override
                public final List<JavaRuntime> get(@Nullable Repository repository) {
                    return JavaRuntime.installed();
                }
            }, "No JDKs were found.", runtimes ->
                    {
                        // Column widths come from the longest first name and the longest tool
                        // description among the filtered runtimes, or 0 when none match. For
                        // example, names 17 and 21.0.2-tem give a width of 10, so 17 gets 8
                        // padding spaces and the descriptions line up.
                        int lengthOfLongestAlias = filterByName(runtimes).map(r -> r.getNames().get(0).length()).max(Integer::compareTo).orElse(0);
                        int lengthOfLongestToolDescription = filterByName(runtimes).map(r -> r.getTool().getDescription().length()).max(Integer::compareTo).orElse(0);
                        // Each line holds the first name, padding, tool description, padding and
                        // java path, separated by single spaces. Lines are joined with a newline,
                        // giving an empty string when the filter matches nothing.
                        return filterByName(runtimes).map(jdk ->
                                String.format("%s %s %s %s %s",
                                jdk.getNames().get(0),
                                StringUtils.repeat(" ", lengthOfLongestAlias - jdk.getNames().get(0).length()),
                                jdk.getTool().getDescription(),
                                StringUtils.repeat(" ", lengthOfLongestToolDescription - jdk.getTool().getDescription().length()),
                                jdk.getJava()
                                )).collect(Collectors.joining("\n"));
                    }
            );
        }

        @SuppressWarnings("DataFlowIssue")
        private Stream<JavaRuntime> filterByName(List<JavaRuntime> runtimes) {
            // Builds a fresh stream on each call, because the formatter uses three separate
            // streams.
            return runtimes.stream().filter(r -> {
                if (named == null) {
                    return true;
                }
                return r.getNames().contains(named);
            });
        }
    }

    @CommandLine.Command(name = "delete",
            header = "Removes the configured JDK installations. The CLI will revert to using only detectable JDKs.",
            descriptionHeading = "%n"
    )
    static class Delete extends ConfigCommand {
        @Override
        public void run() {
            printAction("Removing the configured JDK installations.");
            // Clears only the user-provided locations; list still shows the runtimes that
            // JavaRuntime.installed() reports.
            clearValue(ConfigKeys.jdkHomes());
        }
    }
}
