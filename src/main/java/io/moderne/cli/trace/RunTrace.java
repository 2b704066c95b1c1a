package io.moderne.cli.trace;

import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Trace of one recipe run on one repository, kept in {@code .moderne/run/<session>} of the
 * repository. Carries the sync and build stages of the LST the recipe ran on.
 */
@Getter
public class RunTrace extends CommandTrace {
    /**
     * What {@link #getRunStage()} gives for a trace that has no run stage; compare by identity.
     */
    public static final RunStage EMPTY_RUN_STAGE = new RunStage();

    /**
     * Joined from the build trace by stagesFromBuildTrace; each is null until then.
     */
    SyncTrace.@Nullable SyncStage syncStage;

    BuildTrace.@Nullable BuildStage buildStage;

    @Nullable
    RunStage runStage;

    public static Sample start(Organization<?> organization, RepositorySpec<?> repository, Path outputDir) {
        RunTrace trace = new RunTrace().in(organization.getId(), repository.getId(), outputDir);
        // The run stage starts empty; the Sample and the recipe run fill it.
        trace.runStage = new RunStage();
        return new Sample(trace, trace.runStage, outputDir);
    }

    /**
     * The run recorded in {@code outputDir}, placed in the given organization and repository. Never
     * null: without a recorded run the trace has no stages.
     */
    public static RunTrace read(String orgId, RepositorySpec<?> repository, Path outputDir) {
        return readOrFresh(outputDir, RunTrace.class, orgId, repository.getId(), RunTrace::new);
    }

    public static Draft draft() {
        return new Draft();
    }

    /**
     * Never null; {@link #EMPTY_RUN_STAGE} when no run stage was recorded.
     */
    public RunStage getRunStage() {
        // EMPTY_RUN_STAGE is one shared instance, so callers must not change it. Serialization
        // reads the field, so an absent stage stays absent from the JSON.
        return runStage == null ? EMPTY_RUN_STAGE : runStage;
    }

    /**
     * A run trace put together directly, for repositories that never got to record one (e.g. still
     * pending when a run was canceled).
     */
    public static class Draft {
        /**
         * Has no id, and no stage other than the run stage given.
         */
        private final RunTrace trace = new RunTrace();

        public Draft runStage(RunStage runStage) {
            trace.runStage = runStage;
            return this;
        }

        public Draft org(String org) {
            trace.org = org;
            return this;
        }

        public Draft repository(RepositoryId repository) {
            trace.repository = repository;
            return this;
        }

        /**
         * Returns the same instance on every call, so later setter calls still change it.
         */
        public RunTrace create() {
            return trace;
        }
    }

    @Getter
    public static class RunStage extends Stage {
        @Nullable
        String recipeId;

        /**
         * Written to a single CSV column as JSON text.
         */
        @Nullable
        Map<String, Object> recipeOptions;

        /**
         * The recipe's package, as {@code name:version}.
         */
        @Nullable
        String recipeArtifact;

        @Nullable
        String recipeInstanceName;

        @Nullable
        Boolean streaming;

        /**
         * The worker thread the run was done on.
         */
        @Nullable
        String thread;

        /**
         * Set when the run was refused for want of a valid license.
         */
        @Nullable
        Boolean unlicensedAttempt;

        /**
         * Boxed counts stay null when unmeasured and are then left out of the record.
         */
        @Nullable
        Long filesSearched;

        @Nullable
        Long filesWithErrors;

        @Nullable
        Long filesWithFixResults;

        @Nullable
        Long filesWithSearchResults;

        @Nullable
        Long estimatedEffortTimeSavingsMs;

        @Nullable
        Long dataTables;

        @Nullable
        Long dependencyResolutionTimeMs;

        @Nullable
        Double pomCacheHitRate;

        @Nullable
        Double resolvedPomCacheHitRate;

        public static Draft draft() {
            return new Draft();
        }

        public static class Draft {
            /**
             * Only outcome and timing can be set; the other fields stay null.
             */
            private final RunStage stage = new RunStage();

