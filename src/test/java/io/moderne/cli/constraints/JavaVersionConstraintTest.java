/*
 * Tests how intersecting several Java version constraints treats an LTS preference: the project
 * range and installed JDKs are hard limits, while the LTS set only narrows the result if some
 * version is left.
 */
package io.moderne.cli.constraints;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JavaVersionConstraintTest {
    /**
     * setLts(true) makes intersect treat this set as a preference rather than a requirement.
     */
    private static final JavaVersionConstraint LTS =
            new JavaVersionConstraint("Java LTS", VersionConstraints.of(List.of(8, 11, 17, 21, 25))).setLts(true);

    @Test
    void ltsPreferenceNarrowsOnlyWhileAVersionRemains() {
        JavaVersionConstraint project = new JavaVersionConstraint("pom release", VersionRange.of(17, Integer.MAX_VALUE));

        // The range from 17 upwards meets 11, 17, 21 and 22 to give 17, 21 and 22, and the LTS set
        // then keeps 17 and 21.
        assertEquals(List.of(17, 21), List.copyOf(JavaVersionConstraint.intersect(List.of(project,
                new JavaVersionConstraint("Installed JVMs", VersionConstraints.of(List.of(11, 17, 21, 22))), LTS))));
        // only a non-LTS JDK fits the requirements: the LTS preference gives way
        assertEquals(List.of(22), List.copyOf(JavaVersionConstraint.intersect(List.of(project,
                new JavaVersionConstraint("Installed JVMs", VersionConstraints.of(List.of(11, 22))), LTS))));
    }
}
