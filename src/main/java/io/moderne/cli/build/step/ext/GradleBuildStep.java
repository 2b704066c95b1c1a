/*
 * Finds the Gradle builds of a repository by walking its root directory, following links, and runs
 * one Gradle per build through the inherited step logic. Excluded, git-ignored and claimed
 * directories are skipped together with everything below them. The first build script found in a
 * directory marks it as a build, unless that script is already among the job's manifest paths. A
 * Gradle is then created, configured from the job and validated. On success it is kept and its
 * directory claimed for this step; on failure the error is kept as initializationError. Either way
 * the walk goes no deeper below that directory.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.gradle.marker.GradleSettings;
import org.openrewrite.polyglot.ProgressBar;

/**
 * Creates one Gradle per top-most Gradle build found while walking the repository: a directory
 * with a settings script, or with a build script and no settings script above it. Directories
 * below a found build get no Gradle of their own.
 */
public class GradleBuildStep extends JvmExternalBuildToolStep<Gradle> {
    /**
     * Order matters: in a directory with both a settings script and a build script, the settings
     * script is the one checked against the manifest paths.
     */
    private static final List<String> BUILD_FILES = List.of(
            "settings.gradle", "settings.gradle.kts", "build.gradle", "build.gradle.kts");

    @Getter
    private final String toolName = "gradle";
    @Getter
    private final String compileTarget = "classes";
    @Getter
    private final String checkTarget = "check";
    /**
     * Only affects getInclusionPattern; FileInclusion.ALL yields no pattern at all.
     */
    private final FileInclusion inclusion;
    private final boolean continueOnError;

    public GradleBuildStep(FileInclusion inclusion, boolean continueOnError) {
        this.inclusion = inclusion;
        this.continueOnError = continueOnError;
    }

    @Override
    public boolean continueOnError() {
        return continueOnError;
    }

    @Override
    public String getDisplayName() {
        return "build with Gradle";
    }

    @Override
    public @Nullable String getInclusionPattern() {
        if (inclusion == FileInclusion.ALL) {
            return null;
        }
        return inclusion.getPattern();
    }

    @Override
    @SneakyThrows
    protected List<Gradle> findTools(BuildJob job) {
        List<Gradle> buildTools = new ArrayList<>();
        RepositoryDirectory repository = job.getRepositoryDirectory();
        // The walk starts at the repository root, not the job root, and manifest paths are
        // relativized against this same root.
        Path rootDir = repository.getRootDir();
        ProgressBar progressBar = job.getProgressBar();
        // Links are followed with no depth limit; a link loop or an unreadable entry reaches
        // visitFileFailed, which ignores it.
        Files.walkFileTree(rootDir, Set.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                if (RepositoryDirectory.directoryExcludedByDefault(dir) ||
                    repository.isGitIgnored(dir) ||
                    job.directoryIsClaimed(dir, GradleBuildStep.this)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }
                progressBar.setExtraMessage(dir.toString());

                Path buildFile = BUILD_FILES.stream().map(dir::resolve).filter(Files::exists).findFirst().orElse(null);
                if (buildFile != null) {
                    // A build script already listed among the manifest paths was handled before.
                    if (job.getManifestPaths().contains(rootDir.relativize(buildFile))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // Each Gradle gets the repository root and its own build directory, which
                    // ExternalBuildToolStep.build later shows relative to the job root.
                    Gradle gradle = new Gradle(rootDir, dir);
                    gradle.setMultiPartitionInclusion(job.getMultiPartitionInclusion());
                    gradle.setRepositorySpec(job.getRepositorySpec());
                    try {
                        gradle.validate(job.getBuildLog());
                        buildTools.add(gradle);
                        job.claimDirectory(dir, GradleBuildStep.this);
                    } catch (Throwable t) {
                        initializationError = t;
                    }
                    // Skipping after a failure too means a nested build below a broken one is
                    // never tried.
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                return FileVisitResult.CONTINUE;
            }
        });
        // In walk order, which ExternalBuildToolStep.build uses to number each tool's output
        // directory when there is more than one.
        return buildTools;
    }

    /**
     * The Gradle model of one project kept beside its sources: the {@link GradleProject} and, for
     * the root project, the {@link GradleSettings} markers.
     */
    public record GradleSidecar(@Nullable GradleProject gradleProject, @Nullable GradleSettings gradleSettings) {
    }
}
