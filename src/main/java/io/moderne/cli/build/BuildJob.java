package io.moderne.cli.build;

import io.moderne.cli.CommandException;
import io.moderne.cli.LstJarFile;
import io.moderne.cli.Manifest;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.build.step.BuildStep;
import io.moderne.cli.build.step.ext.BazelBuildStep;
import io.moderne.cli.build.step.ext.ExternalBuildToolStep;
import io.moderne.cli.build.step.ext.GradleBuildStep;
import io.moderne.cli.build.step.ext.JvmExternalBuildToolStep;
import io.moderne.cli.build.step.ext.MavenBuildStep;
import io.moderne.cli.commands.config.java.JvmOptions;
import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.Versions;
import io.moderne.cli.build.step.resource.ResourceBuildStep;
import io.moderne.cli.trace.BuildTrace;
import io.moderne.cli.trace.Outcome;
import io.micrometer.core.instrument.MeterRegistry;
import io.moderne.cli.utils.LogUtils;
import io.moderne.organizations.RepositorySpec;
import io.moderne.serialization.LstWriter;
import io.moderne.serialization.StyleAccumulator;
import io.moderne.serialization.v3.FileIndex;
import io.moderne.serialization.v3.V3Reader;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.zip.Deflater;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.Value;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;

import org.apache.commons.codec.digest.DigestUtils;
import org.jspecify.annotations.Nullable;
import org.openrewrite.PathUtils;
import org.openrewrite.marker.GitProvenance;
import org.openrewrite.marker.OperatingSystemProvenance;
import org.openrewrite.polyglot.NoopProgressBar;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.search.FindCommitters;
import org.openrewrite.tree.ParsingEventListener;

/**
 * Everything needed to drive one LST extraction: the repository, the build directory, the
 * ordered list of build steps, and the offline/progress/log configuration.
 *
 * Also assembles the collected build outputs into the final LST jar, packing the
 * {@code .lst} fragments and {@code meta.bin} and writing {@code manifest.csv} /
 * {@code scm.properties} / {@code trace.json}.
 *
 * Steps claim the module directories they process via
 * {@link #claimDirectory(Path, BuildStep)} to avoid double-processing.
 */
@Getter
@RequiredArgsConstructor
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
public class BuildJob {

    /**
     * Window for the committers list; the same number is stored as committersDays.
     */
    private static final int COMMITTERS_SINCE_DAYS = 90;

    /**
     * Used to format dates in names of artifacts produced by this job
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    /**
     * The repository and partition to be processed.
     */
    RepositorySpec<RepositoryDirectory.Partition> repositorySpec;

    /**
     * The directory holding the build outputs.
     */
    Path buildDir;

    /**
     * The build steps that make up this job
     */
    List<BuildStep> steps;

    /**
     * Whether to run in offline mode
     */
    boolean offline;

    /**
     * Maven cache file
     */
    Path mavenCacheFile;

    /**
     * Progress bar used for reporting
     */
    ProgressBar progressBar;

    /**
     * Holds the path to the log file
     */
    Path buildLog;

    /**
     * The LST writer for storing results
     */
    LstWriter lstWriter;

    /**
     * Collects the styles detected while parsing, written beside the LST.
     */
    StyleAccumulator styleAccumulator;

    /**
     * How many source files or projects a step may work on at the same time.
     */
    int parallelism;

    /**
     * Where steps record their metrics, if anywhere.
     */
    @Nullable
    @NonFinal
    @Setter
    MeterRegistry meterRegistry;

    /**
     * Told about every source file the steps parse themselves, if set.
     */
    @Nullable
    @NonFinal
    ParsingEventListener parsingEventListener;

    /**
     * The build tool (and JDK) shown in the success line of the build: the first one recorded.
     */
    @Nullable
    @NonFinal
    String summaryTool;

    @Nullable
    @NonFinal
    Integer summaryJdk;

    /**
     * Multi-partition inclusion configuration (null for single-partition builds)
     */
    @Nullable
    @NonFinal
    @Setter
    MultiPartitionInclusion multiPartitionInclusion;

    /**
     * What made the step that ended the build fail, once one has.
     */
    @Nullable
    @NonFinal
    @Setter
    Throwable failure;

