/*
 * Follows a session's trace CSV through copyToGlobal into the global queue, where the copy drops
 * the build log column. deadLetter then moves a rejected entry out of the pending list into a
 * failed directory beside it, together with the error text.
 */
package io.moderne.cli.telemetry;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.trace.CommandTrace;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TraceQueueTest {

    @Test
    void sessionTraceIsQueuedWithoutLogColumnsAndRejectedOneIsSetAside(@TempDir Path tmp) throws Exception {
        // Redirects the configuration root so the global queue lives under the temp directory.
        ConfigurationDirectory.setRootDir(tmp.resolve("config"));
        Path sessionCsv = tmp.resolve("repos/.moderne/build/s1/trace.csv");
        Files.createDirectories(sessionCsv.getParent());
        // buildLog holds a local file path, which the queued copy must not carry.
        Files.writeString(sessionCsv, "path,buildOutcome,buildLog\nacme/app,Succeeded,/home/me/build.log\n");

        CommandTrace.copyToGlobal(sessionCsv, "build", "s1");

        TraceQueue queue = new TraceQueue();
        List<TraceQueue.Pending> pending = queue.pending();
        assertEquals(1, pending.size());
        TraceQueue.Pending entry = pending.get(0);
        assertEquals("build", entry.commandType);
        assertEquals("s1", entry.commandId);
        assertEquals("path,buildOutcome\nacme/app,Succeeded\n", Files.readString(entry.csv));

        TraceQueue.deadLetter(entry, "{\"error\":\"bad type\"}");
        assertTrue(queue.pending().isEmpty());
        assertFalse(Files.exists(entry.csv));
        Path failed = entry.csv.resolveSibling("failed");
        // The dead-lettered files are named after the command id, s1 here: the CSV plus an .error
        // file holding the rejection body.
        assertTrue(Files.exists(failed.resolve("trace-s1.csv")));
        assertEquals("{\"error\":\"bad type\"}", Files.readString(failed.resolve("trace-s1.error")));
    }
}
