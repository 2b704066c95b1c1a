/*
 * Manages the extra locations searched for Go installations through edit, delete and list
 * subcommands. edit writes the given paths to the Go locations property and delete removes it.
 * list hands listProperty a read-only Property that asks GoInstallation.installed for
 * installations, with null or a repository. It then formats those matching --named as padded
 * columns of first name, tool description and executable. Name filtering runs before width
 * measurement, so columns are sized from the visible rows only.
 */
package io.moderne.cli.commands.config.go;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.GoInstallation;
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

@CommandLine.Command(name = "installation", header = "Configures locations of Go that can be used by build tools.",
        description = "Must be configured before you can run the build command if Go is installed in non-standard locations.",
        subcommands = {
                Installation.Edit.class,
                Installation.Delete.class,
                Installation.ListGo.class
        })
public class Installation extends StandardCommand {
    @CommandLine.Command(name = "edit", header = "Configures locations of Go that can be used by build tools.",
            description = "Must be configured before you can run the build command if Go is installed in non-standard locations.")
    static class Edit extends GlobalConfigCommand {
        /**
         * At least one path is required by the 1..* arity; picocli reports an error before run
         * when none is given.
         */
        @CommandLine.Parameters(index = "0..*", arity = "1..*", description = "The paths on disk where Go installations can be found.")
        List<Path> goInstallations;

        @Override
        public void run() {
            printHeader("Configuring extra Go installations");
            editProperty(GoInstallation.LOCATIONS, goInstallations);
        }
    }

    @CommandLine.Command(name = "list", header = "Displays the detected and configured Go installations in the order in which they will be selected.",
            descriptionHeading = "%n")
    static class ListGo extends GlobalConfigCommand {

        /**
         * Matches with List.contains against each installation's names, so the match is exact and
         * case-sensitive; null keeps all rows.
         */
        @CommandLine.Option(names = "--named", description = "Filter the list of Go installations.")
        private @Nullable String named;

        @Override
        public void run() {
            printHeader("Listing available Go installations");
            // save and load throw, so this Property cannot be persisted; the data always comes
            // from discovery at call time.
            listProperty(new Property<List<GoInstallation>>() {
                  @Override
                  protected void save(@Nullable Object value, Path path) {
                      @SuppressWarnings("unchecked") List<GoInstallation> installed = (List<GoInstallation>) value;
                      throw new UnsupportedOperationException("This property is read-only");
                  }

                  @Override
                  protected @Nullable Object load(Path configFile) {
                      throw new UnsupportedOperationException("Should not be called");
                  }

                  @Override
                  public List<GoInstallation> get() {
                      return GoInstallation.installed(null);
                  }

                  @Override
                  public List<GoInstallation> get(@Nullable RepositoryDirectory repository) {
                      // The repository argument, possibly null, is forwarded unchanged to
                      // discovery.
                      return GoInstallation.installed(repository);
                  }
              }, "No Go installations were found.", list ->
                            {

                                // Returns 0 for an empty filtered list, and then no padding is
                                // produced. With first names go and go1.22, the width is 6 and go
                                // gets 4 padding spaces in addition to the format's separators.
                                int maxNameLength = filterByName(list)
                                        .map(installation -> installation.getNames().getFirst().length())
                                        .max(Integer::compareTo)
                                        .orElse(0);
                                // Widest tool description, computed the same way so that the
                                // executable paths start in one column.
                                int maxToolDescriptionLength = filterByName(list)
                                        .map(installation -> installation.getTool().getDescription().length())
                                        .max(Integer::compareTo)
                                        .orElse(0);

                                // A third stream is created from the list because each earlier
                                // stream was consumed by max; rows are joined with newlines and no
                                // trailing one.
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
         * Both width passes and the output pass call this, so all three see the same filtered
         * rows.
         */
        private Stream<GoInstallation> filterByName(List<GoInstallation> installations) {
            return installations.stream()
                    .filter(goInstallation ->
                            {
                                if (named != null && !goInstallation.getNames().contains(named)) {
                                    return false;
                                }
                                return true;
                            }
                    );
        }

    }

    @CommandLine.Command(name = "delete", header = "Removes the configured Go installations. The CLI will revert to using only detectable Go installations.",
            descriptionHeading = "%n")
    static class Delete extends GlobalConfigCommand {
        @Override
        public void run() {
            printHeader("Removing the configured Go installations.");
            // Deleting the property leaves only installations found by detection.
            deleteProperty(GoInstallation.LOCATIONS);
        }
    }
}