    /**
     * Maps a module directory to the set of build steps that have claimed it for processing.
     */
    Map<Path, Set<BuildStep>> claimedDirectories = new LinkedHashMap<>();

    /**
     * Returns true only if this directory has been claimed by another Java build step
     * with the same inclusion pattern as the requesting step.
     */
    public boolean directoryIsClaimed(Path dir, BuildStep requestingStep) {
        // An unclaimed directory, or one the requester already holds, is free. Otherwise it
        // depends on Java-step conflicts.
        if (claimedDirectories.containsKey(dir)) {
            Set<BuildStep> claimedSteps = claimedDirectories.get(dir);
            // Steps can always claim their own directories
            if (claimedSteps.contains(requestingStep)) {
                return false;
            }
            // Check if any claimed step conflicts with the requesting step
            return containsMutuallyExclusiveSteps(claimedSteps, requestingStep);
        }
        return false;
    }

    /**
     * Claims a directory for the specified {@link BuildStep}.
     * Multiple steps can claim the same directory.
     */
    public void claimDirectory(Path dir, BuildStep requestingStep) {
        // Claims accumulate per directory. A step claiming twice is stored once, per BuildStep
        // equality.
        claimedDirectories.computeIfAbsent(dir, key -> new HashSet<>())
                .add(requestingStep);
    }

