/*
 * Finds the Maven projects in a repository and builds or prebuilds them. findTools walks the
 * repository tree, creating and validating one Maven for each topmost pom.xml it reaches and
 * claiming that directory for this step. build runs the inherited per-tool build for LST writer
 * versions below 3; otherwise it parses the prebuilt source sets.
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

import org.openrewrite.polyglot.ProgressBar;

public class MavenBuildStep extends JvmExternalBuildToolStep<Maven> {
    @Getter
    private final String toolName = "maven";
    @Getter
    private final String compileTarget = "compile";
    @Getter
    private final String checkTarget = "verify";
    private final FileInclusion inclusion;
    private final boolean continueOnError;

    public MavenBuildStep(FileInclusion fileInclusion, boolean continueOnError) {
        this.inclusion = fileInclusion;
        this.continueOnError = continueOnError;
    }

    @Override
    public boolean continueOnError() {
        return continueOnError;
    }

    @Override
    public String getDisplayName() {
        return "build with Maven";
    }

    @Override
    public String getInclusionPattern() {
        // FileInclusion.ALL maps to null, meaning no pattern; any other inclusion returns its own
        // pattern.
        if (inclusion == FileInclusion.ALL) {
            return null;
        }
        return inclusion.getPattern();
    }

    @Override
    public void prebuild(BuildJob job, ProgressBar progressBar) {
        // Tools are found on first use, so prebuild works even when validate has not yet been run
        // for this job.
        if (getTools() == null) {
            validate(job);
        }
        for (ExternalBuildTool maven : getTools()) {
            ((Maven) maven).prebuild(job, progressBar);
        }
    }

    /**
     * Format 3 parses the source sets recorded in the prebuild tree (prebuilding first when it
     * holds none) and writes the index, so the steps after it leave those files alone; format 2
     * runs the Maven plugin that writes the LST.
     */
    @Override
    @SneakyThrows
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        if (job.getLstWriter().getVersion() < 3) {
            super.build(job, outputDir, progressBar);
            return;
        }
        JvmBuildStep sourceSets = new JvmBuildStep();
        // Prebuild runs only when the source-set step reports no work; the source-set build then
        // runs in either case.
        if (!sourceSets.hasWork(job)) {
            prebuild(job, progressBar);
        }
        sourceSets.build(job, outputDir, progressBar);
        job.getLstWriter().flush();
    }

    @Override
    @SneakyThrows
    protected List<Maven> findTools(BuildJob job) {
        List<Maven> buildTools = new ArrayList<>();
        RepositoryDirectory repository = job.getRepositoryDirectory();
        Path rootDir = repository.getRootDir();
        ProgressBar progressBar = job.getProgressBar();
        // Follows symbolic links with no depth limit; excluded, git-ignored and already-claimed
        // directories are skipped along with their whole subtree.
        Files.walkFileTree(rootDir, Set.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                if (RepositoryDirectory.directoryExcludedByDefault(dir) ||
                        repository.isGitIgnored(dir) ||
                        job.directoryIsClaimed(dir, MavenBuildStep.this)) {
                    return FileVisitResult.SKIP_SUBTREE;
                }

                progressBar.setExtraMessage(dir.toString());

                Path pom;
                if (Files.exists(pom = dir.resolve("pom.xml"))) {
                    // A pom listed in the job's manifest paths is skipped with everything below
                    // it, so its nested poms are not built here either.
                    if (job.getManifestPaths().contains(rootDir.relativize(pom))) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // The first pom.xml on each branch gets its own Maven rooted at that
                    // directory; the subtree is then skipped, so nested module poms are left to
                    // that build.
                    Maven maven = new Maven(repository.getRootDir(), dir, job.getMavenCacheFile());
                    maven.setMultiPartitionInclusion(job.getMultiPartitionInclusion());

                    try {
                        maven.validate(job.getBuildLog());
                        buildTools.add(maven);
                        job.claimDirectory(dir, MavenBuildStep.this);
                    } catch (Throwable t) {
                        initializationError = t;
                    }
                    return FileVisitResult.SKIP_SUBTREE;
                }
                return FileVisitResult.CONTINUE;
            }

            // Skip files and directories that cannot be visited
            @Override
            public FileVisitResult visitFileFailed(Path file, IOException exc) {
                // Entries that cannot be visited are passed over instead of aborting the walk.
                return FileVisitResult.CONTINUE;
            }
        });
        return buildTools;
    }
}
