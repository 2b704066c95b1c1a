package io.moderne.cli.build.step;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.utils.LogUtils;

import org.openrewrite.ParseExceptionResult;
import org.openrewrite.SourceFile;

/**
 * Helpers shared by the build steps that parse sources themselves.
 */
public final class BuildStepHelper {
    private BuildStepHelper() {
    }

    /**
     * Writes the parse failure of a source file, if it has one, to the build log.
     *
     * @return the source file, unchanged, so that this can be used in a stream's {@code map}.
     */
    public static <S extends SourceFile> S logParseErrors(BuildJob job, S sourceFile) {
        // Only the first ParseExceptionResult is logged, as a warning. The file itself is not
        // dropped, so failed parses stay in the stream.
        sourceFile.getMarkers().findFirst(ParseExceptionResult.class).ifPresent(failure ->
                LogUtils.logWarning(job.getBuildLog(), "Failed to parse " + sourceFile.getSourcePath() +
                        " with " + failure.getParserType() + ": " + failure.getMessage()));
        return sourceFile;
    }
}
