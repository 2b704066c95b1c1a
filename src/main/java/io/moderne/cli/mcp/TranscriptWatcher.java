/*
 * Tails the JSONL session transcripts kept for this repository and pairs each Grep or Glob
 * tool_use block in an assistant record with the later tool_result block in a user record. Each
 * pair becomes one CSV row, appended under a file lock. start runs run on a daemon thread. run
 * waits for the project directory, takes a lock file so one JVM watches, reads the existing files,
 * writes out unmatched calls, then feeds change events to processFile. Each tool_use is turned
 * into a trigrep query, timed against the open search index and held in pendingResults by tool_use
 * id. recordSearchToolCall writes rows directly, and close writes out what is still pending.
 */
package io.moderne.cli.mcp;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import io.methvin.watcher.DirectoryChangeEvent;
import io.methvin.watcher.DirectoryWatcher;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.index.BundleLoader;
import io.moderne.trigrep.query.Query;
import io.moderne.trigrep.query.QueryParser;
import io.moderne.trigrep.search.SearchOptions;
import io.moderne.trigrep.search.SearchResult;
import io.moderne.trigrep.v3.shard.search.Searcher;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Watches Claude Code transcript files to observe Grep/Glob tool calls
 * and their results, logging structured data to a CSV file.
 *
 * <p>Transcripts are located at {@code ~/.claude/projects/<squashedPath>/}
 * (or under {@code CLAUDE_CONFIG_DIR}) and watched for new .jsonl files.
 * Each assistant record with Grep/Glob tool_use blocks is paired with the later
 * tool_result from user records, and a CSV row is written.
 */
public class TranscriptWatcher {

    /**
     * Column order must match the argument order of writeRow in appendCsvRow; the last two columns
     * come from the bench hints read in the constructor.
     */
    private static final String[] CSV_HEADERS = {
            "timestamp",
            "repoOrigin",
            "sessionId",
            "toolName",
            "searchPattern",
            "path",
            "glob",
            "lang",
            "resultLineCount",
            "resultMatchCount",
            "resultFileCount",
            "resultDurationMs",
            "trigrepQuery",
            "trigrepMatchCount",
            "trigrepFileCount",
            "trigrepDurationMs",
            "taskId",
            "mcpMode"
    };

    /**
     * Environment-variable name holding the benchmark task id written to the
     * {@code taskId} column. Empty string when unset.
     */
    static final String BENCH_TASK_ID_ENV = "MODERNE_BENCH_TASK_ID";

    /**
     * Environment-variable name holding the MCP mode written to the
     * {@code mcpMode} column. Empty string when unset.
     */
    static final String BENCH_MCP_MODE_ENV = "MODERNE_BENCH_MCP_MODE";

    /**
     * Compared against the String length of each line as read, and an oversized line is skipped
     * rather than parsed.
     */
    private static final long MAX_LINE_BYTES = 10 * 1024 * 1024; // 10 MB

    /**
     * The lazy first group ends at the first ":digits:" run, so "src/A.java:12:int x = 1;" yields
     * file "src/A.java" and line "12".
     */
    private static final Pattern RG_MATCH_LINE = Pattern.compile("^(.+?):(\\d+):(.*)$");
    /**
     * Matches count-mode lines such as "src/A.java:3", giving file "src/A.java" and count "3"; the
     * $ anchor puts the count at the very end.
     */
    private static final Pattern RG_COUNT_LINE = Pattern.compile("^(.+?):(\\d+)$");

    /**
     * Unknown JSON properties are skipped, so transcript lines with many more fields still bind
     * onto the small records below.
     */
    private static final ObjectMapper json = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .registerModule(new ParameterNamesModule());

