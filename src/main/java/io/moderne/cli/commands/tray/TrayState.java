/*
 * Keeps one record per session in a concurrent map keyed by session id; each record holds the
 * repository root, agent, side-channel port and process id given at registration, plus build
 * status fields that later status payloads overwrite. registerSession drops any other session for
 * the same repository root. updateStatus, addToolCall and addParsingEvent change an existing
 * record and do nothing for unknown ids, so a session must be registered first. Tool calls and
 * parsing events are kept newest-first in deques capped at 100 and 500 entries, and
 * removeDeadSessions prunes records whose process is no longer alive.
 */
package io.moderne.cli.commands.tray;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.jspecify.annotations.Nullable;

/**
 * Thread-safe in-memory store for session metadata and LST state.
 */
public class TrayState {

    /**
     * Records are shared by reference, so a SessionInfo obtained from getSession or getSessions
     * reflects later updates made through this class.
     */
    private final ConcurrentHashMap<String, SessionInfo> sessions = new ConcurrentHashMap<>();
    /**
     * Drops null-valued properties when serializing, so nullable fields such as agent or
     * failureReason are left out rather than written as null.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    public final ObjectMapper objectMapper() {
        return mapper;
    }

    // --- Session CRUD ---

    public final void registerSession(String sessionId, String repoRoot, @Nullable String agent,
                                      int port, long pid) {
        // Remove any stale sessions for the same repo
        ConcurrentHashMap<String, SessionInfo> cleanup = sessions;
        // Keeps at most one session per repository root. Example: sessions A and B both on /repo,
        // then registering C for /repo removes both. Re-registering A removes B and keeps A only
        // until the put below replaces it with a fresh record, which resets A's status, tool calls
        // and parsing events.
        cleanup.entrySet().removeIf(e -> e.getValue().repoRoot.equals(repoRoot) &&
                !e.getKey().equals(sessionId));

        sessions.put(sessionId, new SessionInfo(sessionId, repoRoot, agent, port, pid));
    }

    public final void removeSession(String sessionId) {
        sessions.remove(sessionId);
    }

    public final @Nullable SessionInfo getSession(String sessionId) {
        return sessions.get(sessionId);
    }

    public final Collection<SessionInfo> getSessions() {
        // A read-only view over the live map values, not a snapshot, so sessions added or removed
        // later appear during iteration.
        return Collections.unmodifiableCollection(sessions.values());
    }

    @SuppressWarnings("unchecked")
    public final void updateStatus(String sessionId, Map<String, Object> payload) {
        // Absent keys are handled in three ways. lstState, sourceFileCount and searchAvailable
        // keep their current values. failureReason becomes null. buildElapsedMs,
        // discoveredProjects and parsedProjects reset to 0. So a payload of only lstState=READY
        // keeps the file count but clears an earlier failure reason and the progress counts.
        SessionInfo info = sessions.get(sessionId);
        if (info != null) {
            info.lstState = (String) payload.getOrDefault("lstState", info.lstState);
            // Any Number subtype is accepted, so an Integer or a Long decoded from JSON both work;
            // a non-numeric value fails the cast.
            info.sourceFileCount = ((Number) payload.getOrDefault("sourceFileCount", info.sourceFileCount)).intValue();
            info.searchAvailable = (Boolean) payload.getOrDefault("searchAvailable", info.searchAvailable);
            info.failureReason = (String) payload.get("failureReason");
            info.buildElapsedMs = ((Number) payload.getOrDefault("buildElapsedMs", 0L)).longValue();
            info.discoveredProjects = ((Number) payload.getOrDefault("discoveredProjects", 0)).intValue();
            info.parsedProjects = ((Number) payload.getOrDefault("parsedProjects", 0)).intValue();
            Object fileCounts = payload.get("sourceFilesByBuildStep");
            // The collection fields are replaced only when the key holds a value of the right
            // shape, and then with a copy; an absent key leaves the previous map or list in place.
            if (fileCounts instanceof Map<?, ?>) {
                info.sourceFilesByBuildStep = new LinkedHashMap<>((Map<String, Integer>) fileCounts);
            }
            Object warnings = payload.get("buildWarnings");
            if (warnings instanceof List<?>) {
                info.buildWarnings = new ArrayList<>((List<String>) warnings);
            }
            Object failedSteps = payload.get("failedBuildSteps");
            if (failedSteps instanceof List<?>) {
                info.failedBuildSteps = new ArrayList<>((List<String>) failedSteps);
            }
            // Events are cleared only for an explicit true; new events arrive separately through
            // addParsingEvent.
            if (Boolean.TRUE.equals(payload.get("clearParsingEvents"))) {
                info.parsingEvents.clear();
            }
            Object projects = payload.get("parsedProjectDetails");
            if (projects instanceof List<?>) {
                info.parsedProjectDetails = new ArrayList<>((List<Map<String, Object>>) projects);
            }
            info.lastUpdated = Instant.now();
        }
    }

    public final void addToolCall(String sessionId, ToolCallRecord call) {
        SessionInfo info = sessions.get(sessionId);
        if (info != null) {
            // The newest call goes to the head and trimming works from the tail, so the 100 most
            // recent calls remain; the 101st call evicts the oldest.
            info.toolCalls.addFirst(call);
            // Keep last 100 calls
            while (info.toolCalls.size() > 100) {
                info.toolCalls.removeLast();
            }
            info.lastUpdated = Instant.now();
        }
    }

    /**
     * Remove sessions whose processes are no longer alive.
     *
     * @return list of removed session IDs
     */
    public final List<String> removeDeadSessions() {
        List<String> removed = new ArrayList<>();
        // The predicate records each id as it approves removal, so the returned list matches
        // exactly the entries removeIf deleted.
        sessions.entrySet().removeIf(entry -> {
            SessionInfo info = entry.getValue();
            // A pid that ProcessHandle.of cannot find gives an empty Optional, which is treated as
            // not alive.
            boolean alive = ProcessHandle.of(info.pid).map(ProcessHandle::isAlive).orElse(false);
            if (!alive) {
                removed.add(entry.getKey());
                return true;
            }
            return false;
        });
        return removed;
    }

