/*
 * Records the add command's stage for one repository, together with the sync, build, run and apply
 * stages copied from the apply trace joined into it. Each is kept in a field whose name ends in
 * Stage, so CommandTrace.join and columns recognise it.
 */
package io.moderne.cli.trace;

import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Trace of staging a recipe run's changes in one repository, with the stages of the apply before
 * it joined in.
 */
@Getter
public class AddTrace extends CommandTrace {
    SyncTrace.@Nullable SyncStage syncStage;

    BuildTrace.@Nullable BuildStage buildStage;

    RunTrace.@Nullable RunStage runStage;

    ApplyTrace.@Nullable ApplyStage applyStage;

    @Nullable
    AddStage addStage;

    public static Sample start(Organization<?> organization, RepositorySpec<?> repository, Path outputDir) {
        AddTrace trace = new AddTrace().in(organization.getId(), repository.getId(), outputDir);
        // The stage object is shared with the Sample, so the Sample's changes land in the field
        // the trace writes.
        trace.addStage = new AddStage();
        return new Sample(trace, trace.addStage, outputDir);
    }

    public static AddTrace read(String orgId, RepositorySpec<?> repository, Path outputDir) {
        return readOrFresh(outputDir, AddTrace.class, orgId, repository.getId(), AddTrace::new);
    }

    public static class AddStage extends Stage {
    }

    public static class Sample extends TraceSample<AddTrace, AddStage> {
        Sample(AddTrace trace, AddStage stage, Path outputDir) {
            super(trace, stage, outputDir);
        }

        /**
         * Joins the stages of the apply recorded in {@code applyOutputDir}.
         */
        public Sample apply(String orgId, RepositorySpec<?> repository, Path applyOutputDir) {
            // A directory without trace.json gives a fresh trace with no stages, so nothing is
            // joined; call this before record so the joined stages are written.
            trace.join(ApplyTrace.read(orgId, repository, applyOutputDir));
            return this;
        }

        public Path record(Outcome outcome) {
            return write(outcome);
        }
    }
}
