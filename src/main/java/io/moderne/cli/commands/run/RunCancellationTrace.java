/*
 * Writes a Canceled run row to the trace CSV for each repository still pending when the watchdog
 * reports cancellation, with its organization and the given tags. Nothing is written without a
 * watchdog, without cancellation or with nothing pending.
 */
package io.moderne.cli.commands.run;

import io.moderne.cli.commands.CommandWatchdog;
import io.moderne.cli.trace.CommandTrace;
import io.moderne.cli.trace.Outcome;
import io.moderne.cli.trace.RunTrace;
import io.moderne.organizations.RepositoryId;

import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.jspecify.annotations.Nullable;

class RunCancellationTrace {
    static void appendCanceledRuns(@Nullable CommandWatchdog watchdog, Path traceCsv,
                                   ConcurrentMap<RepositoryId, String> pending,
                                   @Nullable Map<String, String> tags) {
        if (watchdog == null || !watchdog.isCanceled() || pending.isEmpty()) {
            return;
        }
        // One timestamp serves as both start and end of every row, so canceled rows show zero
        // duration.
        ZonedDateTime now = ZonedDateTime.now();
        for (Map.Entry<RepositoryId, String> entry : pending.entrySet()) {
            RunTrace.RunStage canceledStage = RunTrace.RunStage.draft()
                    .outcome(Outcome.Canceled)
                    .startTime(now)
                    .endTime(now)
                    .create();
            CommandTrace.appendCsv(traceCsv, RunTrace.draft()
                    .runStage(canceledStage)
                    .org(entry.getValue())
                    .repository(entry.getKey())
                    .create(), tags);
        }
        // Clearing the map means a second call writes no duplicate rows.
        pending.clear();
    }
}
