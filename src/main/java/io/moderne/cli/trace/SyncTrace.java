package io.moderne.cli.trace;

import io.moderne.cli.utils.LogUtils;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

/**
 * Trace of one repository's sync (clone, checkout or LST download), kept in the repository's
 * {@code .moderne/sync/<session>} directory beside {@code sync.log}.
 */
@Getter
public class SyncTrace extends CommandTrace {
    /**
     * Always set by start; a trace read back from JSON may lack it.
     */
    @Nullable
    SyncStage syncStage;

    /**
     * The log every sync step of a repository appends to.
     */
    public static Path syncLog(Path syncOutputDir) {
        return syncOutputDir.resolve("sync.log");
    }

    /**
     * Starts a sync sample; the repository is named when the outcome is recorded, because a clone
     * only learns its branch and changeset on the way.
     */
    public static Sample start(Organization<?> organization, Path outputDir) {
        SyncTrace trace = new SyncTrace();
        // The id is the last name of the output directory, so one session directory maps to one
        // id.
        trace.id = TraceSample.idOf(outputDir);
        trace.org = organization.getId();
        trace.syncStage = new SyncStage();
        // The sample and the trace share this stage object, so whatever the sample sets ends up in
        // the trace it writes.
        return new Sample(trace, trace.syncStage, outputDir);
    }

    /**
     * The sync recorded in this directory, or null when there is none.
     */
    public static @Nullable SyncTrace read(Path outputDir) {
        return fromJson(outputDir.resolve(TRACE_JSON), SyncTrace.class);
    }

    @Getter
    public static class SyncStage extends Stage {
        /**
         * The clone URI tried last, without credentials.
         */
        @Nullable
        String cloneUri;

        /**
         * Without credentials, like the clone URI.
         */
        @Nullable
        String lstDownloadUri;

        @Nullable
        String changeset;
    }

    public static class Sample extends TraceSample<SyncTrace, SyncStage> {
        Sample(SyncTrace trace, SyncStage stage, Path outputDir) {
            super(trace, stage, outputDir);
        }

        public Sample cloneUri(String cloneUri) {
            stage.cloneUri = LogUtils.redactUrlCredentials(cloneUri);
            return this;
        }

        public Sample lstDownloadUri(String lstDownloadUri) {
            stage.lstDownloadUri = LogUtils.redactUrlCredentials(lstDownloadUri);
            return this;
        }

        /**
         * Calling this again sets the repository and changeset again and replaces the earlier
         * outcome. The repository is only known at this point, so it is named here rather than in
         * start.
         */
        public Path record(Outcome outcome, RepositorySpec<?> repository) {
            trace.repository = repository.getId();
            stage.changeset = repository.getChangeset();
            return write(outcome);
        }

        public Path recordSuccess(RepositorySpec<?> repository) {
            return record(Outcome.Succeeded, repository);
        }

        public Path recordFailed(RepositorySpec<?> repository) {
            return record(Outcome.Failed, repository);
        }
    }
}