    /**
     * The identity fields are fixed at registration. The volatile status fields are replaced whole
     * by updateStatus, while the two deques are changed in place.
     */
    public static class SessionInfo {
        public final String sessionId;
        public final String repoRoot;
        public final @Nullable String agent;
        public final int sideChannelPort;
        public final long pid;
        public volatile String lstState = "NOT_STARTED";
        public volatile int sourceFileCount;
        public volatile boolean searchAvailable;
        public volatile @Nullable String failureReason;
        public volatile long buildElapsedMs;
        public volatile int discoveredProjects;
        public volatile int parsedProjects;
        /**
         * Immutable empty defaults until a status payload supplies values; updateStatus swaps in
         * new copies instead of mutating these.
         */
        public volatile Map<String, Integer> sourceFilesByBuildStep = Map.of();
        public volatile List<String> buildWarnings = List.of();
        public volatile List<String> failedBuildSteps = List.of();
        public volatile List<Map<String, Object>> parsedProjectDetails = List.of();
        public volatile Instant lastUpdated;
        public final Deque<ToolCallRecord> toolCalls = new ConcurrentLinkedDeque<>();
        public final Deque<ParsingEvent> parsingEvents = new ConcurrentLinkedDeque<>();

        SessionInfo(String sessionId, String repoRoot, @Nullable String agent,
                    int sideChannelPort, long pid) {
            this.sessionId = sessionId;
            this.repoRoot = repoRoot;
            this.agent = agent;
            this.sideChannelPort = sideChannelPort;
            this.pid = pid;
            this.lastUpdated = Instant.now();
        }

        /**
         * Returns the text after the last '/', so /home/u/app gives app. A root without '/' is
         * returned whole, and a trailing slash gives an empty name.
         */
        public final String projectName() {
            int lastSlash = repoRoot.lastIndexOf('/');
            return lastSlash >= 0 ? repoRoot.substring(lastSlash + 1) : repoRoot;
        }
    }

    public record ToolCallRecord(
            Instant timestamp,
            String toolName,
            @Nullable String argsSummary,
            long durationMs,
            boolean isError
    ) {
    }

    /**
     * Record of a parsing progress event.
     *
     * @param timestamp      When the event occurred
     * @param filePath       The file parsed
     * @param sourceFileType Kind of source file produced
     * @param durationMs     Time the parse took
     * @param buildStep      Optional build step the parse belonged to
     */
    public record ParsingEvent(
            Instant timestamp,
            String filePath,
            String sourceFileType,
            long durationMs,
            @Nullable String buildStep
    ) {
    }

    public final void addParsingEvent(String sessionId, ParsingEvent event) {
        SessionInfo info = sessions.get(sessionId);
        if (info != null) {
            // Same newest-first trimming as tool calls, capped at 500 events.
            info.parsingEvents.addFirst(event);
            // Keep last 500 events
            while (info.parsingEvents.size() > 500) {
                info.parsingEvents.removeLast();
            }
            info.lastUpdated = Instant.now();
        }
    }
}
