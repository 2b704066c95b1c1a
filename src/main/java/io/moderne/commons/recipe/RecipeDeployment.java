package io.moderne.commons.recipe;

import lombok.Value;

import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

/**
 * One recipe of the recipe index installed from a recipe artifact: the install job that put it
 * there, the version asked for and the artifact it came from.
 */
@Value
public class RecipeDeployment {
    String jobId;
    String requestedVersion;
    /**
     * Group and version are empty strings, not null, when the index stored none.
     */
    ResolvedGroupArtifactVersion gav;
}
