package io.moderne.cli.constraints;

import java.util.Collection;
import java.util.List;

import lombok.Value;

/**
 * A set of major versions, kept as the ranges it consists of.
 */
@Value
public class VersionConstraints {
    List<VersionRange> ranges;

    /**
     * Consecutive versions are merged into ranges: {8, 11, 17, 18} gives 8, 11, [17-18].
     */
    public static VersionConstraints of(Collection<Integer> versions) {
        // Unsorted or duplicate input is left to VersionRange.toRanges.
        return new VersionConstraints(VersionRange.toRanges(versions));
    }

    /**
     * All versions from min to max, both included.
     */
    public static VersionConstraints of(int min, int max) {
        VersionRange range = VersionRange.of(min, max);
        // When VersionRange.of gives NONE, the list is left empty instead of holding NONE.
        return new VersionConstraints(range == VersionRange.NONE ? List.of() : List.of(range));
    }
}
