/*
 * Builds LSTs for repositories that mod-java handles, by running the CLI in a separate JVM.
 * isApplicable scans the repository through OmniParser with a parser that never parses and only
 * marks Gradle, Groovy and Jenkinsfile paths. The tool applies when ModJavaBuildFilter accepts at
 * least one such path. build picks a JDK and runs the CLI runner with the job's options, writing
 * metrics next to the LSTs.
 */
package io.moderne.cli.build;

import io.moderne.cli.CliRunner;
import io.moderne.cli.ui.Icons;

import java.nio.file.Path;
import java.util.stream.Stream;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Parser;
import org.openrewrite.SourceFile;
import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

public final class ModJavaBuildTool extends BuildTool {
    @Override
    public final String getDescription() {
        return "build with mod-java";
    }

    @Override
    public final boolean isApplicable(BuildJob job) {
        // OmniParser is used only to walk the tree and honour the job's exclusions; the parser it
        // is given never produces source files.
        OmniParser p = OmniParser.builder(new NoParseParser())
                .exclusions(job.getExclusions())
                .build();

        return !new ModJavaBuildFilter().accepted(p, job.getRootDir()).isEmpty();
    }

    @Override
    public final void build(BuildJob job, Path outputDir, RemoteProgressBarReceiver progressBar) {
        if(job.getDebugPort() != null) {
            progressBar.intermediateResult(Icons.INFO + " Waiting for remote debugger to attach to port " + job.getDebugPort());
        }

        // Unlike the Maven tool, no cache file is consulted; the runtime comes from the repository
        // alone.
        JavaRuntime jdk = JavaRuntime.selectRuntime(progressBar, job.getRepository());

        CliRunner.builder(job.getRootDir(), job.getBuildLog(), progressBar.getPort())
                .withJvmOpts(job.getJvmOptions(jdk))
                .withJavaHome(jdk.getJavaHome())
                .withMetrics(outputDir.resolve("metrics.txt"))
                .build()
                .run(job.getBuildOptions(), outputDir);
    }

    /**
     * Lets OmniParser select paths without parsing them: files ending in .gradle or .groovy, and
     * files whose names start with Jenkinsfile. Parsing throws, and sourcePathFromSourceText
     * returns the prefix unchanged.
     */
    private static final class NoParseParser implements Parser {
        @Override
        public final Stream<SourceFile> parseInputs(Iterable<Input> sourceFiles, @Nullable Path relativeTo, ExecutionContext ctx) {
            throw new UnsupportedOperationException("No parsing will take place.");
        }

        @Override
        public final boolean accept(Path path) {
            return path.toString().endsWith(".gradle") || path.toString().endsWith(".groovy") || path.toFile().getName().startsWith("Jenkinsfile");
        }

        @Override
        public final Path sourcePathFromSourceText(Path prefix, String sourceCode) {
            return prefix;
        }
    }
}
