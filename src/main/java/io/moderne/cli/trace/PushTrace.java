/*
 * Records the push of one repository as a trace in an output directory. start builds the trace
 * with a new push stage and wraps it in a Sample, whose constructor stamps the stage's start time.
 * commit may hand the commit trace read from another directory to join, setUpstream and
 * remoteBranch fill in the push stage, and record sets the outcome and end time, writes the trace
 * and returns the path written.
 */
package io.moderne.cli.trace;

import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Trace of pushing one repository, with the stages of the commit before it joined in.
 */
@Getter
public class PushTrace extends CommandTrace {
    SyncTrace.@Nullable SyncStage syncStage;

    BuildTrace.@Nullable BuildStage buildStage;

    RunTrace.@Nullable RunStage runStage;

    ApplyTrace.@Nullable ApplyStage applyStage;

    AddTrace.@Nullable AddStage addStage;

    CommitTrace.@Nullable CommitStage commitStage;

    @Nullable
    PushStage pushStage;

    /**
     * The trace and the sample hold the same PushStage instance, so the sample's setters change
     * what record writes.
     */
    public static Sample start(Organization<?> organization, RepositorySpec<?> repository, Path outputDir) {
        PushTrace trace = new PushTrace().in(organization.getId(), repository.getId(), outputDir);
        trace.pushStage = new PushStage();
        return new Sample(trace, trace.pushStage, outputDir);
    }

    public static PushTrace read(String orgId, RepositorySpec<?> repository, Path outputDir) {
        return readOrFresh(outputDir, PushTrace.class, orgId, repository.getId(), PushTrace::new);
    }

    @Getter
    public static class PushStage extends Stage {
        /**
         * Boxed so that a flag never set stays null, apart from a recorded false.
         */
        @Nullable
        Boolean setUpstream;

        /**
         * The remote named on the command line, followed by its refspecs.
         */
        @Nullable
        String remoteBranch;
    }

    public static class Sample extends TraceSample<PushTrace, PushStage> {
        Sample(PushTrace trace, PushStage stage, Path outputDir) {
            super(trace, stage, outputDir);
        }

        /**
         * Joins the stages of the commit recorded in {@code commitOutputDir}.
         */
        public Sample commit(String orgId, RepositorySpec<?> repository, Path commitOutputDir) {
            trace.join(CommitTrace.read(orgId, repository, commitOutputDir));
            return this;
        }

        public Sample setUpstream(boolean setUpstream) {
            stage.setUpstream = setUpstream;
            return this;
        }

        public Sample remoteBranch(String remoteBranch) {
            stage.remoteBranch = remoteBranch;
            return this;
        }

        /**
         * May be called again with a later outcome, which then replaces the earlier outcome and
         * end time.
         */
        public Path record(Outcome outcome) {
            return write(outcome);
        }
    }
}
