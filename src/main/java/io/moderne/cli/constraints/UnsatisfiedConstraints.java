package io.moderne.cli.constraints;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Explains why no version could be chosen: lists every constraint taken into account, one per
 * line. Given as the cause of the failure shown to the user.
 */
public class UnsatisfiedConstraints extends RuntimeException {
    public UnsatisfiedConstraints(Collection<JavaVersionConstraint> constraints) {
        // Each line comes from the constraint's toString, e.g. "  - pom.xml requires exactly
        // version 17".
        super("No version satisfies all constraints:\n" + constraints.stream()
                .map(c -> "  - " + c)
                .collect(Collectors.joining("\n")));
    }
}
