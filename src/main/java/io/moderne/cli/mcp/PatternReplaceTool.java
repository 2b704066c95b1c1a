/*
 * Exposes an MCP tool that takes Kotlin recipe-DSL source from the caller, compiles it in-process
 * with the Kotlin K2 compiler plus the rewrite-kotlin plugin, loads the resulting recipe and hands
 * it to RecipeRunner to apply against the LST. The call handler drives the flow: validate the
 * arguments, compile via compileKotlinRecipes (which first assembles a compiler classpath with
 * resolveClasspath), run the first recipe found, then pass the runner's result through two text
 * enrichers. One enricher appends a diagnostic when nothing changed and the other a follow-up hint
 * when the count is positive. The shared McpToolContext supplies the LST manager and the
 * error-result builder used for every failure reply.
 */
package io.moderne.cli.mcp;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.kotlin.cli.common.ExitCode;
import org.jetbrains.kotlin.cli.common.arguments.K2JVMCompilerArguments;
import org.jetbrains.kotlin.cli.common.messages.MessageRenderer;
import org.jetbrains.kotlin.cli.common.messages.PrintingMessageCollector;
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler;
import org.jetbrains.kotlin.config.Services;
import org.jspecify.annotations.Nullable;
import org.openrewrite.Recipe;

public class PatternReplaceTool implements McpTool {

    /**
     * Context captured at construction; handle and enrichZeroChangeResult use it to build error
     * results and to read the LST source-file count.
     */
    private final McpToolContext ctx;

