/*
 * Callbacks that an OrganizationWalker tree calls as it reaches organizations, repositories and
 * partitions. Every default returns CONTINUE, so implementations override only the events they
 * need.
 */
package io.moderne.cli.commands.task;

public interface OrganizationVisitor {
    default TaskResult visitOrganizationStart(OrganizationWalker task) {
        return TaskResult.CONTINUE;
    }

    default TaskResult visitOrganizationEnd(OrganizationWalker task) {
        return TaskResult.CONTINUE;
    }

    default TaskResult visitRepository(RepositoryWalker task) {
        return TaskResult.CONTINUE;
    }

    default TaskResult visitPartition(RepositoryPartitionTask task) {
        return TaskResult.CONTINUE;
    }

    default TaskResult visitFinished() {
        return TaskResult.CONTINUE;
    }
}
