package io.moderne.cli.utils;

import java.time.Duration;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DurationUtilsTest {

    @Test
    void formatDurationDropsZeroPartsAndShowsMillisUnderASecond() {
        assertEquals("450ms", DurationUtils.formatDuration(Duration.ofMillis(450)));
        assertEquals("2m 5s", DurationUtils.formatDuration(Duration.ofSeconds(125)));
        assertEquals("1h 7s", DurationUtils.formatDuration(Duration.ofHours(1).plusSeconds(7)));
        assertEquals("0ms", DurationUtils.formatDuration(Duration.ofSeconds(-3)));
        assertEquals("30d", DurationUtils.formatDurationWithDays(Duration.ofDays(30)));
    }

    @Test
    void timeSavingsMessageIsEmptyWithoutSavings() {
        assertEquals("", DurationUtils.buildTimeSavingsMessage(Duration.ZERO, Duration.ZERO));
        assertEquals("Estimated time savings: 3h.",
                DurationUtils.buildTimeSavingsMessage(Duration.ZERO, Duration.ofHours(3)));
    }
}
