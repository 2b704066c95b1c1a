/*
 * Models a named constraint as a union of version ranges that is either required or only preferred
 * (soft), and resolves a set of them to concrete versions. allowedVersions intersects every
 * required constraint, then narrows further with each soft one only while that leaves some range.
 * It then expands the surviving ranges into integers. Intersection is pairwise over the ranges of
 * both sides, and toString renders the ranges as readable text.
 */
package io.moderne.cli.constraints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.With;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class VersionConstraint {
    /**
     * Holds the single ALL range, so allowedVersions skips it, and the conflict message leaves it
     * out by identity.
     */
    public static final VersionConstraint UNBOUNDED = new VersionConstraint("Unbounded", VersionRange.ALL);

    /**
     * A required constraint that can be intersected into others.
     */
    public VersionConstraint(String description, List<VersionRange> ranges) {
        this(description, ranges, false);
    }

    public VersionConstraint(String description, VersionRange... ranges) {
        this(description, List.of(ranges), false);
    }

    String description;
    List<VersionRange> ranges;
    /**
     * Lombok generates withSoft, which yields a copy marked as a preference instead of a
     * requirement.
     */
    @With
    boolean soft;

    /**
     * Returns an empty set for an empty input or when the required constraints share no version.
     * If the final ranges are still open at either end, toVersionSet throws
     * IllegalArgumentException, e.g. when only "at least 5" is required.
     */
    public static NavigableSet<Integer> allowedVersions(Collection<VersionConstraint> constraints) {
        if (constraints.isEmpty()) {
            return new TreeSet<>();
        }

        List<VersionConstraint> required = new ArrayList<>();
        List<VersionConstraint> preferred = new ArrayList<>();

        for (VersionConstraint c : constraints) {
            // A constraint whose union contains ALL restricts nothing, so it is dropped along with
            // nulls.
            if (c == null || c.ranges.contains(VersionRange.ALL)) {
                continue;
            }
            if (c.soft) {
                preferred.add(c);
            } else {
                required.add(c);
            }
        }

        // If every constraint was filtered out, both lists are empty and the result is empty too.
        if (required.isEmpty() && preferred.isEmpty()) {
            return new TreeSet<>();
        }
        // The seed is intersected with itself again in the loop below, which keeps its own ranges.
        // With no required constraints the first soft one becomes the seed.
        VersionConstraint result = !required.isEmpty() ? required.getFirst() : preferred.getFirst();

        // Intersect all required constraints
        for (VersionConstraint c : required) {
            // Once the ranges become empty, every later intersection stays empty, and the method
            // returns an empty set.
            result = result.intersect(c);
        }

        // Try to intersect preferred constraints
        for (VersionConstraint c : preferred) {
            VersionConstraint tmp = result.intersect(c);
            // A soft constraint that would leave nothing is ignored. With required 1–5, a
            // preference for 7 keeps 1–5, while a preference for 3 narrows it to 3.
            if (!tmp.ranges.isEmpty()) {
                result = tmp;
            }
        }

        NavigableSet<Integer> allowedVersions = new TreeSet<>();
        for (VersionRange r : result.ranges) {
            allowedVersions.addAll(r.toVersionSet());
        }

        return allowedVersions;
    }

    /**
     * Intersects every range of this constraint with every range of the other and keeps the
     * non-empty overlaps, e.g. {1–3, 6–9} with {2–7} gives {2–3, 6–7}. The description is replaced
     * with "Intersection".
     */
    private VersionConstraint intersect(VersionConstraint other) {
        List<VersionRange> result = new ArrayList<>();
        for (VersionRange r1 : ranges) {
            for (VersionRange r2 : other.ranges) {
                VersionRange intersection = r1.intersect(r2);
                if (intersection != VersionRange.NONE) {
                    result.add(intersection);
                }
            }
        }
        return new VersionConstraint("Intersection", result);
    }

    @Override
    public final String toString() {
        // Renders each range in words and joins them with "or", e.g. "lib requires at least
        // version 3 or exactly version 1".
        return description + (soft ? " prefers " : " requires ") +
                ranges.stream()
                        .map(r -> {
                            int min = r.getMin();
                            int max = r.getMax();
                            boolean minUnbounded = min == Integer.MIN_VALUE;
                            boolean maxUnbounded = max == Integer.MAX_VALUE;
                            return minUnbounded && maxUnbounded ? "any version" :
                                    min == max ? "exactly version " + min :
                                            minUnbounded ? "at most version " + max :
                                                    maxUnbounded ? "at least version " + min :
                                                            "a version between " + min + " and " + max;
                        })
                        .collect(Collectors.joining(" or "));
    }
}
