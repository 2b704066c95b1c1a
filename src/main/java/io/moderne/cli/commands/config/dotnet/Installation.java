/*
 * Manages where DotNet installations are looked for. edit stores the given paths under the DotNet
 * locations property, delete removes that property, and list prints installations. For listing,
 * installation discovery is wrapped in a read-only Property whose get methods call
 * DotNetInstallation.installed, with a null or a given repository. The result is rendered as
 * aligned columns of first name, tool description and executable. The --named filter is applied
 * before column widths are measured, so padding fits only the rows that are printed.
 */
package io.moderne.cli.commands.config.dotnet;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.DotNetInstallation;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.config.GlobalConfigCommand;
import io.moderne.cli.config.Property;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.StringUtils;

import picocli.CommandLine;

@CommandLine.Command(name = "installation", header = "Configures locations of DotNet that can be used by build tools.",
        description = "Must be configured before you can run the build command if DotNet is installed in non-standard locations.",
        subcommands = {
                Installation.Edit.class,
                Installation.Delete.class,
                Installation.ListDotNet.class
        })
public class Installation extends StandardCommand {
    @CommandLine.Command(name = "edit", header = "Configures locations of DotNet that can be used by build tools.",
            description = "Must be configured before you can run the build command if DotNet is installed in non-standard locations.")
    static class Edit extends GlobalConfigCommand {
        /**
         * With arity 1..* picocli rejects the command if no path is supplied, so the edit never
         * receives an empty list.
         */
        @CommandLine.Parameters(index = "0..*", arity = "1..*", description = "The paths on disk where DotNet installations can be found.")
        List<Path> dotnetInstallations;

        @Override
        public void run() {
            printHeader("Configuring extra DotNet installations");
            editProperty(DotNetInstallation.LOCATIONS, dotnetInstallations);
        }
    }

    @CommandLine.Command(name = "list", header = "Displays the detected and configured DotNet installations in the order in which they will be selected, constrained by versions detected from a particular repository.",
            descriptionHeading = "%n")
    static class ListDotNet extends GlobalConfigCommand {

        /**
         * Null lists everything; otherwise a row is kept only if its names contain this exact,
         * case-sensitive value.
         */
        @CommandLine.Option(names = "--named", description = "Filter the list of DotNet installations to .")
        private @Nullable String named;

        @Override
        public void run() {
            printHeader("Listing available DotNet installations");
            // Only reads are supported: save and load throw, and each get call runs discovery
            // again.
            listProperty(new Property<List<DotNetInstallation>>() {
                  @Override
                  protected void save(@Nullable Object value, Path path) {
                      @SuppressWarnings("unchecked") List<DotNetInstallation> installed = (List<DotNetInstallation>) value;
                      throw new UnsupportedOperationException("This property is read-only");
                  }

                  @Override
                  protected @Nullable Object load(Path configFile) {
                      throw new UnsupportedOperationException("Should not be called");
                  }

                  @Override
                  public List<DotNetInstallation> get() {
                      // The no-argument form passes null where the repository-aware form below
                      // forwards its argument unchanged.
                      return DotNetInstallation.installed(null);
                  }

                  @Override
                  public List<DotNetInstallation> get(@Nullable RepositoryDirectory repository) {
                      return DotNetInstallation.installed(repository);
                  }
              }, "No DotNet installations were found.", list ->
                            {

                                // Widest first name among the filtered rows, or 0 when none match.
                                // For example, names net8 and dotnet-sdk give 10, so net8 is
                                // padded with 6 spaces. With the two separator spaces from the
                                // format, 8 spaces come before its description, and dotnet-sdk
                                // gets 2.
                                int maxNameLength = filterByName(list)
                                        .map(installation -> installation.getNames().getFirst().length())
                                        .max(Integer::compareTo)
                                        .orElse(0);
                                // The same padding rule is applied to tool descriptions so that
                                // the executable column lines up.
                                int maxToolDescriptionLength = filterByName(list)
                                        .map(installation -> installation.getTool().getDescription().length())
                                        .max(Integer::compareTo)
                                        .orElse(0);

                                // A new filtered stream is built here because a Java Stream can be
                                // consumed only once, and the two width passes above already used
                                // theirs.
                                return filterByName(list)
                                        .map(installation ->
                                                "%s %s %s %s %s".formatted(
                                                        installation.getNames().getFirst(),
                                                        StringUtils.repeat(" ", maxNameLength - installation.getNames().getFirst().length()),
                                                        installation.getTool().getDescription(),
                                                        StringUtils.repeat(" ", maxToolDescriptionLength - installation.getTool().getDescription().length()),
                                                        installation.getExecutable()
                                                )
                                        )
                                        .collect(Collectors.joining("\n"));
                            });


        }

        /**
         * Returns a fresh lazy stream on each call; the list itself is not modified.
         */
        private Stream<DotNetInstallation> filterByName(List<DotNetInstallation> installations) {
            return installations.stream()
                    .filter(dotNetInstallation ->
                            {
                                if (named != null && !dotNetInstallation.getNames().contains(named)) {
                                    return false;
                                }
                                return true;
                            }
                    );
        }

    }

    @CommandLine.Command(name = "delete", header = "Removes the configured DotNet installations. The CLI will revert to using only detectable DotNet installations.",
            descriptionHeading = "%n")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Removing the configured DotNet installations.");
            // Only the configured locations are removed; installations found by detection are not
            // touched.
            deleteProperty(DotNetInstallation.LOCATIONS);
        }
    }
}
