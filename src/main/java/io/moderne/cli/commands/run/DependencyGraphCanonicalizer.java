/*
 * Holds the lookup maps used to make structurally equal dependency-graph subtrees share one Java
 * object, one map per node type, each sending an instance to its canonical instance.
 * ResolvedDependency's dependencies field is opened by reflection once, when the class is
 * initialised.
 */
package io.moderne.cli.commands.run;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.openrewrite.gradle.marker.GradleDependencyConfiguration;
import org.openrewrite.gradle.marker.GradleProject;
import org.openrewrite.maven.tree.Dependency;
import org.openrewrite.maven.tree.GroupArtifactVersion;
import org.openrewrite.maven.tree.MavenRepository;
import org.openrewrite.maven.tree.MavenResolutionResult;
import org.openrewrite.maven.tree.ResolvedDependency;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

/**
 * Canonicalises the dependency graph reachable from one or more markers so that structurally
 * equal subtrees become the same Java object graph.
 */
public final class DependencyGraphCanonicalizer {

    /**
     * If the field is missing, class initialisation throws ExceptionInInitializerError, so any use
     * of this class fails immediately rather than running without it.
     */
    private static final Field dependenciesField;

    static {
        try {
            dependenciesField = ResolvedDependency.class.getDeclaredField("dependencies");
            // Lets later reflective reads and writes reach the field whatever its declared access.
            dependenciesField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError("ResolvedDependency.dependencies field not found — openrewrite schema drift?");
        }
    }

    /**
     * Keyed by object identity, unlike the other maps, which match keys by equals and hashCode.
     */
    private final Map<MavenResolutionResult, MavenResolutionResult> resolutionResults = new IdentityHashMap<>();
    private final Map<ResolvedDependency, ResolvedDependency> resolvedDependencies = new HashMap<>();
    private final Map<Dependency, Dependency> dependencies = new HashMap<>();
    private final Map<ResolvedGroupArtifactVersion, ResolvedGroupArtifactVersion> resolvedGavs = new HashMap<>();
    private final Map<GroupArtifactVersion, GroupArtifactVersion> gavs = new HashMap<>();
    private final Map<MavenRepository, MavenRepository> repositories = new HashMap<>();
    private final Map<GradleProject, GradleProject> gradleProjects = new HashMap<>();
    private final Map<GradleDependencyConfiguration, GradleDependencyConfiguration> gradleConfigurations = new HashMap<>();

    /**
     * Private and empty, so no instance can be created from outside the class.
     */
    private DependencyGraphCanonicalizer() {
    }

}
