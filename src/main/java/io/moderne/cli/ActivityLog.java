/*
 * Stores build and recipe-run records as JSON lists keyed by build or run id, in an H2 MVStore
 * file, or in an in-memory store when no file is set. It also records Micrometer timers and
 * distribution summaries for each record. Each insert reads the list already stored under the id
 * through builds or runs, appends the new record and writes the whole list back; last, after,
 * builds and runs read lists back. All store access goes through run, which opens the store,
 * passes a named map to a callback, commits and closes. A thread-local lets calls nested inside a
 * callback reuse the open map, and opening is retried up to five times, two seconds apart, while
 * the file is locked.
 */
package io.moderne.cli;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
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
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.With;
import lombok.experimental.FieldDefaults;

import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.MVStoreException;
import org.jspecify.annotations.Nullable;

public class ActivityLog {
    /**
     * When null, MVStore.open(null) gives an in-memory store, so records last only while that
     * store stays open.
     */
    @Nullable Path file;

    public ActivityLog() {
        // Default location is the activity.log file inside the .moderne configuration directory.
        this(ConfigurationDirectory.dotModerne().resolve("activity.log"));
    }

    public ActivityLog(@Nullable Path file) {
        this.file = file;
    }

    /**
     * JavaTimeModule lets Jackson write and read the Duration fields. Ignoring unknown properties
     * lets stored JSON that carries extra fields still be read into Run and Build.
     */
    ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public enum Outcome {
        Success,
        Failure,
        MetadataOnly,
        NoLst,
        InvalidScmMetadata,
        Downloaded
    }

