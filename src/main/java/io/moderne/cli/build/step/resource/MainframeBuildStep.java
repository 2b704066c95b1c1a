/*
 * Parses COBOL copybooks, COBOL programs, JCL and Control-M files in a repository into LSTs
 * written under a mainframe folder. Copybooks are parsed first so the COBOL parser can resolve
 * them, then excluded from the second parse so they are not parsed again. Both results are joined
 * into one stream, filtered by the inclusion and written by the job's LST writer. A per-file
 * timeout from the repository's settings bounds COBOL parsing, and timeouts reaching the parsing
 * context are reported to the progress bar and the build log.
 */
package io.moderne.cli.build.step.resource;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.BuildStepHelper;
import io.moderne.cli.config.DurationProperty;
import io.moderne.cli.config.Versions;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.openrewrite.SourceFile;
import org.openrewrite.cobol.CobolParser;
import org.openrewrite.cobol.CobolParsingTimeoutException;
import org.openrewrite.cobol.CopybookParser;
import org.openrewrite.controlm.ControlMParser;
import org.openrewrite.jcl.JclParser;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.tree.ParsingExecutionContextView;

@AllArgsConstructor
@Getter
public class MainframeBuildStep implements BuildStep {
    /**
     * Name of the subdirectory of the output directory that receives the mainframe LSTs.
     */
    static final String MAINFRAME_OUTPUT_DIR = "mainframe";

    /**
     * The timeout for parsing a mainframe source file ({@code mod config build mainframe timeout}).
     */
    public static final DurationProperty TIMEOUT = new DurationProperty("mainframe.build.timeout", Duration.ofSeconds(10), Duration.ofDays(1));

    private final FileInclusion inclusion;
    private final boolean continueOnError;

    @Override
    public boolean continueOnError() {
        return continueOnError;
    }

    @Override
    public String getDisplayName() {
        return "build Mainframe";
    }

    @Override
    public String getVersion() {
        return Versions.getCliVersion();
    }

    @Override
    public void validate(BuildJob job) {
        // Nothing to validate
    }

    /**
     * hasWork uses all four parsers, copybooks included, so a repository holding only copybooks
     * still has work. Paths are made relative to the root before the inclusion check.
     */
    @Override
    public boolean hasWork(BuildJob job) {
        Path rootDir = job.getRootDir();
        OmniParser omnibusParser = OmniParser.builder(
                CopybookParser.builder().build(),
                CobolParser.builder().build(),
                JclParser.builder().build(),
                ControlMParser.builder().build()
        ).build();
        return omnibusParser.acceptedPaths(rootDir).stream()
                .anyMatch(path -> inclusion.isIncluded(rootDir.relativize(path)));
    }

    @Override
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        Path rootDir = job.getRootDir();
        ParsingExecutionContextView jobContext = createParsingContext(job, progressBar);

        OmniParser copybookParser = OmniParser.builder(CopybookParser.builder().build()).build();
        // Copybooks are not filtered by inclusion here, so the COBOL parser can still resolve a
        // copybook that is later left out of the written output.
        List<SourceFile> copybooks = copybookParser.parse(copybookParser.acceptedPaths(rootDir), rootDir, jobContext)
                .map(file -> BuildStepHelper.logParseErrors(job, file))
                .toList();

        // The COBOL parser receives the parsed copybooks and the repository's timeout. Excluding
        // the copybooks' source paths keeps the omnibus parser from accepting them as ordinary
        // sources.
        OmniParser omnibusParser = OmniParser.builder(
                CobolParser.builder()
                        .copybooks(copybooks)
                        .timeout(TIMEOUT.get(job.getRepositorySpec()))
                        .build(),
                JclParser.builder().build(),
                ControlMParser.builder().build()
        ).exclusions(copybooks.stream().map(SourceFile::getSourcePath).toList()).build();

        Path mainframeDir = outputDir.resolve(MAINFRAME_OUTPUT_DIR);
        FileUtils.createDirectoriesIfNotExists(mainframeDir);

        logCommand(job.getBuildLog(), rootDir);

        // The count covers files before the inclusion filter; e.g. 3 copybooks and 10 other
        // accepted files report 13.
        int mainframeSourceCount = copybooks.size() + omnibusParser.acceptedPaths(rootDir).size();
        progressBar.intermediateResult("Found " + mainframeSourceCount + " mainframe source file(s)");

        try {
            // Copybooks come first in the stream, followed by the files the omnibus parser
            // produces as the writer consumes the stream. The inclusion filter applies to both.
            Stream<SourceFile> sourceFiles = Stream.concat(
                            copybooks.stream(),
                            omnibusParser.parse(omnibusParser.acceptedPaths(rootDir), rootDir, jobContext))
                    .map(file -> BuildStepHelper.logParseErrors(job, file))
                    .filter(file -> inclusion.isIncluded(file.getSourcePath()));
            job.getLstWriter()
                    .write(new Autodetections(sourceFiles).enableResources(),
                            rootDir,
                            mainframeDir,
                            null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ParsingExecutionContextView createParsingContext(BuildJob job, ProgressBar progressBar) {
        // Only CobolParsingTimeoutException is acted on; this callback ignores every other
        // throwable.
        return ProgressExecutionContext.build(t -> {
            if (t instanceof CobolParsingTimeoutException timeout) {
                progressBar.intermediateResult("Timed out parsing " + timeout.getSourcePath());
                logTimeout(job, timeout);
            }
        }, progressBar);
    }

    private void logTimeout(BuildJob job, CobolParsingTimeoutException timeout) {
        try (PrintWriter writer = LogUtils.createLogWriter(job.getBuildLog())) {
            writer.println("Timed out parsing: " + timeout.getSourcePath());
            // getSeconds drops the fractional part, so a 1.5 second timeout is logged as 1 second.
            writer.println("Timeout was set to " + TIMEOUT.get(job.getRepositorySpec()).getSeconds() + " seconds");
            writer.println();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes a build log entry that describes this step as a command, with the class's fully
     * qualified name as the command and the CLI and AST write versions as its environment, because
     * the step starts no external process.
     */
    private void logCommand(Path buildLog, Path rootDir) {
        Map<String, String> environment = new HashMap<>();
        environment.put("MODERNE_CLI", Versions.getCliVersion());
        environment.put("MODERNE_AST_WRITE_VERSION", Versions.getAstWriteVersion());
        String className = "MainframeBuildStep";
        LogUtils.logCommand(buildLog, className, environment, getClass().getPackage().getName() + "." + className, rootDir );
    }
}
