/*
 * Records checking out a branch in one repository, keeping the branch and whether uncommitted
 * changes stopped the checkout. It also carries the sync, build, run and apply stages joined from
 * an earlier apply trace.
 */
package io.moderne.cli.trace;

import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Trace of switching one repository to a branch, with the stages of the last apply joined in.
 */
@Getter
public class CheckoutTrace extends CommandTrace {
    SyncTrace.@Nullable SyncStage syncStage;

    BuildTrace.@Nullable BuildStage buildStage;

    RunTrace.@Nullable RunStage runStage;

    ApplyTrace.@Nullable ApplyStage applyStage;

    /**
     * Named checkoutStage, so its CSV columns get the checkout prefix, e.g. checkoutBranch and
     * checkoutUncommittedChanges.
     */
    @Nullable
    CheckoutStage checkoutStage;

    public static Sample start(Organization<?> organization, RepositorySpec<?> repository, Path outputDir) {
        CheckoutTrace trace = new CheckoutTrace().in(organization.getId(), repository.getId(), outputDir);
        trace.checkoutStage = new CheckoutStage();
        return new Sample(trace, trace.checkoutStage, outputDir);
    }

    public static CheckoutTrace read(String orgId, RepositorySpec<?> repository, Path outputDir) {
        return readOrFresh(outputDir, CheckoutTrace.class, orgId, repository.getId(), CheckoutTrace::new);
    }

    @Getter
    public static class CheckoutStage extends Stage {
        /**
         * Both fields stay null until their setters run; null fields are omitted from trace.json,
         * so the matching CSV cells stay blank.
         */
        @Nullable
        String branch;

        /**
         * Set when the checkout was skipped because the working tree had uncommitted changes.
         */
        @Nullable
        Boolean uncommittedChanges;
    }

    public static class Sample extends TraceSample<CheckoutTrace, CheckoutStage> {
        Sample(CheckoutTrace trace, CheckoutStage stage, Path outputDir) {
            super(trace, stage, outputDir);
        }

        public Sample branch(String branch) {
            stage.branch = branch;
            return this;
        }

        /**
         * Joins the stages of the apply recorded in {@code applyOutputDir}.
         */
        public Sample apply(String orgId, RepositorySpec<?> repository, Path applyOutputDir) {
            // Joins every stage ApplyTrace holds (sync, build, run and apply), and each has a
            // field here; a missing apply trace joins nothing.
            trace.join(ApplyTrace.read(orgId, repository, applyOutputDir));
            return this;
        }

        public Sample uncommittedChanges(boolean uncommittedChanges) {
            // Boxed into the Boolean field, so calling with false records "false", while never
            // calling leaves the value unset.
            stage.uncommittedChanges = uncommittedChanges;
            return this;
        }

        public Path record(Outcome outcome) {
            return write(outcome);
        }
    }
}
