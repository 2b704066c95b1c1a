/*
 * A picocli command that works out which Moderne organization to sync, caches it as
 * .moderne/repos.csv under the given directory, and then hands the actual sync to Csv using that
 * CSV. It first rejects a path that exists but is not a directory, and rejects combining the
 * deprecated positional organization with either organization option. A deprecated positional
 * value is turned into OrganizationOptions. The "selected" and "etag" metadata in repos-lock.csv
 * and repos.csv then decide whether a previously locked organization is fetched conditionally with
 * its etag. fetchOrganization rewrites repos.csv only when the server returns an organization
 * other than the not-modified sentinel.
 */
package io.moderne.cli.commands.git.sync;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.Parallel;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.TraceTags;
import io.moderne.cli.graphql.OrganizationClient;
import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.utils.FileUtils;
import io.moderne.organizations.Organization;
import io.moderne.organizations.OrganizationReader;
import io.moderne.organizations.OrganizationWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;
import picocli.CommandLine.ArgGroup;
import picocli.CommandLine.Command;
import picocli.CommandLine.Mixin;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "moderne", headerHeading = "@|bold,underline Usage|@:%n%n", header = "Synchronizes the state of an organization with Moderne.",
         description = "The repositories are cloned or pulled at the same branch and changeset of " +
                       "the LST that represents that repository in the organization in Moderne so that " +
                       "a subsequent @|bold ${ROOT-COMMAND-NAME} build|@ will trivially match and download " +
                       "the LST from Moderne. If the repository has local changes " +
                       "or is on a different branch no changes will be made.")
public class Moderne extends StandardCommand {

    /**
     * A path that does not exist yet is accepted; only an existing non-directory is rejected
     * below.
     */
    @Parameters(index = "0", description = "The absolute or relative path on disk to a directory containing one or more checked-out Git repositories that you want to operate on. " +
                                           "This typically takes the form of targeting a single, checked-out copy of a Git repository or it can be a folder containing a collection of Git repositories that will be discovered " +
                                           "by recursively scanning the initial provided directory.")
    public Path path;

    @Parameters(index = "1", arity = "0..1", paramLabel = "organizationNameOrId", description = "(DEPRECATED) The name of an organization in Moderne. All repositories in that organization will be cloned at the branch and commit of their current LSTs. Use @|bold --organization|@ instead.")
    public @Nullable String paramOrganizationNameOrId;

    @ArgGroup
    public @Nullable OrganizationOptions organizationOptions;

    @Mixin
    public Parallel parallel;

    @Mixin
    public TraceTags traceTags;

    @Mixin
    public CloneOptions cloneOptions;

    @Option(names = {"-y", "--yes"}, description = "Automatic yes to prompts.", defaultValue = "false", hidden = true)
    public boolean yes;

