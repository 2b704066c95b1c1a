/*
 * An inclusive integer interval of versions, with NONE for the empty interval and ALL for the
 * unbounded one. The factories normalise inverted bounds to NONE and full bounds to ALL. toRanges
 * collapses a collection of versions into maximal consecutive runs, and toVersionSet expands a
 * bounded range back into its members.
 */
package io.moderne.cli.constraints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

/**
 * An inclusive range of versions.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class VersionRange {
    /**
     * Empty because min exceeds max. intersect and of return this exact instance, and toString
     * detects it by identity.
     */
    public static final VersionRange NONE = new VersionRange(0, -1);
    public static final VersionRange ALL = new VersionRange(Integer.MIN_VALUE, Integer.MAX_VALUE);

    int min;
    int max;

    /**
     * Removes duplicates and sorts, then merges consecutive values into runs. For example, 5, 1,
     * 2, 3, 5, 7 gives [1, 3], 5 and 7. An empty input gives an empty list.
     */
    public static List<VersionRange> toRanges(Iterable<Integer> versions) {
        List<Integer> sorted = new ArrayList<>();
        for (Integer v : versions) {
            if (!sorted.contains(v)) {
                sorted.add(v);
            }
        }
        Collections.sort(sorted);

        if (sorted.isEmpty()) {
            return List.of();
        }

        List<VersionRange> ranges = new ArrayList<>();
        int start = sorted.getFirst();
        int end = sorted.getFirst();

        for (int i = 1; i < sorted.size(); i++) {
            int current = sorted.get(i);
            // A value exactly one above the current run end extends the run; any gap closes it and
            // starts a new run.
            if (current == end + 1) {
                end = current;
            } else {
                ranges.add(VersionRange.of(start, end));
                start = current;
                end = current;
            }
        }

        // The last run is still open after the loop, so it is added here.
        ranges.add(VersionRange.of(start, end));
        return ranges;
    }

    /**
     * Maps the full integer span to the shared ALL and any inverted pair to the shared NONE, so
     * identity checks against those constants work for ranges built here.
     */
    public static VersionRange of(int min, int max) {
        if (min == Integer.MIN_VALUE && max == Integer.MAX_VALUE) {
            return ALL;
        } else if (min > max) {
            return NONE;
        }
        return new VersionRange(min, max);
    }

    public static VersionRange of(int exact) {
        return VersionRange.of(exact, exact);
    }

    NavigableSet<Integer> toVersionSet() {
        // An open end would mean iterating up to about two billion values, so it is rejected
        // instead.
        if (min == Integer.MIN_VALUE || max == Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Cannot get versions on an unbounded VersionRange");
        }
        NavigableSet<Integer> versions = new TreeSet<>();
        for (int i = min; i <= max; i++) {
            versions.add(i);
        }
        return versions;
    }

    public final VersionRange intersect(VersionRange other) {
        // Ranges that don't touch yield NONE. Otherwise the overlap runs from the larger min to
        // the smaller max, e.g. [2, 8] and [5, 12] give [5, 8].
        if (other.min > max || other.max < min) {
            return NONE;
        }
        return new VersionRange(Math.max(min, other.min), Math.min(max, other.max));
    }

    @Override
    public final String toString() {
        if (this == VersionRange.NONE) {
            return "[]";
        }
        if (min == max) {
            return Integer.toString(min);
        }
        // An open end prints as an infinity sign, e.g. "[-∞, 4]".
        return "[" + (min == Integer.MIN_VALUE ? "-∞" : min) + ", " + (max == Integer.MAX_VALUE ? "+∞" : max) + "]";
    }
}