    public PatternReplaceTool(McpToolContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Availability depends only on the context passed in, whose LST manager must report an LST,
     * because compiled recipes only run against the LST.
     */
    @Override
    public boolean isAvailable(McpToolContext ctx) {
        return ctx.getLstManager().isLstAvailable();
    }

    /**
     * Builds the tool descriptor: the long description doubles as usage guidance for the calling
     * agent, and the input schema makes template a required string and files an optional array of
     * strings, with null passed for the remaining constructor arguments.
     */
    @Override
    public McpServerFeatures.SyncToolSpecification specification() {
        McpSchema.Tool tool = new McpSchema.Tool(
                "pattern_replace",
                null,
                """
                Compile and run a Kotlin recipe-DSL source at runtime to make a mechanical structural code change across the repository. You provide a Kotlin file declaring a recipe via the `rewrite { } to { }` DSL; this tool compiles it with kotlinc + the rewrite-kotlin K2 compiler plugin and executes the resulting recipe.

                When to use:
                - You are about to repeat the same structural Edit on more than ~3 sites — write one recipe instead of editing each site by hand. This is the "same change, many places" case (e.g. `Arrays.asList(...)` -> `List.of(...)`).
                - There is no canned recipe in the marketplace for the rewrite (`edit_code` returned no fit). Try `edit_code` first; only fall back here when nothing matches.
                - The change is too structural for plain `grep` + edit but doesn't justify hand-writing a full recipe class.

                DSL shape (canonical for v1):

                    import org.openrewrite.Recipe
                    import org.openrewrite.recipe

                    val ArraysAsListToListOf: Recipe = recipe(
                        displayName = "Use `List.of` instead of `Arrays.asList`",
                        description = "Replace immutable Arrays.asList with List.of.",
                    ) {
                        edit {
                            rewrite { a: Any, b: Any -> java.util.Arrays.asList(a, b) } to { a, b -> java.util.List.of(a, b) }
                        }
                    }

                Notes on the DSL:
                - The whole recipe is one top-level `val` of type `Recipe`. The two imports are required.
                - `edit { rewrite { before } to { after } }` is the canonical pattern shape. The before lambda's parameters bind the pattern's substitution sources; the after lambda receives the same parameters by name.
                - To match a method call, write the call in the before lambda receiver-first: `{ s: String -> s.length() }`, NOT `{ s: String -> java.lang.String.length(s) }`. The matcher reads the call shape, not the static-form rewrite.
                - For Java-targeted recipes (the bench's main case), use **fully-qualified Java types** (`java.util.Arrays`, `java.util.List`) so the K2 compiler resolves them as Java methods. The v2 dispatch then routes the recipe through `JavaTemplate` and matches Java sources.
                - Do NOT call Kotlin-stdlib extensions (`s.lowercase()`, `sb.appendLine()`, `enumValues<E>()`) unless you want the recipe to match Kotlin sources only — the dispatcher promotes any `kotlin.*` callee to the Kotlin helper.
                - You can omit `description` and `displayName` if you want, but supply at least the two-arg form: `recipe("name", "desc") { ... }`.

                You should:
                1. Pre-flight on a small `files` subset before running repo-wide; verify the diff matches intent.
                2. After the call, build and test the repository as you would with any change. Type-driven mismatches can produce surprising rewrites.

                Returns:
                - `filesChanged`: array of `{type: MODIFY|ADD|DELETE, file}` for each rewritten file (changes are already on disk).
                - `changeCount`: integer count of changed files.
                  - `changeCount: 0` triggers a diagnostic block explaining likely causes (no callsite of the matched method, type mismatch, Kotlin-stdlib callee in the lambda body promoting the recipe to Kotlin-only). Read the diagnostic before retrying.
                  - `changeCount > 0` triggers a partial-match follow-up note. A single `rewrite { } to { }` matches one call-site shape; polyshape transformations need additional recipes or a canonical recipe via `run_recipe`.
                - `runId`: pass to `query_datatable` for per-recipe attribution if multiple recipes ran.
                - On compile failure: error response with the kotlinc diagnostics inline; the recipe did not run.

                Limitations:
                - The before-lambda body must be a single method call or property access. Multi-statement before-lambdas are rejected.
                - The DSL's chain shape (`xs.filter(p).any()`) currently routes through the Kotlin helper only; for chain rewrites on Java sources, write two recipes or use `run_recipe`.
                - Templates run against the LST, so files outside the LST are never modified — confirm coverage with `lst_status` if results look incomplete.""",
                new McpSchema.JsonSchema(
                        "object",
                        Map.of(
                                "template", Map.of(
                                        "type", "string",
                                        "description", """
                                                Kotlin source declaring one or more top-level `val X: Recipe = recipe(...) { ... }` properties. \
                                                Must include `import org.openrewrite.Recipe` and `import org.openrewrite.recipe`.\s
                                                **Example:**
                                                ```kotlin
                                                import org.openrewrite.Recipe
                                                import org.openrewrite.recipe

                                                val UseListOf: Recipe = recipe("Use List.of", "Replace Arrays.asList with List.of") {
                                                    edit {
                                                        rewrite { a: Any, b: Any -> java.util.Arrays.asList(a, b) } to { a, b -> java.util.List.of(a, b) }
                                                    }
                                                }
                                                ```"""
                                ),
                                "files", Map.of(
                                        "type", "array",
                                        "items", Map.of("type", "string"),
                                        "description", "Optional list of file paths to limit the transformation scope"
                                )
                        ),
                        List.of("template"),
                        null, null, null
                ),
                null, null, null);
        // Wires handle as the synchronous call handler, so every invocation of pattern_replace
        // arrives there with the server exchange and the raw request.
        return McpServerFeatures.SyncToolSpecification.builder()
                .tool(tool)
                .callHandler(this::handle)
                .build();
    }

    /**
     * Arguments arrive as an untyped map, hence the unchecked cast of files; a missing files key
     * yields null, which is passed straight through to the runner and to the zero-change
     * diagnostic.
     */
    @SuppressWarnings("unchecked")
    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange, McpSchema.CallToolRequest request) {
        Map<String, Object> arguments = request.arguments();
        String template = (String) arguments.get("template");
        List<String> files = (List<String>) arguments.get("files");

        // Rejects null, empty or whitespace-only templates before any temp directory is created or
        // the compiler is started.
        if (template == null || template.isBlank()) {
            return ctx.error("The 'template' parameter is required and must contain Kotlin recipe-DSL source.");
        }

        try {
            List<Recipe> runnableRecipes = compileKotlinRecipes(template);
            // An empty list means compilation succeeded and RecipesKt loaded, but no zero-argument
            // getter returned a non-null Recipe, for example when the recipe is declared inside an
            // object.
            if (runnableRecipes.isEmpty()) {
                return ctx.error(
                        "Kotlin source compiled but no top-level `val X: Recipe = recipe(...) { ... }` property " +
                                "was found. Declare your recipe as a top-level `val`, not inside an `object` or " +
                                "function.");
            }
            // Only one recipe runs. Getters are sorted by name, so for vals UseListOf and
            // ArraysFix the getters getArraysFix and getUseListOf sort in that order and ArraysFix
            // is the one executed; any later vals are ignored.
            Recipe recipe = runnableRecipes.getFirst();
            // The runner receives the recipe, the optional file filter and the original request;
            // the text of its result is what both enrichers parse.
            McpSchema.CallToolResult result = new RecipeRunner(ctx, exchange).run(recipe, files, request);
            // Contextual diagnostic when the run completed but matched nothing.
            result = enrichZeroChangeResult(result, template, files);
            // On positive changeCount, nudge the agent toward canonical-recipe lookup so it
            // doesn't declare partial-match victory on polyshape transformations.
            return enrichPartialMatchHint(result);
        } catch (RuntimeException e) {
            // Every failure compileKotlinRecipes raises is a RuntimeException, including
            // UncheckedIOException for temp-file errors, so this branch labels them compile
            // failures and forwards the kotlinc diagnostics carried in the message.
            return ctx.error("Failed to compile Kotlin recipe: " + e.getMessage());
        } catch (Exception e) {
            // Any other exception is reported as a run failure, again using only the exception
            // message.
            return ctx.error("Failed to run Kotlin recipe: " + e.getMessage());
        }
    }

