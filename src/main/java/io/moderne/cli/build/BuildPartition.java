package io.moderne.cli.build;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.config.BuildPartitionsProperty;
import io.moderne.cli.config.BuildStepsProperty;
import io.moderne.cli.config.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * A partition represents a single build process.
 * A repository may have many partitions.
 *
 * @param name The name of the partition, or null for the default partition.
 * @param buildSteps All the build steps that are run in this partition.
 */
public record BuildPartition(@Nullable String name, @Nullable List<BuildStep> buildSteps) {
    private static final Property<List<BuildStep>> BUILD_STEPS = new BuildStepsProperty("build.steps");
    public static final Property<List<BuildPartition>> CONFIGURED = new BuildPartitionsProperty("build.partitions") {
        @Override
        public List<BuildPartition> get() {
            List<BuildPartition> saved = super.get();
            List<BuildStep> steps = BUILD_STEPS.get();
            if (saved == null) {
                // Without saved partitions, the flat "build.steps" value becomes a single unnamed
                // partition, or an empty one when that is unset too.
                return List.of(new BuildPartition(null, steps == null ? List.of() : steps));
            }
            return saved;
        }

        @Override
        public @Nullable List<BuildPartition> getLocalSaved(RepositoryDirectory repository) {
            List<BuildPartition> localSaved;
            // Per-repository saved partitions take precedence; only when they are absent is
            // "build.steps" wrapped as one unnamed partition.
            if ((localSaved = super.getLocalSaved(repository)) == null) {
                if (BUILD_STEPS.getLocalSaved(repository) == null) {
                    return null;
                }
                return List.of(new BuildPartition(null, BUILD_STEPS.getLocalSaved(repository)));
            }
            return localSaved;
        }

        @Override
        public @Nullable List<BuildPartition> getLocalTransient(RepositoryDirectory repository) {
            List<BuildPartition> localTransient;
            // Same fallback as the saved lookup, applied to transient per-repository values.
            if ((localTransient = super.getLocalTransient(repository)) == null) {
                if (BUILD_STEPS.getLocalTransient(repository) == null) {
                    return null;
                }
                return List.of(new BuildPartition(null, BUILD_STEPS.getLocalTransient(repository)));
            }
            return localTransient;
        }
    };

    /**
     * The build steps to run, defaults to an empty list.
     *
     * @return The steps to run, or an empty list.
     */
    @Override
    public final List<BuildStep> buildSteps() {
        // The record may hold null steps, so callers always get a list and never null.
        if (buildSteps == null) {
            return List.of();
        }
        return buildSteps;
    }

    /**
     * @param partition The partition to create the build steps for.
     * @return All the build steps that need to be generated based on the partition info.
     */
    public static List<BuildStep> getConfiguredBuildSteps(RepositoryDirectory.Partition partition) {
        List<BuildPartition> partitions;
        // Copies the configured list when present; a null result leaves no partitions, so the
        // default empty list below is returned.
        if ((partitions = CONFIGURED.get(partition.getDirectory())) != null) {
            partitions = new ArrayList<>(partitions);
        }
        List<BuildStep> selectedSteps = List.of();
        List<BuildStep> defaultSteps = List.of();
        // If several entries share a name, the last one wins, both for the selected partition and
        // for the unnamed default.
        if (partitions != null) for (BuildPartition current : partitions) {
            if (Objects.equals(current.name(), partition.getName())) {
                selectedSteps = current.buildSteps();
            } else if (current.name() == null) {
                defaultSteps = current.buildSteps();
            }
        }
        // A named partition with no steps falls back to the unnamed partition's steps; if both are
        // empty, the empty list is returned.
        if (selectedSteps.isEmpty() && !defaultSteps.isEmpty()) {
            selectedSteps = defaultSteps;
        }

        return selectedSteps;
    }
}
