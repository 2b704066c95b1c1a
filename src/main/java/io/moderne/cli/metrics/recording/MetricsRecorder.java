package io.moderne.cli.metrics.recording;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.moderne.cli.metrics.CoreMetrics;
import io.moderne.cli.metrics.ScheduledMetricsWriter;
import io.moderne.cli.metrics.ScheduledPrometheusMeterRegistryWriter;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * The metrics of one command: a Prometheus registry tagged for the command, written to
 * {@code metrics/scrape.txt} in the given directory (which {@code monitor} serves) while the command
 * runs ({@link #start()}), and to further files while parts of the command run ({@link #open(Path)}, {@link #startRecording(Path)}).
 */
public class MetricsRecorder implements AutoCloseable {
    private final Path metricsDir;
    private final Tags tags;

    private @Nullable PrometheusMeterRegistry registry;
    private @Nullable ScheduledMetricsWriter writer;

    public MetricsRecorder(Path metricsDir, Tags tags) {
        this.metricsDir = metricsDir;
        this.tags = tags;
    }

    /**
     * Creates the registry without writing it anywhere yet.
     */
    public MetricsRecorder createRegistry() {
        // Repeated calls keep the first registry, so start(), open() and meterRegistry() all use
        // the same one until close().
        if (registry == null) {
            registry = CoreMetrics.registry(tags, true);
        }
        return this;
    }

    /**
     * Creates the registry and starts writing it to {@code metrics/scrape.txt} in the given directory.
     */
    public MetricsRecorder start() {
        createRegistry();
        // A second start() doesn't start a second writer for scrape.txt.
        if (writer == null) {
            writer = new ScheduledPrometheusMeterRegistryWriter(metricsDir.resolve("metrics").resolve("scrape.txt"), registry).start();
        }
        return this;
    }

    public MeterRegistry meterRegistry() {
        return createRegistry().registry;
    }

    /**
     * Writes the registry to the given file until the handle is closed.
     */
    public Handle open(Path metricsFile) {
        // Every call starts a new writer, even for a file already open. The recorder doesn't keep
        // it, so only closing the handle stops it; the recorder's close() doesn't.
        return new Handle(metricsFile, new ScheduledPrometheusMeterRegistryWriter(metricsFile, createRegistry().registry).start());
    }

    /**
     * Writes the registry to the given file until the recording is closed.
     */
    public Recording startRecording(Path metricsFile) {
        return new Recording(open(metricsFile));
    }

    /**
     * Stops writing (after a last write) and removes the registry from the global one.
     */
    @Override
    public void close() {
        // The writer is closed before the registry, so its last write still has an open registry
        // to scrape.
        if (writer != null) {
            writer.close();
            writer = null;
        }
        if (registry != null) {
            // The registry is removed from the global one before it is closed, so global meters no
            // longer reach it.
            Metrics.removeRegistry(registry);
            registry.close();
            // Clearing the fields lets close() be called twice, and lets a later start() create a
            // new registry.
            registry = null;
        }
    }

    /**
     * A file the registry is written to.
     */
    public static final class Handle implements AutoCloseable {
        private final Path path;
        private final ScheduledMetricsWriter writer;

        private Handle(Path path, ScheduledMetricsWriter writer) {
            this.path = path;
            this.writer = writer;
        }

        public Path path() {
            return path;
        }

        @Override
        public void close() {
            // Closes only this file's writer; the recorder's registry stays open.
            writer.close();
        }
    }

    /**
     * The recording of the metrics of one part of a command into a file.
     */
    public static final class Recording implements AutoCloseable {
        private final Handle handle;

        private Recording(Handle handle) {
            this.handle = handle;
        }

        /**
         * The file the metrics are written to.
         */
        public Path getMetricsFile() {
            return handle.path();
        }

        @Override
        public void close() {
            handle.close();
        }
    }
}
