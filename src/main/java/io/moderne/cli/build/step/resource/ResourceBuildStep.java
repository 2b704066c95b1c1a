/*
 * Adapts a ResourceBuild to the BuildStep interface: the constructor builds the ResourceBuild from
 * the same inclusion, hasWork and build delegate to it, validate checks nothing and the reported
 * version is the CLI's own.
 */
package io.moderne.cli.build.step.resource;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.config.Versions;

import java.nio.file.Path;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.tree.ParsingEventListener;

/**
 * BuildStep that delegates the parsing of resource files to a {@link ResourceBuild}.
 */
public class ResourceBuildStep implements BuildStep {
    @Getter
    private final FileInclusion inclusion;
    private final boolean continueOnError;
    /**
     * Created in the constructor with the same inclusion, so this step and its delegate filter
     * files identically.
     */
    private final ResourceBuild resourceBuild;

    public ResourceBuildStep(FileInclusion inclusion, boolean continueOnError) {
        this.inclusion = inclusion;
        this.continueOnError = continueOnError;
        this.resourceBuild = new ResourceBuild(inclusion);
    }

    @Override
    public boolean continueOnError() {
        return continueOnError;
    }

    /**
     * Forwards the listener, which may be null, straight to the delegate.
     */
    public void setParsingEventListener(@Nullable ParsingEventListener parsingListener) {
        this.resourceBuild.setParsingEventListener(parsingListener);
    }

    @Override
    public String getDisplayName() {
        return "build resources";
    }

    @Override
    public String getVersion() {
        // No external tool is involved, so the CLI version identifies this step.
        return Versions.getCliVersion();
    }

    /**
     * Nothing needs checking before build for resources.
     */
    @Override
    public void validate(BuildJob job) {
    }

    @Override
    public boolean hasWork(BuildJob job) {
        return resourceBuild.hasWork(job);
    }

    @Override
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        resourceBuild.build(job, outputDir, progressBar);
    }
}
