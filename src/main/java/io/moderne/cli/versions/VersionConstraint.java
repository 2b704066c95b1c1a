/*
 * Resolves a list of version constraints into the set of integer versions that satisfies them.
 * Each constraint is a union of VersionRange values. resolve drops null and unbounded constraints,
 * intersects the hard ones, narrows by each soft one only where some version is left, and expands
 * what remains into single versions. toString and describe render a constraint as readable text.
 */
package io.moderne.cli.versions;

import lombok.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

@Value
public class VersionConstraint {
    public static final VersionConstraint UNBOUNDED = new VersionConstraint("Unbounded", VersionRange.ALL);

    private String description;
    private List<VersionRange> ranges;
    /**
     * A soft constraint is a preference that resolve applies only when versions are left; the
     * public constructors make hard constraints, and withSoft gives a soft one.
     */
    private boolean soft;

    public VersionConstraint(String description, List<VersionRange> ranges) {
        this(description, ranges, false);
    }

    public VersionConstraint(String description, VersionRange... ranges)  {
        this(description, Arrays.asList(ranges), false);
    }

    private VersionConstraint(String description, List<VersionRange> ranges, boolean soft) {
        this.description = description;
        this.ranges = ranges;
        this.soft = soft;
    }

    /**
     * An empty or wholly unbounded list gives an empty set, meaning no restriction; the method
     * throws only when no version is left.
     */
    public static NavigableSet<Integer> resolve(ArrayList<VersionConstraint> restrictions)
            throws UnsatisfiableVersionException {

        if (restrictions.isEmpty()) {
            return new TreeSet<>();
        }

        List<VersionConstraint> hard = new ArrayList<>();
        List<VersionConstraint> soft = new ArrayList<>();

        for (VersionConstraint constraint : restrictions) {
            // contains compares with equals, so any range spanning the full int bounds counts as
            // unbounded and its constraint is dropped.
            if (constraint == null || constraint.getRanges().contains(VersionRange.ALL)) {
                continue;
            }
            if (constraint.isSoft()) {
                soft.add(constraint);
            } else {
                hard.add(constraint);
            }
        }

        // If every constraint was null or unbounded, both lists are empty and nothing restricts
        // the result, as with an empty list.
        if (hard.isEmpty() && soft.isEmpty()) {
            return new TreeSet<>();
        }
        // Seeds with the first hard constraint, or the first soft one when none is hard;
        // intersecting the seed with itself below keeps the same versions.
        VersionConstraint preResolvedVersions = !hard.isEmpty() ? hard.get(0) : soft.get(0);

        for (VersionConstraint constraint : hard) {
            preResolvedVersions = preResolvedVersions.intersect(constraint);
        }

        // Soft constraints apply in list order: with hard [1, 10], soft [5, 20] narrows to [5,
        // 10], and a later soft [12, 15] then meets nothing and is skipped.
        for (VersionConstraint constraint : soft) {
            VersionConstraint newVersion = preResolvedVersions.intersect(constraint);
            if (!newVersion.getRanges().isEmpty()) {
                // If we can honour the soft constraint, then narrow the result to it
                preResolvedVersions = newVersion;
            }
        }

        NavigableSet<Integer> resolvedVersions = new TreeSet<>();
        // getVersions throws on a range with an open end, so every remaining range must be finite
        // here.
        for (VersionRange range : preResolvedVersions.getRanges()) {
            resolvedVersions.addAll(range.getVersions());
        }

        // Reached when hard constraints do not overlap, e.g. [1, 3] and [5, 7]; the exception gets
        // the original list.
        if (resolvedVersions.isEmpty()) {
            throw new UnsatisfiableVersionException(restrictions);
        }

        return resolvedVersions;
    }

    /**
     * Pairs every range here with every range of the other and keeps non-empty overlaps: {[1, 3],
     * [6, 9]} with {[2, 7]} gives [2, 3] and [6, 7]. The result is always hard.
     */
    private VersionConstraint intersect(VersionConstraint other) {
        List<VersionRange> myRanges = new ArrayList<>();
        for (VersionRange myRange : ranges) {
            for(VersionRange theirRange : other.getRanges()) {
                VersionRange intersectedRange = myRange.intersect(theirRange);

                if (intersectedRange != VersionRange.EMPTY) {
                    myRanges.add(intersectedRange);
                }
            }
        }
        return new VersionConstraint("Intersection", myRanges);
    }

    /**
     * Gives e.g. "X requires at least version 3 or exactly version 7"; a soft constraint says
     * "prefers".
     */
    public String toString() {
        return description + (soft ? " prefers " : " requires ") +
                ranges.stream().map(VersionConstraint::describe).collect(Collectors.joining(" or "));
    }

    /**
     * Integer.MIN_VALUE and Integer.MAX_VALUE mark open ends.
     */
    private static String describe(VersionRange range) {
        int min = range.getMin();
        int max = range.getMax();
        boolean unboundedMin = min == Integer.MIN_VALUE;
        boolean unboundedMax = max == Integer.MAX_VALUE;
        String result;
        if(unboundedMin && unboundedMax) {
            result = "any version";
        } else if(min == max) {
            result = "exactly version " + min;
        } else if(unboundedMin) {
            result = "at most version " + max;
        } else if(unboundedMax) {
            result = "at least version " + min;
        } else {
            result = "a version between " + min + " and " + max;
        }
        return result;
    }

    // Returns a copy of this constraint with the given softness, or this constraint if it already has it
    public VersionConstraint withSoft(boolean soft) {
        if (this.soft == soft) {
            return this;
        }
        return new VersionConstraint(description, ranges, soft);
    }
}
