/*
 * Immutable Lombok value holding optional build-tool settings: Java selection, JVM options, Maven
 * and Gradle arguments, Node options and version, and Gradle version. Any of these may be null.
 */
package io.moderne.organizations;

import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
public class IngestSpec {
    @Nullable
    String java;

    @Nullable
    String jvmOpts;

    @Nullable
    String mavenArgs;

    @Nullable
    String gradleArgs;

    @Nullable
    String nodeOptions;

    @Nullable
    String nodeVersion;

    @Nullable String gradleVersion;

    /**
     * The six-argument form delegates to the full constructor and leaves gradleVersion null.
     */
    public IngestSpec(@Nullable String java, @Nullable String jvmOpts, @Nullable String mavenArgs, @Nullable String gradleArgs, @Nullable String nodeOptions, @Nullable String nodeVersion) {
        this(java, jvmOpts, mavenArgs, gradleArgs, nodeOptions, nodeVersion, null);
    }

    /**
     * Stores each value as given, with no checks or defaults.
     */
    public IngestSpec(@Nullable String java, @Nullable String jvmOpts, @Nullable String mavenArgs, @Nullable String gradleArgs, @Nullable String nodeOptions, @Nullable String nodeVersion, @Nullable String gradleVersion) {
        this.java = java;
        this.jvmOpts = jvmOpts;
        this.mavenArgs = mavenArgs;
        this.gradleArgs = gradleArgs;
        this.nodeOptions = nodeOptions;
        this.nodeVersion = nodeVersion;
        this.gradleVersion = gradleVersion;
    }
}