    // Captures a non-zero changeCount from the runner's JSON text.
    private static final Pattern POSITIVE_CHANGE_COUNT_PATTERN =
            Pattern.compile("\"changeCount\"\\s*:\\s*([1-9][0-9]*)");

    /**
     * When a {@code pattern_replace} execution returns {@code changeCount > 0}, append a diagnostic
     * hint so the agent doesn't declare partial-match victory on polyshape transformations. A single
     * {@code rewrite { } to { }} clause captures one AST shape; canonical recipes (via {@code run_recipe})
     * typically handle the overload + alternate-call-shape variants automatically.
     *
     * <p>Only runs on positive changeCount (the zero case is handled by {@link #enrichZeroChangeResult}).</p>
     */
    private static McpSchema.CallToolResult enrichPartialMatchHint(McpSchema.CallToolResult result) {
        // Results without content are returned unchanged, as are results whose first item is not
        // text, since there is no count to read from them.
        if (result.content() == null || result.content().isEmpty()) {
            return result;
        }
        McpSchema.Content first = result.content().getFirst();
        if (!(first instanceof McpSchema.TextContent tc)) {
            return result;
        }
        String text = tc.text();
        // find() scans anywhere in the JSON text. With "changeCount": 12 it captures 12; with
        // "changeCount": 0 the leading [1-9] fails, so zero-change results pass through this
        // method untouched.
        Matcher changeMatcher = POSITIVE_CHANGE_COUNT_PATTERN.matcher(text);
        if (!changeMatcher.find()) {
            return result;
        }
        // The captured digits go into the hint's Changed %s file(s) line as they appear, without
        // parsing them as a number.
        String count = changeMatcher.group(1);
        String hint = """


                --- Partial-match follow-up ---
                Changed %s file(s). A single `rewrite { } to { }` clause captures ONE AST shape; the same \
                logical pattern often appears in other shapes the matcher won't bind to:
                  - chained calls whose receiver type was inferred as `? extends T` rather than `T`
                  - static-imported helpers (`import static …Collectors.toList;` vs `Collectors.toList()`)
                  - raw types (`Stream` without a type parameter)
                  - alternative method names (`Collectors.toUnmodifiableList()` vs `toList()`)
                Before declaring the task done, RE-VERIFY: count remaining matches with `grep` or \
                `structural_search`, and if any remain, either write additional `pattern_replace` recipes \
                for the unmatched shapes, or check `edit_code` for a canonical OpenRewrite recipe (run via \
                `run_recipe`) that handles overloads + import cleanup in one pass.""".formatted(count);
        // The rebuilt result holds a single text item, the original text plus the hint, and keeps
        // the original isError flag; any further content items of the input are not carried over.
        return new McpSchema.CallToolResult(
                List.of(new McpSchema.TextContent(text + hint)),
                result.isError(), null, null);
    }

