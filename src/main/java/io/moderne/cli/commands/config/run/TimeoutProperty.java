/*
 * A DurationProperty whose default is a fixed one hour, no matter which bounds the constructor
 * receives.
 */
package io.moderne.cli.commands.config.run;

import io.moderne.cli.config.DurationProperty;

import java.time.Duration;

public class TimeoutProperty extends DurationProperty {
    /**
     * Package-private, so instances are only created within this package, as Timeout does for
     * run.timeout.
     */
    TimeoutProperty(String propertyName, Duration minValue, Duration maxValue) {
        super(propertyName, minValue, maxValue);
    }

    @Override
    public Object getDefault() {
        // Returned whenever run.timeout is unset; it lies inside the 10-minute to 1-day bounds
        // that Timeout passes in.
        return Duration.ofHours(1);
    }
}
