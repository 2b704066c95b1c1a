/*
 * Checks that a constraint made soft and then hard again is treated as hard by resolve.
 */
package io.moderne.cli.versions;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class VersionConstraintTest {

    @Test
    void softConstraintMadeHardAgainMustHold() {
        VersionConstraint pom = new VersionConstraint("pom", VersionRange.of(11, 17));
        // withSoft(false) on a soft constraint builds a new hard one, so version 21 must fit
        // inside 11..17 and resolve throws.
        VersionConstraint wrapper = new VersionConstraint("wrapper", VersionRange.ofVersion(21)).withSoft(true).withSoft(false);

        assertThrows(UnsatisfiableVersionException.class,
                () -> VersionConstraint.resolve(new ArrayList<>(List.of(pom, wrapper))));
    }
}