    /**
     * When a pattern_replace run completed but matched nothing, append a contextual diagnostic
     * block explaining the most common causes:
     * <ul>
     *   <li>type mismatch between the lambda params and the AST</li>
     *   <li>Kotlin-stdlib callee in the before-lambda body promoted dispatch to the Kotlin helper, which
     *       doesn't visit Java sources</li>
     *   <li>static import not matching the matcher's typed-FQN expectation</li>
     *   <li>pattern referenced an unqualified Java type instead of a fully-qualified one</li>
     * </ul>
     *
     * <p>Appends only when the runner's text content reports zero changes.</p>
     */
    private McpSchema.CallToolResult enrichZeroChangeResult(
            McpSchema.CallToolResult result,
            String source,
            @Nullable List<String> files) {
        // Same guard as the partial-match enricher: only a first item that is text content is
        // inspected.
        if (result.content() == null || result.content().isEmpty()) {
            return result;
        }
        McpSchema.Content first = result.content().getFirst();
        if (!(first instanceof McpSchema.TextContent tc)) {
            return result;
        }
        String text = tc.text();
        // Whether the text reports zero changes is decided by RecipeRunner, so this check follows
        // whatever result format the runner emits.
        if (!RecipeRunner.reportsZeroChanges(text)) {
            return result;
        }

        // Appends rather than replaces, so the runner's own output stays at the top of the reply
        // and the diagnostics follow it.
        StringBuilder enriched = new StringBuilder(text);
        enriched.append("\n\n--- Diagnostics (0 changes) ---\n");
        enriched.append("The Kotlin recipe compiled successfully but matched nothing.\n");
        enriched.append("\nCommon causes:\n");
        enriched.append("  - Type mismatch: the before-lambda parameter types must exactly match the code's AST types\n");
        enriched.append("  - Kotlin-stdlib callee in lambda body: any `kotlin.*` callee (`s.lowercase()`, `sb.appendLine()`, etc.) promotes the recipe to the Kotlin helper, which doesn't visit Java sources. Use Java equivalents (`s.toLowerCase()`, `sb.append(\"\\n\")`).\n");
        enriched.append("  - Fully-qualified Java types: write `java.util.Arrays.asList(...)` not `Arrays.asList(...)` — the K2 compiler needs the FQN to resolve as a Java method.\n");
        enriched.append("  - Static-imported helpers: if the code uses `Collectors.toList()` after `import static …Collectors.toList;`, the matcher still matches it, but only when the typed receiver matches the matcher's first segment.\n");
        // The scanned count comes from the LST manager, independent of the filter; with a
        // three-path filter the line reads, for example, Files scanned: 1200 (filtered to 3
        // paths).
        int sourceFileCount = ctx.getLstManager().getSourceFileCount();
        enriched.append("  - Files scanned: ").append(sourceFileCount);
        if (files != null && !files.isEmpty()) {
            enriched.append(" (filtered to ").append(files.size()).append(" paths)");
        }
        enriched.append("\n");
        enriched.append("Suggestion: use `search` to read the exact code, then match its types and structure precisely.\n");
        enriched.append("Suggestion: use `structural_search` to verify the pattern exists before writing a recipe.\n");

        // As in the partial-match case, the result is rebuilt with one text item and the original
        // isError flag.
        return new McpSchema.CallToolResult(
                List.of(new McpSchema.TextContent(enriched.toString())),
                result.isError(), null, null);
    }

