/*
 * Records builds and recipe runs in an H2 MVStore key-value store and reports each one to a
 * Micrometer registry as timers and distribution summaries. Entries sit in a "builds" or "runs"
 * map, keyed by build or run id. Each value is the JSON of every record seen under that id, so
 * inserting an id again appends to its list instead of replacing it. Every read and write goes
 * through the private run helper, which opens the store, opens the named map, calls the given
 * function, commits and closes, retrying while the file is locked. Lookups made inside that
 * function reuse the map the thread already holds rather than opening the store a second time.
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
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.With;
import org.h2.mvstore.MVMap;
import org.h2.mvstore.MVStore;
import org.h2.mvstore.MVStoreException;
import org.openrewrite.internal.lang.Nullable;

public class ActivityLog {
    /**
     * When null, MVStore.open receives null and the store is kept in memory only, with no file
     * behind it.
     */
    @Nullable
    Path file;

    /**
     * JavaTimeModule is registered so the Duration fields of Build and Run can be written to and
     * read from JSON.
     */
    ObjectMapper mapper = new ObjectMapper().registerModule(new JavaTimeModule());

    public ActivityLog() {
        // Defaults to an "activity.log" file inside the dotModerne configuration directory.
        this(ConfigurationDirectory.dotModerne().resolve("activity.log"));
    }

    public ActivityLog(@Nullable Path file) {
        this.file = file;
    }

    /**
     * Append a recipe run (or a records an existing recipe run's data)
     */
    public void insert(Run run, MeterRegistry registry) {
        // A run without a run time records no timer. The outcome tag is the enum name in lower
        // case, so MetadataOnly becomes "metadataonly". The sla values give histogram buckets at
        // 1, 2, 3, 5, 10 and 15 minutes.
        if (run.getRunTime() != null) {
            final Timer.Builder builder = Timer.builder("moderne.cli.run")
                    .sla(Duration.ofMinutes(1), Duration.ofMinutes(2), Duration.ofMinutes(3),
                            Duration.ofMinutes(5), Duration.ofMinutes(10), Duration.ofMinutes(15))
                    .description("The time it takes to run recipes")
                    .tag("outcome", run.getOutcome().toString().toLowerCase());

            builder.register(registry).record(run.getRunTime());
        }

        // Weight is a nullable Integer on Run, so the summary is recorded only when it is present.
        if (run.getWeight() != null) {
            DistributionSummary.builder("moderne.cli.run.weight")
                    .description("The weight of LST elements in builds")
                    .register(registry)
                    .record(run.getWeight());
        }

        // This is a read-modify-write of one key. The nested runs lookup finds this thread's open
        // map and reads from the same store before the put. On the first sighting of an id it
        // returns null, so a fresh list is started. The 0 returned only satisfies the generic
        // return type.
        run("runs", db -> {
            List<Run> runs = runs(run.getRunId());
            if (runs == null) {
                runs = new ArrayList<>();
            }
            runs.add(run);
            try {
                db.put(run.getRunId(), mapper.writeValueAsBytes(runs));
            } catch (JsonProcessingException e) {
                throw new UncheckedIOException(e);
            }
            return 0;
        });
    }

    /**
     * Append a build (or a records an existing build's data)
     */
    public void insert(Build build, MeterRegistry registry) {
        // Gradle is checked first, so a build that reports both versions is tagged with Gradle.
        // For example, Gradle "8.5" gives the tag "gradle 8.5", and a build with neither version
        // gives "other".
        String buildTool = "other";
        if (build.getGradleVersion() != null) {
            buildTool = "gradle " + build.getGradleVersion();
        } else if (build.getMavenVersion() != null) {
            buildTool = "maven " + build.getMavenVersion();
        }

        // Unlike insert(Run), the timer and both summaries are recorded unconditionally, because
        // these Build fields are primitives or are not marked nullable.
        Timer.builder("moderne.cli.build")
                .sla(Duration.ofMinutes(1), Duration.ofMinutes(2), Duration.ofMinutes(3),
                        Duration.ofMinutes(5), Duration.ofMinutes(10), Duration.ofMinutes(15))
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

    @Nullable
    public List<Build> last() {
        // Returns the builds under the greatest key in the map's string order. On an empty map
        // lastKey is null, and builds(null) then returns null.
        return run("builds", db -> builds(db.lastKey()));
    }

    /**
     * @param buildId The most recently seen build. If null, return all builds
     * @return The builds found in the activity log AFTER this one, starting with the FIRST
     * (this will be empty if there are no new builds)
     */
    public List<List<Build>> after(@Nullable String buildId) {
        // Keys are walked in the map's sorted string order. With keys "a", "b" and "c", after("a")
        // gives the lists for "b" and "c", and after(null) gives all three. The given id does not
        // have to exist, because higherKey returns the next greater key either way.
        return run("builds", db -> {
            String current = buildId;
            List<List<Build>> after = new ArrayList<>();

            // With no starting id, the first key's entries are included as well, so the whole log
            // is returned. On an empty store firstKey is null, nothing is added, and the result
            // is an empty list.
            if (current == null) {
                current = db.firstKey();
                if (current != null) {
                    after.add(builds(current));
                }
            }

            if (current != null) {
                String higherKey;
                // Each step moves to the next greater key until higherKey returns null past the
                // last key.
                while ((higherKey = db.higherKey(current)) != null) {
                    after.add(builds(higherKey));
                    current = higherKey;
                }
            }

            return after;
        });
    }

    @Nullable
    public List<Build> builds(@Nullable String id) {
        // A null id returns null without opening the store.
        if (id == null) {
            return null;
        }
        return run("builds", db -> {
            byte[] buildBytes = db.get(id);
            if (buildBytes == null) {
                return null;
            }
            // The anonymous TypeReference keeps the generic element type, so Jackson builds Build
            // objects instead of plain maps.
            return mapper.readValue(buildBytes, new TypeReference<List<Build>>() {
            });
        });
    }

    /**
     * @param id The id of the run to fetch
     * @return The runs recorded under this id
     */
    @Nullable
    public List<Run> runs(@Nullable String id) {
        if (id == null) {
            return null;
        }
        return run("runs", db -> {
            byte[] runBytes = db.get(id);
            if (runBytes == null) {
                return null;
            }
            return mapper.readValue(runBytes, new TypeReference<List<Run>>() {
            });
        });
    }

    /**
     * Holds the open map for the thread while a call is in progress, so nested calls made from
     * inside the function reuse it. For a file-backed store it is cleared when the outer call
     * finishes.
     */
    private final ThreadLocal<MVMap<String, byte[]>> mapByThread = new ThreadLocal<>();

    /**
     * Makes up to 5 attempts. A "file is locked" error sleeps 2 seconds and tries again, and an
     * interrupted sleep also moves straight to the next attempt. Any other store error is
     * rethrown, and IOExceptions are wrapped as UncheckedIOException.
     */
    private <T> T run(String activity, CallableFunction<MVMap<String, byte[]>, T> f) {
        // Retry while another process holds the lock on the store file
        for (int i = 0; i < 5; i++) {
            try {
                MVMap<String, byte[]> map = mapByThread.get();
                // A cached map for a different activity is swapped for that map opened on the same
                // store. The swapped map is not cached.
                if (map != null && !activity.equals(map.getName())) {
                    map = map.getStore().openMap(activity);
                }
                if (map == null) {
                    MVStore db = null;
                    try {
                        // The canonical path is used to open the file. Resolving it can throw
                        // IOException, which the outer catch wraps.
                        db = MVStore.open(file != null ? file.toFile().getCanonicalFile().toString() : null);
                        map = db.openMap(activity);
                        // The map is cached before the function is called, so nested lookups
                        // inside the function find it.
                        mapByThread.set(map);
                        T ret = f.call(map);
                        // Commit happens only after the function returns normally. If it throws,
                        // nothing is committed and the finally block still closes the store.
                        db.commit();
                        return ret;
                    } catch (MVStoreException e) {
                        if (e.getMessage().startsWith("The file is locked")) {
                            try {
                                //noinspection BusyWait
                                Thread.sleep(2000);
                                continue;
                            } catch (InterruptedException ignored) {
                                continue;
                            }
                        } else {
                            throw e;
                        }
                    } finally {
                        // For a file-backed store the map is dropped when the store closes,
                        // because the closed store's map cannot be reused. With no file the store
                        // stays open and the thread keeps its in-memory map, so data lives only as
                        // long as the thread.
                        if (file != null) {
                            mapByThread.remove();
                            if (db != null) {
                                db.close();
                            }
                        }
                    }
                } else {
                    // A nested call neither commits nor closes, because the outer call that opened
                    // the store does both.
                    return f.call(map);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Reached only when all 5 attempts hit a locked file.
        throw new IllegalStateException("Unable to open activity log in 5 attempts");
    }

    @SuppressWarnings("unused")
    @Getter
    @With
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

        /**
         * Recorded as the "moderne.cli.build.size" summary.
         */
        private final int totalSourceFiles;
        /**
         * Recorded as the "moderne.cli.build.weight" summary.
         */
        private final long weight;

        private final Path buildDir;

        @JsonCreator
        public Build(@JsonProperty("buildId") String buildId,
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
    }

    @Getter
    @With
    public static class Run {
        private final String runId;
        private final String recipe;
        private final Map<String, Object> recipeOptions;
        private final String organization;

        private final String repositoryOrigin;
        private final String repositoryPath;
        private final String repositoryBranch;

        private final Outcome outcome;

        /**
         * When null, insert records no run timer.
         */
        @Nullable
        private final Duration runTime;

        @Nullable
        private final Date lstCreationTime;

        /**
         * When null, insert records no run-weight summary.
         */
        @Nullable
        private final Integer weight;

        private final Path runDir;

        @JsonCreator
        public Run(@JsonProperty("runId") String runId,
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
            this.runDir = runDir;
        }
    }

    /**
     * Stored in JSON by constant name and used in lower case as the metric outcome tag.
     */
    public enum Outcome {
        Success,
        Failure,
        MetadataOnly,
        NoLst,
        InvalidScmMetadata,
        Downloaded
    }

    /**
     * Like a Function, but allowed to throw IOException, so Jackson reads and writes can run
     * inside run(), which wraps that exception.
     */
    interface CallableFunction<K, V> {
        @Nullable
        V call(K map) throws IOException;
    }
}