    /**
     * Determine if any of the supplied claimedBuildSteps is a Java build step that uses build files
     * with an identical inclusion pattern as requestingBuildStep.
     *
     * @param claimedBuildSteps build steps that claim to process a directory
     * @param requestingBuildStep build step that requests the same directory
     * @return true if any claimed build step is mutually exclusive with requestingBuildStep
     */
    private boolean containsMutuallyExclusiveSteps(Set<BuildStep> claimedBuildSteps, BuildStep requestingBuildStep) {
        if (isJavaBuildStep(requestingBuildStep)) {
            // A Java build step conflicts only with another Java build step
            // registered with the same inclusion pattern.
            for (BuildStep claimed : claimedBuildSteps) {
                // Objects.equals, so two Java steps that both have no inclusion pattern also
                // conflict.
                if (isJavaBuildStep(claimed) && Objects.equals(
                        claimed.getInclusionPattern(),
                        requestingBuildStep.getInclusionPattern())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hands the listener to the steps that parse sources themselves.
     */
    public void setParsingEventListener(@Nullable ParsingEventListener parsingEventListener) {
        this.parsingEventListener = parsingEventListener;
        for (BuildStep step : steps) {
            if (step instanceof ResourceBuildStep resourceBuildStep) {
                resourceBuildStep.setParsingEventListener(parsingEventListener);
            }
        }
    }

    /**
     * Records the tool (and the major version of the JDK it ran on, if known) to show in the
     * build's success line. The first tool recorded is kept; a later call only adds a missing JDK
     * for that same tool.
     */
    public void recordToolSummary(String tool, @Nullable Integer jdk) {
        if (summaryTool == null) {
            summaryTool = tool;
            summaryJdk = jdk;
        } else if (summaryTool.equals(tool) && summaryJdk == null) {
            summaryJdk = jdk;
        }
    }

    public RepositoryDirectory getRepositoryDirectory() {
        RepositoryDirectory.Partition materialized = repositorySpec.getMaterialized();
        return materialized.getDirectory();
    }

    private boolean isJavaBuildStep(BuildStep buildStep) {
        // A Java step type missing from this list never takes part in claim conflicts.
        return buildStep instanceof MavenBuildStep ||
               buildStep instanceof GradleBuildStep ||
               buildStep instanceof BazelBuildStep;
    }

    public Path getRootDir() {
        return repositorySpec.getMaterialized().getDirectory().getRootDir();
    }

    public List<String> getJvmOptions(@Nullable JavaRuntime targetRuntime) {
        return JvmOptions.buildJvmArgs(targetRuntime, repositorySpec, null);
    }

    public List<Path> getManifests() {
        // A build directory that does not exist yet has no manifests.
        if (!Files.exists(buildDir)) {
            return List.of();
        }

        List<Path> manifests = new ArrayList<>();
        try {
            Files.walkFileTree(buildDir, Set.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Exclude the manifest directly inside the build directory
                    if (!file.getParent().equals(buildDir) && file.toFile().getName().equals("manifest.csv")) {
                        manifests.add(file);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            return manifests;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<Manifest.Entry> getManifestEntries() {
        try {
            List<Manifest.Entry> manifestEntries = new ArrayList<>();
            for (Path manifest : getManifests()) {
                try (BufferedReader reader = Files.newBufferedReader(manifest)) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        Manifest.Entry entry = Manifest.fromBuildToolManifest(line);
                        manifestEntries.add(entry);
                    }
                }
            }
            return manifestEntries;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<Path> getManifestPaths() {
        // Copied into an ArrayList because Stream.toList() is unmodifiable and meta.bin paths are
        // appended below.
        List<Path> ast = new ArrayList<>(getManifestEntries().stream().map(Manifest.Entry::getPath).toList());

        Path metaBin = buildDir.resolve("meta.bin");
        if (Files.exists(metaBin)) {
            try {
                V3Reader v3Reader = new V3Reader();
                // Any failure reading the index is ignored, leaving only the manifest paths.
                V3Reader.IndexResult result = v3Reader.readIndex(buildDir);
                for (FileIndex.Entry entry : result.getFileIndex().getEntries()) {
                    ast.add(Path.of(entry.getSourcePath()));
                }
            } catch (Exception ignore) {
            }
        }

        return ast;
    }

    /**
     * Assembles collected LST fragments into a jar.
     */
    public LstJarFile assemble(Path lstDir, Path buildLog, BuildTrace.Sample monitor, Duration buildDuration) {
        // Same value as the field; the local just shortens the uses below.
        RepositorySpec<RepositoryDirectory.Partition> repositorySpec = getRepositorySpec();
        // Timestamp down to milliseconds, 17 digits. It names the jar and is stored as the
        // version.
        String lstVersion = DATE_FORMAT.format(new Date());
        String origin = repositorySpec.getId().getPath();
        // The last path segment becomes the artifact name and everything before it becomes the
        // group. For example, "org/team/repo" gives "repo" and "org/team"; a path without a '/'
        // has no group (scmProperties then leaves groupId out).
        String sourceName = origin.substring(origin.lastIndexOf('/') + 1);
        String groupId = origin.lastIndexOf('/') < 0 ? null : origin.substring(0, origin.lastIndexOf('/'));
        String fileName = sourceName + '-' + lstVersion;

        Path output = lstDir.resolve(fileName + "-ast.jar");
        try (OutputStream outputStream = Files.newOutputStream(output);
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
             JarOutputStream jos = new JarOutputStream(bufferedOutputStream)) {

            AtomicInteger weight = new AtomicInteger(0);
            AtomicInteger maxWeight = new AtomicInteger(0);
            AtomicReference<String> maxWeightSourceFile = new AtomicReference<>();
            AtomicInteger dependencyResolutionTime = new AtomicInteger(0);
            Files.walkFileTree(lstDir, Set.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (isLstArtifact(file)) {
                        try {
                            String filename = file.getFileName().toString();
                            // .lst and .body entries are stored uncompressed and every other
                            // artifact is deflated. The level applies to the next entry put.
                            jos.setLevel(filename.endsWith(".lst") || filename.endsWith(".body") ? Deflater.NO_COMPRESSION : Deflater.DEFAULT_COMPRESSION);
                            jos.putNextEntry(new JarEntry(PathUtils.separatorsToUnix(lstDir.relativize(file).toString())));
                            Files.copy(file, jos);
                            jos.closeEntry();

                            // capture the LST weight as specified in project.properties file
                            if (filename.equals("project.properties")) {
                                // readValue re-reads the file for each key. A missing key counts
                                // as 0, and a non-numeric value throws NumberFormatException and
                                // aborts assembly.
                                int projectWeight = Integer.parseInt(readValue(file, "weight"));
                                weight.getAndAdd(projectWeight);
                                int projectMaxWeight = Integer.parseInt(readValue(file, "maxWeight"));
                                // Strict comparison, so on equal maxWeight the first
                                // project.properties seen keeps the source file.
                                if (maxWeight.get() < projectMaxWeight) {
                                    maxWeight.set(projectMaxWeight);
                                    maxWeightSourceFile.set(readValue(file, "maxWeightSourceFile"));
                                }
                                int projectDependencyResolutionTime = Integer.parseInt(readValue(file, "dependencyResolutionTime"));
                                dependencyResolutionTime.getAndAdd(projectDependencyResolutionTime);
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });

            // Aggregates manifest.csv from the per-step manifest.csv files and adds it to the LST jar
            ManifestAggregation manifestAggregation = aggregateManifestCsv(lstDir);
            // Reset the level, because the last fragment copied in the walk may have left it at
            // NO_COMPRESSION.
            jos.setLevel(Deflater.DEFAULT_COMPRESSION);
            jos.putNextEntry(new JarEntry("manifest.csv"));
            Files.copy(manifestAggregation.getManifest(), jos);
            jos.closeEntry();

            OperatingSystemProvenance os = OperatingSystemProvenance.current();
            GitProvenance git = GitProvenance.fromProjectDirectory(repositorySpec.getMaterialized().getDirectory().getRootDir(), RepositoryDirectory.BUILD_ENVIRONMENT);
            // record() returns the path of the written trace, which is then packed as trace.json.
            Path trace = monitor
                    .weight(weight.get())
                    .maxWeight(maxWeight.get())
                    .maxWeightSourceFile(maxWeightSourceFile.get())
                    .dependencyResolutionTimeMs(dependencyResolutionTime.get())
                    .lineCount(manifestAggregation.getTotalLineCount())
                    .osName(os.getName())
                    .osVersion(os.getVersion())
                    .osEol(os.getEOL().toString())
                    .gitAutocrlf(git == null ? null : Optional.ofNullable(git.getAutocrlf())
                            .map(Enum::name)
                            .orElse(null))
                    .gitEol(git == null ? null : Optional.ofNullable(git.getEol())
                            .map(Enum::name)
                            .orElse(null))
                    .record(Outcome.Succeeded);
            jos.putNextEntry(new JarEntry("trace.json"));
            Files.copy(trace, jos);
            jos.closeEntry();

            Properties scm = scmProperties(groupId, sourceName, lstVersion, buildDuration, manifestAggregation.getTotalLineCount(), manifestAggregation.getSourceFileCount(),
                    weight.get(), maxWeight.get(), dependencyResolutionTime.get());
            // A copy is also written beside the fragments. Write errors are ignored, so the jar is
            // still produced. isLstArtifact skips scm.properties, so a copy left from an earlier
            // run is never packed by the walk.
            try {
                scm.store(Files.newOutputStream(lstDir.resolve("scm.properties")), null);
            } catch (IOException ignored) {
            }
            jos.putNextEntry(new JarEntry("scm.properties"));
            scm.store(jos, null);
            jos.closeEntry();
        } catch (IOException e) {
            // Logs to the buildLog argument, which shadows the field of the same name.
            LogUtils.logStackTrace(buildLog, "Failed to assemble LST", e);
            throw new RuntimeException(e);
        }
        // The jar stream is closed by the try block before the file is loaded back.
        return LstJarFile.load(output);
    }

    private Properties scmProperties(@Nullable String groupId, @Nullable String artifactId, String version, Duration duration, long lineCount, int sourceFileCount, int weight, int maxWeight, int dependencyResolutionTime) {
        String partitionName = repositorySpec.getId().getPartition();

        Properties scm = new Properties();
        // An LST build id that uniquely identifies this specific build
        scm.setProperty("buildId", UUID.randomUUID().toString());
        // LST format version
        scm.setProperty("lstFormatVersion", Integer.valueOf(3).equals(ArtifactStore.LST_VERSION.get()) ? "3" : "2");
        scm.setProperty("cloneUrl", repositorySpec.getCloneUri());
        if (repositorySpec.getId().getBranch() != null) {
            scm.setProperty("branch", repositorySpec.getId().getBranch());
        }
        if (repositorySpec.getChangeset() != null) {
            scm.setProperty("change", repositorySpec.getChangeset());
        }
        scm.setProperty("origin", repositorySpec.getId().getOrigin());
        scm.setProperty("path", repositorySpec.getId().getPath());

        GitProvenance git = GitProvenance.fromProjectDirectory(repositorySpec.getMaterialized().getDirectory().getRootDir(), RepositoryDirectory.BUILD_ENVIRONMENT);
        LocalDate since = LocalDate.now().minusDays(COMMITTERS_SINCE_DAYS);
        // Requires the root to have Git provenance, otherwise requireNonNull throws. Emails are
        // lower-cased and de-duplicated, so the order in the joined list is not fixed.
        scm.setProperty("committers", String.join(",", FindCommitters.findCommitters(Objects.requireNonNull(git), since).stream()
                .map(committer -> committer.getEmail().toLowerCase())
                .collect(Collectors.toSet())));
        scm.setProperty("committersDays", Integer.toString(COMMITTERS_SINCE_DAYS));
        // created is the wall-clock time of assembly, while createTimeMs is the build duration
        // passed in.
        scm.setProperty("created", Long.toString(System.currentTimeMillis()));
        scm.setProperty("createTimeMs", Long.toString(duration.toMillis()));
        if (groupId != null) {
            scm.setProperty("groupId", groupId);
        }
        if (artifactId != null) {
            scm.setProperty("artifactId", artifactId);
        }
        scm.setProperty("version", version);
        scm.setProperty("buildPluginName", "moderne-cli");
        scm.setProperty("buildPluginVersion", Versions.getCliVersion());
        scm.setProperty("astWriteVersion", Versions.getAstWriteVersion());

        scm.setProperty("lineCount", Long.toString(lineCount));
        scm.setProperty("sourceFileCount", Integer.toString(sourceFileCount));

        javaVersion().ifPresent(javaVersion -> scm.setProperty("javaVersion", javaVersion.toString()));

        // Only the first step that has work is inspected. The loop stops there even if that step
        // is not an external build tool, so later steps never set buildTool.
        for (BuildStep buildStep : steps) {
            if (buildStep.hasWork(this)) {
                if (buildStep instanceof ExternalBuildToolStep) {
                    ExternalBuildToolStep externalBuildToolStep = (ExternalBuildToolStep) buildStep;
                    scm.setProperty("buildTool", externalBuildToolStep.getToolName());
                    externalBuildToolStep.getTools()
                            .stream()
                            .findFirst()
                            .ifPresent(bt -> {
                                // buildToolDir is taken from the first tool only and is relative
                                // to the repository root. For example, root/app gives "app".
                                Path absoluteBuildDir = bt.getBuildDir();
                                Path workingDirectory = repositorySpec.getMaterialized().getDirectory().getRootDir();
                                Path relativeBuildDirectory = workingDirectory.relativize(absoluteBuildDir);
                                scm.setProperty("buildToolDir", relativeBuildDirectory.toString());
                            });
                }
                break;
            }
        }

        scm.setProperty("weight", Integer.toString(weight));
        scm.setProperty("maxFragmentWeight", Integer.toString(maxWeight));
        scm.setProperty("dependencyResolutionTime", Integer.toString(dependencyResolutionTime));
        if (partitionName != null) {
            scm.setProperty("partitionName", partitionName);
        }
        return scm;
    }

    private static boolean isLstArtifact(Path p) {
        String filename = p.getFileName().toString();
        if (filename.equals("scm.properties")) {
            // The scm.properties file is always rewritten at the end
            return false;
        }
        // .properties covers project.properties, whose weights are summed during assembly.
        return filename.endsWith(".lst") || filename.endsWith(".styles")
               || filename.endsWith(".properties") || filename.equals("meta.bin")
               || filename.endsWith(".body");
    }

    /**
     * Finds the first JVM build step with work and uses the Java version pulled from its build tool.
     *
     * @return the Java version or empty if no Java work
     */
    private Optional<Integer> javaVersion() {
        for (BuildStep bs : getSteps()) {
            // Only the first JVM step with work is used, and its first tool supplies the runtime.
            if (bs instanceof JvmExternalBuildToolStep && bs.hasWork(this)) {
                JvmExternalBuildToolStep jvmStep = (JvmExternalBuildToolStep) bs;
                JavaRuntime runtime = jvmStep.getJavaRuntimeFromFirstTool(this, getBuildLog(), new NoopProgressBar());
                return Optional.of(runtime.getMajorVersion());
            }
        }
        return Optional.empty();
    }

    private static String readValue(Path projectProperties, String key) {
        try (InputStream inputStream = Files.newInputStream(projectProperties)) {
            Properties p = new Properties();
            p.load(inputStream);
            // Missing keys read as "0" so that parseInt in the callers gets a number.
            return p.getProperty(key, "0");
        } catch (IOException e) {
            throw new UncheckedIOException("Error resolving LST " + key + " " + projectProperties.toAbsolutePath(), e);
        }
    }

    static ManifestAggregation aggregateManifestCsv(Path lstDir) {
        Path manifest = lstDir.resolve("manifest.csv");
        AtomicLong totalLineCount = new AtomicLong(0);
        AtomicInteger sourceFileCount = new AtomicInteger(0);
        try (BufferedWriter writer = Files.newBufferedWriter(manifest)) {
            DigestUtils digest = new DigestUtils(MessageDigest.getInstance("MD5"));
            // Walks up three levels from lstDir to find the repository root, plus one more if that
            // level is named .moderne. For example, R/.moderne/a/b/c yields R/.moderne and then R,
            // while R/a/b/c yields R. lstDir needs at least three ancestors, or getParent()
            // returns null here.
            Path targetDirectoryTemp = lstDir.getParent()
                    .getParent()
                    .getParent();
            if (targetDirectoryTemp.getFileName()
                    .toString()
                    .equals(".moderne")) {
                // Step out of the .moderne directory to reach the repository root
                targetDirectoryTemp = targetDirectoryTemp
                        .getParent();
            }
            Path repositoryRootFinal = targetDirectoryTemp;
            // Seven columns, matching the row format below.
            writer.write("n,sourcePath,sourceFileType,buildTool,buildToolVersion,checksum,lineCount\n");
            Files.walkFileTree(lstDir, Set.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                // Row numbers start at 1 and run across every per-step manifest in walk order, so
                // they are not reset per file.
                int n = 1;

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Skips the aggregate manifest this method is writing, which lives in the same
                    // tree being walked.
                    if (!file.equals(manifest)) {
                        String filename = file.getFileName().toString();
                        if (filename.equals("manifest.csv")) {
                            try (BufferedReader reader = Files.newBufferedReader(file)) {
                                for (String line; (line = reader.readLine()) != null; ) {
                                    Manifest.Entry entry = Manifest.fromBuildToolManifest(line);
                                    // Resolve against the repository root to compute the checksum;
                                    // the output manifest keeps the source path as given
                                    Path sourcePathFromRoot = repositoryRootFinal.resolve(entry.getPath());
                                    // Only the source path is quoted. Backslashes become '/' and
                                    // embedded quotes are doubled, as CSV expects. A null line
                                    // count prints as "null" in the row but adds 0 to the totals
                                    // below.
                                    writer.write("%s,\"%s\",%s,%s,%s,%s,%d\n".formatted(
                                            n++,
                                            entry.getPath()
                                                    .toString()
                                                    .replace('\\', '/')
                                                    .replace("\"", "\"\""),
                                            entry.getSourceFileType(),
                                            entry.getBuildTool(),
                                            entry.getBuildToolVersion(),
                                            digest.digestAsHex(sourcePathFromRoot.toFile()),
                                            entry.getLineCount()
                                    ));
                                    sourceFileCount.incrementAndGet();
                                    // A null line count contributes 0 to the total.
                                    int sourceLineCount = entry.getLineCount() == null ? 0 : entry.getLineCount();
                                    totalLineCount.addAndGet(sourceLineCount);
                                }
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
            return new ManifestAggregation(manifest, totalLineCount.get(), sourceFileCount.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            // Thrown only if the runtime has no MD5 provider.
            throw new CommandException("Failed to create source file checksum digest used in the LST's manifest.csv", e);
        }
    }

    @Value
    static class ManifestAggregation {
        Path manifest;
        long totalLineCount;
        int sourceFileCount;
    }
}