    /**
     * Metrics come first and do not depend on the store; a run with a null runTime gets no timer
     * sample, and a null weight gets no weight sample.
     */
    public void insert(Run run, MeterRegistry registry) {
        if (run.getRunTime() != null) {
            Timer.builder("moderne.cli.run")
                    .sla(Duration.ofMinutes(1), Duration.ofMinutes(2), Duration.ofMinutes(3),
                            Duration.ofMinutes(5), Duration.ofMinutes(10), Duration.ofMinutes(15))
                    .description("The time it takes to run recipes")
                    .tag("outcome", run.getOutcome().toString().toLowerCase())
                    .register(registry)
                    .record(run.getRunTime());
        }
        if (run.getWeight() != null) {
            DistributionSummary.builder("moderne.cli.run.weight")
                    .description("The weight of LST elements in builds")
                    .register(registry)
                    .record(run.getWeight());
        }

        // The runs(...) call inside the callback goes through run again, finds this thread's open
        // "runs" map and reads from it directly, so the put and the read share one store and the
        // outer commit.
        run("runs", db -> {
            List<Run> runs = runs(run.getRunId());
            if (runs == null) {
                runs = new ArrayList<>();
            }

            // A repeated run id appends rather than replaces: two inserts with id "a" leave a
            // two-element list under "a".
            runs.add(run);
            try {
                // The full list is serialized, and it overwrites the previous value for this id.
                db.put(run.getRunId(), mapper.writeValueAsBytes(runs));
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
            // The return value is unused; run needs a value from every callback.
            return 0;
        });
    }

    public void insert(Build build, MeterRegistry registry) {
        // The first non-null version wins in the order gradle, maven, bazel, dotnet. For example,
        // a build with gradleVersion "8.5" and mavenVersion "3.9" is tagged "gradle 8.5", and a
        // build with none of them is tagged "other".
        String buildTool = "other";
        if (build.getGradleVersion() != null) {
            buildTool = "gradle " + build.getGradleVersion();
        } else if (build.getMavenVersion() != null) {
            buildTool = "maven " + build.getMavenVersion();
        } else if (build.getBazelVersion() != null) {
            buildTool = "bazel " + build.getBazelVersion();
        } else if (build.getDotnetVersion() != null) {
            buildTool = "dotnet " + build.getDotnetVersion();
        }

        Timer.builder("moderne.cli.build")
                .sla(Duration.ofMinutes(1), Duration.ofMinutes(2), Duration.ofMinutes(3),
                        Duration.ofMinutes(5), Duration.ofMinutes(10), Duration.ofMinutes(15))
                .description("The time it takes to run builds")
                .tag("outcome", build.getOutcome().toString().toLowerCase())
                .tag("build.tool", buildTool)
                .register(registry)
                .record(build.getBuildTime());
        // The weight and file-count summaries share the build.tool tag with the timer, so they can
        // be compared per tool.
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

            // Same read, append and write-back pattern as run insertion, keyed by build id.
            run("builds", db -> {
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
                return 0;
            });
    }

    public @Nullable List<Build> last() {
        // lastKey is the greatest id in the map's string order, which may not be the most recently
        // inserted build. On an empty map it is null, and builds(null) then returns null.
        return run("builds", db -> builds(db.lastKey()));
    }

    /**
     * Returns the build lists for every key strictly after buildId, in key order. A null buildId
     * starts from the first key and includes it. On an empty store the result is empty.
     */
    public List<List<Build>> after(@Nullable String buildId) {
        return run("builds", db -> {
            String id = buildId;
            List<List<Build>> after = new ArrayList<>();
            // A null start is replaced by the first key, and that key's list is added here because
            // the loop below adds only keys after id.
            if (id == null) {
                id = db.firstKey();
                if (id != null) {
                    after.add(builds(id));
                }
            }

            if (id != null) {
                String next;
                // higherKey also works when id itself is absent. With keys "a", "b", "c",
                // after("a") returns the lists for b and c, and after("bb") returns only c's.
                while ((next = db.higherKey(id)) != null) {
                    after.add(builds(next));
                    id = next;
                }
            }
            return after;
        });
    }

    /**
     * Returns null for a null id or an unknown id; otherwise every build stored under that id, in
     * insertion order.
     */
    public @Nullable List<Build> builds(@Nullable String id) {
        if (id == null) {
            return null;
        }
        return run("builds", db -> {
            byte[] buildBytes = db.get(id);
            if (buildBytes == null) {
                return null;
            }
            // The anonymous TypeReference takes List<Build> from the method's return type, so
            // Jackson builds Build objects through their @JsonCreator constructor.
            return mapper.readValue(buildBytes, new TypeReference<>() {
            });
        });
    }

    /**
     * Same lookup as builds, against the "runs" map.
     */
    public @Nullable List<Run> runs(@Nullable String id) {
        if (id == null) {
            return null;
        }
        return run("runs", db -> {
            byte[] runBytes = db.get(id);
            if (runBytes == null) {
                return null;
            }
            return mapper.readValue(runBytes, new TypeReference<>() {
            });
        });
    }

    /**
     * Like a Function but allowed to throw IOException; run wraps such exceptions in
     * UncheckedIOException.
     */
    interface CallableFunction<K, V> {
        @Nullable
        V call(K k) throws IOException;
    }

    // map shared with nested calls on the same thread; only kept afterwards when no database file is set
    private final ThreadLocal<MVMap<String, byte[]>> mapByThread = new ThreadLocal<>();

    /**
     * Returns whatever the callback returns; a top-level call commits, and also closes the store
     * when a file is set.
     */
    private <T> T run(String activity, CallableFunction<MVMap<String, byte[]>, T> f) {
        for (int i = 0; i < 5; i++) {
            try {
                MVMap<String, byte[]> map = mapByThread.get();
                // A map left on this thread under another name is swapped for the map of that name
                // on the same store, for example a "builds" map left from an in-memory session
                // when "runs" is asked for next.
                if (map != null && !activity.equals(map.getName())) {
                    map = map.getStore().openMap(activity);
                }
                if (map == null) {
                    MVStore db = null;
                    try {
                        // The canonical path of the file is passed to MVStore.open.
                        db = MVStore.open(file == null ? null : file.toFile().getCanonicalFile().toString());
                        map = db.openMap(activity);
                        // Set before the callback so that nested calls such as builds(...) inside
                        // insert reuse this map instead of opening the file again.
                        mapByThread.set(map);
                        T ret = f.call(map);
                        // Commit happens only if the callback returns normally; an exception from
                        // the callback skips it.
                        db.commit();
                        return ret;
                    } catch (MVStoreException e) {
                        // Only a locked file is retried, after a two-second pause; any other
                        // MVStoreException is rethrown at once.
                        if (e.getMessage().startsWith("The file is locked")) {
                            try {
                                //noinspection BusyWait
                                Thread.sleep(2000);
                            } catch (InterruptedException ignored) {
                            }
                            continue;
                        }

                        throw e;
                    } finally {
                        // With a file, the thread-local is cleared and the store closed, so the
                        // next top-level call reopens the file. Without one, both stay, so
                        // in-memory data survives for later calls on the same thread, while each
                        // other thread gets its own store.
                        if (file != null) {
                            mapByThread.remove();
                            if (db != null) {
                                db.close();
                            }
                        }
                    }
                } else {
                    // Nested path: no commit or close here, since the call that opened the store
                    // does both.
                    return f.call(map);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        // Reached only after all five attempts found the file locked.
        throw new IllegalStateException("Unable to open activity log in 5 attempts");
    }

    @SuppressWarnings("unused")
    @With
    @Getter
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    public static class Run {
        String runId;
        String recipe;
        Map<String, Object> recipeOptions;
        String organization;
        String repositoryOrigin;
        String repositoryPath;
        String repositoryBranch;
        Outcome outcome;

        /**
         * Null means no run-time sample is recorded in insert.
         */
        @Nullable
        Duration runTime;

        @Nullable
        Date lstCreationTime;

        @Nullable
        Integer weight;

        @Nullable
        Long filesWithResults;

        @Nullable
        Long errors;

        @Nullable
        Integer dataTables;

        Path runDir;

        @JsonCreator
        public Run(
                @JsonProperty("runId") String runId,
                @JsonProperty("recipe") String recipe,
                @JsonProperty("recipeOptions") Map<String, Object> recipeOptions,
                @JsonProperty("organization") String organization,
                @JsonProperty("repositoryOrigin") String repositoryOrigin,
                @JsonProperty("repositoryPath") String repositoryPath,
                @JsonProperty("repositoryBranch") String repositoryBranch,
                @JsonProperty("outcome") Outcome outcome,
                @JsonProperty("runTime") @Nullable Duration runTime,
                @JsonProperty("lstCreationTime") @Nullable Date lstCreationTime,
                @JsonProperty("weight") @Nullable Integer weight,
                @JsonProperty("filesWithResults") @Nullable Long filesWithResults,
                @JsonProperty("errors") @Nullable Long errors,
                @JsonProperty("dataTables") @Nullable Integer dataTables,
                @JsonProperty("runDir") @Nullable Path runDir) {
            this.runId = runId;
            this.recipe = recipe;
            this.recipeOptions = recipeOptions;
            this.organization = organization;
            this.repositoryOrigin = repositoryOrigin;
            this.repositoryPath = repositoryPath;
            this.repositoryBranch = repositoryBranch;
            this.outcome = outcome;
            this.runTime = runTime;
            this.lstCreationTime = lstCreationTime;
            this.weight = weight;
            this.filesWithResults = filesWithResults;
            this.errors = errors;
            this.dataTables = dataTables;
            this.runDir = runDir;
        }
    }

    @SuppressWarnings("unused")
    @With
    @Getter
    @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
    public static class Build {
        String buildId;

        @Nullable
        String buildName;

        String repositoryOrigin;

        String repositoryPath;

        String repositoryBranch;

        Outcome outcome;

        Duration buildTime;

        Duration dependencyResolutionTime;

        @Nullable
        String mavenVersion;

        @Nullable
        String gradleVersion;

        @Nullable
        String bazelVersion;

        @Nullable
        String dotnetVersion;

        /**
         * Primitive, so a stored build that lacks this property reads back as 0 rather than null.
         */
        int totalSourceFiles;

        long weight;

        Path buildDir;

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
                @JsonProperty("bazelVersion") @Nullable String bazelVersion,
                @JsonProperty("dotnetVersion") @Nullable String dotnetVersion,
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
            this.bazelVersion = bazelVersion;
            this.dotnetVersion = dotnetVersion;
            this.totalSourceFiles = totalSourceFiles;
            this.weight = weight;
            this.buildDir = buildDir;
        }
    }
}
