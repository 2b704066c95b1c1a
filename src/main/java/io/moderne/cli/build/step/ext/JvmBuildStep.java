package io.moderne.cli.build.step.ext;

import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.lst.SourceSetCatalog;
import io.moderne.cli.build.lst.SourceSetParser;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.BuildStepHelper;
import io.moderne.cli.config.Versions;
import io.moderne.cli.utils.LogUtils;
import io.moderne.serialization.Dependency;
import io.moderne.serialization.LanguageRuntime;
import io.moderne.serialization.LstWriter;
import io.moderne.serialization.SourceSetId;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.SourceFile;
import org.openrewrite.polyglot.ProgressBar;

/**
 * Parses the JVM source sets recorded in the prebuild tree ({@code jvm-sourceset.json}), each
 * with its own classpath, into the format 3 store, without running a build tool. Files reached
 * through symbolic links are left to the source set they link into.
 */
public class JvmBuildStep implements BuildStep {

    /**
     * Any failure in this step stops the build.
     */
    @Override
    public boolean continueOnError() {
        return false;
    }

    @Override
    public String getDisplayName() {
        return "build JVM source sets";
    }

    @Override
    public String getVersion() {
        return Versions.getCliVersion();
    }

    @Override
    public void validate(BuildJob job) {
    }

    @Override
    public boolean hasWork(BuildJob job) {
        // The catalog is read here and again in build, so each call sees the prebuild tree as it
        // stands at that moment.
        return !SourceSetCatalog.read(job.getRootDir()).getSourceSets().isEmpty();
    }

    @Override
    public void build(BuildJob job, Path outputDir, ProgressBar progressBar) {
        // The sources writer is closed when the loop ends or throws.
        try (LstWriter.Sources sources = job.getLstWriter().sources()) {
            build(job, sources, progressBar);
        }
    }

    public void build(BuildJob job, LstWriter.Sources sources, ProgressBar progressBar) {
        Path rootDir = job.getRootDir();
        SourceSetCatalog catalog = SourceSetCatalog.read(rootDir);
        SourceSetParser parser = new SourceSetParser(rootDir, catalog);
        for (SourceSetCatalog.SourceSet set : catalog.getSourceSets()) {
            progressBar.setExtraMessage("Parsing " + set.key());
            List<Path> files = filesOf(rootDir, set);
            // Each source set gets its own context, so every logged parse problem names the set it
            // came from.
            InMemoryExecutionContext ctx = new InMemoryExecutionContext(t ->
                    LogUtils.logStackTrace(job.getBuildLog(), "Problem parsing source set " + set.key(), t));
            // The parse result is collected first. logParseErrors then runs lazily, one file at a
            // time, as write consumes the stream.
            Stream<SourceFile> parsed = parser.parseSourceSet(set, files, ctx).stream()
                    .map(sf -> BuildStepHelper.logParseErrors(job, sf));
            List<Dependency> classpath = new ArrayList<>();
            for (Path entry : set.classpath()) {
                classpath.add(new Dependency.Local(entry));
            }
            // A source set without a Java version gets an empty version string.
            LanguageRuntime runtime = new LanguageRuntime("java", set.javaVersion() == null ? "" : set.javaVersion().toString());
            sources.sourceSet(SourceSetId.of(set.key()), classpath, runtime).write(parsed);
        }
    }

    /**
     * Explicit sources come first, then the contents of each source directory. A file named in
     * both places is listed twice.
     */
    private static List<Path> filesOf(Path rootDir, SourceSetCatalog.SourceSet set) {
        List<Path> files = new ArrayList<>();
        for (String source : set.sources()) {
            Path file = rootDir.resolve(source);
            // Symbolic links and missing files are dropped without notice.
            if (Files.isRegularFile(file, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                files.add(file);
            }
        }
        for (String dir : set.sourceDirectories()) {
            Path root = rootDir.resolve(dir);
            // A missing source directory is skipped. Files.walk does not follow links below the
            // root, and the filter drops links to files.
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(f -> Files.isRegularFile(f, java.nio.file.LinkOption.NOFOLLOW_LINKS)).forEach(files::add);
            } catch (IOException e) {
                // A walk failure aborts the whole build instead of skipping the directory.
                throw new UncheckedIOException(e);
            }
        }
        return files;
    }
}
