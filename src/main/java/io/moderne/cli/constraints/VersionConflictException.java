/*
 * Builds the message for a failed version resolution from the constraints involved. A first part
 * is a compact, sorted, de-duplicated summary of the required bounds joined with "&&". A second
 * part lists each constraint's readable description on its own line. Unbounded constraints are
 * left out of both parts, and soft ones are left out of the summary only.
 */
package io.moderne.cli.constraints;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.Nullable;

public final class VersionConflictException extends Exception {
    private VersionConflictException(String message) {
        super(message);
    }

    /**
     * The Iterable is streamed twice, so it must be iterable more than once.
     */
    public VersionConflictException(Iterable<VersionConstraint> constraints) {
        this("No version satisfies all constraints: " +

                // constraint summary
                "Constraint summary: " +
                StreamSupport.stream(constraints.spliterator(), false)
                        .filter(it -> it != VersionConstraint.UNBOUNDED && !it.isSoft())
                        .map(c -> {
                            String joined = c.getRanges().stream()
                                    .map(VersionConflictException::formatRange)
                                    .filter(it -> it != null)
                                    .collect(Collectors.joining(" || "));
                            // Only a constraint with several ranges is wrapped in parentheses, so
                            // the alternatives stay grouped inside the "&&" chain, e.g. ranges 1–3
                            // and 5 give "([1-3] || 5)".
                            return c.getRanges().size() > 1 ? "(" + joined + ")" : joined;
                        })
                        .filter(it -> !it.isEmpty())
                        .distinct()
                        .sorted()
                        .collect(Collectors.joining(" && ")) +

                // full list of constraints
                "\n" + StreamSupport.stream(constraints.spliterator(), false)
                .filter(it -> it != VersionConstraint.UNBOUNDED)
                .map(VersionConstraint::toString)
                .collect(Collectors.joining("\n")));
    }

    /**
     * Returns null for a range open at both ends, which the caller filters out. Otherwise it
     * gives, e.g., 4..MAX_VALUE as "[4-∞]", MIN_VALUE..9 as "[-∞-9]" and 7..7 as "7".
     */
    @Nullable
    private static String formatRange(VersionRange r) {
        int min = r.getMin();
        int max = r.getMax();
        boolean minUnbounded = min == Integer.MIN_VALUE;
        boolean maxUnbounded = max == Integer.MAX_VALUE;
        return minUnbounded && maxUnbounded ? null :
               min == max ? String.valueOf(min) :
                       maxUnbounded ? "[" + min + "-∞]" :
                       minUnbounded ? "[-∞-" + max + "]" :
                       "[" + min + "-" + max + "]";
    }
}