            public Draft outcome(Outcome outcome) {
                stage.outcome = outcome;
                return this;
            }

            public Draft startTime(ZonedDateTime startTime) {
                stage.startTime = startTime;
                return this;
            }

            public Draft endTime(ZonedDateTime endTime) {
                stage.endTime = endTime;
                return this;
            }

            public RunStage create() {
                return stage;
            }
        }
    }

    public static class Sample extends TraceSample<RunTrace, RunStage> {
        Sample(RunTrace trace, RunStage stage, Path outputDir) {
            super(trace, stage, outputDir);
        }

        /**
         * Continues the run sample recorded in {@code outputDir} (the recipe run itself adds its
         * results to the sample its caller started); a fresh sample when none was recorded.
         */
        public static Sample read(Path outputDir) {
            // Unlike readTrace, org, repository and id are kept as the file holds them.
            RunTrace trace = fromJson(outputDir.resolve(TRACE_JSON), RunTrace.class);
            if (trace == null) {
                // Without a recorded trace, org and repository stay null.
                trace = new RunTrace().in(null, null, outputDir);
            }
            if (trace.runStage == null) {
                // A recorded trace may hold only joined stages; the run stage is added so the
                // sample always has one to fill.
                trace.runStage = new RunStage();
            }
            return new Sample(trace, trace.runStage, outputDir);
        }

        public Sample recipeId(@Nullable String recipeId) {
            stage.recipeId = recipeId;
            return this;
        }

        public Sample recipeOptions(Map<String, Object> recipeOptions) {
            // Copied, so later changes to the caller's map do not reach the stage.
            stage.recipeOptions = new LinkedHashMap<>(recipeOptions);
            return this;
        }

        public Sample recipeArtifact(String recipeArtifact) {
            stage.recipeArtifact = recipeArtifact;
            return this;
        }

        public Sample recipeInstanceName(String recipeInstanceName) {
            stage.recipeInstanceName = recipeInstanceName;
            return this;
        }

        public Sample streaming(boolean streaming) {
            stage.streaming = streaming;
            return this;
        }

        public Sample thread(String thread) {
            stage.thread = thread;
            return this;
        }

        public Sample unlicensedAttempt(boolean unlicensedAttempt) {
            stage.unlicensedAttempt = unlicensedAttempt;
            return this;
        }

        public Sample filesSearched(long filesSearched) {
            stage.filesSearched = filesSearched;
            return this;
        }

        public Sample filesWithErrors(long filesWithErrors) {
            stage.filesWithErrors = filesWithErrors;
            return this;
        }

        public Sample filesWithFixResults(long filesWithFixResults) {
            stage.filesWithFixResults = filesWithFixResults;
            return this;
        }

        public Sample filesWithSearchResults(long filesWithSearchResults) {
            stage.filesWithSearchResults = filesWithSearchResults;
            return this;
        }

        public Sample estimatedEffortTimeSavingsMs(long millis) {
            stage.estimatedEffortTimeSavingsMs = millis;
            return this;
        }

        public Sample dataTables(long dataTables) {
            stage.dataTables = dataTables;
            return this;
        }

        public Sample dependencyResolutionTimeMs(long millis) {
            stage.dependencyResolutionTimeMs = millis;
            return this;
        }

        public Sample pomCacheHitRate(double hitRate) {
            stage.pomCacheHitRate = hitRate;
            return this;
        }

        public Sample resolvedPomCacheHitRate(double hitRate) {
            stage.resolvedPomCacheHitRate = hitRate;
            return this;
        }

        /**
         * Joins the sync and build stages of the build whose LST the recipe runs on.
         */
        public Sample stagesFromBuildTrace(BuildTrace buildTrace) {
            // Copies the build trace's stages this class declares, sync and build, replacing any
            // already set.
            trace.join(buildTrace);
            return this;
        }

        public Path record(Outcome outcome) {
            return write(outcome);
        }
    }
}
