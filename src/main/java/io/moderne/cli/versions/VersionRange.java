/*
 * Models a closed interval of integer versions, with Integer.MIN_VALUE and Integer.MAX_VALUE as
 * open ends and EMPTY as the no-version result. Instances come from the constants, the factories
 * of, ofVersion and toRanges, or intersect, and VersionConstraint combines them and expands finite
 * ones through getVersions.
 */
package io.moderne.cli.versions;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class VersionRange {
    /**
     * A min above max means empty; of and intersect return this very instance, which toString and
     * VersionConstraint.intersect test by identity.
     */
    public static final VersionRange EMPTY = new VersionRange(0,-1);
    public static final VersionRange ALL = new VersionRange(Integer.MIN_VALUE, Integer.MAX_VALUE);

    int min;
    int max;

    /**
     * Drops duplicates, sorts, then merges runs of consecutive numbers: 5, 1, 2, 3, 5, 8 becomes
     * [1, 3], [5, 5], [8, 8]; no input gives an empty list.
     */
    public static List<VersionRange> toRanges(Iterable<Integer> versions) {
        List<Integer> npmVersionList = new ArrayList<>();
        for (Integer npmVersion : versions) {
            if(!npmVersionList.contains(npmVersion)) {
                npmVersionList.add(npmVersion);
            }
        }
        Collections.sort(npmVersionList);
        if(npmVersionList.isEmpty()) {
            return Collections.emptyList();
        }
        List<VersionRange> ranges = new ArrayList<>();
        int rangeMin = npmVersionList.get(0);
        int rangeMax = npmVersionList.get(0);
        for(int i = 1; i < npmVersionList.size(); i++) {
            int version = npmVersionList.get(i);
            if(version == rangeMax + 1) {
               rangeMax = version;
            } else {
               ranges.add(VersionRange.of(rangeMin, rangeMax));
               rangeMin = version;
               rangeMax = version;
            }
        }
        ranges.add(VersionRange.of(rangeMin, rangeMax));
        return ranges;
    }

    /**
     * Normalizes, so the full int span is always ALL and any min above max is EMPTY, e.g. of(4,
     * 2).
     */
    public static VersionRange of(int min, int max) {
        if (min == Integer.MIN_VALUE && max == Integer.MAX_VALUE) {
            return ALL;
        } else if (min > max) {
            return EMPTY;
        } else {
            return new VersionRange(min, max);
        }
    }

    public static VersionRange ofVersion(int singleVersion) {
        return of(singleVersion, singleVersion);
    }

    /**
     * Lists each version from min to max inclusive; a range with either open end cannot be
     * enumerated and throws.
     */
    NavigableSet<Integer> getVersions() {
        if(min != Integer.MIN_VALUE && max != Integer.MAX_VALUE) {
            NavigableSet<Integer> versions = new TreeSet<>();
            for(int v = min; v <= max; v++) {
                versions.add(v);
            }

            return versions;
        }
        throw new IllegalArgumentException("Cannot get versions on an unbounded VersionRange");
    }

    /**
     * Disjoint ranges give EMPTY; otherwise the overlap takes the larger min and smaller max, so
     * [1, 5] with [3, 9] gives [3, 5].
     */
    public VersionRange intersect(VersionRange that) {
        if (that.min > this.max || that.max < this.min) {
            return EMPTY;

        } else {
            return new VersionRange (
                    Math.max(this.min, that.min),
                    Math.min(this.max, that.max)
            );
        }
    }

    @Override
    public String toString() {
        // Tested by identity, since EMPTY would otherwise print as [0, -1].
        if(this == VersionRange.EMPTY) {
            return "[]";
        }
        // A single version prints bare, e.g. 4; open ends print as infinity signs, e.g. [-∞, 7].
        return min == max ? Integer.toString(min) : "[" + (min == Integer.MIN_VALUE ? "-\u221e" : min) + ", " + (max == Integer.MAX_VALUE ? "+\u221e" : max) + "]";
    }
}
