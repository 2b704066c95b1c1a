package io.moderne.cli.constraints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.With;

import org.jspecify.annotations.Nullable;

/**
 * A requirement on the major version of a runtime (a JDK, Node.js…), e.g. "the pom's release is
 * 17". The ranges of one constraint are alternatives; separate constraints must all hold.
 * <p>
 * A soft constraint (a preference) and an LTS constraint only narrow the allowed versions when they
 * leave at least one version allowed, so e.g. an installed non-LTS JDK is still picked when it is
 * the only one that fits.
 */
@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class JavaVersionConstraint {
    String description;
    List<VersionRange> ranges;

    @With
    boolean soft;

    @With
    boolean lts;

    /**
     * Whether the constraint comes from an explicit statement of the version (e.g. a pinned
     * version), rather than being inferred.
     */
    boolean verified;

    public JavaVersionConstraint(String description, List<VersionRange> ranges) {
        // The ranges are copied, so later changes to the caller's list do not reach the
        // constraint. List.copyOf also rejects a null range.
        this(description, List.copyOf(ranges), false, false, false);
    }

    /**
     * Null ranges are left out; with no range left the constraint allows any version.
     */
    public JavaVersionConstraint(String description, @Nullable VersionRange... ranges) {
        // Unlike the list constructor, null entries are dropped here rather than rejected.
        this(description, nonNull(ranges));
    }

    public JavaVersionConstraint(String description, VersionConstraints versions) {
        this(description, versions.getRanges());
    }

    private static List<VersionRange> nonNull(@Nullable VersionRange @Nullable [] ranges) {
        // A null array is treated like an array of only nulls: any version.
        if (ranges == null) {
            return List.of(VersionRange.ALL);
        }
        List<VersionRange> nonNull = Arrays.stream(ranges).filter(Objects::nonNull).collect(Collectors.toList());
        return nonNull.isEmpty() ? List.of(VersionRange.ALL) : nonNull;
    }

    /**
     * Returns a changed copy. The constraint itself never changes, despite the setter name.
     */
    public JavaVersionConstraint setLts(boolean lts) {
        return withLts(lts);
    }

    public JavaVersionConstraint setVerified(boolean verified) {
        return new JavaVersionConstraint(description, ranges, soft, lts, verified);
    }

    /**
     * @return true for a preference (soft or LTS) rather than a requirement.
     */
    public boolean isPreference() {
        // lts alone makes a preference even when soft is false.
        return soft || lts;
    }

    /**
     * The versions allowed by all requirements, narrowed by each preference that still leaves a
     * version allowed (preferences are applied in the given order). Constraints allowing any
     * version are ignored. Empty when the requirements contradict each other.
     *
     * @throws IllegalArgumentException when the result is unbounded, so it cannot be listed
     */
    public static NavigableSet<Integer> intersect(Collection<JavaVersionConstraint> constraints) {
        List<VersionRange> result = null;
        List<JavaVersionConstraint> preferences = new ArrayList<>();
        for (JavaVersionConstraint c : constraints) {
            // contains compares with equals, so a constraint that lists ALL among narrower ranges
            // is skipped as a whole.
            if (c == null || c.ranges.contains(VersionRange.ALL)) {
                continue;
            }
            if (c.isPreference()) {
                preferences.add(c);
            } else {
                // Once the requirements leave nothing, the result stays empty, because no
                // preference can add versions back.
                result = result == null ? c.ranges : intersect(result, c.ranges);
            }
        }
        for (JavaVersionConstraint preference : preferences) {
            // Preferences apply in order. With requirement [11-21] and preferences 17 then 21, the
            // result is {17}: 21 would leave nothing and is skipped.
            List<VersionRange> narrowed = result == null ? preference.ranges : intersect(result, preference.ranges);
            if (!narrowed.isEmpty()) {
                result = narrowed;
            }
        }

        // Overlapping alternatives can yield a version twice. The set keeps it once, in ascending
        // order.
        NavigableSet<Integer> versions = new TreeSet<>();
        if (result != null) {
            for (VersionRange r : result) {
                versions.addAll(r.toVersionSet());
            }
        }
        return versions;
    }

    /**
     * Same as {@link #intersect(Collection)}.
     */
    public static NavigableSet<Integer> satisfying(Collection<JavaVersionConstraint> constraints) {
        return intersect(constraints);
    }

    private static List<VersionRange> intersect(List<VersionRange> left, List<VersionRange> right) {
        List<VersionRange> result = new ArrayList<>();
        for (VersionRange r1 : left) {
            for (VersionRange r2 : right) {
                VersionRange intersection = r1.intersect(r2);
                // NONE is compared by identity, so an empty intersection must come back as that
                // very instance to be dropped.
                if (intersection != VersionRange.NONE) {
                    result.add(intersection);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return description + (isPreference() ? " prefers " : " requires ") +
               ranges.stream()
                       .map(r -> {
                           int min = r.getMin();
                           int max = r.getMax();
                           // MIN_VALUE and MAX_VALUE mark an open end, e.g. min 17 with max
                           // MAX_VALUE prints "at least version 17".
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
