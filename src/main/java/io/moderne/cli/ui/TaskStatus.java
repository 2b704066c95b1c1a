package io.moderne.cli.ui;

/**
 * What kind of work a task is doing, as shown while it runs: {@link #GIT} for git operations on a
 * repository, {@link #INDETERMINATE} when no progress can be measured.
 */
public enum TaskStatus {
    GIT,
    INDETERMINATE
}
