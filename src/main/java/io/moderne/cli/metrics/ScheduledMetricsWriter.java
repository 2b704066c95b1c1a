/*
 * Writes a metrics file again and again on a single-thread scheduler, while subclasses supply the
 * content through write(FileWriter). start() creates the parent folder if needed and schedules
 * writes at 100 ms, then every 5000 ms. With a null path nothing is scheduled, and close() then
 * does nothing. close() cancels the task, stops the scheduler and waits up to 5 seconds, then
 * writes one last time.
 */
package io.moderne.cli.metrics;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.openrewrite.internal.lang.Nullable;

public abstract class ScheduledMetricsWriter implements AutoCloseable {

    private final ScheduledExecutorService scheduler;
    private final Path metrics;

    @Nullable
    private ScheduledFuture<?> writer;

    public ScheduledMetricsWriter(@Nullable Path metrics) {
        this.metrics = metrics;
        this.scheduler = Executors.newScheduledThreadPool(1);
    }

    public ScheduledMetricsWriter start() {
        if (metrics != null) {
            if (!Files.exists(metrics.getParent())) {
                try {
                    Files.createDirectories(metrics.getParent());
                } catch (IOException e) {
                    throw new RuntimeException("Unable to create a " + metrics.getParent() + " directory to store metrics.", e);
                }
            }

            writer = scheduler.scheduleAtFixedRate(this::write, 100, 5000, TimeUnit.MILLISECONDS);
        }
        return this;
    }

    void write() {
        // FileWriter truncates the file on open, so the file only ever holds the latest snapshot.
        try (FileWriter out = new FileWriter(metrics.toFile())) {
            write(out);
            out.flush();
        } catch (Throwable t) {
            // ignore in fail-safe manner
        }
    }

    protected abstract void write(FileWriter out) throws IOException;

    @Override
    public void close() {
        if (writer != null) {
            try {
                writer.cancel(true);
                scheduler.shutdown();
                // The last write runs only after the scheduler has stopped, so it can't overlap a
                // scheduled write.
                if (scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    write();
                }
            } catch (Throwable ignore) {
                // ignore in fail-safe manner
            }
        }
    }
}
