/*
 * Holds the counters, lists, timestamps and status strings describing one LST build, written by
 * build code and read by progress reporting. Fields use concurrent maps, a synchronized or
 * copy-on-write list, atomics and volatiles, so separate threads can update and read them without
 * extra locking. clear resets counts, lists, the current step and the failure reason between
 * builds; markBuildStarted stamps the start time. Getters return unmodifiable views or, for parse
 * counts, a fresh copy, while the "Mutable" getters hand out the live maps for direct writes.
 */
package io.moderne.cli.mcp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;

import org.jspecify.annotations.Nullable;

/**
 * Tracks build and parse status for an LST build.
 */
public class LstBuildStatus {

    // ── Per-build-step stats ─────────────────────────────────────────────

    private final Map<String, Integer> sourceFilesByBuildStep = new ConcurrentHashMap<>();
    /**
     * Failed step names in the order added; duplicates are kept.
     */
    private final List<String> failedBuildSteps = Collections.synchronizedList(new ArrayList<>());
    /**
     * Copy-on-write: each add copies the backing array, and readers iterate a snapshot unaffected
     * by later adds.
     */
    private final List<String> buildWarnings = new CopyOnWriteArrayList<>();

    // Parsed source file counters, organized two-level: Extension → Type → Count.

    private final Map<String, Map<String, AtomicInteger>> sourceFilesByExtensionAndType = new ConcurrentHashMap<>();

    // ── Project counts ───────────────────────────────────────────────────

    @Getter
    @Setter
    private volatile int totalProjects;

    /**
     * Atomic so concurrent writers and readers see consistent values; exposed as a plain int
     * through the accessors below.
     */
    private final AtomicInteger completedProjects = new AtomicInteger();

    // ── Timing ───────────────────────────────────────────────────────────
    private final Map<String, ProjectTiming> projectTimings = new ConcurrentHashMap<>();
    /** When the build started. Set via {@link #markBuildStarted()}. */
    @Getter
    private volatile long buildStartedAt;
    @Getter
    private volatile long cachedBuildElapsedMs;
    /** Wall-clock start of the Gradle phase within the build. */
    @Getter
    @Setter
    private volatile long gradleStartedAt;
    /** Wall-clock end of the Gradle phase within the build. */
    @Getter
    @Setter
    private volatile long gradleFinishedAt;
    /** Wall-clock start of the Maven phase within the build. */
    @Getter
    @Setter
    private volatile long mavenStartedAt;
    /** Wall-clock end of the Maven phase within the build. */
    @Getter
    @Setter
    private volatile long mavenFinishedAt;

    // ── Status ───────────────────────────────────────────────────────────

    /** Name of the build step currently running. */
    @Nullable
    private volatile String currentBuildStep;

    @Nullable
    private volatile String failureReason;

    // ── Lifecycle ────────────────────────────────────────────────────────

    public void markBuildStarted() {
        // Milliseconds since the epoch.
        this.buildStartedAt = System.currentTimeMillis();
    }

    /**
     * Clears all tracking for a fresh build.
     */
    public void clear() {
        // The timestamp fields and cachedBuildElapsedMs are not reset here; markBuildStarted
        // overwrites buildStartedAt for the next build.
        sourceFilesByBuildStep.clear();
        failedBuildSteps.clear();
        buildWarnings.clear();
        projectTimings.clear();
        sourceFilesByExtensionAndType.clear();
        completedProjects.set(0);
        totalProjects = 0;
        currentBuildStep = null;
        failureReason = null;
    }

    public void recordSourceFileParse(String extension, String sourceFileType) {
        // computeIfAbsent at both levels creates the inner map and counter on first sight, so
        // concurrent first calls for the same pair share one counter. Recording ("java",
        // "J.CompilationUnit") twice leaves that count at 2.
        sourceFilesByExtensionAndType
                .computeIfAbsent(extension, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(sourceFileType, k -> new AtomicInteger())
                .incrementAndGet();
    }

    public Map<String, Map<String, Integer>> getSourceFilesByExtensionAndType() {
        // Builds a snapshot with plain Integer values, so callers cannot change the live counters;
        // key order follows the concurrent maps' iteration order, not the order files were parsed.
        Map<String, Map<String, Integer>> plain = new java.util.LinkedHashMap<>();
        sourceFilesByExtensionAndType.forEach((ext, byType) -> {
            Map<String, Integer> byTypeMap = new java.util.LinkedHashMap<>();
            byType.forEach((type, count) -> byTypeMap.put(type, count.get()));
            plain.put(ext, byTypeMap);
        });
        return plain;
    }

    // ── Status mutators ──────────────────────────────────────────────────

    public void setCurrentBuildStep(@Nullable String step) {
        this.currentBuildStep = step;
    }

    public void addFailedBuildStep(String step) {
        failedBuildSteps.add(step);
    }

    public void addBuildWarning(String warning) {
        buildWarnings.add(warning);
    }

    public void setFailureReason(String reason) {
        this.failureReason = reason;
    }

    public void setCachedBuildElapsedMs(long ms) {
        this.cachedBuildElapsedMs = ms;
    }

    // ── Project counts ───────────────────────────────────────────────────

    public int getCompletedProjects() {
        return completedProjects.get();
    }

    /**
     * Overwrites the count outright rather than incrementing it.
     */
    public void setCompletedProjects(int value) {
        completedProjects.set(value);
    }

    // ── Getters ──────────────────────────────────────────────────────────

    @Nullable
    public String getCurrentBuildStep() {
        return currentBuildStep;
    }

    @Nullable
    public String getFailureReason() {
        return failureReason;
    }

    /**
     * Read-only view that still reflects later writes made through
     * getSourceFilesByBuildStepMutable.
     */
    public Map<String, Integer> getSourceFilesByBuildStep() {
        return Collections.unmodifiableMap(sourceFilesByBuildStep);
    }

    /**
     * Returns the live map so build code can record counts directly; changes show up in the
     * read-only view above.
     */
    public Map<String, Integer> getSourceFilesByBuildStepMutable() {
        return sourceFilesByBuildStep;
    }

    public List<String> getFailedBuildSteps() {
        return Collections.unmodifiableList(failedBuildSteps);
    }

    /**
     * Read-only view over the same map that getProjectTimingsMutable exposes for writing.
     */
    public Map<String, ProjectTiming> getProjectTimings() {
        return Collections.unmodifiableMap(projectTimings);
    }

    public Map<String, ProjectTiming> getProjectTimingsMutable() {
        return projectTimings;
    }

    public List<String> getBuildWarnings() {
        return Collections.unmodifiableList(buildWarnings);
    }

    // ── Inner types ──────────────────────────────────────────────────────

    /** Per-project timing: when metadata was ready, when parsing started, and when it finished. */
    public record ProjectTiming(
            String projectPath,
            String projectDir,
            long metadataReadyAt,
            long parseStartedAt,
            long parseFinishedAt,
            int sourceFileCount) {

    }
}
