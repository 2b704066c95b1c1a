package io.moderne.cli.commands;

import io.moderne.cli.BuildOutput;
import io.moderne.cli.CommandException;
import io.moderne.cli.LstArtifacts;
import io.moderne.cli.LstJarFile;
import io.moderne.cli.OrganizationLockWriter;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.task.OrganizationWalker;
import io.moderne.cli.commands.task.OrganizationWalkingCommand;
import io.moderne.cli.commands.task.RepositoryPartitionTask;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * The walking action of {@code mod publish}: publishes the LST jar of each partition's latest
 * build to the configured artifact store (its first repository, or else its volume), then writes
 * the local repos-lock.csv and, for a remote repository, merges it into the remote one.
 */
class PublishClosure extends OrganizationWalkingCommand.OrganizationWalkingAction {
    /**
     * Used for the publish calls, the publish count, the repository merge and the path given to
     * the lock writer.
     */
    private final Publish owner;

    PublishClosure(OrganizationWalkingCommand command, Publish owner, String label, Supplier<Integer> steps) {
        super(command, label, steps);
        this.owner = owner;
    }

    @Override
    public TaskResult visitPartition(RepositoryPartitionTask task) {
        return runStep(task, bar -> {
            try {
                RepositorySpec<RepositoryDirectory.Partition> spec = task.getRepositorySpec();
                // Throws the "no LST artifact store configured" error with its suggestions.
                ArtifactStore store = LstArtifacts.artifactStore.get(spec);
                BuildOutput build = spec.getMaterialized().latestBuild();
                if (build == null) {
                    return bar.recordSkipped("No LST has been built");
                }
                // Files.list does not define an order, so if several files end in -ast.jar, which
                // one is published depends on the directory listing.
                Path jar = findLstJar(build.getDirectory());
                if (jar == null) {
                    // A downloaded LST is extracted without its jar and keeps the publish.properties
                    // saying where it came from; it is never re-published. A built one has its jar.
                    return bar.recordSkipped(build.getPublishedUri() != null
                            ? "Skipping because the latest LST was downloaded, not built."
                            : "No LST has been built");
                }
                LstJarFile lstJarFile = LstJarFile.load(jar);

                URI uri;
                Instant publishedAt;
                ArtifactStore.ArtifactRepository repository = store.getRepository();
                if (repository != null) {
                    Publish.PublishResult result = owner.publish(lstJarFile, repository);
                    // An artifact already in the repository is skipped, and the partition's
                    // publication URI and time are left as they were.
                    if (result.published()) {
                        return bar.recordSkipped("Already published " + result.uri());
                    }
                    uri = result.uri();
                    publishedAt = result.publishedAt();
                } else if (store.getVolume() != null) {
                    // Taken once, so publish.properties and the partition's publication record
                    // carry the same instant.
                    publishedAt = Instant.now();
                    uri = copyToVolume(lstJarFile, store.getVolume());
                    // jar.getParent() is the build directory, because findLstJar only lists that
                    // directory's direct children.
                    Publish.writePublishProperties(jar.getParent(), uri.toString(), publishedAt);
                } else {
                    // A store left with neither a repository nor a volume counts as not configured.
                    return bar.recordFailed(new CommandException(LstArtifacts.artifactStore.getNotConfiguredMessage(),
                            LstArtifacts.artifactStore.getSuggestions().toArray(new String[0])));
                }
                // Reached only after a new publish to a repository or a copy to a volume; skips
                // and failures return earlier.
                spec.getPublication().setRemoteUri(uri);
                spec.getPublication().setPublished(publishedAt);
                // Counts new publishes only, not "Already published" skips or failures.
                owner.publishedCount.incrementAndGet();
                return bar.recordSuccess("Published " + uri);
            } catch (Throwable t) {
                return bar.recordFailed(t);
            }
        });
    }

    @Override
    public TaskResult visitOrganizationEnd(OrganizationWalker orgWalker) {
        // Runs at the end of every organization visited, nested ones included, so each one writes
        // its lock file before the remote merge.
        OrganizationLockWriter.writeLockFile(orgWalker.getRoot(), orgWalker.getOrganization(), orgWalker.getEtag(), owner.path);
        // The remote repos-lock.csv is merged once, after the whole organization tree is walked.
        if (orgWalker.getOrganization() == orgWalker.getRoot() && LstArtifacts.artifactStore.isPresent(null)) {
            // Looked up without a repository spec, unlike the per-partition store lookup.
            ArtifactStore.ArtifactRepository repository = LstArtifacts.artifactStore.get(null).getRepository();
            if (repository != null) {
                owner.publishToRepository(repository);
            }
        }
        // The base action's end handling runs after the lock file is written and merged.
        return super.visitOrganizationEnd(orgWalker);
    }

    private static @Nullable Path findLstJar(Path buildDir) throws IOException {
        // Try-with-resources closes the directory stream, which Files.list leaves open otherwise.
        try (Stream<Path> files = Files.list(buildDir)) {
            return files.filter(f -> f.getFileName().toString().endsWith("-ast.jar"))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * Copies the jar into the volume in the Maven repository layout used for HTTP repositories, so
     * group "a.b", artifact "c", version "1" and jar f.jar land at a/b/c/1/f.jar.
     */
    private static URI copyToVolume(LstJarFile lstJarFile, Path volume) throws IOException {
        Path target = volume.toAbsolutePath();
        // A null coordinate adds no path segment, so the jar lands one level higher. With all
        // three null it is copied to the volume root.
        if (lstJarFile.getGroupId() != null) {
            // "a.b/c" gives a, b and c. Repeated separators give empty segments, which resolve
            // treats as no-ops.
            for (String segment : lstJarFile.getGroupId().split("[./]")) {
                target = target.resolve(segment);
            }
        }
        if (lstJarFile.getArtifactId() != null) {
            target = target.resolve(lstJarFile.getArtifactId());
        }
        if (lstJarFile.getVersion() != null) {
            target = target.resolve(lstJarFile.getVersion());
        }
        Files.createDirectories(target);
        Path copy = target.resolve(lstJarFile.getLocation().getFileName().toString());
        // Publishing the same jar name again overwrites the earlier copy.
        Files.copy(lstJarFile.getLocation(), copy, StandardCopyOption.REPLACE_EXISTING);
        return copy.toUri();
    }
}
