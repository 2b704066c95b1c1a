package io.moderne.cli.trace;

import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Trace of one repository's LST build (or download), kept as {@code trace.json} in the build
 * output directory and packed into the LST jar, so a downloaded LST brings the trace of the build
 * that made it. Carries the sync stage when the build followed a sync.
 */
@Getter
public class BuildTrace extends CommandTrace {
    SyncTrace.@Nullable SyncStage syncStage;

    @Nullable
    BuildStage buildStage;

    /**
     * Starts a build sample for a repository; the sync recorded in {@code syncOutputDir}, if any,
     * is joined in.
     */
    public static Sample start(Organization<?> organization, RepositorySpec<?> repository, Path outputDir,
                               @Nullable Path syncOutputDir) {
        BuildTrace trace = new BuildTrace();
        // The id is taken from the output directory, and org and repository are set before the
        // sync is joined.
        trace.id = TraceSample.idOf(outputDir);
        trace.org = organization.getId();
        trace.repository = repository.getId();
        if (syncOutputDir != null) {
            trace.join(SyncTrace.read(syncOutputDir));
        }
        // Assigned after the join, so the stage the sample edits is the one left on the trace.
        trace.buildStage = new BuildStage();
        return new Sample(trace, trace.buildStage, outputDir);
    }

    /**
     * The build recorded in {@code dir}, as build {@code buildId} of the given organization and
     * repository. Without a recorded build the build stage is empty (no outcome).
     */
    public static BuildTrace read(Path dir, String orgId, RepositoryId repositoryId, String buildId) {
        // Null when nothing is recorded in the directory; a fresh trace for the given organization
        // and repository takes its place.
        BuildTrace trace = readTrace(dir, BuildTrace.class, orgId, repositoryId);
        if (trace == null) {
            trace = new BuildTrace();
            trace.org = orgId;
            trace.repository = repositoryId;
        }
        // The id is always replaced with buildId, even on a trace read from disk.
        trace.id = buildId;
        // An empty stage is stored on the trace, so later getters return this same instance.
        if (trace.buildStage == null) {
            trace.buildStage = new BuildStage();
        }
        return trace;
    }

    /**
     * Never null: a trace without a build stage gives an empty one.
     */
    public BuildStage getBuildStage() {
        // The empty stage returned for a null field is not stored, so changes to it are lost.
        return buildStage == null ? new BuildStage() : buildStage;
    }

    /**
     * Versions of the build tools that had work, and measures of the LST produced.
     */
    @Getter
    public static class BuildStage extends Stage {
        @Nullable
        String gradleVersion;

        @Nullable
        String mavenVersion;

        @Nullable
        String bazelVersion;

        @Nullable
        String dotnetVersion;

        @Nullable
        String pythonVersion;

        @Nullable
        String nodeVersion;

        /**
         * Boxed so an unmeasured value stays null and is not mistaken for 0.
         */
        @Nullable
        Long weight;

        @Nullable
        Long maxWeight;

        @Nullable
        String maxWeightSourceFile;

        @Nullable
        Long dependencyResolutionTimeMs;

        @Nullable
        Long lineCount;

        @Nullable
        String osName;

        @Nullable
        String osVersion;

        @Nullable
        String osEol;

        @Nullable
        String gitAutocrlf;

        @Nullable
        String gitEol;
    }

    public static class Sample extends TraceSample<BuildTrace, BuildStage> {
        Sample(BuildTrace trace, BuildStage stage, Path outputDir) {
            super(trace, stage, outputDir);
        }

        public Sample id(String id) {
            trace.id = id;
            return this;
        }

        public Sample gradleVersion(@Nullable String version) {
            stage.gradleVersion = version;
            return this;
        }

        public Sample mavenVersion(@Nullable String version) {
            stage.mavenVersion = version;
            return this;
        }

        public Sample bazelVersion(@Nullable String version) {
            stage.bazelVersion = version;
            return this;
        }

        public Sample dotnetVersion(@Nullable String version) {
            stage.dotnetVersion = version;
            return this;
        }

        public Sample pythonVersion(@Nullable String version) {
            stage.pythonVersion = version;
            return this;
        }

        public Sample nodeVersion(@Nullable String version) {
            stage.nodeVersion = version;
            return this;
        }

        /**
         * Takes a primitive, so a sample can set a measure but not clear it.
         */
        public Sample weight(long weight) {
            stage.weight = weight;
            return this;
        }

        public Sample maxWeight(long maxWeight) {
            stage.maxWeight = maxWeight;
            return this;
        }

        public Sample maxWeightSourceFile(@Nullable String sourceFile) {
            stage.maxWeightSourceFile = sourceFile;
            return this;
        }

        public Sample dependencyResolutionTimeMs(long millis) {
            stage.dependencyResolutionTimeMs = millis;
            return this;
        }

        public Sample lineCount(long lineCount) {
            stage.lineCount = lineCount;
            return this;
        }

        public Sample osName(@Nullable String osName) {
            stage.osName = osName;
            return this;
        }

        public Sample osVersion(@Nullable String osVersion) {
            stage.osVersion = osVersion;
            return this;
        }

        public Sample osEol(@Nullable String osEol) {
            stage.osEol = osEol;
            return this;
        }

        public Sample gitAutocrlf(@Nullable String gitAutocrlf) {
            stage.gitAutocrlf = gitAutocrlf;
            return this;
        }

        public Sample gitEol(@Nullable String gitEol) {
            stage.gitEol = gitEol;
            return this;
        }

        /**
         * Writes the trace with this outcome and returns the {@code trace.json} written.
         */
        public Path record(Outcome outcome) {
            return write(outcome);
        }

        /**
         * Records a build done earlier (e.g. the one that made a downloaded LST) as this build.
         */
        public Path record(BuildStage recorded) {
            return adopt(recorded);
        }
    }
}
