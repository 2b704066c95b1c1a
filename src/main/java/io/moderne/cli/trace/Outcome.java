package io.moderne.cli.trace;

/**
 * How a command ended for one repository, as written to the outcome column of its trace.
 */
public enum Outcome {
    /**
     * Only Succeeded makes a stage's success column true; names are written as they are.
     */
    Succeeded,
    Failed,
    Skipped,
    Canceled
}