    private final Path repoRoot;
    private final String repoOrigin;
    private final McpToolContext ctx;
    private final Path csvPath;
    /**
     * Byte position per transcript from which the next processFile pass resumes; a path absent
     * from the map starts at 0.
     */
    private final Map<Path, Long> fileOffsets = new ConcurrentHashMap<>();
    private final String benchTaskId;
    private final String benchMcpMode;
    // Pending observations indexed by tool_use id, awaiting their tool_result
    private final Map<String, PendingObservation> pendingResults = new ConcurrentHashMap<>();
    /**
     * Set on the watch thread by run and read by close, so each stays null until run reaches the
     * step that assigns it.
     */
    private @Nullable DirectoryWatcher directoryWatcher;
    private Thread watchThread;
    private FileChannel transcriptLockChannel;
    private FileLock transcriptLock;

    public TranscriptWatcher(Path repoRoot, McpToolContext ctx) {
        this.repoRoot = repoRoot;
        // The normalized absolute repository path is written into the repoOrigin column of every
        // row.
        this.repoOrigin = repoRoot.toAbsolutePath().normalize().toString();
        this.ctx = ctx;
        // Every row from this class goes to the same file, tool-observations.csv in the "mcp"
        // configuration directory.
        this.csvPath = ConfigurationDirectory.dotModerne("mcp").resolve("tool-observations.csv");
        // Both hints are read once here, so later changes to the environment or to system
        // properties do not reach the rows.
        this.benchTaskId = readBenchHint(BENCH_TASK_ID_ENV);
        this.benchMcpMode = readBenchHint(BENCH_MCP_MODE_ENV);
    }

    /**
     * Read a hint from the environment, falling back to a JVM system property.
     * Returns an empty string when neither is set.
     */
    static String readBenchHint(String name) {
        // An empty environment value counts as unset, so a system property of the same name can
        // still supply the hint.
        String value = System.getenv(name);
        if (value == null || value.isEmpty()) {
            value = System.getProperty(name);
        }
        return value != null ? value : "";
    }

    // ---- Transcript JSONL records ----

    private record TranscriptRecord(
            String type,
            String sessionId,
            String timestamp,
            TranscriptMessage message
    ) {}

    /**
     * Only the content array of a message is bound; any other message fields are dropped by the
     * mapper settings.
     */
    private record TranscriptMessage(
            List<ContentItem> content
    ) {}

    /**
     * One shape covers both block kinds: tool_use blocks fill name, id and input, while
     * tool_result blocks fill tool_use_id and content. The field names must match the JSON keys,
     * which is why tool_use_id keeps its underscores.
     */
    private record ContentItem(
            String type,
            String name,
            String id,
            Map<String, Object> input,
            String tool_use_id,
            // For tool_result items: either a String or a List of Maps with a "text" entry
            Object content
    ) {}

    /**
     * Holds what is known when the call is made. lang holds Grep's "type" input. outputMode later
     * selects how parseResultCounts reads the result text.
     */
    private record PendingObservation(
            String timestamp,
            String sessionId,
            String toolName,
            String searchPattern,
            String path,
            String glob,
            String lang,
            String outputMode,
            String trigrepQuery,
            String trigrepMatchCount,
            String trigrepFileCount,
            String trigrepDurationMs
    ) {}

    // ---- Lifecycle ----

    public void start() {
        // As a daemon thread, the watcher never keeps the JVM alive on its own.
        watchThread = new Thread(this::run, "transcript-watcher");
        watchThread.setDaemon(true);
        watchThread.start();
    }

