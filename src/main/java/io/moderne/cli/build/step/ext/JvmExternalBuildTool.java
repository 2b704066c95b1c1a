/*
 * Finds and caches the Java runtime that a JVM-based external build tool runs with. The public
 * getter returns the cached runtime if there is one. Otherwise it asks the subclass for version
 * constraints and hands them to the protected overload, which fills the cache. A runtime name
 * configured for the repository wins over selection by constraints.
 */
package io.moderne.cli.build.step.ext;

import io.moderne.cli.CommandException;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.JavaRuntime;
import io.moderne.cli.constraints.JavaVersionConstraint;
import io.moderne.organizations.RepositorySpec;

import java.nio.file.Path;
import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;

public abstract class JvmExternalBuildTool extends ExternalBuildTool {
    /**
     * Set only by the protected overload and never cleared, so once resolved it is reused even for
     * a different repository spec.
     */
    private @Nullable JavaRuntime javaRuntime;

    public JavaRuntime getJavaRuntime(RepositorySpec<RepositoryDirectory.Partition> repositorySpec,
                                      ProgressBar progressBar, Path log) {
        if (javaRuntime != null) {
            return javaRuntime;
        }
        // Constraints are gathered only on a cache miss; a cached runtime skips the subclass call
        // entirely.
        return getJavaRuntime(repositorySpec, getJavaVersionConstraints(repositorySpec, log), progressBar);
    }

    protected JavaRuntime getJavaRuntime(RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Collection<JavaVersionConstraint> versionConstraints, ProgressBar progressBar) {
        if (javaRuntime == null) {
            // A configured name that matches no known runtime fails with a CommandException
            // listing remediation commands rather than falling back. Selection from constraints,
            // progress bar and build directory happens only when no name is configured.
            javaRuntime = JavaRuntime.getConfiguredRuntimeName(repositorySpec)
                    .map(s -> JavaRuntime.getJavaRuntimeByName(s)
                            .orElseThrow(() -> new CommandException(
                                    String.format("Could not find a version of Java that matched the selected JDK `%s`", s),
                                    "Install a JDK satisfying the requirements of the repository.",
                                    "List detected and configured JDKs through `mod config java installation list`",
                                    "Configure a JDK for use through `mod config java installation edit`")))
                    .orElseGet(() -> JavaRuntime.selectJavaHome(versionConstraints, progressBar, repositorySpec, getBuildDir()));
        }
        return javaRuntime;
    }

    public abstract Collection<JavaVersionConstraint> getJavaVersionConstraints(RepositorySpec<RepositoryDirectory.Partition> repositorySpec, Path log);
}