    /**
     * Compiles {@code source} (a Kotlin file declaring one or more top-level
     * {@code val X: Recipe = recipe(...) { ... }} properties) with kotlinc + the rewrite-kotlin
     * plugin, then loads the compiled output and invokes each property getter to obtain the
     * {@link Recipe} objects.
     *
     * @return the list of compiled recipe values; may be empty.
     * @throws RuntimeException on kotlinc failure.
     */
    private List<Recipe> compileKotlinRecipes(String source) {
        // Classpath resolution runs on every call; without the rewrite-kotlin jar there is no
        // plugin to hand to kotlinc, so the call fails before anything is written to disk.
        ClasspathResolution cp = resolveClasspath();
        if (cp.rewriteKotlinJar == null) {
            throw new RuntimeException(
                    "Could not locate rewrite-kotlin jar on the runtime classpath. The K2 recipe-DSL plugin " +
                            "can only be loaded from a JAR on disk; this CLI's classloader didn't expose one. " +
                            "Re-extract the fat jar via ModerneLauncher and retry.");
        }

        Path tempDir;
        try {
            // Each call gets a fresh temp directory, so repeated or concurrent calls never share
            // source files or class output.
            tempDir = Files.createTempDirectory("pattern-replace-");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The file name matters: Kotlin compiles the top-level declarations of Recipes.kt into a
        // class named RecipesKt, which is the name loaded below.
        Path kotlinFile = tempDir.resolve("Recipes.kt");
        Path outputDir = tempDir.resolve("classes");
        try {
            Files.writeString(kotlinFile, source);
            Files.createDirectories(outputDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // Compiler messages go to an in-memory UTF-8 stream instead of the console, so they can be
        // returned inside the failure message.
        ByteArrayOutputStream capture = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(capture, true, StandardCharsets.UTF_8);
        PrintingMessageCollector collector = new PrintingMessageCollector(ps, MessageRenderer.PLAIN_RELATIVE_PATHS, false);

        K2JVMCompilerArguments args = new K2JVMCompilerArguments();
        // The only free argument is the written source file; compiled classes land in outputDir,
        // which the class loader below reads.
        args.setFreeArgs(List.of(kotlinFile.toAbsolutePath().toString()));
        args.setDestination(outputDir.toAbsolutePath().toString());
        // The compiler classpath is the host's own entries joined with the platform separator, so
        // the recipe source resolves Recipe, the DSL and Java types against the same jars the CLI
        // runs on.
        args.setClasspath(cp.classpathJars.stream()
                .map(File::getAbsolutePath)
                .collect(Collectors.joining(File.pathSeparator)));
        // The rewrite-kotlin jar is passed as the compiler plugin classpath, which is how the K2
        // plugin that processes the recipe DSL gets loaded.
        args.setPluginClasspaths(new String[]{cp.rewriteKotlinJar.getAbsolutePath()});
        // kotlinc is told not to add its own stdlib and reflect jars, so those classes must come
        // from the host classpath assembled above.
        args.setNoStdlib(true);
        args.setNoReflect(true);
        args.setSuppressWarnings(true);
        // Pin language and API version to 2.1 so both stay aligned.
        args.setLanguageVersion("2.1");
        args.setApiVersion("2.1");

        // Services.EMPTY supplies no extra compiler services; diagnostics are written to the
        // collector and success is judged by the exit code.
        ExitCode code = new K2JVMCompiler().exec(collector, Services.EMPTY, args);
        String out = capture.toString(StandardCharsets.UTF_8);
        // Any exit code other than OK aborts with the captured diagnostics, which handle then
        // returns to the caller as a compile failure.
        if (code != ExitCode.OK) {
            throw new RuntimeException("Kotlin compilation failed (" + code + "):\n" + out);
        }

        URLClassLoader loader;
        try {
            // The parent is the context class loader, so the Recipe class seen by compiled code is
            // the same one this class casts to; a separate copy would make isAssignableFrom and
            // the cast fail.
            loader = new URLClassLoader(
                    new URL[]{outputDir.toUri().toURL()},
                    Thread.currentThread().getContextClassLoader());
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        Class<?> fileClass;
        try {
            // A missing RecipesKt means the source produced no top-level declarations for the file
            // class.
            fileClass = loader.loadClass("RecipesKt");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(
                    "Compiled output did not contain RecipesKt. The source must declare its recipe as a " +
                            "top-level `val X: Recipe = recipe(...) { ... }` property, not inside an " +
                            "`object` / `class` / function block.");
        }
        // Kotlin top-level `val X: T = ...` compiles to a static getter named `getX()` on the
        // synthesized file class. Call each such getter whose return type is assignable to Recipe,
        // in name order, to obtain the instances.
        List<Recipe> recipes = new ArrayList<>();
        // Declared methods include non-public ones; sorting by name fixes the recipe order, and so
        // which recipe handle runs, because reflection returns methods in no guaranteed order.
        Method[] methods = fileClass.getDeclaredMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method m : methods) {
            // Filter by:
            //   1. name starts with "get"
            //   2. zero parameters
            //   3. return type is assignable to Recipe (covers `Recipe` and any concrete subclass)
            if (m.getName().startsWith("get")
                    && m.getParameterCount() == 0
                    && Recipe.class.isAssignableFrom(m.getReturnType())) {
                // Allows reflection to invoke the getter even when it is not public.
                m.setAccessible(true);
                try {
                    // Getters of top-level vals are static, so they are invoked with a null
                    // receiver; the first call also initializes the file class, which evaluates
                    // the recipe(...) builders.
                    Recipe r = (Recipe) m.invoke(null);
                    // Null values are dropped, so the caller only receives usable recipes.
                    if (r != null) {
                        recipes.add(r);
                    }
                } catch (ReflectiveOperationException ignored) {
                    // The getter could not be invoked or threw; skip.
                }
            }
        }
        // The returned list may be empty; handle turns that case into an error reply.
        return recipes;
    }

    /**
     * Pairs the deduplicated classpath entries with the rewrite-kotlin jar, which stays null when
     * no entry matched its name.
     */
    private static final class ClasspathResolution {
        final List<File> classpathJars;
        final @Nullable File rewriteKotlinJar;

        ClasspathResolution(List<File> classpathJars, @Nullable File rewriteKotlinJar) {
            this.classpathJars = classpathJars;
            this.rewriteKotlinJar = rewriteKotlinJar;
        }
    }

    /**
     * Walk the CLI's current classloader chain and the {@code java.class.path} entries to build a
     * list of jar/dir paths suitable to feed to kotlinc as a runtime classpath. Identifies the
     * rewrite-kotlin jar by filename prefix.
     */
    private static ClasspathResolution resolveClasspath() {
        // A LinkedHashSet drops entries seen through several loaders while keeping first-seen
        // order, so loader-chain entries precede java.class.path ones.
        Set<File> jars = new LinkedHashSet<>();
        @Nullable File rewriteKotlinJar = null;
        // Walks from the context loader up through each parent; loaders that are not
        // URLClassLoader contribute nothing, which is why java.class.path is read afterwards.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        while (cl != null) {
            if (cl instanceof URLClassLoader u) {
                for (URL url : u.getURLs()) {
                    File f = urlToFile(url);
                    // Entries that cannot be mapped to a file, or that do not exist on disk, are
                    // skipped.
                    if (f != null && f.exists()) {
                        jars.add(f);
                        // The first match wins: rewrite-kotlin-<version>.jar qualifies, while
                        // rewrite-kotlin.jar lacks the hyphen after the prefix and does not.
                        if (rewriteKotlinJar == null && f.getName().startsWith("rewrite-kotlin-") && f.getName().endsWith(".jar")) {
                            rewriteKotlinJar = f;
                        }
                    }
                }
            }
            cl = cl.getParent();
        }
        // A missing property yields an empty string, and splitting it gives a single empty entry,
        // which the next check skips, as it does for empty segments between doubled separators.
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) {
                continue;
            }
            File f = new File(entry);
            if (f.exists()) {
                jars.add(f);
                if (rewriteKotlinJar == null && f.getName().startsWith("rewrite-kotlin-") && f.getName().endsWith(".jar")) {
                    rewriteKotlinJar = f;
                }
            }
        }
        // Copied into a list so the compiler arguments see entries in resolution order.
        return new ClasspathResolution(new ArrayList<>(jars), rewriteKotlinJar);
    }

    /**
     * Converts only URLs that the File(URI) constructor accepts, meaning absolute, hierarchical
     * file URIs; a jar: or http: URL, or text URI.create rejects, throws IllegalArgumentException
     * and yields null.
     */
    private static @Nullable File urlToFile(URL url) {
        try {
            return new File(URI.create(url.toString()));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
