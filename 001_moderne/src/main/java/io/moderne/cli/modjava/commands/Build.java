/*
 * Picocli subcommand that parses a project tree with an OmniParser built from Groovy and Gradle
 * parsers and writes the result as LST jar fragments. Each line of the manifest files given after
 * the root directory is turned into a path, and those paths are passed to the parser as
 * exclusions. The parser reports its file count to the progress bar and parses the files under
 * rootDir that ModJavaBuildFilter accepts. The resulting stream goes through Autodetections, with
 * resources enabled, into a fragment writer that writes to outputDir.
 */
package io.moderne.cli.modjava.commands;

import io.moderne.cli.Manifest;
import io.moderne.cli.build.ModJavaBuildFilter;
import io.moderne.cli.config.Versions;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.openrewrite.SourceFile;
import org.openrewrite.gradle.GradleParser;
import org.openrewrite.groovy.GroovyParser;
import org.openrewrite.marker.LstProvenance;
import org.openrewrite.polyglot.OmniParser;
import org.openrewrite.polyglot.ProgressBar;

import picocli.CommandLine;

@CommandLine.Command(name = "build")
public class Build extends ModJavaCommand {

    @CommandLine.Parameters(index = "0")
    Path rootDir;

    /**
     * Optional manifest files; when none are given, no paths are excluded.
     */
    @CommandLine.Parameters(index = "1..*")
    List<Path> manifests = Collections.emptyList();

    @CommandLine.Option(names = "--output-dir", required = true)
    Path outputDir;

    @SneakyThrows
    @Override
    public void doRun(ProgressBar progressBar) {
        Stream<SourceFile> sourceFiles;
        OmniParser parser = OmniParser.builder(
                        GroovyParser.builder().build(),
                        GradleParser.builder().build())
                .exclusions(readManifestPaths())
                .onParse(progressBar::setMax)
                .build();

        sourceFiles = parser
                .parse(new ModJavaBuildFilter().accepted(parser, rootDir), rootDir, ProgressExecutionContext.build(progressBar));
        new LstJarFileFragmentWriter(Versions.getCliVersion(), Versions.getAstWriteVersion(), LstProvenance.Type.Cli)
                .write(new Autodetections(sourceFiles).enableResources(), rootDir, outputDir);
    }

    /**
     * Each line of each manifest is parsed by Manifest.fromBuildToolManifest and its path is kept.
     * A read failure is rethrown unchecked, which stops doRun while the parser is being built,
     * before any parsing.
     */
    private List<Path> readManifestPaths() {
        try {
            List<Path> manifestPaths = new ArrayList<>();
            for (Path manifest : manifests) {
                for (String line : Files.readAllLines(manifest)) {
                    manifestPaths.add(Manifest.fromBuildToolManifest(line).getPath());
                }
            }
            return manifestPaths;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
