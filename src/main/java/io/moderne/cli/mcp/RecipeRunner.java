/*
 * Turns a recipe name and options into a Recipe, built either from a class on the context class
 * loader or from the marketplace, then runs it over source files read from the LST store. The
 * run's results are sorted into replacements, additions and deletions, written to the repository's
 * working tree, and then handed to the LST manager, while search markers are collected per file.
 * Each run's data table rows are kept in a static, size-bounded map under a random run id, which
 * QueryDataTableTool reads through dataTables(). reportsZeroChanges inspects the JSON text that
 * run returns.
 */
package io.moderne.cli.mcp;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;
import io.moderne.serialization.v3.V3Reader;
import org.jspecify.annotations.Nullable;
import org.openrewrite.DataTable;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.PrintOutputCapture;
import org.openrewrite.Recipe;
import org.openrewrite.RecipeRun;
import org.openrewrite.Result;
import org.openrewrite.SourceFile;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.InMemoryLargeSourceSet;
import org.openrewrite.marker.SearchResult;
import org.openrewrite.marketplace.RecipeListing;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Runs one recipe over the repository's LST for a tool call. Search results are reported per
 * file; changes are written to the working tree and folded back into the LST. The rows of the
 * data tables the run produced are kept under the run's id for {@code query_datatable}.
 * <p>
 * The result is a JSON text with {@code changeCount} (files changed), {@code searchResults}
 * ({@code {file, matches}} per file with search markers), {@code matchCount}, {@code runId} and
 * {@code dataTables} ({@code {name, rowCount}}).
 */
class RecipeRunner {
    /**
     * This matches the changeCount field with a value of zero, allowing whitespace around the
     * colon. For example, "changeCount": 0, matches, while "changeCount":10 does not.
     */
    private static final Pattern ZERO_CHANGES = Pattern.compile("\"changeCount\"\\s*:\\s*0\\b");
    private static final int KEPT_RUNS = 16;

