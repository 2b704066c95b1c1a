/*
 * Builds a tree of tasks from one organization: one child walker per child organization, and one
 * RepositoryWalker per repository holding that repository's partitions. All tasks share the same
 * termination flag, parallel level, root organization and visitor. When run, the walker visits the
 * organization start, forks its child walkers and repository walkers, then visits the organization
 * end. The visitor's results decide whether subtasks run and whether the walk stops.
 */
package io.moderne.cli.commands.task;

import io.moderne.cli.OrganizationPaths;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

public class OrganizationWalker extends PrintableStepTask {
    @Getter
    private final Organization<RepositoryDirectory.Partition> root;
    @Getter
    private final Organization<RepositoryDirectory.Partition> organization;
    private final OrganizationVisitor visitor;
    private final List<OrganizationWalker> childWalkers = new ArrayList<>();
    private final List<RepositoryWalker> repositoryWalkers;
    private final List<InterruptibleRecursiveTask> subtasks = new ArrayList<>();
    @Getter
    private final @Nullable String etag;

    public OrganizationWalker(AtomicBoolean terminated,
                              @Nullable Integer parallel,
                              Organization<RepositoryDirectory.Partition> root,
                              Organization<RepositoryDirectory.Partition> organization,
                              OrganizationVisitor visitor,
                              Map<String, String> etags) {
        super(terminated, parallel);
        this.root = root;
        this.organization = organization;
        this.visitor = visitor;
        // Null when the etags map has no entry for this organization's id.
        this.etag = etags.get(organization.getId());

        // This recursion builds the whole subtree eagerly, at construction time.
        for (Organization<RepositoryDirectory.Partition> child : organization.getChildren()) {
            var childWalker = new OrganizationWalker(terminated, parallel, root, child, visitor, etags);
            childWalkers.add(childWalker);
        }

        // group the partitions of each repository together
        Map<RepositoryId, LinkedHashSet<RepositorySpec<RepositoryDirectory.Partition>>> groups = new LinkedHashMap<>();
        for (RepositorySpec<RepositoryDirectory.Partition> spec : organization.getRepositories()) {
            // Groups are keyed by the id without its partition, in first-seen order. For example,
            // specs for a/p1, a/p2 and b yield two groups, {a/p1, a/p2} and {b}, and hence two
            // repository walkers.
            groups.computeIfAbsent(spec.getId().withoutPartition(), k -> new LinkedHashSet<>())
                    .add(new RepositorySpec<>(spec.getCloneUri(), spec.getAlternateCloneUris(), spec.getId(), spec.getChangeset(), spec.getIngestSpec(), spec.getPublication(), spec.getMaterialized()));
        }

        repositoryWalkers = new ArrayList<>();
        for (LinkedHashSet<RepositorySpec<RepositoryDirectory.Partition>> repositories : groups.values()) {
            var child = new RepositoryWalker(terminated, parallel, organization, repositories, visitor);
            repositoryWalkers.add(child);
        }

        // Child organizations come before repositories in the subtask list.
        subtasks.addAll(childWalkers);
        subtasks.addAll(repositoryWalkers);
    }

    public final Path getPath() {
        return OrganizationPaths.organizationPath(root, organization);
    }

    public final Path getRunPath(String runId) {
        return OrganizationPaths.runPath(root, organization, runId);
    }

    @Override
    protected final List<? extends InterruptibleRecursiveTask> getSubtasks() {
        return subtasks;
    }

    @Override
    public final TaskResult runTask() {
        // TERMINATE from the start visit stops at once, without visiting the end. SKIP_SUBTASKS
        // skips the forks but still visits the end.
        TaskResult result = visitor.visitOrganizationStart(this);
        if (result == TaskResult.TERMINATE) {
            return TaskResult.TERMINATE;
        }

        if (result != TaskResult.SKIP_SUBTASKS) {
            // A true result from joinForks ends the walk with TERMINATE, and the end visit is then
            // skipped.
            if (joinForks(subtasks)) {
                return TaskResult.TERMINATE;
            }
        }
        return visitor.visitOrganizationEnd(this);
    }

    @Override
    public String toString() {
        // The root organization has no display name of its own, so it gets a fixed label.
        if (organization.isRoot()) {
            return "Adhoc repository group";
        }
        return organization.getName();
    }

    @Override
    public final String describe() {
        return ModerneColors.Blue.highlight(toString());
    }

}
