package io.moderne.cli.metrics;

import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Writes the Prometheus text exposition of a registry to a file every few seconds (see
 * {@link ScheduledMetricsWriter}), so that a parent process can read the metrics of this one.
 */
public class ScheduledPrometheusMeterRegistryWriter extends ScheduledMetricsWriter {
    private final PrometheusMeterRegistry registry;

    public ScheduledPrometheusMeterRegistryWriter(@Nullable Path metrics, PrometheusMeterRegistry registry) {
        super(metrics);
        this.registry = registry;
    }

    @Override
    protected void write(FileWriter out) throws IOException {
        // Each write is a full scrape of the registry at that moment, in the Prometheus text
        // format.
        out.write(registry.scrape());
    }
}
