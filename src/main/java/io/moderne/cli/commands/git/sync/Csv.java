/*
 * Synchronizes a directory with an organization tree read from a CSV file. It compares that tree
 * with the organization already laid out on disk, then moves, creates and deletes directories to
 * match. It also queues Git clone and checkout steps, LST download steps and LST conversion steps.
 * prepare() creates the trace paths, resolves and reshapes the organization, and starts the
 * watchdog. complete() later relies on the fields set there (rootOrganization, organizationLoader,
 * the trace paths) to write lock files, per-repository build settings and the result message. The
 * ClientCache is shared by every LST download task and closed at completion.
 */
package io.moderne.cli.commands.git.sync;

import io.moderne.cli.BuildOutput;
import io.moderne.cli.ClientCache;
import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.OrganizationLoader;
import io.moderne.cli.OrganizationLockWriter;
import io.moderne.cli.OrganizationPaths;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.RepositoryPathMapper;
import io.moderne.cli.build.GradleInstallation;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.build.NodeInstallation;
import io.moderne.cli.build.step.ext.Gradle;
import io.moderne.cli.build.step.ext.Maven;
import io.moderne.cli.commands.CommandWatchdog;
import io.moderne.cli.commands.Parallel;
import io.moderne.cli.commands.PathToUriConverter;
import io.moderne.cli.commands.TraceTags;
import io.moderne.cli.commands.config.build.javascript.NodeOptions;
import io.moderne.cli.commands.config.java.JvmOptions;
import io.moderne.cli.commands.task.ActionStep;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.trace.BuildTrace;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.trace.Outcome;
import io.moderne.cli.trace.SyncTrace;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.IndentProgressBar;
import io.moderne.cli.ui.Links;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.ui.SpecRenderer;
import io.moderne.cli.utils.FileUtils;
import io.moderne.organizations.IngestSpec;
import io.moderne.organizations.Organization;
import io.moderne.organizations.OrganizationDiffHandler;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.jgit.lib.ObjectId;
import org.openrewrite.jgit.lib.Repository;
import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine;

/**
 * The picocli description is what users see in help. Behaviour below follows the code: sources are
 * cloned only with cloneOptions.withSources, and LSTs are handled only with cloneOptions.withLsts.
 */
@CommandLine.Command(name = "csv",
        headerHeading = "@|bold,underline Usage|@:%n%n",
        header = "Synchronizes the repositories and metadata of an organization from a local repos.csv file.",
        description = "Synchronize repositories and metadata to @|bold path|@ using a local repos.csv @|bold csv|@ file. " +
                "The CSV must include a @|bold cloneUrl|@ column. A flat directory structure is used unless one or more " +
                "@|bold orgN|@ columns are present. By default, repositories do not include source code. Use " +
                "@|bold --with-sources|@ to clone sources. If a @|bold publishUri|@ column is present, " +
                "associated LSTs will also be downloaded.")
public class Csv extends MultiTaskCommand {

    /**
     * Timeout handed to CommandWatchdog.create in prepare() for the sync watchdog of this session.
     */
    private static final Duration watchdogTimeout = Duration.ofDays(365);

    /**
     * Root under which organization directories, repository directories and the .moderne trace
     * folders are created, moved and deleted.
     */
    @CommandLine.Parameters(index = "0", description = "The absolute or relative path on disk to a directory " +
            "containing one or more checked-out Git repositories that you " +
            "want to operate on. This typically takes the form of targeting a single, checked-out copy of a " +
            "Git repository or it can be a folder containing a collection of Git repositories that will be " +
            "discovered by recursively scanning the initial provided directory.")
    public Path path;

    /**
     * Read through OrganizationLoader.loadCsv to build the target organization tree.
     */
    @CommandLine.Parameters(index = "1", description = "The URI (local file or remote) to the CSV file to write the organization to.", converter = PathToUriConverter.class)
    public URI csv;

    /**
     * When its organizationNameOrId is set, selection goes straight to that ID or name and skips
     * the loader selection and the existing-directory heuristics.
     */
    @CommandLine.ArgGroup
    public @Nullable OrganizationOptions organizationOptions;

    @CommandLine.Mixin
    public Parallel parallel;

    @CommandLine.Mixin
    public TraceTags traceTags;

    @CommandLine.Mixin
    public CloneOptions cloneOptions;

    /**
     * Skips both the replace-directory prompt and the large-organization prompt.
     */
    @CommandLine.Option(names = {"-y", "--yes"}, description = "Automatic yes to prompts.", defaultValue = "false", hidden = true)
    public boolean yes;

    /**
     * Assigned the return value of resolveOrganization(), which is the selected organization and
     * not always the root of the CSV tree. complete() and getRemoteUris() walk this tree.
     */
    private Organization<RepositoryDirectory.Partition> rootOrganization;

    private Path syncTracePath;
    private Path buildTracePath;
    /**
     * The loader that read the CSV. Its selection flag steers organization choice, and complete()
     * reads its etags when writing lock files.
     */
    private OrganizationLoader organizationLoader;

