/*
 * Parses a Gradle project with the inherited parser and writes the resulting source files as an
 * LST jar fragment, sending progress to a CLI port when one is set. writeAstFile picks a progress
 * bar, creates the output path, parses the project, wraps the sources in autodetections and hands
 * them to the fragment writer. shutdownRewrite runs after every attempt.
 */
package io.moderne.gradle.isolated;

import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.gradle.SerializingGradleProjectParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.gradle.api.Project;
import org.openrewrite.ExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.gradle.RewriteExtension;
import org.openrewrite.gradle.isolated.DefaultProjectParser;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteProgressBarSender;
import org.openrewrite.polyglot.SourceFileStream;

public class IsolatedSerializingGradleProjectParser extends DefaultProjectParser implements SerializingGradleProjectParser {
    private final Project project;
    /**
     * Both version strings are passed unchanged to the fragment writer.
     */
    private final String cliVersion;
    private final String astWriteVersion;

    public IsolatedSerializingGradleProjectParser(Project project, RewriteExtension extension, String cliVersion, String astWriteVersion) {
        super(project, extension);
        this.project = project;
        this.cliVersion = cliVersion;
        this.astWriteVersion = astWriteVersion;
    }

    @Override
    public void writeAstFile(Path astFilename, Consumer<Throwable> onError) {
        String cliPort = System.getenv("MODERNE_CLI_PORT");
        // If MODERNE_CLI_PORT is unset or blank, a no-op bar is used. Otherwise the port is parsed
        // as an int, and a non-numeric value throws NumberFormatException, which the catch below
        // does not handle.
        try (ProgressBar progressBar = StringUtils.isBlank(cliPort) ? new NoopProgressBar() : new RemoteProgressBarSender(Integer.parseInt(cliPort))) {
            // The output path is created as a directory, and the mkdirs result is not checked.
            if (!astFilename.toFile().exists()) {
                //noinspection ResultOfMethodCallIgnored
                astFilename.toFile().mkdirs();
            }

            // A new empty set means no path starts as already parsed.
            Stream<SourceFile> sources = parse(project, new HashSet<>(), ProgressExecutionContext.build(onError, progressBar));
            new LstJarFileFragmentWriter(cliVersion, astWriteVersion, LstProvenance.Type.Gradle)
                    .write(new Autodetections(sources).enableAll(), project.getRootDir().toPath(), astFilename);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // This runs whether writing succeeds, hits an IOException or fails with any other
            // exception.
            shutdownRewrite();
        }
    }

    @Override
    protected SourceFileStream parseNonProjectResources(Project subproject, Set<Path> alreadyParsed, ExecutionContext ctx) {
        // This override ignores subproject and alreadyParsed and never calls the inherited
        // non-project resource parsing.
        return SourceFileStream.build("", s -> {});
    }
}
