/*
 * Builds a Prometheus meter registry that is already loaded with JVM and host meters. registry()
 * creates the registry and can add it to the global Metrics registry. It then sets common tags and
 * one deny filter per prefix, and only after that binds the meters through bindTo. Micrometer
 * applies filters and common tags to a meter when the meter is registered, so this order makes
 * them cover every bound meter.
 */
package io.moderne.cli.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class CoreMetrics implements MeterBinder {
    // Meter name prefixes that are filtered out of the registry
    private static final List<String> DENY = Arrays.asList(
        "rewrite.visitor",
        "rewrite.scan.configure"
    );

    public static PrometheusMeterRegistry registry(Tags tags, boolean addToGlobal) {
        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        if (addToGlobal) {
            Metrics.addRegistry(registry);
        }
        registry.config().commonTags(tags);
        // Each prefix turns into its own filter, so a meter named, for example,
        // rewrite.visitor.count is dropped.
        for (String deny : DENY) {
            MeterFilter filter = MeterFilter.denyNameStartsWith(deny);
            registry.config().meterFilter(filter);
        }
        new CoreMetrics().bindTo(registry);
        return registry;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        new ClassLoaderMetrics().bindTo(registry);
        new JvmGcMetrics().bindTo(registry);
        new JvmMemoryMetrics().bindTo(registry);
        // The window is 60 seconds and it is checked every 20 seconds.
        new JvmHeapPressureMetrics(Tags.empty(), Duration.ofSeconds(60), Duration.ofSeconds(20)).bindTo(registry);
        new JvmThreadMetrics().bindTo(registry);
        new ProcessorMetrics().bindTo(registry);
        // Reports free and total space for the partition that holds the user's .moderne/cli
        // folder.
        new DiskSpaceMetrics(Paths.get(System.getProperty("user.home"), ".moderne", "cli").toFile()).bindTo(registry);
        new UptimeMetrics().bindTo(registry);
    }
}
