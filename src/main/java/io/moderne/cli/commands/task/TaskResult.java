/*
 * Outcomes a task step returns: go on, stop, or skip subtasks.
 */
package io.moderne.cli.commands.task;

public enum TaskResult {
    CONTINUE,
    TERMINATE,
    SKIP_SUBTASKS
}
