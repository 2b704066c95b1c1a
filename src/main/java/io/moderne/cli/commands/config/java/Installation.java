/*
 * Manages the extra JDK locations used by build tools through edit, delete and list subcommands.
 * edit and delete act on the JDK locations property. list supplies a read-only Property whose get
 * filters JavaRuntime.installed by --named. Unlike the DotNet and Go variants, that match ignores
 * case and happens inside get, which returns null when nothing matches. The formatter then sizes
 * the first-name and tool-description columns from the already filtered list and prints each Java
 * home last.
 */
package io.moderne.cli.commands.config.java;

import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.Property;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;

import picocli.CommandLine;

@CommandLine.Command(name = "installation", header = "Configures locations of JDKs that can be used by build tools.",
        description = "Must be configured before you can run the build command if JDKs are in non-standard locations.",
        subcommands = {
                Installation.Edit.class,
                Installation.Delete.class,
                Installation.ListJava.class
        })
public class Installation extends StandardCommand {
    @CommandLine.Command(name = "edit", header = "Configures locations of JDKs that can be used by build tools.",
            description = "Must be configured before you can run the build command if JDKs are in non-standard locations.")
    static class Edit extends GlobalConfigCommand {
        /**
         * Picocli requires at least one path here because of the 1..* arity.
         */
        @CommandLine.Parameters(index = "0..*", arity = "1..*", description = "The paths on disk where JDK installations can be found.")
        List<Path> javaHomes;

        @Override
        public void run() {
            printHeader("Configuring extra JDK installations");
            editProperty(JavaRuntime.JDK_LOCATIONS, javaHomes);
        }
    }

    @CommandLine.Command(name = "list", header = "Displays the detected and configured JDK installations in the order in which they will be selected, constrained by versions detected from a particular repository.",
            descriptionHeading = "%n")
    static class ListJava extends GlobalConfigCommand {

        /**
         * Compared with equalsIgnoreCase against every name of a runtime, so one matching alias is
         * enough; null disables filtering.
         */
        @CommandLine.Option(names = "--named", description = "Filter the list of JDKs to .")
        @Nullable String named;

        @Override
        public void run() {
            printHeader("Listing available JDKs");
            // save and load throw; only get is overridden, and it recomputes the list on every
            // call.
            listProperty(new Property<List<JavaRuntime>>() {
                          @Override
                          protected void save(@Nullable Object value, Path path) {
                              @SuppressWarnings("unchecked") List<JavaRuntime> installed = (List<JavaRuntime>) value;
                              throw new UnsupportedOperationException("This property is read-only");
                          }

                          @Override
                          protected @Nullable Object load(Path configFile) {
                              throw new UnsupportedOperationException("Should not be called");
                          }

                          @Override
                          public @Nullable List<JavaRuntime> get() {
                              List<JavaRuntime> toReturn = JavaRuntime.installed().stream()
                                      .filter(javaRuntime ->
                                      {
                                          // A runtime is dropped only when a filter is set and
                                          // none of its names match it while ignoring case.
                                          if (named != null && javaRuntime.getNames().stream().noneMatch(s -> s.equalsIgnoreCase(named))) {
                                              return false;
                                          }
                                          return true;
                                      })
                                      .toList();
                              // An empty result is returned as null rather than as an empty list.
                              if (toReturn.isEmpty()) {
                                  return null;
                              }
                              return toReturn;
                          }
                      }, "No JDKs were found.",
                    list -> {
                        // The list arrives already filtered, so it is measured directly. For
                        // example, with names 17 and temurin-21, the width is 10 and 17 gets 8
                        // padding spaces plus the two separators.
                        int maxNameLength = list.stream()
                                .map(javaRuntime -> javaRuntime.getNames().getFirst().length())
                                .max(Integer::compareTo)
                                .orElse(0);
                        int maxToolDescriptionLength = list.stream()
                                .map(javaRuntime -> javaRuntime.getTool().getDescription().length())
                                .max(Integer::compareTo)
                                .orElse(0);

                        // Each line is first name, padding, tool description, padding, then the
                        // Java home path, and lines are joined by newlines.
                        return list.stream()
                                .map(javaRuntime ->
                                        "%s %s %s %s %s".formatted(
                                                javaRuntime.getNames().getFirst(),
                                                StringUtils.repeat(" ", maxNameLength - javaRuntime.getNames().getFirst().length()),
                                                javaRuntime.getTool().getDescription(),
                                                StringUtils.repeat(" ", maxToolDescriptionLength - javaRuntime.getTool().getDescription().length()),
                                                javaRuntime.getJavaHome()
                                        )
                                )
                                .collect(Collectors.joining("\n"));
                    });


        }

    }

    @CommandLine.Command(name = "delete", header = "Removes the configured JDK installations. The CLI will revert to using only detectable JDKs.",
            descriptionHeading = "%n")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Removing the configured JDK installations.");
            // Removes only the configured JDK locations; detectable JDKs stay available.
            deleteProperty(JavaRuntime.JDK_LOCATIONS);
        }
    }
}
