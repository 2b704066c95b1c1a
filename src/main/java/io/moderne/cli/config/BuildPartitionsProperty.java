/*
 * Reads a list of partition maps into BuildPartition objects in list order. Each partition needs a
 * unique name and a steps list, which BuildStepsProperty.parseBuildSteps parses. Writing the
 * property back is rejected.
 */
package io.moderne.cli.config;

import io.moderne.cli.build.BuildPartition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BuildPartitionsProperty extends ObjectProperty<List<Map<String, Object>>, List<BuildPartition>> {

    @SuppressWarnings("unchecked")
    public BuildPartitionsProperty(String property) {
        super(
                property,
                (property1, propertyObj) -> {
                    List<BuildPartition> partitions = new ArrayList<>();
                    // Track unique names
                    Set<String> names = new HashSet<>();
                    for (Map<String, Object> partitionColl : propertyObj) {
                        Map<String, Object> partition = partitionColl;
                        String name = (String) partition.get("name");
                        if (name == null) {
                            throw new IllegalArgumentException("Build partition must have a 'name'");
                        }
                        // Set.add returns false for a name already seen, so a second partition
                        // named e.g. backend fails the whole load instead of overriding the first.
                        if (!names.add(name)) {
                            throw new IllegalArgumentException("Build partition names must be unique. " +
                                    "The name '" + name + "' is duplicated");
                        }
                        // Only a missing steps key is rejected; an empty list passes and yields a
                        // partition with no steps.
                        List<Map<String, Object>> buildSteps = (List<Map<String, Object>>) partition.get("steps");
                        if (buildSteps == null) {
                            throw new IllegalArgumentException("Build partition must have a series of " +
                                    "'steps'");
                        }
                        partitions.add(new BuildPartition(name, BuildStepsProperty.parseBuildSteps(buildSteps)));
                    }
                    return partitions;
                },
                (value) -> {
                    throw new UnsupportedOperationException("Build partitions " +
                            "are not programmatically configurable");
                }
        );
    }
}
