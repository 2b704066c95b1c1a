package io.moderne.cli.versions;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * No version satisfies the requirements, either because nothing is installed or because the
 * constraints contradict each other.
 */
public class UnsatisfiableVersionException extends Exception {
    public UnsatisfiableVersionException(String message) {
        super(message);
    }

    /**
     * Lists every constraint, one per line, after the summary line.
     */
    public UnsatisfiableVersionException(Iterable<VersionConstraint> constraints) {
        this("No version satisfies all constraints:\n" + StreamSupport.stream(constraints.spliterator(), false)
                .map(String::valueOf)
                .collect(Collectors.joining("\n")));
    }
}
