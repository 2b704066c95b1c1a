package io.moderne.cli.build.step.ext.bazel;

import io.moderne.cli.config.DurationProperty;
import io.moderne.cli.config.ObjectProperty;
import io.moderne.cli.config.Property;

import java.time.Duration;
import java.util.List;

/**
 * The Bazel settings of {@code mod config build bazel}.
 */
public final class Bazel {
    /**
     * Arguments added to every {@code bazel build} the CLI runs.
     */
    public static final Property<List<String>> BUILD_ARGUMENTS = new ObjectProperty<>("bazel.build.arguments");

    /**
     * How long one Bazel invocation may run; twelve hours when unset.
     */
    public static final DurationProperty TIMEOUT = new DurationProperty("bazel.build.timeout", Duration.ofMinutes(10), Duration.ofDays(1)) {
        @Override
        public Duration getDefault() {
            return Duration.ofHours(12);
        }
    };

    private Bazel() {
    }
}
