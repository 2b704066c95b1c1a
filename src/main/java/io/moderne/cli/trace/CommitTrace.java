package io.moderne.cli.trace;

import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Trace of committing a recipe run's changes in one repository, with the stages of the add (or,
 * without one, the apply) before it joined in.
 */
@Getter
public class CommitTrace extends CommandTrace {
    /**
     * Stages joined from the add or apply trace; each is null until joined.
     */
    SyncTrace.@Nullable SyncStage syncStage;

    BuildTrace.@Nullable BuildStage buildStage;

    RunTrace.@Nullable RunStage runStage;

    ApplyTrace.@Nullable ApplyStage applyStage;

    AddTrace.@Nullable AddStage addStage;

    @Nullable
    CommitStage commitStage;

    /**
     * The commit stage starts empty and the Sample fills it.
     */
    public static Sample start(Organization<?> organization, RepositorySpec<?> repository, Path outputDir) {
        CommitTrace trace = new CommitTrace().in(organization.getId(), repository.getId(), outputDir);
        trace.commitStage = new CommitStage();
        return new Sample(trace, trace.commitStage, outputDir);
    }

    /**
     * Never null: without a recorded commit, the trace has no stages.
     */
    public static CommitTrace read(String orgId, RepositorySpec<?> repository, Path outputDir) {
        return readOrFresh(outputDir, CommitTrace.class, orgId, repository.getId(), CommitTrace::new);
    }

    @Getter
    public static class CommitStage extends Stage {
        /**
         * The branch committed to.
         */
        @Nullable
        String branch;
    }

    public static class Sample extends TraceSample<CommitTrace, CommitStage> {
        Sample(CommitTrace trace, CommitStage stage, Path outputDir) {
            super(trace, stage, outputDir);
        }

        /**
         * Joins the stages of the add recorded in {@code addOutputDir}.
         */
        public Sample add(String orgId, RepositorySpec<?> repository, Path addOutputDir) {
            // Replaces this trace's stages of the same names with the add's, wherever the add
            // recorded them.
            trace.join(AddTrace.read(orgId, repository, addOutputDir));
            return this;
        }

        /**
         * Joins the stages of the apply recorded in {@code applyOutputDir}.
         */
        public Sample apply(String orgId, RepositorySpec<?> repository, Path applyOutputDir) {
            // Called when there is no add; joining both lets the later call win for stages they
            // share.
            trace.join(ApplyTrace.read(orgId, repository, applyOutputDir));
            return this;
        }

        public Sample branch(String branch) {
            stage.branch = branch;
            return this;
        }

        public Path record(Outcome outcome) {
            return write(outcome);
        }
    }
}
