package io.moderne.cli.build.step.ext;

import io.moderne.cli.config.DurationProperty;

import java.time.Duration;

/**
 * The .NET settings of {@code mod config build dotnet}.
 */
public final class DotNet {
    /**
     * How long building the LST of one .NET solution may take; one hour when unset.
     */
    public static final DurationProperty TIMEOUT = new DurationProperty("dotnet.build.timeout", Duration.ofMinutes(10), Duration.ofDays(1)) {
        // The default comes from this override, not from either duration passed to the
        // constructor.
        @Override
        public Duration getDefault() {
            return Duration.ofHours(1);
        }
    };

    private DotNet() {
    }
}
