/*
 * Records the apply command's stage for one repository, plus the sync, build and run stages joined
 * from the earlier run's trace. A later add or checkout reads this trace back and joins these
 * stages itself.
 */
package io.moderne.cli.trace;

import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Trace of applying a recipe run's patch to one repository, with the stages of that run joined in.
 */
@Getter
public class ApplyTrace extends CommandTrace {
    SyncTrace.@Nullable SyncStage syncStage;

    BuildTrace.@Nullable BuildStage buildStage;

    RunTrace.@Nullable RunStage runStage;

    @Nullable
    ApplyStage applyStage;

    public static Sample start(Organization<?> organization, RepositorySpec<?> repository, Path outputDir) {
        ApplyTrace trace = new ApplyTrace().in(organization.getId(), repository.getId(), outputDir);
        // Only applyStage is created here; the earlier stages stay null until run joins them, and
        // null fields are left out of the JSON.
        trace.applyStage = new ApplyStage();
        return new Sample(trace, trace.applyStage, outputDir);
    }

    public static ApplyTrace read(String orgId, RepositorySpec<?> repository, Path outputDir) {
        return readOrFresh(outputDir, ApplyTrace.class, orgId, repository.getId(), ApplyTrace::new);
    }

    public static class ApplyStage extends Stage {
    }

    public static class Sample extends TraceSample<ApplyTrace, ApplyStage> {
        Sample(ApplyTrace trace, ApplyStage stage, Path outputDir) {
            super(trace, stage, outputDir);
        }

        /**
         * Joins the stages of the recipe run recorded in {@code runOutputDir}.
         */
        public Sample run(String orgId, RepositorySpec<?> repository, Path runOutputDir) {
            // join sets each field here that matches a property of the run trace whose name ends
            // in Stage; properties with no matching field are ignored.
            trace.join(RunTrace.read(orgId, repository, runOutputDir));
            return this;
        }

        public Path record(Outcome outcome) {
            return write(outcome);
        }
    }
}