    /**
     * Rows for calls still waiting on a result are written first, with empty result columns. Then
     * the watcher, thread and transcript lock are shut down.
     */
    public void close() {
        // Flush remaining pending observations with no result
        for (var entry : pendingResults.entrySet()) {
            PendingObservation obs = entry.getValue();
            // The four empty strings fill resultLineCount, resultMatchCount, resultFileCount and
            // resultDurationMs.
            appendCsvRow(obs.timestamp, obs.sessionId, obs.toolName, obs.searchPattern,
                    obs.path, obs.glob, obs.lang,
                    "", "", "", "",
                    obs.trigrepQuery, obs.trigrepMatchCount,
                    obs.trigrepFileCount, obs.trigrepDurationMs);
        }
        pendingResults.clear();

        if (directoryWatcher != null) {
            try {
                directoryWatcher.close();
            } catch (IOException ignored) {
            }
        }
        if (watchThread != null) {
            // The interrupt also wakes a thread still sleeping in waitForDirectory, which then
            // returns null so run exits.
            watchThread.interrupt();
        }
        // Releasing the lock lets another JVM's watcher take over the transcripts.
        if (transcriptLock != null) {
            try {
                transcriptLock.release();
            } catch (IOException ignored) {
            }
        }
        if (transcriptLockChannel != null) {
            try {
                transcriptLockChannel.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- MCP search tool call tracking ----

    /**
     * Record an MCP search tool call with its results.
     */
    public void recordSearchToolCall(String toolName, String query, int matchCount,
                                     int fileCount, long durationMs) {
        // Rows from MCP search calls have an empty sessionId and no transcript result columns. The
        // query goes into both searchPattern and trigrepQuery, and the counts and duration fill
        // the trigrep columns.
        appendCsvRow(Instant.now().toString(), "",
                toolName, query, "", "", "",
                "", "", "", "",
                query, String.valueOf(matchCount), String.valueOf(fileCount), String.valueOf(durationMs));
    }

    // ---- File watching ----

    private void run() {
        try {
            Path claudeProjectDir = resolveClaudeProjectDir();
            // Polls every two seconds until the directory exists; null means the thread was
            // interrupted, so run ends without watching.
            Path watchDir = waitForDirectory(claudeProjectDir);
            if (watchDir == null) {
                return;
            }

            // File-based lock to ensure only one JVM watches transcripts
            try {
                // The lock file sits inside the watched directory. Its name does not end in
                // ".jsonl", so the listener ignores events for it.
                transcriptLockChannel = FileChannel.open(
                        watchDir.resolve(".transcript-watcher.lock"),
                        StandardOpenOption.CREATE,
                        StandardOpenOption.WRITE);
                // tryLock returns null at once, without blocking, when another process holds the
                // lock. In that case this JVM does no transcript watching at all.
                transcriptLock = transcriptLockChannel.tryLock();
                if (transcriptLock == null) {
                    // Another JVM already holds the lock
                    transcriptLockChannel.close();
                    transcriptLockChannel = null;
                    return;
                }
            } catch (IOException e) {
                return;
            }

            // Process any existing transcript files first
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(watchDir, "*.jsonl")) {
                for (Path jsonlFile : stream) {
                    processFile(jsonlFile);
                }
            } catch (IOException ignored) {
            }

            // Flush any stale pending results from prior sessions
            flushStalePending();

            directoryWatcher = DirectoryWatcher.builder()
                    .path(watchDir)
                    .fileHashing(false)
                    .listener(event -> {
                        // Overflow notifications carry nothing to process
                        if (event.eventType() == DirectoryChangeEvent.EventType.OVERFLOW) {
                            return;
                        }
                        Path changed = event.path();
                        if (changed.toString().endsWith(".jsonl")) {
                            processFile(changed);
                        }
                    })
                    .build();

            // Blocks this thread and dispatches events to the listener above.
            directoryWatcher.watch();
        } catch (IOException e) {
            // Best-effort — if we can't set up watching, silently exit
        }
    }

    private Path resolveClaudeProjectDir() throws IOException {
        // toRealPath resolves symlinks and throws if the repository does not exist, which ends run
        // through the outer catch.
        Path repoRealPath = repoRoot.toRealPath();
        // Every character other than a letter, digit or hyphen becomes a hyphen, so
        // "/home/u/my_repo" becomes "-home-u-my-repo".
        String projectName = repoRealPath.toString().replaceAll("[^a-zA-Z0-9-]", "-");
        // A path whose first character survives the replacement gets a leading hyphen, so
        // "C:\work" becomes "C--work" and then "-C--work".
        if (!projectName.startsWith("-")) {
            projectName = "-" + projectName;
        }
        return getClaudeDir().resolve("projects").resolve(projectName);
    }

    private static Path getClaudeDir() {
        // A non-empty CLAUDE_CONFIG_DIR replaces the default ".claude" folder under the user's
        // home directory.
        String configDir = System.getenv("CLAUDE_CONFIG_DIR");
        if (configDir != null && !configDir.isEmpty()) {
            return Path.of(configDir);
        }
        return Path.of(System.getProperty("user.home"), ".claude");
    }

    private Path waitForDirectory(Path dir) {
        long intervalMs = 2000;
        // The loop checks the interrupt flag on each pass, so an interrupt that arrives between
        // sleeps also ends the wait.
        while (!Thread.currentThread().isInterrupted()) {
            if (Files.isDirectory(dir)) {
                return dir;
            }
            try {
                Thread.sleep(intervalMs);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it.
                Thread.currentThread().interrupt();
                return null;
            }
        }
        return null;
    }

    private void processFile(Path jsonlFile) {
        // A transcript not seen before is read from its first byte.
        long offset = fileOffsets.getOrDefault(jsonlFile, 0L);
        try (RandomAccessFile raf = new RandomAccessFile(jsonlFile.toFile(), "r")) {
            // A file now shorter than the saved offset is reread from the start; for example, a
            // saved offset of 5000 against a length of 1200 resets to 0.
            if (offset > raf.length()) {
                offset = 0; // file was replaced/truncated
            }
            raf.seek(offset);

            String line;
            long lineStart = raf.getFilePointer();
            while ((line = raf.readLine()) != null) {
                // A last line without a terminator may still be being written; it is left for
                // the next pass by rewinding to its start.
                long lineEnd = raf.getFilePointer();
                // Only a line ending exactly at EOF can lack a terminator. For "{a}\n{par", the
                // second read ends at the file length and the last byte is not a newline, so the
                // pointer returns to that line's start.
                if (lineEnd == raf.length()) {
                    raf.seek(lineEnd - 1);
                    int last = raf.read();
                    if (last != '\n' && last != '\r') {
                        raf.seek(lineStart);
                        break;
                    }
                }
                // The next line begins where this one ended, so a rewind always lands on the first
                // byte of the incomplete line.
                lineStart = lineEnd;
                // An oversized line is skipped, but the offset still moves past it, so it is never
                // retried.
                if (line.length() > MAX_LINE_BYTES) {
                    continue;
                }
                if (!line.isBlank()) {
                    processLine(line);
                }
            }

            // The saved offset is either EOF or the start of an unterminated final line, which the
            // next event will read again.
            fileOffsets.put(jsonlFile, raf.getFilePointer());
        } catch (IOException ignored) {
        }
    }

    private void processLine(String line) {
        try {
            // Any parse or processing failure drops just this line; record types other than
            // "assistant" and "user" are ignored.
            TranscriptRecord record = json.readValue(line, TranscriptRecord.class);
            if ("assistant".equals(record.type())) {
                processAssistantRecord(record);
            } else if ("user".equals(record.type())) {
                processUserRecord(record);
            }
        } catch (Exception ignored) {
            // Skip malformed lines
        }
    }

    // ---- Assistant record: extract Grep/Glob tool_use blocks ----

    private void processAssistantRecord(TranscriptRecord record) {
        // A record without message content yields nothing.
        if (record.message() == null || record.message().content() == null) {
            return;
        }
        // Missing ids become empty strings. Two id-less calls therefore share the empty key in
        // pendingResults, and the later one replaces the earlier.
        String sessionId = record.sessionId() != null ? record.sessionId() : "";
        String timestamp = record.timestamp() != null ? record.timestamp() : "";

        for (ContentItem item : record.message().content()) {
            if (!"tool_use".equals(item.type())) {
                continue;
            }
            String toolName = item.name() != null ? item.name() : "";
            String toolUseId = item.id() != null ? item.id() : "";
            Map<String, Object> input = item.input() != null ? item.input() : Map.of();

            // Only Grep and Glob calls are tracked; every other tool_use block is skipped.
            if (!"Grep".equals(toolName) && !"Glob".equals(toolName)) {
                continue;
            }

            storePendingObservation(toolUseId, sessionId, timestamp, toolName, input);
        }
    }

    // ---- User record: find matching tool_result ----

    @SuppressWarnings("unchecked")
    private void processUserRecord(TranscriptRecord record) {
        if (record.message() == null || record.message().content() == null) {
            return;
        }
        String timestamp = record.timestamp() != null ? record.timestamp() : "";

        for (ContentItem item : record.message().content()) {
            if (!"tool_result".equals(item.type())) {
                continue;
            }
            String toolUseId = item.tool_use_id() != null ? item.tool_use_id() : "";
            // Removing the entry means each result is consumed once. Results for untracked or
            // already written ids are skipped.
            PendingObservation pending = pendingResults.remove(toolUseId);
            if (pending == null) {
                continue;
            }

            // Extract result text
            String resultText = "";
            Object content = item.content();
            // A result is either a plain string or a list of blocks whose "text" values are joined
            // with no separator.
            if (content instanceof String s) {
                resultText = s;
            } else if (content instanceof List<?> list) {
                StringBuilder sb = new StringBuilder();
                for (Object o : list) {
                    if (o instanceof Map<?, ?> map) {
                        Object textVal = map.get("text");
                        if (textVal != null) {
                            sb.append(textVal);
                        }
                    }
                }
                resultText = sb.toString();
            }

            // Compute result metrics
            String resultLineCount = "";
            if (!resultText.isBlank()) {
                // Counts the lines of the stripped text, so "a\nb\n" gives 2. Blank text leaves
                // the column empty rather than 0.
                resultLineCount = String.valueOf(resultText.strip().split("\n").length);
            }
            // A count of -1 from parseResultCounts becomes an empty column.
            int[] counts = parseResultCounts(resultText, pending.outputMode);
            String resultMatchCount = counts[0] >= 0 ? String.valueOf(counts[0]) : "";
            String resultFileCount = counts[1] >= 0 ? String.valueOf(counts[1]) : "";

            // Measured from the tool_use record's timestamp to the timestamp of the user record
            // carrying the result.
            String resultDurationMs = computeDurationMs(pending.timestamp, timestamp);

            appendCsvRow(pending.timestamp, pending.sessionId, pending.toolName, pending.searchPattern,
                    pending.path, pending.glob, pending.lang,
                    resultLineCount, resultMatchCount, resultFileCount, resultDurationMs,
                    pending.trigrepQuery, pending.trigrepMatchCount, pending.trigrepFileCount, pending.trigrepDurationMs);
        }
    }

    private void storePendingObservation(String toolUseId, String sessionId, String timestamp,
                                         String toolName, Map<String, Object> input) {
        // Inputs that are missing or not strings become empty strings, so the checks below never
        // see null.
        String pattern = stringFrom(input, "pattern");
        String path = stringFrom(input, "path");
        String glob = stringFrom(input, "glob");
        String type = stringFrom(input, "type");

        String outputMode;
        // Glob results are always counted as file lists. Grep uses its output_mode, which defaults
        // to "files_with_matches" when absent.
        if ("Glob".equals(toolName)) {
            outputMode = "glob";
        } else {
            outputMode = stringFrom(input, "output_mode");
            if (outputMode.isEmpty()) {
                outputMode = "files_with_matches";
            }
        }

        // Relativize absolute paths inside the repo root.
        // Paths outside the repo root cannot be relativized and would never
        // match relative file paths in the index.
        boolean outsideRepo = false;
        // Relative paths are kept as given. An absolute path under repoRoot is relativized, so
        // with repoRoot "/r", "/r/src/main" becomes "src/main"; repoRoot is compared as passed in,
        // not as its real path.
        if (!path.isEmpty()) {
            try {
                Path p = Path.of(path);
                if (p.isAbsolute()) {
                    if (p.startsWith(repoRoot)) {
                        path = repoRoot.relativize(p).toString();
                    } else {
                        outsideRepo = true;
                    }
                }
            } catch (Exception ignored) {
                // Path not parseable as a filesystem path; use as-is
            }
        }

        // Build trigrep query (skip for out-of-repo paths)
        String trigrepQuery = outsideRepo ? "" : buildTrigrepQuery(toolName, pattern, path, glob, type);

        // Execute trigrep search to measure match counts and duration
        String trigrepMatchCount = "";
        String trigrepFileCount = "";
        String trigrepDurationMs = "";
        // The search runs only when a query was built, and outside-repo paths never get one.
        if (!trigrepQuery.isBlank()) {
            try {
                // When no index bundles are returned, the trigrep columns stay empty.
                List<BundleLoader.IndexBundle> indexBundles = ctx.openSearchIndex();
                if (!indexBundles.isEmpty()) {
                    // The options and the parsed query are built once and shared by every bundle
                    // search.
                    var options = SearchOptions.defaults().withMaxMatches(20);
                    Query query = QueryParser.parse(trigrepQuery);
                    // Timing covers only the bundle searches, not opening the index or parsing the
                    // query.
                    long start = System.nanoTime();
                    int totalMatches = 0;
                    int totalFiles = 0;
                    for (BundleLoader.IndexBundle bundle : indexBundles) {
                        var searcher = Searcher.forShards(bundle.shards, options);
                        SearchResult result = searcher.search(query);
                        // Counts are summed over all bundles, so a file present in two bundles is
                        // counted twice.
                        totalMatches += result.getMatchCount();
                        totalFiles += result.getFileCount();
                    }
                    // Nanoseconds are truncated to whole milliseconds, so a search of 0.9 ms
                    // reports 0.
                    long durationMs = (System.nanoTime() - start) / 1_000_000L;
                    trigrepMatchCount = String.valueOf(totalMatches);
                    trigrepFileCount = String.valueOf(totalFiles);
                    trigrepDurationMs = String.valueOf(durationMs);
                }
            } catch (Exception ignored) {
                // Best-effort — don't fail if search errors
            }
        }

        // A later call with the same id replaces the earlier entry. This runs on the watcher
        // thread, so the search time delays reading the rest of the transcript.
        pendingResults.put(toolUseId, new PendingObservation(
                timestamp, sessionId, toolName, pattern, path, glob, type, outputMode,
                trigrepQuery, trigrepMatchCount, trigrepFileCount, trigrepDurationMs));
    }

    // ---- Flush stale pending results ----

    private void flushStalePending() {
        // Flush any pending observations that have no result
        for (var entry : pendingResults.entrySet()) {
            PendingObservation obs = entry.getValue();
            // Same row shape as in close: the pending data with empty result columns.
            appendCsvRow(obs.timestamp, obs.sessionId, obs.toolName, obs.searchPattern,
                    obs.path, obs.glob, obs.lang,
                    "", "", "", "",
                    obs.trigrepQuery, obs.trigrepMatchCount,
                    obs.trigrepFileCount, obs.trigrepDurationMs);
        }
        pendingResults.clear();
    }

    // ---- Trigrep query builder ----

    private String buildTrigrepQuery(String toolName, String pattern, String path, String glob, String lang) {
        StringBuilder query = new StringBuilder();
        boolean hasScope = !glob.isEmpty() || !path.isEmpty();

        if ("Glob".equals(toolName)) {
            query.append("file:").append(pattern);
        } else {
            // A regex-like pattern is placed between slashes with inner slashes escaped, so
            // "a/b\d" becomes "/a\/b\d/".
            if (looksLikeRegex(pattern)) {
                String regexPattern = pattern.replace("/", "\\/");
                // With scope terms appended, the parentheses keep the alternation from absorbing
                // the following file: or lang: terms.
                if (hasScope && pattern.contains("|")) {
                    query.append("(/").append(regexPattern).append("/)");
                } else {
                    query.append("/").append(regexPattern).append("/");
                }
            } else {
                if (hasScope && pattern.contains("|")) {
                    query.append("(").append(pattern).append(")");
                } else {
                    query.append(pattern);
                }
            }
        }

        if (!glob.isEmpty()) {
            query.append(" file:").append(glob);
        }
        if (!path.isEmpty()) {
            query.append(" file:").append(path);
        }
        if (!lang.isEmpty()) {
            query.append(" lang:").append(lang);
        }

        return query.toString();
    }

    /**
     * Returns true for a backslash before a class or meta character, for ^ or $, for "." followed
     * by *, + or ?, and for any bracket or parenthesis. So "foo\.bar" and "a.*b" are regex-like,
     * but "a.b", "a+b" and "a|b" are not.
     */
    private static boolean looksLikeRegex(String pattern) {
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '\\' && i + 1 < pattern.length()) {
                String regexChars = "bBdDwWsS.()[]{}^$+*?|";
                if (regexChars.indexOf(pattern.charAt(i + 1)) >= 0) {
                    return true;
                }
                // Any other escaped character, such as in "\n", is skipped together with its
                // backslash so it cannot trigger a later check.
                i++;
            } else if (c == '^' || c == '$') {
                return true;
            } else if (c == '.' && i + 1 < pattern.length()) {
                char next = pattern.charAt(i + 1);
                if (next == '*' || next == '+' || next == '?') {
                    return true;
                }
            } else if (c == '(' || c == ')' || c == '[' || c == ']') {
                return true;
            }
        }
        return false;
    }

