/*
 * Holds the outcome of each build step, the total build time and the time saved by avoidance. The
 * build counts as successful only when the step list is non-empty and every step succeeded.
 */
package io.moderne.cli.commands.build;

import java.time.Duration;
import java.util.List;

import lombok.Value;

@Value
public class BuildResults {
    List<BuildStepResult> buildTools;
    Duration buildTime;
    Duration avoidanceTimeSavings;

    public boolean isSuccess() {
        for (BuildStepResult buildTool : buildTools) {
            BuildStepResult result = buildTool;
            if (!result.isSuccess()) {
                return false;
            }
        }
        return !buildTools.isEmpty();
    }

    public boolean hasAvoidanceTimeSavings() {
        return !avoidanceTimeSavings.isZero();
    }
}
