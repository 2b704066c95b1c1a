package io.moderne.cli.commands.build;

import io.moderne.cli.build.step.BuildStep;

import java.time.Duration;

import lombok.Value;

@Value
public class BuildStepResult {
    BuildStep buildStep;
    boolean success;
    Duration time;
    /**
     * The number of source files in the LST artifact.
     */
    int sourceFileCount;
    /**
     * Number of source files in the artifact that carry parse errors.
     */
    int parseErrorCount;
}