    /**
     * Created once in prepare(), after resolveOrganization() has run. The first round of progress
     * bars therefore cannot see its cancel state.
     */
    private @Nullable CommandWatchdog watchdog;

    /**
     * One cache shared by all LstDownloadTask instances; closed at the start of complete().
     */
    private final ClientCache reporter = new ClientCache();

    /**
     * Wraps the base bar so that a watchdog cancel also reads as a cancel on the bar. Before the
     * watchdog exists, the plain base bar is returned.
     */
    @Override
    public final IndentProgressBar createProgressBar() {
        if (watchdog != null) {
            return new IndentProgressBar(super.createProgressBar(), watchdog::isCanceled);
        }
        return super.createProgressBar();
    }

    /**
     * Builds the command for programmatic use rather than picocli parsing. organizationOptions
     * stays null, so selection falls back to the loader selection or the existing directory. With
     * quiet set, an anonymous subclass turns off every shouldPrint() output.
     */
    public static Csv create(CommandLine.Model.CommandSpec spec,
                             Path path,
                             URI csv,
                             Parallel parallel,
                             TraceTags traceTags,
                             CloneOptions cloneOptions,
                             boolean yes,
                             boolean quiet) {
        Csv cmd = quiet ? new Csv() {
            @Override
            public final boolean shouldPrint() {
                return false;
            }
        } : new Csv();
        cmd.spec = spec;
        cmd.path = path;
        cmd.csv = csv;
        cmd.parallel = parallel;
        cmd.traceTags = traceTags;
        cmd.cloneOptions = cloneOptions;
        cmd.yes = yes;
        return cmd;
    }

    /**
     * Example: with path /work and session s1, sync traces go to /work/.moderne/sync/s1/trace.csv
     * and build traces go to /work/.moderne/build/s1/trace.csv. Both parent folders exist before
     * any task can append to them.
     */
    @Override
    protected final void prepare() {
        Path traceDir = path.resolve(".moderne").resolve("sync").resolve(sessionId);
        syncTracePath = traceDir.resolve("trace.csv");
        FileUtils.createDirectoriesIfNotExists(syncTracePath.getParent());

        buildTracePath = path.resolve(".moderne").resolve("build").resolve(sessionId).resolve("trace.csv");
        FileUtils.createDirectoriesIfNotExists(buildTracePath.getParent());

        // Reshapes the directory on disk and queues the actions as a side effect. It must run
        // before complete(), which reads the field set here.
        rootOrganization = resolveOrganization();

        if (watchdog == null) {
            watchdog = CommandWatchdog.create(traceDir, "sync", watchdogTimeout);
        }
    }

