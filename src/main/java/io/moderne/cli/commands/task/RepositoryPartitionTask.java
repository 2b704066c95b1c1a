/*
 * Leaf task for one partition of a repository within an organization. Running it just hands the
 * task to the visitor's visitPartition and returns that result. describe renders the spec through
 * a settable formatter, blue highlighting by default, and toString gives a path@branch label.
 */
package io.moderne.cli.commands.task;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.ui.SpecRenderer;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

public class RepositoryPartitionTask extends PrintableStepTask {
    @Getter
    private final Organization<RepositoryDirectory.Partition> organization;
    @Getter
    private final RepositorySpec<RepositoryDirectory.Partition> repositorySpec;
    private final OrganizationVisitor visitor;

    @Setter
    private SpecRenderer<RepositoryDirectory.Partition> stepFormatter = SpecRenderer.blueHighlight;

    public RepositoryPartitionTask(AtomicBoolean terminated,
                                   @Nullable Integer parallel,
                                   Organization<RepositoryDirectory.Partition> organization,
                                   RepositorySpec<RepositoryDirectory.Partition> repositorySpec,
                                   OrganizationVisitor visitor) {
        super(terminated, parallel);
        this.organization = organization;
        this.repositorySpec = repositorySpec;
        this.visitor = visitor;
    }

    @Override
    public final TaskResult runTask() {
        return visitor.visitPartition(this);
    }

    @Override
    public final String describe() {
        return stepFormatter.toAnsi(repositorySpec);
    }

    @Override
    public String toString() {
        return formatLabel(true);
    }

    public final String formatLabel(boolean includeBranch) {
        var id = repositorySpec.getId();
        // A missing branch shows as "detached": path org/repo with no branch gives
        // "org/repo@detached".
        return id.getPath() + "@" + Optional.ofNullable(id.getBranch()).orElse("detached");
    }

}
