/*
 * Records finished builds in an H2 MVStore file and reports each one to Micrometer as a timer and
 * two distribution summaries. The store holds one map named "builds": each key is a build id and
 * each value is a JSON array of Build records. Every read and write goes through run, which opens
 * the store for the outermost call on a thread, commits, and closes it again. Nested calls on the
 * same thread reuse the map that is already open, through a ThreadLocal. When the file is locked,
 * run waits two seconds and tries again, for at most five attempts in total.
 */
package io.moderne.cli;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.moderne.cli.config.ConfigurationDirectory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.MVStoreException;
import org.openrewrite.internal.lang.Nullable;

public class ActivityLog {
    /**
     * Location of the MVStore file. The no-argument constructor resolves it to activity.log under
     * the directory returned by ConfigurationDirectory.dotModerne().
     */
    Path file;

    /**
     * The JavaTimeModule lets Jackson write and read the Duration fields of Build.
     */
    ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());

    public ActivityLog() {
        this(ConfigurationDirectory.dotModerne().resolve("activity.log"));
    }

    public ActivityLog(Path file) {
        this.file = file;
    }

    /**
     * Publishes the build's metrics first and only then stores it, so metrics are still recorded
     * when the store is locked and run later fails.
     */
    public void insert(Build build, MeterRegistry registry) {
        // Gradle is checked before Maven. A build with gradleVersion "8.5" gets the tag "gradle
        // 8.5" even if it also has a Maven version, and a build with neither version gets "other".
        String buildTool = "other";
        if (build.getGradleVersion() != null) {
            buildTool = "gradle "+ build.getGradleVersion();
        } else if (build.getMavenVersion() != null) {
            buildTool = "maven "+ build.getMavenVersion();
        }

        // The SLA boundaries at 1, 2, 3, 5, 10 and 15 minutes become histogram buckets. The
        // outcome tag is the lowercased enum name, so NoLst becomes "nolst".
        Timer.builder("moderne.cli.build")
                .sla(Duration.ofMinutes(1), Duration.ofMinutes(2), Duration.ofMinutes(3), Duration.ofMinutes(5), Duration.ofMinutes(10), Duration.ofMinutes(15))
                .description("The time it takes to run builds")
                .tag("outcome", build.getOutcome().toString().toLowerCase())
                .tag("build.tool", buildTool)
                .register(registry)
                .record(build.getBuildTime());

        DistributionSummary.builder("moderne.cli.build.weight")
                .description("The weight of LST elements in builds")
                .tag("build.tool", buildTool)
                .register(registry)
                .record(build.getWeight());

        DistributionSummary.builder("moderne.cli.build.size")
                .description("The number of files in builds")
                .tag("build.tool", buildTool)
                .register(registry)
                .record(build.getTotalSourceFiles());

        // Read-modify-write under one open store: builds() runs inside this lambda and reuses the
        // thread's map, so the read and the put are committed together. Each insert appends to the
        // list held under the id, so repeated inserts with one id accumulate, for example [first,
        // second].
        run((MVMap<String, byte[]> db) -> {
            List<Build> builds = builds(build.getBuildId());
            if (builds == null) {
                builds = new ArrayList<>();
            }
            builds.add(build);
            try {
                db.put(build.getBuildId(), mapper.writeValueAsBytes(builds));
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
            // run needs a result, and this value is ignored.
            return 0;
        });
    }

    /**
     * Returns the keys of the builds map, one per distinct build id.
     */
    public Set<String> buildIds() {
        return run(MVMap::keySet);
    }

    /**
     * Takes the id of the first build stored under the greatest key. Lists written by insert
     * always hold at least one build.
     */
    public @Nullable String lastBuildId() {
        List<Build> last = last();
        return last == null ? null : last.get(0).getBuildId();
    }

    /**
     * MVMap keeps its keys sorted, so lastKey is the greatest id in String order, not necessarily
     * the most recently inserted. An empty map gives a null key, and builds(null) then returns
     * null.
     */
    public @Nullable List<Build> last() {
        return run((MVMap<String, byte[]> db) -> builds(db.lastKey()));
    }

    /**
     * Returns the build lists for every key greater than buildId, in key order. With keys a, b and
     * c, after("a") gives the lists for b and c, and after(null) also includes a. An id that is
     * not stored still works, because higherKey returns the next greater key.
     */
    public List<List<Build>> after(@Nullable String buildId) {
        return run((MVMap<String, byte[]> db) -> {
            String id = buildId;
            List<List<Build>> after = new ArrayList<>();
            // A null id means "from the beginning", so the first key is added here because the
            // higherKey loop below skips the key it starts from.
            if (id == null) {
                id = db.firstKey();
                if (id != null) {
                    after.add(builds(id));
                }
            }

            if (id != null) {
                String next;
                while ((next = db.higherKey(id)) != null) {
                    after.add(builds(next));
                    id = next;
                }
            }

            return after;
        });
    }

    /**
     * A null id returns null without opening the store. An id with no entry also returns null.
     */
    public @Nullable List<Build> builds(@Nullable String id) {
        if (id == null) {
            return null;
        }
        return run((MVMap<String, byte[]> db) -> {
            byte[] buildBytes = db.get(id);
            if (buildBytes == null) {
                return null;
            }
            // The anonymous TypeReference keeps the generic element type, so Jackson builds Build
            // objects rather than maps.
            return mapper.readValue(buildBytes, new TypeReference<List<Build>>() {
            });
        });
    }

    /**
     * Holds the map opened by the outermost run on this thread. The finally block in run clears
     * it, so the next outermost call opens the store again.
     */
    private final ThreadLocal<MVMap<String, byte[]>> mapByThread = new ThreadLocal<>();

    /**
     * Each attempt either reuses an open map or opens the store itself. Only an MVStoreException
     * whose message starts with "The file is locked" causes a retry; any other MVStoreException is
     * rethrown. An IOException from resolving the path or from the function is wrapped unchecked.
     */
    private <T> T run(CallableFunction<MVMap<String, byte[]>, T> function) {
        for (int i = 0; i < 5; i++) {
            try {
                MVMap<String, byte[]> map = mapByThread.get();
                if (map == null) {
                    // The canonical path turns a relative path into its absolute form.
                    // Try-with-resources closes the store when the attempt ends.
                    try (MVStore db = MVStore.open(file.toFile().getCanonicalFile().toString())) {
                        map = db.openMap("builds");
                        // The map is published before the function runs so that nested run calls
                        // made by the function take the reuse branch instead of opening the file a
                        // second time.
                        mapByThread.set(map);
                        T ret = function.call(map);
                        // Commits only after the function returns normally, so the outer call
                        // persists writes made both by it and by any nested call.
                        db.commit();
                        return ret;
                    } catch (MVStoreException e) {
                        if (e.getMessage().startsWith("The file is locked")) {
                            // An interrupt during the pause is swallowed and the loop moves on to
                            // the next attempt.
                            try {
                                //noinspection BusyWait
                                Thread.sleep(2000);
                            } catch (InterruptedException ignored) {
                            }
                        } else {
                            throw e;
                        }
                    } finally {
                        mapByThread.remove();
                    }
                } else {
                    // The nested path neither commits nor closes the store; the outermost call
                    // does both.
                    return function.call(map);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        // Reached only after five attempts that all found the file locked.
        throw new IllegalStateException("Unable to open activity log in 5 attempts");
    }

    /**
     * Like a Function, but allowed to throw IOException and to return null, which lets lambdas
     * call Jackson directly.
     */
    interface CallableFunction<K, V> {
        @Nullable
        V call(K input) throws IOException;
    }

    /**
     * Immutable record of one build, stored as JSON. The JsonCreator constructor lets Jackson
     * rebuild it by matching property names to the constructor parameters.
     */
    public static class Build {
        private final String buildId;

        @Nullable
        private final String buildName;

        private final String repositoryOrigin;
        private final String repositoryPath;
        private final String repositoryBranch;

        private final Outcome outcome;

        private final Duration buildTime;

        private final Duration dependencyResolutionTime;

        @Nullable
        private final String mavenVersion;

        @Nullable
        private final String gradleVersion;

        private final int totalSourceFiles;

        /**
         * The weight of the LST elements in the build.
         */
        private final long weight;

        private final Path buildDir;

        @JsonCreator
        public Build(
                @JsonProperty("buildId") String buildId,
                @JsonProperty("buildName") @Nullable String buildName,
                @JsonProperty("repositoryOrigin") String repositoryOrigin,
                @JsonProperty("repositoryPath") String repositoryPath,
                @JsonProperty("repositoryBranch") String repositoryBranch,
                @JsonProperty("outcome") Outcome outcome,
                @JsonProperty("buildTime") Duration buildTime,
                @JsonProperty("dependencyResolutionTime") Duration dependencyResolutionTime,
                @JsonProperty("mavenVersion") @Nullable String mavenVersion,
                @JsonProperty("gradleVersion") @Nullable String gradleVersion,
                @JsonProperty("totalSourceFiles") int totalSourceFiles,
                @JsonProperty("weight") long weight,
                @JsonProperty("buildDir") Path buildDir) {
            this.buildId = buildId;
            this.buildName = buildName;
            this.repositoryOrigin = repositoryOrigin;
            this.repositoryPath = repositoryPath;
            this.repositoryBranch = repositoryBranch;
            this.outcome = outcome;
            this.buildTime = buildTime;
            this.dependencyResolutionTime = dependencyResolutionTime;
            this.mavenVersion = mavenVersion;
            this.gradleVersion = gradleVersion;
            this.totalSourceFiles = totalSourceFiles;
            this.weight = weight;
            this.buildDir = buildDir;
        }

        /**
         * Each wither compares by reference: if the argument is the same object, it returns this;
         * otherwise it copies every field and replaces one. An equal but distinct String therefore
         * still produces a new instance.
         */
        public Build withBuildId(final String buildId) {
            return this.buildId == buildId ? this : new Build(buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withBuildName(final String buildName) {
            return this.buildName == buildName ? this : new Build(this.buildId, buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withRepositoryOrigin(final String repositoryOrigin) {
            return this.repositoryOrigin == repositoryOrigin ? this : new Build(this.buildId, this.buildName, repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withRepositoryPath(final String repositoryPath) {
            return this.repositoryPath == repositoryPath ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withRepositoryBranch(final String repositoryBranch) {
            return this.repositoryBranch == repositoryBranch ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withOutcome(final Outcome outcome) {
            return this.outcome == outcome ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withBuildTime(final Duration buildTime) {
            return this.buildTime == buildTime ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withDependencyResolutionTime(final Duration dependencyResolutionTime) {
            return this.dependencyResolutionTime == dependencyResolutionTime ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withMavenVersion(final String mavenVersion) {
            return this.mavenVersion == mavenVersion ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withGradleVersion(final String gradleVersion) {
            return this.gradleVersion == gradleVersion ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, gradleVersion, this.totalSourceFiles, this.weight, this.buildDir);
        }

        /**
         * For the primitive fields, the comparison is by value, so passing the current count
         * returns this.
         */
        public Build withTotalSourceFiles(final int totalSourceFiles) {
            return this.totalSourceFiles == totalSourceFiles ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, totalSourceFiles, this.weight, this.buildDir);
        }

        public Build withWeight(final long weight) {
            return this.weight == weight ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, weight, this.buildDir);
        }

        public Build withBuildDir(final Path buildDir) {
            return this.buildDir == buildDir ? this : new Build(this.buildId, this.buildName, this.repositoryOrigin, this.repositoryPath, this.repositoryBranch, this.outcome, this.buildTime, this.dependencyResolutionTime, this.mavenVersion, this.gradleVersion, this.totalSourceFiles, this.weight, buildDir);
        }

        public String getBuildId() {
            return buildId;
        }

        public String getBuildName() {
            return buildName;
        }

        public String getRepositoryOrigin() {
            return repositoryOrigin;
        }

        public String getRepositoryPath() {
            return repositoryPath;
        }

        public String getRepositoryBranch() {
            return repositoryBranch;
        }

        public Outcome getOutcome() {
            return outcome;
        }

        public Duration getBuildTime() {
            return buildTime;
        }

        public Duration getDependencyResolutionTime() {
            return dependencyResolutionTime;
        }

        public String getMavenVersion() {
            return mavenVersion;
        }

        public String getGradleVersion() {
            return gradleVersion;
        }

        public int getTotalSourceFiles() {
            return totalSourceFiles;
        }

        public long getWeight() {
            return weight;
        }

        public Path getBuildDir() {
            return buildDir;
        }
    }

    /**
     * Outcomes are stored in the JSON by constant name, so renaming a constant stops existing
     * entries from being read. insert lowercases the name for the outcome metric tag.
     */
    public enum Outcome {
        Success,
        Failure,
        MetadataOnly,
        NoLst,
        InvalidScmMetadata,
        Downloaded,
    }
}