    /**
     * Loads the current on-disk organization and the CSV organization, and picks which CSV
     * organization to sync (asking the user when that choice is not clear). It then applies the
     * structural diff to disk and registers the Git, LST download and LST conversion actions. It
     * returns the chosen organization.
     */
    private Organization<RepositoryDirectory.Partition> resolveOrganization() {
        printAction("Analyzing organization structure");

        Organization<RepositoryDirectory.Partition> rootOrganization;
        Organization<RepositoryDirectory.Partition> existing;
        // Two loaders share one progress bar. The first only describes what is already on disk;
        // the second is kept in the field because its selection flag and etags are needed later.
        try (ProgressBar progressBar = createProgressBar()) {
            OrganizationLoader loader = new OrganizationLoader(progressBar, path);
            existing = loader.loadDirectory();

            progressBar.setExtraMessage("Reading " + csv);
            organizationLoader = new OrganizationLoader(progressBar, path);
            rootOrganization = organizationLoader.loadCsv(csv);
        }

        // Priority order: an explicit organization option, then a selection made by the loader,
        // then the ID of a non-empty existing directory (falling back to the root if that ID is
        // absent from the CSV), and otherwise the root.
        Organization<RepositoryDirectory.Partition> organizationToSync;
        if (organizationOptions != null && organizationOptions.organizationNameOrId != null) {
            organizationToSync = selectOrganization(rootOrganization, organizationOptions.organizationNameOrId);
        } else if (organizationLoader.isHasSelection()) {
            organizationToSync = rootOrganization;
        } else if (!existing.getChildren().isEmpty() || !existing.getRepositories().isEmpty()) {
            Organization<RepositoryDirectory.Partition> selected = selectOrganization(rootOrganization, existing.getId());
            organizationToSync = selected != null ? selected : selectOrganization(rootOrganization, null);
        } else {
            organizationToSync = selectOrganization(rootOrganization, null);
        }
        // Null comes from selectOrganization when no organization ID or name matches.
        if (organizationToSync == null) {
            throw CommandException.builder("No organization found matching this name").showCause(false).showStack(false).build();
        }

        // No confirmation is needed when forced, when the directory already represents the same
        // ID, or when the directory holds no organizations or repositories.
        if (yes || organizationToSync.getId().equals(existing.getId()) || (existing.getChildren().isEmpty() && existing.getRepositories().isEmpty())) {
            if (shouldPrint()) {
                spec.commandLine().getOut().println("\n" + (organizationToSync.isRoot() ? "Selected the root organization" : "Selected organization " +
                                                                                                                          ModerneColors.Purple.boldHighlight(organizationToSync.getId())));
            }
        } else {
            // An empty response defaults to "Y". Any answer other than y or Y aborts.
            String response = promptUser("\nThe directory currently represents the organization %s. Do you want to replace it [Yn]?".formatted(ModerneColors.Purple.boldHighlight(existing.getId()))).orElse("Y");
            if (!response.equalsIgnoreCase("Y")) {
                throw CommandException.builder("Aborting the sync at your request").showCause(false).showStack(false).build();
            }
        }

        printAction("Synchronizing organization directory structure");

        // Atomic counters let the forEachOrganization lambda accumulate totals. Example: one
        // organization holding three repositories prints "Found 1 organization containing 3
        // repositories".
        AtomicInteger organizationsCount = new AtomicInteger(0);
        AtomicInteger repositoriesCount = new AtomicInteger(0);
        organizationToSync.forEachOrganization((organization) -> {
            organizationsCount.incrementAndGet();
            repositoriesCount.addAndGet(organization.getRepositories().size());
        });

        if (shouldPrint()) {
            spec.commandLine().getOut().println(MessageFormat.format("Found {0,choice,0#0 organizations|1#1 organization|1<{0} organizations} containing {1,choice,0#0 repositories|1#1 repository|1<{1} repositories}\n", organizationsCount, repositoriesCount));
        }

        // The prompt appears only above 10000 repositories; exactly 10000 proceeds silently. A
        // blank line separates the prompt from the progress output that follows.
        if (!yes && repositoriesCount.get() > 10000) {
            String response = promptUser(MessageFormat.format("The selected organization contains more than {0} repositories. Are you sure you wish to continue [Yn]?",
                    10000)).orElse("Y");
            if (!response.equalsIgnoreCase("Y")) {
                throw CommandException.builder("Aborting the sync at your request").showCause(false).showStack(false).build();
            }
            spec.commandLine().getOut().println();
        }

        // Calls the diff handler methods below to move the existing layout toward
        // organizationToSync. Structural changes are done immediately; Git work is collected into
        // syncTasks.
        try (IndentProgressBar progressBar = createProgressBar()) {
            List<ActionStep> syncTasks = new ArrayList<>();

            // Counts organization additions, moves and deletions plus repository deletions. Moves
            // of repositories alone do not count. The total feeds the finish message.
            AtomicInteger orgChanges = new AtomicInteger();

            // Gives the anonymous handler a name for this command, so it can reach
            // organizationPath and sessionId.
            Csv owner = this;
            existing.diff(organizationToSync, new OrganizationDiffHandler<>() {
                @Override
                public void organizationAdded(Organization<RepositoryDirectory.Partition> after) {
                    progressBar.intermediateResult("Adding organization " + ModerneColors.Purple.boldHighlight(after.getName()));

                    Path afterPath = owner.organizationPath(organizationToSync, after);
                    FileUtils.createDirectoriesIfNotExists(afterPath);

                    for (Organization<RepositoryDirectory.Partition> o : after.getChildren()) {
                        organizationAdded(o);
                    }
                    orgChanges.incrementAndGet();
                }

                @Override
                public void organizationChanged(Organization<RepositoryDirectory.Partition> before, Organization<RepositoryDirectory.Partition> after) {
                    progressBar.intermediateResult("Changing organization " + ModerneColors.Purple.boldHighlight(before.getName()) +
                            " to " + ModerneColors.Purple.boldHighlight(after.getName()));

                    Path beforePath = owner.organizationPath(existing, before);
                    Path afterPath = owner.organizationPath(organizationToSync, after);
                    FileUtils.moveDirectory(beforePath, afterPath);
                    orgChanges.incrementAndGet();
                }

                @Override
                public void organizationDeleted(Organization<RepositoryDirectory.Partition> before) {
                    Path beforePath = owner.organizationPath(existing, before);
                    if (!Files.exists(beforePath)) {
                        return;
                    }
                    progressBar.intermediateResult("Deleting organization " + ModerneColors.Purple.boldHighlight(before.getName()));
                    FileUtils.deleteDirectory(beforePath);
                    orgChanges.incrementAndGet();
                }

                @Override
                public void repositoryAdded(Organization<RepositoryDirectory.Partition> existingOrg, Organization<RepositoryDirectory.Partition> after, RepositorySpec<RepositoryDirectory.Partition> afterRepo) {
                    Map<io.moderne.organizations.RepositoryId, Path> existingPaths = RepositoryPathMapper.mapRepositoryPaths(existingOrg);
                    Map<io.moderne.organizations.RepositoryId, Path> nextPaths = RepositoryPathMapper.mapRepositoryPaths(after);

                    for (Map.Entry<io.moderne.organizations.RepositoryId, Path> moveEntry : existingPaths.entrySet()) {
                        Path parent = owner.organizationPath(organizationToSync, after);
                        Path newPath = nextPaths.get(moveEntry.getKey());
                        Path from = parent.resolve(moveEntry.getValue());
                        // not moving things that don't exist yet and also not moving when the path isn't actually changing
                        if (newPath != null && !moveEntry.getValue().equals(newPath) && Files.exists(from)) {
                            progressBar.intermediateResult("Moving repository " + moveEntry.getKey() + " to " + newPath);
                            FileUtils.moveDirectory(from, parent.resolve(newPath));
                        }
                    }
                }

                @Override
                public void repositoryDeleted(Organization<RepositoryDirectory.Partition> existingOrg, Organization<RepositoryDirectory.Partition> after, RepositorySpec<RepositoryDirectory.Partition> existingRepo) {
                    Path parent = owner.organizationPath(organizationToSync, after);
                    Map<io.moderne.organizations.RepositoryId, Path> existingPaths = RepositoryPathMapper.mapRepositoryPaths(existingOrg);

                    Path repoPath = parent.resolve(existingPaths.get(existingRepo.getId()));
                    if (!Files.exists(repoPath)) {
                        return;
                    }
                    progressBar.intermediateResult("Deleting repository " + SpecRenderer.partitionlessPlain.toAnsi(existingRepo));
                    // Delete the repository directory and any parent directories left empty by it
                    Path deletePath = repoPath;
                    // Example: deleting parent/x/y/repo also deletes parent/x/y if it is now
                    // empty, then parent/x if that is empty too. The climb stops at the first
                    // non-empty directory.
                    do {
                        FileUtils.deleteDirectory(deletePath);
                        deletePath = deletePath.getParent();
                    } while (deletePath.toFile().listFiles().length == 0);
                    orgChanges.incrementAndGet();
                }

                @Override
                public void repositoryChanged(Organization<RepositoryDirectory.Partition> existingOrg, Organization<RepositoryDirectory.Partition> after, RepositorySpec<RepositoryDirectory.Partition> before, RepositorySpec<RepositoryDirectory.Partition> repo) {
                    Path parent = owner.organizationPath(organizationToSync, after);
                    Map<io.moderne.organizations.RepositoryId, Path> existingPaths = RepositoryPathMapper.mapRepositoryPaths(existingOrg);
                    Map<io.moderne.organizations.RepositoryId, Path> nextPaths = RepositoryPathMapper.mapRepositoryPaths(after);
                    Path oldPath = parent.resolve(existingPaths.get(before.getId()));
                    Path newPath = parent.resolve(nextPaths.get(repo.getId()));
                    if (!oldPath.equals(newPath)) {
                        progressBar.intermediateResult("Moving repository " + before.getId() + " to " + newPath.getFileName());
                        FileUtils.moveDirectory(oldPath, newPath);
                    }

                    if (cloneOptions.withSources
                            && repo.getId().getBranch() != null
                            && (!repo.getId().getBranch().equalsIgnoreCase(before.getId().getBranch()) ||
                                repo.getChangeset() != null)) {
                        Path outputDir = repo.getMaterialized().commandOutputDir(RepositoryDirectory.ModCommand.Sync, owner.sessionId);
                        syncTasks.add(new RepositoryCheckoutTask(after, repo, outputDir));
                    }
                }
            });

            // IDs that received a clone task. The LST step skips writing its own sync log entry
            // for them.
            Set<RepositoryId> touched = new HashSet<>();
            // Every repository gets a sync output directory. Non-Git directories get a clone task
            // when sources are requested. Existing Git repositories instead take their branch from
            // the checkout (when the CSV gave none) and their changeset from HEAD.
            organizationToSync.forEachOrganization(organization -> {

                for (RepositorySpec<RepositoryDirectory.Partition> repository : organization.getRepositories()) {
                    RepositoryDirectory.Partition materialized = repository.getMaterialized();
                    Path outputDir = materialized
                            .commandOutputDir(RepositoryDirectory.ModCommand.Sync, sessionId);
                    FileUtils.createDirectoriesIfNotExists(outputDir);
                    if (cloneOptions.withSources && !materialized.getDirectory().isGitRepository()) {
                        syncTasks.add(new RepositoryCloneTask(organization, repository, cloneOptions, syncTracePath, outputDir, traceTags.tags));
                        touched.add(repository.getId());
                    } else if (cloneOptions.withSources && materialized.getDirectory().isGitRepository()) {
                        try {
                            RepositoryDirectory dir = materialized.getDirectory();
                            Repository jgitRepo = dir.getGitRepository();
                            if (jgitRepo != null) {
                                if (repository.getId().getBranch() == null) {
                                    // The spec returned by withId goes into the list in place of
                                    // the old one, so later steps see the branch read from disk.
                                    organization.getRepositories().remove(repository);
                                    repository = repository.withId(repository.getId().withBranch(jgitRepo.getBranch()));
                                    organization.getRepositories().add(repository);
                                }
                                // HEAD can resolve to null, for example in a repository with no
                                // commits; the changeset is then left unset.
                                ObjectId id = jgitRepo.resolve("HEAD");
                                if (id != null) {
                                    repository.setChangeset(id.getName());
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
            });

            // Example: zero changes gives "Organization directory structure was already in sync.";
            // two changes give "Adjusted 2 organization directories."
            progressBar.finish(MessageFormat.format("{0,choice,0#Organization directory structure was already in sync|1#Adjusted 1 organization directory|1<Adjusted {0} organization directories}.", orgChanges.get()));

            // The Git action is registered only when at least one clone or checkout was queued.
            if (!syncTasks.isEmpty()) {
                addAction("Performing Git operations on repositories", syncTasks);
            }

            if (cloneOptions.withLsts) {
                // The task list is built inside the supplier given to addLazyAction, so cancel
                // state and the latest local build are read when that supplier is called. Per
                // repository, the checks run in this order: canceled, no publish URI (Skipped),
                // local build already published at that URI (Succeeded, no download), otherwise a
                // download task.
                addLazyAction("Downloading LSTs for repositories", () -> {
                    List<ActionStep> tasks = new ArrayList<>();
                    organizationToSync.forEachOrganization(organization -> {
                        for (RepositorySpec<RepositoryDirectory.Partition> repository : organization.getRepositories()) {
                            io.moderne.organizations.Publication pub = repository.getPublication();
                            java.net.URI uri = pub.getRemoteUri();
                            RepositoryDirectory.Partition materialized = repository.getMaterialized();
                            BuildOutput latestBuild = materialized.latestBuild();
                            boolean repositoryTouched = touched.contains(repository.getId());

                            // A canceled run still records a Canceled outcome for every remaining
                            // repository, so the trace CSVs account for all of them.
                            if (progressBar.isCanceled()) {
                                if (!repositoryTouched) {
                                    writeSyncLog(organization, repository, owner.sessionId, Outcome.Canceled);
                                }
                                recordBuildTrace(organization, repository, owner.sessionId, Outcome.Canceled);
                            } else if (uri == null) {
                                if (!repositoryTouched) {
                                    writeSyncLog(organization, repository, owner.sessionId, Outcome.Skipped);
                                }
                                recordBuildTrace(organization, repository, owner.sessionId, Outcome.Skipped);
                            } else if (latestBuild != null && uri.equals(latestBuild.getPublishedUri())) {
                                // The local latest build is already published at this URI — no need to download.
                                if (!repositoryTouched) {
                                    writeSyncLog(organization, repository, owner.sessionId, Outcome.Succeeded);
                                }
                                // Copies the build stage of the existing LST into a fresh build
                                // trace. If reading or recording that fails, a Failed build trace
                                // is written instead.
                                try {
                                    Path lstRoot = latestBuild.getLstRoot();
                                    Path output = materialized.commandOutputDir(RepositoryDirectory.ModCommand.Build, owner.sessionId);
                                    Path materializedSyncDir = materialized.commandOutputDir(RepositoryDirectory.ModCommand.Sync, owner.sessionId);
                                    FileUtils.createDirectoriesIfNotExists(output);
                                    Path preparedTrace = BuildTrace.start(organization, repository, output, materializedSyncDir)
                                            .record(BuildTrace.read(lstRoot, organization.getId(), repository.getId(), owner.sessionId).getBuildStage());
                                    CommandTrace.appendCsv(owner.buildTracePath, Objects.requireNonNull(CommandTrace.fromJson(preparedTrace, BuildTrace.class)), owner.traceTags.tags);
                                } catch (Exception e) {
                                    Path output = materialized.commandOutputDir(RepositoryDirectory.ModCommand.Build, owner.sessionId);
                                    Path materializedSyncDir = materialized.commandOutputDir(RepositoryDirectory.ModCommand.Sync, owner.sessionId);
                                    FileUtils.createDirectoriesIfNotExists(output);
                                    Path preparedTrace = BuildTrace.start(organization, repository, output, materializedSyncDir)
                                            .record(Outcome.Failed);
                                    CommandTrace.appendCsv(owner.buildTracePath, Objects.requireNonNull(CommandTrace.fromJson(preparedTrace, BuildTrace.class)), owner.traceTags.tags);
                                }
                            } else {
                                tasks.add(new LstDownloadTask(repository, owner.sessionId, organization, syncTracePath, buildTracePath, repositoryTouched, traceTags.tags, reporter));
                            }
                        }
                    });
                    return tasks;
                });
            }

            // Integer.valueOf(3).equals(...) stays false when the configured version is null.
            // Conversion is queued only for latest builds whose format version is below 3.
            if (cloneOptions.withLsts && Integer.valueOf(3).equals(ArtifactStore.LST_VERSION.get())) {
                addLazyAction("Converting LSTs to V3 format", () -> {
                    List<ActionStep> tasks = new ArrayList<>();
                    organizationToSync.forEachOrganization(organization -> {
                        for (RepositorySpec<RepositoryDirectory.Partition> repository : organization.getRepositories()) {
                            RepositoryDirectory.Partition materialized = repository.getMaterialized();
                            BuildOutput latestBuild = materialized.latestBuild();
                            if (latestBuild != null && latestBuild.getLstFormatVersion() < 3) {
                                tasks.add(new LstConversionTask(repository, latestBuild));
                            }
                        }
                    });
                    return tasks;
                });
            }

            // This value becomes the rootOrganization field in prepare().
            return organizationToSync;
        }
    }

    @Override
    public final Completion complete() {
        reporter.close();
        CommandTrace.copyToGlobal(syncTracePath, "sync", sessionId);
        CommandTrace.copyToGlobal(buildTracePath, "build", sessionId);

        // Write lock files and local build settings for every organization in the tree.
        AtomicInteger total = new AtomicInteger();
        // Total repository count under the synced tree, used by both the canceled and the normal
        // summary messages.
        rootOrganization.forEachOrganization(org -> total.addAndGet(org.getRepositories().size()));
        rootOrganization.forEachOrganization(org -> {
            // The etag is looked up by organization ID and is null when the loader recorded none
            // for it.
            OrganizationLockWriter.writeLockFile(rootOrganization, org, organizationLoader.getEtags().get(org.getId()), path);
            for (RepositorySpec<RepositoryDirectory.Partition> repositorySpec : org.getRepositories()) {
                OrganizationLockWriter.writeLockFileForRepository(org, repositorySpec);
                // Each non-null ingest setting becomes a local setting in the repository root.
                // cloneOptions.save is passed through to every setter.
                IngestSpec i = repositorySpec.getIngestSpec();
                Path repoRootDir = repositorySpec.getMaterialized().getDirectory().getRootDir();
                if (i.getJava() != null) {
                    JavaRuntime.SELECTED_JDK.setLocal(i.getJava(), repoRootDir, cloneOptions.save);
                }
                if (i.getJvmOpts() != null) {
                    JvmOptions.jvmOptions.setLocal(List.of(i.getJvmOpts()), repoRootDir, cloneOptions.save);
                }
                if (i.getMavenArgs() != null) {
                    Maven.BUILD_ARGUMENTS.setLocal(List.of(i.getMavenArgs()), repoRootDir, cloneOptions.save);
                }
                if (i.getGradleArgs() != null) {
                    Gradle.BUILD_ARGUMENTS.setLocal(List.of(i.getGradleArgs()), repoRootDir, cloneOptions.save);
                }
                if (i.getNodeOptions() != null) {
                    NodeOptions.nodeOptionsProperty.setLocal(List.of(i.getNodeOptions()), repoRootDir, cloneOptions.save);
                }
                if (i.getNodeVersion() != null) {
                    NodeInstallation.SELECTED_NODE.setLocal(i.getNodeVersion(), repoRootDir, cloneOptions.save);
                }
                if (i.getGradleVersion() != null) {
                    GradleInstallation.SELECTED_GRADLE.setLocal(i.getGradleVersion(), repoRootDir, cloneOptions.save);
                }
            }
        });

        // The variable named completed actually holds the number of Canceled rows in the sync
        // trace. Example: 50 repositories with 12 Canceled rows report 38 synced.
        boolean wasCanceled = watchdog != null && watchdog.isCanceled();
        String resultMessage;
        if (wasCanceled) {
            long completed = CommandTrace.readCsvColumn(syncTracePath, "syncOutcome")
                    .filter(outcome -> outcome.equals(Outcome.Canceled.name()))
                    .count();
            long synced = total.get() - completed;
            resultMessage = MessageFormat.format(
                    "Sync was canceled. {0,choice,0#0 repositories|1#1 repository|1<{0} repositories} were synced before cancellation. Re-run the command to resume where you left off.",
                    synced);
        } else {
            // Outside cancellation, the message reports every repository in the tree, not only
            // those that changed. Zero repositories read "Repositories were already in sync."
            resultMessage = MessageFormat.format("{0,choice,0#Repositories were already in sync|1#Synced 1 repository|1<Synced {0} repositories}.", total.get());
        }

        // The build hint appears only when sources were synced, and the log and telemetry hints
        // only when the sync trace file exists.
        return Completion.builder()
                .message(resultMessage)
                .addStepsIf(cloneOptions.withSources, Ansi.ansi().render("Run @|bold %s build %s|@ to build LSTs from the synced sources".formatted(CommandName.get(), path)))
                .addStepsIf(Files.exists(syncTracePath), Ansi.ansi().render("Run @|bold %s log syncs add %s syncs.zip --last-sync|@ to aggregate sync logs".formatted(CommandName.get(), path)))
                .addStepsIf(Files.exists(syncTracePath),
                        "Examine " + Hyperlinks.linkOrText(new Hyperlinks.Link("clone telemetry", syncTracePath), "clone telemetry at " + Links.link(syncTracePath)))
                .failure(createFailure("to sync"))
                .build();
    }

    /**
     * Get the remote LST URIs of the repositories synced by this command.
     * @return Map from RepositoryId to its remote URI, for repositories that have one
     */
    public final Map<RepositoryId, java.net.URI> getRemoteUris() {
        Map<RepositoryId, java.net.URI> repositories = new HashMap<>();
        // Walks the field tree, which is the selected organization. Repositories without a remote
        // URI are left out of the map.
        rootOrganization.forEachOrganization(organization -> {
            for (RepositorySpec<RepositoryDirectory.Partition> repo : organization.getRepositories()) {
                java.net.URI uri = repo.getPublication().getRemoteUri();
                if (uri != null) {
                    repositories.put(repo.getId(), uri);
                }
            }
        });
        return repositories;
    }

    /**
     * Alias returning the same map as getRemoteUris().
     */
    public final Map<RepositoryId, java.net.URI> remoteUris() {
        return getRemoteUris();
    }

    /**
     * A null name returns the root unchanged. Otherwise the matching candidates go to
     * chooseOrganization, and a chosen non-root organization is rematerialized. Its repository
     * directories then resolve under path as if it were the top level.
     */
    private @Nullable Organization<RepositoryDirectory.Partition> selectOrganization(Organization<RepositoryDirectory.Partition> rootOrganization, @Nullable String organizationNameOrId) {
        if (organizationNameOrId == null) {
            // When no organization is specified select the root organization
            return rootOrganization;
        }

        List<Organization<RepositoryDirectory.Partition>> candidates = findOrganizations(rootOrganization, organizationNameOrId);
        if (candidates.isEmpty()) {
            return null;
        }

        return chooseOrganization(
                candidates,
                organization -> organization.getId() + " - " + organization.getName(),
                organization -> {
                    if (organization == rootOrganization) {
                        return organization;
                    }
                    // Example: path /w, selected organization A, sub-organization B and repository
                    // mapped to r resolve to /w/<A-to-B relative path>/r. If path already ends
                    // with r (such as /w/r), path itself is used.
                    return organization.rematerialize((org, repo) -> {
                        Path relativePath = RepositoryPathMapper.mapRepositoryPaths(org).get(repo.getId());
                        Path baseRepositoryPath = path.endsWith(relativePath) ? path :
                                path.resolve(OrganizationPaths.relativePath(organization, org)).resolve(relativePath);
                        RepositoryDirectory directory = new RepositoryDirectory(baseRepositoryPath);
                        repo.setMaterialized(new RepositoryDirectory.Partition(directory, repo.getId().getPartition()));
                        return repo.getMaterialized();
                    });
                });
    }

    /**
     * An exact, case-sensitive ID match wins outright and returns one element. Otherwise every
     * name matching while ignoring case is returned, which can be several or none.
     */
    private static List<Organization<RepositoryDirectory.Partition>> findOrganizations(Organization<RepositoryDirectory.Partition> rootOrganization, String organizationNameOrId) {
        List<Organization<RepositoryDirectory.Partition>> organizations = collectOrganizations(rootOrganization);

        // If we find an exact ID match for the organization selected, then just use that.
        for (Organization<RepositoryDirectory.Partition> org : organizations) {
            if (organizationNameOrId.equals(org.getId())) {
                return List.of(org);
            }
        }

        // Otherwise, there might be multiple candidates with the same name and the user should choose
        return organizations.stream()
                .filter(o -> o.getName().equalsIgnoreCase(organizationNameOrId))
                .toList();
    }

    /**
     * Depth-first walk using a stack. Children pushed in order pop in reverse, which sets the menu
     * numbering in chooseOrganization. Organizations with an empty ID are never collected.
     */
    private static List<Organization<RepositoryDirectory.Partition>> collectOrganizations(Organization<RepositoryDirectory.Partition> rootOrganization) {
        List<Organization<RepositoryDirectory.Partition>> organizations = new ArrayList<>();

        Stack<Organization<RepositoryDirectory.Partition>> stack = new Stack<>();
        stack.push(rootOrganization);
        while (!stack.isEmpty()) {
            Organization<RepositoryDirectory.Partition> organization = stack.pop();
            if (!organization.getId().isEmpty()) {
                organizations.add(organization);
            }
            for (Organization<RepositoryDirectory.Partition> child : organization.getChildren()) {
                stack.push(child);
            }
        }
        return organizations;
    }

    /**
     * A single candidate is taken without prompting. Several are listed with 1-based numbers.
     * Example: with three candidates, typing 2 picks index 1. Numbers outside 1 to size raise a
     * CommandException, non-numeric input fails in Integer.parseInt, and no response raises "No
     * organization selected".
     */
    private <M> @Nullable Organization<M> chooseOrganization(List<Organization<M>> candidates,
                                                             Function<Organization<M>, String> candidateToString,
                                                             Function<Organization<M>, Organization<M>> toOrganization) {
        if (candidates.isEmpty()) {
            return null;
        }

        Organization<M> candidate;
        if (candidates.size() == 1) {
            candidate = candidates.getFirst();
        } else {
            PrintWriter out = spec.commandLine().getOut();
            for (int i = 0; i < candidates.size(); i++) {
                Organization<M> organization = candidates.get(i);
                out.println(Ansi.ansi().render("@|bold [%d]|@ %s".formatted(i + 1, candidateToString.apply(organization))));
            }
            int initialCandidateIndex = promptUser("Select an organization [1-" + candidates.size() + "]:")
                    .map(value -> {
                        int index = Integer.parseInt(value) - 1;
                        if (candidates.size() <= index || index < 0) {
                            throw new CommandException("Select an organization in the range [1-" + candidates.size() + "]");
                        }
                        out.println();
                        return index;
                    })
                    .orElseThrow(() -> new CommandException("No organization selected"));

            candidate = candidates.get(initialCandidateIndex);
        }

        return toOrganization.apply(candidate);
    }

    /**
     * Which root is passed matters: the existing tree for paths that are there now, and
     * organizationToSync for target paths.
     */
    private Path organizationPath(Organization<RepositoryDirectory.Partition> root, Organization<RepositoryDirectory.Partition> organization) {
        return path.resolve(OrganizationPaths.relativePath(root, organization));
    }

    /**
     * Appends a readable "Metadata Sync" entry to the repository's sync log, then records a
     * SyncTrace sample and appends it to the session sync CSV. Skipped and Succeeded get
     * explanatory messages; other outcomes use the enum name.
     */
    private void writeSyncLog(Organization<RepositoryDirectory.Partition> organization,
                              RepositorySpec<RepositoryDirectory.Partition> repo,
                              String sessionId,
                              Outcome outcome) {
        RepositoryDirectory.Partition materialized = repo.getMaterialized();
        Path outputDir = materialized.commandOutputDir(RepositoryDirectory.ModCommand.Sync, sessionId);
        FileUtils.createDirectoriesIfNotExists(outputDir);
        Path syncLog = SyncTrace.syncLog(outputDir);
        URI publishUri = repo.getPublication().getRemoteUri();

        String message = outcome == Outcome.Skipped ? "Skipped: No publishUri specified" :
                outcome == Outcome.Succeeded ? "Succeeded: LST already present at " + publishUri :
                        outcome.name();

        // CREATE with APPEND keeps entries from earlier runs in the same session directory. Write
        // failures are ignored, and the trace below is still recorded.
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(syncLog, StandardOpenOption.CREATE, StandardOpenOption.APPEND))) {
            out.println("=== Metadata Sync ===");
            out.println("Repository: " + repo.getId());
            out.println("Organization: " + organization.getId());
            if (publishUri != null) {
                out.println("Remote URI: " + publishUri);
            }
            out.println("Time: " + ZonedDateTime.now().format(DateTimeFormatter.ISO_ZONED_DATE_TIME));
            out.println();
            out.println(message);
        } catch (IOException ignored) {
        }

        SyncTrace.Sample sample = SyncTrace.start(organization, outputDir)
                .cloneUri(repo.getCloneUri());
        if (publishUri != null) {
            sample.lstDownloadUri(publishUri.toString());
        }

        // Success goes through recordSuccess; every other outcome is recorded with its value.
        if (outcome == Outcome.Succeeded) {
            sample.recordSuccess(repo);
        } else {
            sample.record(outcome, repo);
        }

        // The trace is read back from the output directory and appended only when one is found
        // there.
        SyncTrace trace = SyncTrace.read(outputDir);
        if (trace != null) {
            CommandTrace.appendCsv(syncTracePath, trace, traceTags.tags);
        }
    }

    /**
     * Writes a build trace with the given outcome into the repository's build output directory and
     * appends it to the session build CSV. If fromJson returns null, requireNonNull throws.
     */
    private void recordBuildTrace(Organization<RepositoryDirectory.Partition> organization,
                                  RepositorySpec<RepositoryDirectory.Partition> repo,
                                  String sessionId,
                                  Outcome outcome) {
        RepositoryDirectory.Partition materialized = repo.getMaterialized();
        Path output = materialized.commandOutputDir(RepositoryDirectory.ModCommand.Build, sessionId);
        Path materializedSyncDir = materialized.commandOutputDir(RepositoryDirectory.ModCommand.Sync, sessionId);
        FileUtils.createDirectoriesIfNotExists(output);
        Path preparedTrace = BuildTrace.start(organization, repo, output, materializedSyncDir)
                .record(outcome);
        CommandTrace.appendCsv(buildTracePath, Objects.requireNonNull(CommandTrace.fromJson(preparedTrace, BuildTrace.class)), traceTags.tags);
    }

    @Override
    public final Parallel getParallel() {
        return parallel;
    }
}
