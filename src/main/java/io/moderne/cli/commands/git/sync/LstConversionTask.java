/*
 * Wraps one repository's conversion to the V3 LST format as an ActionStep. run converts the build
 * output and records success, or records any exception as a failure, on the progress bar. getName
 * labels the step with the highlighted repository spec.
 */
package io.moderne.cli.commands.git.sync;

import io.moderne.cli.BuildOutput;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.commands.run.LstFormatConverter;
import io.moderne.cli.commands.task.ActionStep;
import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.commands.task.TaskResult;
import io.moderne.cli.ui.SpecRenderer;
import io.moderne.organizations.RepositorySpec;

import lombok.AllArgsConstructor;

/**
 * Task to convert a repository's LST to the V3 format.
 */
@AllArgsConstructor
public class LstConversionTask implements ActionStep {
    private final RepositorySpec<RepositoryDirectory.Partition> spec;
    private final BuildOutput buildOutput;

    @Override
    public TaskResult run(TaskProgressBar progressBar) {
        // Any exception is caught, so a failed conversion becomes a failed result for this step
        // instead of propagating.
        try {
            LstFormatConverter.convert(buildOutput);
            return progressBar.recordSuccess("Converted to V3 format");
        } catch (Exception e) {
            return progressBar.recordFailed(e);
        }
    }

    @Override
    public final String getName() {
        return SpecRenderer.blueHighlight.toAnsi(spec);
    }
}
