/*
 * Deprecated command that syncs a Moderne organization by forwarding its directory, organization
 * name and options to a hand-built sync Moderne command and running it with sources cloned.
 */
package io.moderne.cli.commands.git.clone;

import io.moderne.cli.commands.Parallel;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.TraceTags;
import io.moderne.cli.commands.git.sync.CloneOptions;
import io.moderne.cli.commands.git.sync.OrganizationOptions;

import java.nio.file.Path;

import picocli.CommandLine;

/**
 * @deprecated Several commands in this package are deprecated in favor of those in {@link io.moderne.cli.commands.git.sync}.
 */
@Deprecated
@CommandLine.Command(name = "moderne",
        headerHeading = "@|bold,underline Usage|@:%n%n",
        header = "(DEPRECATED) Clones the repositories in an organization on Moderne.",
        description = "This redirects to @|bold ${ROOT-COMMAND-NAME} git sync moderne|@ instead, which is a superset " +
                      "of the original behavior of this command.")
class Moderne extends StandardCommand {
    /**
     * The first positional argument; it becomes the replacement's path.
     */
    @SuppressWarnings("FieldMayBeFinal")
    @CommandLine.Parameters(index = "0", description = "The directory to clone all projects into. This directory will be created if it doesn't exist.")
    Path cloneInto;

    /**
     * picocli fills this from the second positional argument after construction, not in a
     * constructor.
     */
    @SuppressWarnings({"NullAway.Init", "FieldMayBeFinal"})
    @CommandLine.Parameters(index = "1", description = "The name of an organization in Moderne. All repositories " +
                                                       "in that organization will be cloned at the branch and commit of their current LSTs.")
    String organization;

    @CommandLine.Mixin
    Parallel parallel;

    @CommandLine.Mixin
    CloneOptions cloneOptions;

    @Override
    @SuppressWarnings("deprecation")
    public void run() {
        // The action header is printed before delegating, and the replacement then runs under this
        // command's spec.
        printAction("Syncing organization from Moderne");

        // The replacement is built directly rather than by picocli, so each field it reads is
        // assigned here by hand.
        io.moderne.cli.commands.git.sync.Moderne replacement = new io.moderne.cli.commands.git.sync.Moderne();
        replacement.spec = this.spec;
        replacement.path = this.cloneInto;
        replacement.parallel = this.parallel;
        // This command takes no trace tags, so the replacement gets none.
        replacement.traceTags = new TraceTags();
        replacement.cloneOptions = this.cloneOptions;
        // This command has no metadata-only option, so it always sets withSources on the shared
        // options object, overriding --with-sources.
        replacement.cloneOptions.withSources = true;
        // The organization name is wrapped into the options type the sync command expects.
        replacement.organizationOptions = new OrganizationOptions(this.organization, false);
        replacement.run();
    }
}
