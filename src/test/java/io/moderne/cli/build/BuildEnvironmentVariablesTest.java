/*
 * Checks that BuildEnvironmentVariables.resolve turns NAME=value entries into a map, expanding
 * ${...} references from the given environment.
 */
package io.moderne.cli.build;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BuildEnvironmentVariablesTest {

    @Test
    void configuredVariablesExpandReferencesToTheCallingEnvironment() {
        // Per the expected map, an undefined reference such as ${NOPE} expands to an empty string
        // and an entry without '=' is dropped.
        Map<String, String> resolved = BuildEnvironmentVariables.resolve(
                Map.of("HOME", "/home/dev"),
                List.of("GRADLE_USER_HOME=${HOME}/.gradle", "MAVEN_OPTS=-Xmx2g", "UNSET=${NOPE}x", "not-a-pair"));

        assertEquals(Map.of(
                "GRADLE_USER_HOME", "/home/dev/.gradle",
                "MAVEN_OPTS", "-Xmx2g",
                "UNSET", "x"), resolved);
    }
}