    /**
     * Data table rows by table name, per run id; the oldest runs are dropped first.
     */
    private static final Map<String, Map<String, List<Map<String, Object>>>> RUNS =
            Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, false) {
                // The false flag keeps insertion order, so the eldest entry is the oldest run
                // rather than the least recently queried one. Putting a 17th run removes the
                // first, and the synchronized wrapper lets concurrent tool calls share the map.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Map<String, List<Map<String, Object>>>> eldest) {
                    return size() > KEPT_RUNS;
                }
            });

    /**
     * Unknown properties are ignored when recipes are built from options, so an option the recipe
     * class lacks is dropped instead of failing the conversion. Parameter names let Jackson bind
     * options to constructor arguments.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new ParameterNamesModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final McpToolContext ctx;
    private final McpSyncServerExchange exchange;

    RecipeRunner(McpToolContext ctx, McpSyncServerExchange exchange) {
        this.ctx = ctx;
        this.exchange = exchange;
    }

    /**
     * Whether a runner result reports that the run changed no file.
     */
    static boolean reportsZeroChanges(String text) {
        // find() is used, so the field may appear anywhere in the text.
        return ZERO_CHANGES.matcher(text).find();
    }

    /**
     * The data table rows of an earlier run by table name, or null when the run is unknown.
     */
    static @Nullable Map<String, List<Map<String, Object>>> dataTables(String runId) {
        // This returns the stored map itself, not a copy.
        return RUNS.get(runId);
    }

    /**
     * Runs the recipe of the given class name, configured with the options.
     *
     * @param sourcePaths the files to run on, or null for all
     */
    McpSchema.CallToolResult run(String recipeName, Map<String, Object> options, @Nullable List<String> sourcePaths,
                                 McpSchema.CallToolRequest request) {
        // Recipes of the runtime classpath are made from their class; others come from the
        // installed recipe bundles of the marketplace.
        Recipe recipe;
        try {
            // The class is loaded and initialised through the thread's context class loader, so
            // recipes visible only to that loader are found.
            Class<?> recipeClass = Class.forName(recipeName, true, Thread.currentThread().getContextClassLoader());
            // The recipe type is named the way recipes are serialized, by its class.
            Map<String, Object> typed = new LinkedHashMap<>(options);
            // Options are copied into a new map so that adding "@c" leaves the caller's map
            // unchanged.
            typed.put("@c", recipeClass.getName());
            recipe = (Recipe) MAPPER.convertValue(typed, recipeClass);
        } catch (ClassNotFoundException | ClassCastException e) {
            // The ClassCastException case covers a class that exists but is not a Recipe, and like
            // a missing class it falls back to the marketplace. Failures inside this fallback are
            // not caught by the sibling catch below.
            RecipeListing listing = ctx.getMarketplace().findRecipe(recipeName);
            if (listing == null) {
                return ctx.error("Recipe not found: " + recipeName);
            }
            recipe = listing.prepare(ctx.getResolvers(), options);
        } catch (IllegalArgumentException e) {
            // convertValue reports options it cannot bind to the recipe class as an
            // IllegalArgumentException.
            return ctx.error("Invalid options for " + recipeName + ": " + e.getMessage());
        }
        return run(recipe, sourcePaths, request);
    }

    McpSchema.CallToolResult run(Recipe recipe, @Nullable List<String> sourcePaths, McpSchema.CallToolRequest request) {
        LstManager lstManager = ctx.getLstManager();
        lstManager.ensureFreshForReading();
        Path storeDir = lstManager.getStoreDir();
        if (storeDir == null || !lstManager.isLstAvailable()) {
            return ctx.error("The LST is not available yet (state " + lstManager.getState() + "). Call lst_status and retry once it is READY.");
        }

        List<SourceFile> sourceFiles;
        Lock lock = lstManager.getV3ReadLock();
        // The read lock covers only reading the store. collect() runs inside the try, so the lazy
        // stream is fully consumed before unlock.
        lock.lock();
        try (Stream<SourceFile> read = new V3Reader().read(storeDir)) {
            // Source paths are turned to forward slashes before matching, so requested paths must
            // use "/" to match on any OS. An empty list selects no file, while null selects all
            // files.
            Set<String> only = sourcePaths == null ? null : new HashSet<>(sourcePaths);
            sourceFiles = read
                    .filter(sf -> only == null || only.contains(sf.getSourcePath().toString().replace('\\', '/')))
                    .collect(Collectors.toList());
        } catch (IOException e) {
            return ctx.error("Cannot read the LST: " + e.getMessage());
        } finally {
            lock.unlock();
        }

        // Each call gets a fresh execution context, so no execution state carries over between
        // tool calls.
        RecipeRun run = recipe.run(new InMemoryLargeSourceSet(sourceFiles), new InMemoryExecutionContext());
        String runId = UUID.randomUUID().toString();

        List<Map<String, Object>> searchResults = new ArrayList<>();
        Map<String, SourceFile> replacements = new LinkedHashMap<>();
        List<SourceFile> additions = new ArrayList<>();
        Set<String> deletions = new LinkedHashSet<>();
        for (Result result : run.getChangeset().getAllResults()) {
            SourceFile before = result.getBefore();
            SourceFile after = result.getAfter();
            // A result without an after is a deleted file.
            if (after == null) {
                deletions.add(path(before));
                continue;
            }
            // Search markers are collected from every result that still has an after, whether or
            // not the file changed.
            List<String> matches = searchMarkers(after);
            if (!matches.isEmpty()) {
                Map<String, Object> file = new LinkedHashMap<>();
                file.put("file", path(after));
                file.put("matches", matches);
                searchResults.add(file);
            }
            // A new file is an addition. An existing file counts as changed only if its printed
            // text or its path differs, and printing sanitizes markers, so a result that only adds
            // search markers prints the same and is not a change.
            if (before == null) {
                additions.add(after);
            } else if (!print(before).equals(print(after)) || !path(before).equals(path(after))) {
                // A moved file becomes a deletion of the old path plus an addition of the new one.
                if (!path(before).equals(path(after))) {
                    deletions.add(path(before));
                    additions.add(after);
                } else {
                    replacements.put(path(after), after);
                }
            }
        }

        // A rename counts twice. For example, one edit plus one move gives 1 replacement, 1
        // addition and 1 deletion, for a changeCount of 3.
        int changeCount = replacements.size() + additions.size() + deletions.size();
        if (changeCount > 0) {
            try {
                // The working tree is written before the LST is updated, so if writing fails the
                // error returns before the LST manager is told of any change.
                writeToWorkingTree(replacements, additions, deletions);
            } catch (IOException e) {
                return ctx.error("Cannot write the recipe's changes: " + e.getMessage());
            }
            lstManager.applyRecipeResults(replacements, additions, deletions);
            lstManager.refreshHashesAfterRecipeWrite(replacements, additions, deletions);
        }

        Map<String, List<Map<String, Object>>> tables = new LinkedHashMap<>();
        for (DataTable<?> dataTable : run.getDataTableStore().getDataTables()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            // Jackson converts each row object to an ordered map of its properties, which is the
            // shape QueryDataTableTool loads.
            run.getDataTableStore().getRows(dataTable.getName(), dataTable.getInstanceName())
                    .forEach(row -> rows.add(MAPPER.convertValue(row, MAPPER.getTypeFactory()
                            .constructMapType(LinkedHashMap.class, String.class, Object.class))));
            // Tables are merged by simple name, so several instances of one table class, or
            // same-named classes from different packages, share one list of rows.
            tables.computeIfAbsent(tableName(dataTable), k -> new ArrayList<>()).addAll(rows);
        }
        // The run is stored even when it produced no tables, so the returned runId resolves until
        // 16 newer runs evict it.
        RUNS.put(runId, tables);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("recipe", recipe.getName());
        body.put("changeCount", changeCount);
        if (changeCount > 0) {
            // The changed files are listed in this order: replaced paths, then new paths, then
            // deleted paths.
            List<String> changed = new ArrayList<>(replacements.keySet());
            additions.forEach(sf -> changed.add(path(sf)));
            changed.addAll(deletions);
            body.put("changedFiles", changed);
        }
        body.put("searchResults", searchResults);
        // matchCount is the number of files that have search markers, not the number of markers.
        body.put("matchCount", searchResults.size());
        body.put("runId", runId);
        List<Map<String, Object>> dataTables = new ArrayList<>();
        tables.forEach((name, rows) -> dataTables.add(Map.of("name", name, "rowCount", rows.size())));
        body.put("dataTables", dataTables);
        return ctx.toJson(body);
    }

    /**
     * Data tables are queried by the simple name of their class, e.g. {@code TypesInUse}.
     */
    static String tableName(DataTable<?> dataTable) {
        String name = dataTable.getName();
        // Example: the name "x.y.Outer$Inner" gives "Outer_Inner". A name without a dot is kept
        // whole, because lastIndexOf returns -1 and the substring starts at 0.
        return name.substring(name.lastIndexOf('.') + 1).replace('$', '_');
    }

    private void writeToWorkingTree(Map<String, SourceFile> replacements, List<SourceFile> additions,
                                    Set<String> deletions) throws IOException {
        Path root = ctx.getRepoRoot();
        // Deletions run first, so when one file is deleted and another is written at the same
        // path, the written content is what remains.
        for (String deleted : deletions) {
            Files.deleteIfExists(root.resolve(deleted));
        }
        List<SourceFile> written = new ArrayList<>(replacements.values());
        written.addAll(additions);
        for (SourceFile sf : written) {
            // Paths resolve against the repository root, and parent directories are created for
            // files added in new directories.
            Path target = root.resolve(path(sf));
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            // Each file is written in its own charset, falling back to UTF-8 when none is set.
            Files.write(target, print(sf).getBytes(sf.getCharset() == null ? StandardCharsets.UTF_8 : sf.getCharset()));
        }
    }

    private static String print(SourceFile sourceFile) {
        // Sanitized marker printing keeps marker output out of both the text written to disk and
        // the text compared for changes.
        return sourceFile.printAll(new PrintOutputCapture<>(0, PrintOutputCapture.MarkerPrinter.SANITIZED));
    }

    private static String path(SourceFile sourceFile) {
        return sourceFile.getSourcePath().toString().replace('\\', '/');
    }

    /**
     * What each search marker of the file says: its description, or the text it marks.
     */
    private static List<String> searchMarkers(SourceFile sourceFile) {
        List<String> matches = new ArrayList<>();
        new TreeVisitor<Tree, List<String>>() {
            @Override
            public @Nullable Tree preVisit(Tree tree, List<String> found) {
                tree.getMarkers().findAll(SearchResult.class).forEach(marker -> {
                    // A marker without a description is reported by the file path when it sits on
                    // the whole file. Otherwise it is reported by the trimmed print of the marked
                    // tree, which needs the parent cursor for context.
                    String description = marker.getDescription();
                    found.add(description != null ? description :
                            tree == sourceFile ? path(sourceFile) : tree.printTrimmed(getCursor().getParentOrThrow()));
                });
                // The visitor returns each tree unchanged, so it only reads the file.
                return tree;
            }
        }.visit(sourceFile, matches);
        return matches;
    }
}