    // ---- Helpers ----

    private static String stringFrom(Map<String, Object> map, String key) {
        // Values that are not strings, such as numbers or booleans, give an empty string just like
        // a missing key.
        Object val = map.get(key);
        return val instanceof String ? (String) val : "";
    }

    /**
     * Both values must be ISO-8601 instants that Instant.parse accepts; a blank or unparsable
     * value yields an empty column.
     */
    private static String computeDurationMs(String startTimestamp, String endTimestamp) {
        if (startTimestamp == null || startTimestamp.isEmpty() ||
                endTimestamp == null || endTimestamp.isEmpty()) {
            return "";
        }
        try {
            Instant start = Instant.parse(startTimestamp);
            Instant end = Instant.parse(endTimestamp);
            Duration duration = Duration.between(start, end);
            long ms = duration.toMillis();
            // A negative span, where the result is stamped before the call, is written as an empty
            // column.
            return ms >= 0 ? String.valueOf(ms) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Parse result metrics from the tool result text.
     *
     * @return int[2] where [0] = match count, [1] = file count.
     * Values are -1 when not determinable for the given output mode.
     */
    private static int[] parseResultCounts(String text, String outputMode) {
        // Blank text means zero matches and zero files, not an unknown count.
        if (text == null || text.isBlank()) {
            return new int[]{0, 0};
        }
        String[] lines = text.strip().split("\n");

        switch (outputMode) {
            // Only files are listed, so the match count is unknown (-1); three non-blank lines
            // give a file count of 3.
            case "files_with_matches":
                // Every non-blank line is a file path
                int fileCount = 0;
                for (String line : lines) {
                    if (!line.isBlank()) {
                        fileCount++;
                    }
                }
                return new int[]{-1, fileCount};

            case "content":
                // Count match lines (file:linenum:content) and unique files
                int matchCount = 0;
                Set<String> files = new LinkedHashSet<>();
                for (String line : lines) {
                    // "--" separator lines are skipped. Lines not in file:line:content form, such
                    // as context lines, are not counted.
                    if (line.equals("--") || line.isBlank()) {
                        continue;
                    }
                    Matcher m = RG_MATCH_LINE.matcher(line);
                    if (m.matches()) {
                        matchCount++;
                        // For "A.java:1:x", "A.java:5:y" and "B.java:2:z", there are 3 matches and
                        // 2 distinct files.
                        files.add(m.group(1));
                    }
                }
                return new int[]{matchCount, files.size()};

            case "count":
                // Sum counts from file:count lines
                int totalCount = 0;
                int fileEntries = 0;
                for (String line : lines) {
                    if (line.isBlank()) {
                        continue;
                    }
                    Matcher m = RG_COUNT_LINE.matcher(line);
                    if (m.matches()) {
                        fileEntries++;
                        try {
                            totalCount += Integer.parseInt(m.group(2));
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
                return new int[]{totalCount, fileEntries};

            case "glob":
                // Each line is a file path
                int globFiles = 0;
                for (String line : lines) {
                    if (!line.isBlank()) {
                        globFiles++;
                    }
                }
                return new int[]{globFiles, globFiles};

            default:
                // Any other output_mode leaves both columns empty.
                return new int[]{-1, -1};
        }
    }

    // ---- CSV output ----

    private void appendCsvRow(String timestamp, String sessionId, String toolName,
                              String searchPattern, String path, String glob, String lang,
                              String resultLineCount, String resultMatchCount, String resultFileCount, String resultDurationMs,
                              String trigrepQuery, String matchCount, String fileCount, String trigrepDurationMs) {
        try {
            Files.createDirectories(csvPath.getParent());

            // A sibling ".lock" file serializes writers across JVMs, and lock() blocks until it is
            // free. Holding it across the size check and the write keeps the header from being
            // written twice.
            Path lockPath = csvPath.resolveSibling(csvPath.getFileName() + ".lock");
            try (FileChannel lockChannel = FileChannel.open(lockPath,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock lock = lockChannel.lock()) {

                boolean fileMissing = !Files.exists(csvPath);
                // A header is written when the file is missing or empty.
                boolean isNewFile = fileMissing || Files.size(csvPath) == 0;

                CsvWriterSettings settings = new CsvWriterSettings();
                settings.setHeaderWritingEnabled(false);

                CsvWriter writer;
                if (fileMissing) {
                    // A missing file is created by the writer. An existing one is opened in append
                    // mode so earlier rows are kept.
                    writer = new CsvWriter(csvPath.toFile(), StandardCharsets.UTF_8.name(), settings);
                } else {
                    writer = new CsvWriter(
                            Files.newBufferedWriter(csvPath, StandardOpenOption.CREATE, StandardOpenOption.APPEND),
                            settings);
                }
                try {
                    if (isNewFile) {
                        writer.writeHeaders(CSV_HEADERS);
                    }
                    writer.writeRow(
                            timestamp,
                            repoOrigin,
                            sessionId,
                            toolName,
                            searchPattern,
                            path,
                            glob,
                            lang,
                            resultLineCount,
                            resultMatchCount,
                            resultFileCount,
                            resultDurationMs,
                            trigrepQuery,
                            matchCount,
                            fileCount,
                            trigrepDurationMs,
                            benchTaskId,
                            benchMcpMode);
                    // Flushed inside the lock so the row reaches the file before another writer
                    // can append.
                    writer.flush();
                } finally {
                    // Closing the writer also closes the underlying file before the lock is
                    // released.
                    writer.close();
                }
            }
        } catch (IOException ignored) {
            // CSV logging is best-effort — do not fail the MCP server
        }
    }
}
