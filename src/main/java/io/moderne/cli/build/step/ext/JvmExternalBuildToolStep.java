package io.moderne.cli.build.step.ext;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.JavaRuntime;

import java.nio.file.Path;
import java.util.List;

import org.openrewrite.polyglot.ProgressBar;

/**
 * A build step running a JVM build tool, whose tools each pick the Java runtime they build with.
 *
 * @param <T> the kind of tool.
 */
public abstract class JvmExternalBuildToolStep<T extends JvmExternalBuildTool> extends ExternalBuildToolStep {

    @Override
    protected abstract List<T> findTools(BuildJob job);

    /**
     * The Java runtime the first tool of this step builds with.
     */
    public JavaRuntime getJavaRuntimeFromFirstTool(BuildJob job, Path log, ProgressBar progressBar) {
        // Discovery runs again on each call rather than reusing an earlier result.
        List<T> tools = findTools(job);
        if (tools.isEmpty()) {
            throw new IllegalStateException("No " + getToolName() + " project found in " + job.getRootDir());
        }
        // The first tool in discovery order decides; the others are not consulted.
        return tools.getFirst().getJavaRuntime(job.getRepositorySpec(), progressBar, log);
    }
}