    @Override
    public void run() {
        if (Files.exists(path) && !Files.isDirectory(path)) {
            throw CommandException.builder("The provided path must be a directory")
                    .showCause(false).showStack(false).build();
        }

        // Conflicts are checked only when both the positional value and the option group are
        // present. The combined message wins when both options are set, for example positional
        // plus --organization plus --refresh-organization.
        if (organizationOptions != null && paramOrganizationNameOrId != null) {
            if (organizationOptions.refreshOrganization && organizationOptions.organizationNameOrId != null) {
                throw new CommandLine.MutuallyExclusiveArgsException(spec.commandLine(), "Error: \"organizationNameOrId\", \"--organization\", \"--refresh-organization\" are mutually exclusive (specify only one)");
            }
            if (organizationOptions.organizationNameOrId != null) {
                throw new CommandLine.MutuallyExclusiveArgsException(spec.commandLine(), "Error: \"organizationNameOrId\", \"--organization\" are mutually exclusive (specify only one)");
            }

            if (organizationOptions.refreshOrganization) {
                throw new CommandLine.MutuallyExclusiveArgsException(spec.commandLine(), "Error: \"organizationNameOrId\", \"--refresh-organization\" are mutually exclusive (specify only one)");
            }
        }

        // healing piece of code in case that user does use deprecated method of calling command ('mod git sync org_id')
        if (paramOrganizationNameOrId != null) {
            // Replacing the options group is safe here, because the checks above guarantee it had
            // neither option set.
            organizationOptions = new OrganizationOptions(paramOrganizationNameOrId, false);
            spec.commandLine().getOut().println(Icons.WARNING + " Organization name positional parameter is deprecated. Please migrate your usage to the --organization option instead.\n");
        }

        printAction("Retrieving organization from Moderne");
        Path reposCsv = path.resolve(".moderne").resolve("repos.csv");
        Path reposLockCsv = path.resolve(".moderne").resolve("repos-lock.csv");

        // Both stay null unless repos-lock.csv exists. In that case they hold the previously
        // selected organization and the etag for a conditional fetch.
        String lockOrgId = null;
        String etag = null;

        if (Files.exists(reposLockCsv)) {
            var metadataReader = new OrganizationReader<>().withMetadata();
            metadataReader.fromCsv(reposLockCsv);
            lockOrgId = metadataReader.getMetadata().get("selected");
            etag = metadataReader.getMetadata().get("etag");
        }

        // if an organization has already been selected, and the user
        // selected a different organization type
        if (Files.exists(reposCsv)) {
            var metadataReader = new OrganizationReader<>().withMetadata();
            metadataReader.fromCsv(reposCsv);
            String selectedId = metadataReader.getMetadata().get("selected");
            // we have a different organization now, invalidate the etag
            if (lockOrgId != null && !lockOrgId.equals(selectedId)) {
                etag = null;
            }
        } else {
            // Without repos.csv, a not-modified answer would leave nothing on disk to reuse, so
            // the etag is dropped to force a full fetch.
            etag = null;
        }

        // Precedence: an explicit organization, including a migrated positional one, is fetched
        // without an etag. Otherwise the locked organization is fetched with its etag, and
        // otherwise a null name is passed to selectOrganization.
        if (organizationOptions != null && organizationOptions.organizationNameOrId != null) {
            fetchOrganization(organizationOptions.organizationNameOrId, null, reposCsv);
        } else if (lockOrgId != null) {
            fetchOrganization(lockOrgId, etag, reposCsv);
        } else {
            fetchOrganization(null, null, reposCsv);
        }

        // The sync itself reads the organization from the repos.csv written or kept by
        // fetchOrganization.
        Csv.create(spec, this.path, reposCsv.toUri(), parallel, traceTags, cloneOptions, yes, false).run();
    }

    private void fetchOrganization(@Nullable String organizationNameOrId, @Nullable String etag, Path reposCsv) {
        // selectOrganization fills this map; only its "etag" entry is used, and it is written into
        // repos.csv when present.
        Map<String, String> metaData = new HashMap<>();

        Organization<?> organization = new OrganizationClient().selectOrganization(
                this,
                organizationNameOrId,
                etag, metaData);

        if (organization == null) {
            throw CommandException.builder("No organization found matching this name")
                    .showCause(false).showStack(false).build();
        }

        // The sentinel is compared by identity, and repos.csv is left as it is. Only the
        // locked-organization call passes an etag, so the name is non-null here.
        if (organization == OrganizationClient.NOT_MODIFIED_ORG) {
            spec.commandLine().getOut().println("Existing organization " + ModerneColors.Purple.boldHighlight(Objects.requireNonNull(organizationNameOrId)) + " is up to date\n");
            return;
        }

        if (etag != null) {
            // A non-null etag means the name came from the lock file, which is why requireNonNull
            // holds.
            spec.commandLine().getOut().println("Updated existing organization " + ModerneColors.Purple.boldHighlight(Objects.requireNonNull(organizationNameOrId)));
        } else {
            spec.commandLine().getOut().println("Found organization " + ModerneColors.Purple.boldHighlight(organization.getId()));
        }

        // The .moderne directory may not exist yet on a first sync.
        FileUtils.createDirectoriesIfNotExists(reposCsv.getParent());

        // The "selected" metadata is what the next run reads from repos.csv to spot a changed
        // organization.
        OrganizationWriter orgWriter = new OrganizationWriter()
                .metadata("selected", organization.getId());

        if (metaData.containsKey("etag")) {
            orgWriter.metadata("etag", metaData.get("etag"));
        }

        orgWriter.toCsv(organization, reposCsv);
        spec.commandLine().getOut().println("Organization written to disk at " + Links.link(reposCsv) + "\n");
    }
}
