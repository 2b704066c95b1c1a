package io.moderne.cli.build.java;

import io.moderne.cli.constraints.JavaVersionConstraint;
import io.moderne.cli.constraints.VersionRange;
import io.moderne.cli.utils.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The Java version requirements found in the build files of one project, each with a label
 * saying where it was found.
 */
class DetectedVersionConstraints {
    private final List<JavaVersionConstraint> constraints = new ArrayList<>();

    public void add(JavaVersionConstraint constraint) {
        constraints.add(constraint);
    }

    public void add(String label, VersionRange range) {
        constraints.add(new JavaVersionConstraint(label, range));
    }

    public void atLeast(String label, int version) {
        add(label, VersionRange.of(version, Integer.MAX_VALUE));
    }

    public void atMost(String label, int version) {
        add(label, VersionRange.of(Integer.MIN_VALUE, version));
    }

    /**
     * A source, target or release level: it needs a JDK of at least that version that can still
     * compile for it (JDK 12 dropped level 6, JDK 20 dropped level 7).
     */
    public void source(String label, int level) {
        add(label, VersionRange.of(level, maxJdkFor(level)));
    }

    static int maxJdkFor(int level) {
        if (level <= 6) {
            return 11;
        } else if (level == 7) {
            return 19;
        }
        return Integer.MAX_VALUE;
    }

    public List<JavaVersionConstraint> getConstraints() {
        return constraints;
    }

    public void writeConstraintsToLog(@Nullable Path buildLog) {
        if (constraints.isEmpty()) {
            LogUtils.logInfo(buildLog, "No Java version constraints detected");
            return;
        }
        StringBuilder message = new StringBuilder("Detected Java version constraints:");
        for (JavaVersionConstraint constraint : constraints) {
            message.append("\n  ").append(constraint);
        }
        LogUtils.logInfo(buildLog, message.toString());
    }
}
