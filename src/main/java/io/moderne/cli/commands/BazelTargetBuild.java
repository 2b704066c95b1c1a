/*
 * Builds one Bazel target's JVM source set into an LST written to the output directory. It first
 * resolves the exec root, then points the JVM temp directory under it and fixes the LST version at
 * 3. It stages the descriptor in the prebuild tree and lists any linked sources. A repository spec
 * materialized at the exec root then feeds a BuildJob that runs a single JvmBuildStep into an
 * LstWriter. The temp-directory property and LST_VERSION are process-wide, so they apply to
 * everything else running in this JVM.
 */
package io.moderne.cli.commands;

import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.BuildJob;
import io.moderne.cli.build.MultiPartitionInclusion;
import io.moderne.cli.build.prebuild.PrebuildStore;
import io.moderne.cli.build.prebuild.jvm.JvmDescriptorStore;
import io.moderne.cli.build.prebuild.jvm.JvmDescriptors;
import io.moderne.cli.build.step.ext.JvmBuildStep;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.organizations.IngestSpec;
import io.moderne.organizations.RepositorySpec;
import io.moderne.serialization.LstWriter;
import io.moderne.serialization.StyleAccumulator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.NoopProgressBar;

import picocli.CommandLine;

/**
 * Internal subcommand invoked by Bazel once per target. parse_aspects.bzl runs this
 * inside a per-target Bazel action, writing the target's V3 LST into the action's output directory.
 *
 * <p>{@code run()} returns only after the {@link LstWriter} has been closed.
 */
@CommandLine.Command(name = "bazel-target-build",
        hidden = true,
        header = "Build a single Bazel target into a V3 LST source-set folder.",
        description = "Invoked by parse_aspects.bzl inside a per-target Bazel action. " +
                "Drives the standard JVM build engine over the aspect-emitted jvm-sourceset.json descriptor. " +
                "Not intended for direct user invocation.")
public class BazelTargetBuild extends StandardCommand {

    /**
     * The descriptor is used twice: it is copied into the prebuild tree and also parsed from this
     * original path.
     */
    @CommandLine.Option(names = "--descriptor", required = true,
            description = "Path to the aspect-emitted jvm-sourceset.json for this target.")
    Path descriptor;

    /**
     * Receives the LST output, linked-skipped.txt, build.log and the .m2cache directory.
     */
    @CommandLine.Option(names = "--output-dir", required = true,
            description = "Output directory (a Bazel declare_directory) for the V3 build.")
    Path outputDir;

    /**
     * Resolved against the prebuild tree root, so it names the subdirectory that receives the
     * staged descriptor.
     */
    @CommandLine.Option(names = "--source-set-name", required = true,
            description = "Name for this target's source-set directory under the build's sources/.")
    String sourceSetName;

    /**
     * When null, Path.of("") is used, and toAbsolutePath turns that into the current working
     * directory.
     */
    @CommandLine.Option(names = "--exec-root",
            description = "Bazel execution root for resolving the descriptor's relative paths. " +
                    "Defaults to the current working directory.")
    @Nullable
    Path execRootOption;

    @Override
    public void run() {
        try {
            // normalize removes "." and ".." segments, so an option of /a/./b/../root yields
            // /a/root.
            Path execRoot = (execRootOption != null ? execRootOption : Path.of(""))
                    .toAbsolutePath().normalize();

            // Keep temporary files under the exec root and pin the LST version to 3.
            Files.createDirectories(execRoot.resolve(".moderne-tmp"));
            System.setProperty("java.io.tmpdir", execRoot.resolve(".moderne-tmp").toString());
            // Integer.valueOf(3).equals also handles a null current value, which then gets set to
            // 3.
            if (!Integer.valueOf(3).equals(ArtifactStore.LST_VERSION.get())) {
                ArtifactStore.LST_VERSION.set(3);
            }

            // 1. Stage the descriptor in this target's source-set directory under the prebuild tree root.
            Path partitionRoot = PrebuildStore.treeRoot(execRoot);
            Path sourceSetDir = partitionRoot.resolve(sourceSetName);
            Files.createDirectories(sourceSetDir);
            // Without REPLACE_EXISTING a rerun would fail with FileAlreadyExistsException on the
            // earlier staged copy.
            Files.copy(descriptor, sourceSetDir.resolve("jvm-sourceset.json"),
                    StandardCopyOption.REPLACE_EXISTING);

            Files.createDirectories(outputDir);

            JvmDescriptors.SourceSet parsedSet = JvmDescriptorStore.readSourceSet(descriptor);

            // Record linked sources in linked-skipped.txt.
            if (!parsedSet.linkedSources().isEmpty()) {
                // Backslashes become forward slashes, so a\b\C.java is recorded as a/b/C.java. The
                // file is written only when there are linked sources.
                List<String> linked = new ArrayList<>(parsedSet.linkedSources().size());
                for (Path p : parsedSet.linkedSources()) {
                    linked.add(p.toString().replace('\\', '/'));
                }
                Files.write(outputDir.resolve("linked-skipped.txt"), linked);
            }

            // 2. Build a RepositoryDirectory at the exec root.
            RepositoryDirectory rd = new RepositoryDirectory(execRoot);

            // Every field is null except an IngestSpec whose own fields are all null, so the spec
            // carries little besides the materialized partition set next.
            io.moderne.organizations.RepositorySpec spec = new io.moderne.organizations.RepositorySpec(
                    null, null, null, null, new IngestSpec(null, null, null, null, null, null), null, null);
            spec.setMaterialized(new RepositoryDirectory.Partition(rd, null));

            try (LstWriter writer = LstWriter.create(3, outputDir)) {
                // 3. Create the JvmBuildStep and let the standard engine drive it.
                JvmBuildStep step = new JvmBuildStep();
                // The Maven cache and build log sit inside outputDir, so they land in the
                // Bazel-declared directory.
                BuildJob job = new BuildJob(spec, outputDir, List.of(step),
                        false, outputDir.resolve(".m2cache"), new NoopProgressBar(),
                        outputDir.resolve("build.log"), writer, new StyleAccumulator(), 1);
                job.setMultiPartitionInclusion(MultiPartitionInclusion.singlePartition("**/*"));
                writer.setRepositoryRoot(execRoot);
                // Nesting the resources closes Sources before the writer, and the writer before
                // run() returns.
                try (LstWriter.Sources sources = writer.sources()) {
                    step.build(job, sources, new NoopProgressBar());
                }
            }
        } catch (IOException e) {
            // run() cannot throw checked exceptions, so any I/O failure surfaces unchecked and may
            // leave partial output behind.
            throw new java.io.UncheckedIOException(e);
        }
    }
}
