/*
 * Runs the per-repo technician loop over the repos in order. Each repo with source files gets
 * checked out onto a "factory/<commandId>" branch, and its LST and trigram index are built, with
 * agent-driven repair if the LST build fails. A coding-agent session then runs with the goal, the
 * current seed prompt and cross-repo hints. That session is followed by a reflection pass that may
 * rewrite the shared seed prompt and, when a foreman is present and fixes were made, a foreman
 * review. Recipes applied on each repo accumulate in recipeSuccessMap and shape the hints given to
 * later repos, so processing order affects prompts. The volatile active-session fields let another
 * thread see which bridge and repo are running.
 */
package io.moderne.cli.factory.phase;

import io.moderne.cli.factory.FactoryOutput;
import io.moderne.cli.factory.FactoryRepoResult;
import io.moderne.cli.factory.FactoryRunState;
import io.moderne.cli.factory.ForemanBridge;
import io.moderne.cli.factory.GitHelper;
import io.moderne.cli.factory.LstBootstrap;
import io.moderne.cli.factory.PiAgentBridge;
import io.moderne.cli.factory.comms.FactoryComms;
import io.moderne.cli.factory.comms.FactoryEvent;
import io.moderne.cli.mcp.BuildInfoTool;
import io.moderne.cli.mcp.LstManager;
import io.moderne.cli.mcp.McpTool;
import io.moderne.cli.mcp.McpToolContext;
import io.moderne.cli.mcp.McpTools;
import io.moderne.cli.mcp.TrigramIndexer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/**
 * Phase 3: Per-repo technician loop.
 * <p>
 * For each repo: start branch → seed LST → read seed prompt →
 * single will-do prompt → pi-coding-agent processes all gaps → self-reflect.
 */
public class Phase3RepoProcessor {

    /**
     * Number of repair agent sessions, each followed by a forced LST rebuild, before
     * attemptLstRepair gives up.
     */
    private static final int MAX_REPAIR_ATTEMPTS = 3;

    private final FactoryOutput ui;
    private final Path npxPath;
    private final SelfReflection reflection;
    private final int maxIterations;
    private final FactoryComms comms;
    private final String runId;
    private final @Nullable ForemanBridge foreman;

    /** Tracks which recipes had successful changes across processed repos. */
    private final Map<String, int[]> recipeSuccessMap = new LinkedHashMap<>(); // recipe → [reposWhereApplied, totalChanges]

    /**
     * maxIterations only caps the main technician run; the repair, reflection and foreman
     * follow-up sessions use fixed caps of 3, 2 and 3.
     */
    public Phase3RepoProcessor(FactoryOutput ui,
                                Path npxPath,
                                SelfReflection reflection,
                                int maxIterations,
                                FactoryComms comms,
                                String runId,
                                @Nullable ForemanBridge foreman) {
        this.ui = ui;
        this.npxPath = npxPath;
        this.reflection = reflection;
        this.maxIterations = maxIterations;
        this.comms = comms;
        this.runId = runId;
        this.foreman = foreman;
    }

    /**
     * Process all repos sequentially.
     *
     * @param repos            repos from Phase 1
     * @param commandId        unique command ID for branch naming
     * @param goal             the transformation goal
     * @param alreadyCompleted repo IDs already done (for resume)
     * @return results for all repos
     */
    public List<FactoryRepoResult> processAll(List<Phase1LstSeeder.RepoInfo> repos,
                                               String commandId,
                                               String goal,
                                               Set<String> alreadyCompleted) {
        // Every loop pass adds exactly one entry, whether skipped, failed or processed, so results
        // line up with repos by index.
        List<FactoryRepoResult> results = new ArrayList<>();

        ui.action("Processing " + repos.size() + " repositories");

        // Baseline seed prompt, read once here and compared after each repo to detect edits made
        // by reflection; null when the file is missing or unreadable, in which case no event is
        // emitted.
        String seedPrompt = reflection.read();
        if (seedPrompt != null) {
            comms.emit(new FactoryEvent(FactoryEvent.Type.PHASE_END, Instant.now(),
                    runId, null, FactoryRunState.Phase.PHASE_3_REPOS, null,
                    "*Seed prompt*\n```\n" + seedPrompt + "\n```", null));
        }

        for (int i = 0; i < repos.size(); i++) {
            Phase1LstSeeder.RepoInfo repo = repos.get(i);
            ui.repo(repo.id(), i + 1, repos.size());

            // Skip already completed (resume support)
            if (alreadyCompleted.contains(repo.id())) {
                ui.detail("Skipped (already completed)");
                results.add(FactoryRepoResult.skipped(repo.id(), "Already completed"));
                continue;
            }

            // Skip repos without source checkout (only .moderne / .git present)
            if (!hasSourceFiles(repo.repoRoot())) {
                // hasSourceFiles also returns false when the directory cannot be listed, so an
                // unreadable root is reported here as having no source checkout.
                ui.detail("Skipped (no source checkout)");
                results.add(FactoryRepoResult.skipped(repo.id(),
                        "No source checkout — only .moderne metadata present"));
                continue;
            }

            // Foreman context updates bracket only repos that are actually processed; skipped
            // repos send none.
            if (foreman != null) {
                foreman.sendContextUpdate("PHASE_3_REPOS", repo.id(), repo.repoRoot(),
                        List.of("Starting repo " + (i + 1) + "/" + repos.size()), List.of());
            }

            // Exceptions raised inside processRepo's try blocks come back as FAILED-style error
            // results rather than propagating, so one bad repo does not stop the loop.
            FactoryRepoResult result = processRepo(repo, commandId, goal);
            results.add(result);

            if (foreman != null) {
                foreman.sendContextUpdate("PHASE_3_REPOS", repo.id(), repo.repoRoot(),
                        List.of(result.fixCount() + " fixes, " + result.toolCallCount() + " tool calls, "
                                + result.status().name()), List.of());
            }

            // SUCCESS and PARTIAL are reported identically; for FAILED a null errorMessage falls
            // back to "Failed" in both the UI and the event.
            switch (result.status()) {
                case SUCCESS -> {
                    ui.success(result.fixCount() + " fixes, " + result.toolCallCount() + " tool calls");
                    comms.emit(FactoryEvent.repoComplete(runId, repo.id(), result));
                }
                case PARTIAL -> {
                    ui.success(result.fixCount() + " fixes, " + result.toolCallCount() + " tool calls");
                    comms.emit(FactoryEvent.repoComplete(runId, repo.id(), result));
                }
                case FAILED -> {
                    ui.failure(result.errorMessage() != null ? result.errorMessage() : "Failed");
                    comms.emit(FactoryEvent.repoFailed(runId, repo.id(),
                            result.errorMessage() != null ? result.errorMessage() : "Failed"));
                }
                case SKIPPED -> ui.detail("Skipped");
            }

            // Emit seed prompt update if reflection changed it
            if (result.status() != FactoryRepoResult.Status.FAILED) {
                // Re-read after every non-failed repo, including skipped ones; the baseline is
                // advanced on change so each distinct edit is emitted once, and an unchanged or
                // unreadable file emits nothing.
                String updatedPrompt = reflection.read();
                if (updatedPrompt != null && !updatedPrompt.equals(seedPrompt)) {
                    comms.emit(new FactoryEvent(FactoryEvent.Type.REFLECTION_COMPLETE, Instant.now(),
                            runId, null, FactoryRunState.Phase.PHASE_3_REPOS, repo.id(),
                            "Seed prompt updated after `" + repo.id() + "`\n```\n" + updatedPrompt + "\n```",
                            null));
                    seedPrompt = updatedPrompt;
                }
            }

            // Track successful recipes — this is what the technician can actually use
            for (String recipe : result.recipesApplied()) {
                // The repo's whole fixCount is added to every recipe it applied, and results of
                // any status count; e.g. R applied on repo A with 5 fixes, then on B with 2,
                // leaves R at [2, 7].
                recipeSuccessMap.computeIfAbsent(recipe, k -> new int[]{0, 0});
                recipeSuccessMap.get(recipe)[0]++; // repos where applied
                recipeSuccessMap.get(recipe)[1] += result.fixCount();
            }
        }

        return results;
    }

    // Tracks the active PA bridge and repo so they can be queried externally
    private volatile @Nullable PiAgentBridge activeBridge;
    /**
     * Set only while a bridge session is open in processRepo and cleared afterwards; volatile so
     * the public getters, possibly called from another thread, see current values.
     */
    private volatile @Nullable String activeRepoId;
    private volatile @Nullable Path activeRepoRoot;

    /**
     * Returns a result instead of throwing for exceptions caught in its try blocks. The inner
     * finally always closes the LST manager and indexer and clears the active fields. The outer
     * finally switches back to the original ref only when this method created the branch.
     */
    private FactoryRepoResult processRepo(Phase1LstSeeder.RepoInfo repo, String commandId, String goal) {
        long repoStart = System.nanoTime();
        Path repoRoot = repo.repoRoot();
        String originalRef = GitHelper.currentRef(repoRoot);
        // If branch creation fails, work continues on the current ref and no checkout back happens
        // at the end.
        boolean branched = GitHelper.createBranch(repoRoot, "factory/" + commandId, ui.writer());

        try {
            // Seed LST if available
            LstBootstrap.seedIfAvailable(repo.repoSpec(), repoRoot, repo.repoDir(), ui.writer());

            // Start MCP infrastructure
            LstManager lstManager = new LstManager(repoRoot, repo.repoDir());
            // These constructors and the LST seeding sit outside the inner try, so an exception
            // here goes to the outer catch and the inner finally does not run.
            TrigramIndexer indexer = new TrigramIndexer(repoRoot, repo.repoDir());
            McpToolContext mcpContext = new McpToolContext(repoRoot, repo.repoDir(), lstManager);

            try {
                // The indexer is started and attached to the LST manager before the manager itself
                // starts.
                indexer.start();
                lstManager.setTrigramIndexer(indexer);
                lstManager.start();

                // Wait for LST build (with progress)
                waitForLst(lstManager);

                // If LST failed, attempt autonomous repair
                if (lstManager.getState() == LstManager.State.FAILED) {
                    // A failed repair still lets the repo proceed; repoContext and the tools then
                    // see the LST as unavailable.
                    boolean fixed = attemptLstRepair(repoRoot, lstManager, repo.id());
                    if (!fixed) {
                        ui.warning("Continuing without LST");
                    }
                }

                // Read current seed prompt (may have been updated by prior repo's reflection)
                String repoSeedPrompt = reflection.read();

                // Cross-repo context from prior repos (model knows what worked before)
                String crossRepoContext = buildCrossRepoContext();

                // Detect build system for context
                PiAgentBridge.RepoContext repoContext = new PiAgentBridge.RepoContext(
                        BuildInfoTool.detectBuildSystem(repoRoot),
                        "java",
                        1,
                        BuildInfoTool.hasWrapper(repoRoot),
                        lstManager.isLstAvailable(),
                        true,
                        lstManager.getSourceFileCount()
                );

                // Create MCP tools
                List<McpTool> tools = McpTools.all(mcpContext);

                // Run pi-coding-agent with full goal as one prompt
                FactoryRepoResult result;
                // The main bridge stays open while reflection and the foreman follow-up open their
                // own separate bridges; all are closed by their own try-with-resources.
                try (PiAgentBridge bridge = new PiAgentBridge(npxPath, ui.writer())) {
                    activeBridge = bridge;
                    activeRepoId = repo.id();
                    activeRepoRoot = repoRoot;

                    result = bridge.run(goal, repoRoot, mcpContext, tools, maxIterations,
                            crossRepoContext, repoContext, null, repoSeedPrompt);

                    // Self-reflection — separate writing-only pass
                    // Skip if technician failed/errored (nothing to reflect on)
                    if (result.status() != FactoryRepoResult.Status.FAILED) {
                        // Reflection runs for SUCCESS, PARTIAL and SKIPPED results; its failures
                        // are caught inside and only logged, so they never change the result.
                        runSelfReflection(repoRoot, repo.id(), goal);
                    }

                    // Foreman review loop — if technician made changes
                    if (foreman != null && result.fixCount() > 0) {
                        // Review happens only when a foreman is configured and fixCount is above
                        // zero; the returned result may carry summed counts from a follow-up
                        // session.
                        result = foremanReviewLoop(repo, repoRoot, mcpContext, tools, result);
                    }

                    activeBridge = null;
                    activeRepoId = null;
                    activeRepoRoot = null;
                }

                // Elapsed time is measured from repoStart, so it covers LST build, any repair, the
                // agent run, reflection and foreman review.
                return result.withElapsedMs(elapsedMs(repoStart));

            } catch (Exception e) {
                // Covers failures after the MCP infrastructure exists; the finally below still
                // closes it.
                return FactoryRepoResult.error(repo.id(), e.getMessage()).withElapsedMs(elapsedMs(repoStart));
            } finally {
                activeBridge = null;
                activeRepoId = null;
                activeRepoRoot = null;
                lstManager.close();
                indexer.close();
            }

        } catch (Exception e) {
            // Reached for failures in LST seeding or in constructing the LST manager, indexer or
            // tool context, where nothing started needs closing.
            return FactoryRepoResult.error(repo.id(), e.getMessage()).withElapsedMs(elapsedMs(repoStart));
        } finally {
            if (branched) {
                // Runs on success and on error, so the repo always ends on the ref it started on
                // whenever a branch was created.
                GitHelper.checkout(repoRoot, originalRef);
            }
        }
    }

    /**
     * Converts a nanoTime difference to whole milliseconds by truncating division, e.g.
     * 2_500_000_000 ns gives 2500.
     */
    private static long elapsedMs(long startNanos) {
        return (System.nanoTime() - startNanos) / 1_000_000;
    }

    /**
     * When LST build fails, send pi-coding-agent in to fix it (up to MAX_REPAIR_ATTEMPTS).
     * Returns true if LST was rebuilt successfully.
     */
    private boolean attemptLstRepair(Path repoRoot, LstManager lstManager, String repoId) {
        // Each attempt opens a fresh bridge with an empty tool list and a cap of 3 iterations,
        // then forces a rebuild and waits. The log is re-read only when a rebuild completes
        // without an LST. An exception in an attempt still uses up that attempt and leaves the
        // previous log text in place.
        ui.warning("LST build failed — attempting repair...");

        // Read build log
        Path buildLogPath = repoRoot.resolve(".moderne")
                .resolve("mcp")
                .resolve("lst")
                .resolve("build.log");
        String buildLogContent = readBuildLog(buildLogPath);

        for (int attempt = 1; attempt <= MAX_REPAIR_ATTEMPTS; attempt++) {
            ui.detail("Repair attempt " + attempt + "/" + MAX_REPAIR_ATTEMPTS);

            try {
                // Send pi-coding-agent in to fix the build
                try (PiAgentBridge repairBridge = new PiAgentBridge(npxPath, ui.writer())) {
                    String repairGoal = buildRepairGoal(buildLogContent, attempt);
                    // Passes a null repo directory; the context only serves the repair run, which
                    // gets no MCP tools.
                    McpToolContext mcpContext = new McpToolContext(repoRoot, null, lstManager);

                    repairBridge.run(repairGoal, repoRoot, mcpContext,
                            List.of(), 3); // No MCP tools for repair — just read build log and fix

                    // Try rebuilding LST
                    lstManager.forceRebuild();
                    waitForLst(lstManager);

                    // Checks availability rather than state, so a wait that ended on a stall or
                    // interruption counts as a failed attempt.
                    if (lstManager.isLstAvailable()) {
                        ui.success("LST repair succeeded on attempt " + attempt);
                        return true;
                    }

                    // Update log for next attempt
                    buildLogContent = readBuildLog(buildLogPath);
                }
            } catch (Exception e) {
                ui.detail("Repair attempt " + attempt + " failed: " + e.getMessage());
            }
        }

        ui.failure("LST repair failed after " + MAX_REPAIR_ATTEMPTS + " attempts");
        return false;
    }

    /**
     * Keeps only the last 10,000 characters, e.g. a 25,000-character log becomes the truncation
     * marker plus characters 15,000 to 24,999. A missing file or read error yields the placeholder
     * text.
     */
    private String readBuildLog(Path buildLogPath) {
        try {
            if (Files.exists(buildLogPath)) {
                String content = Files.readString(buildLogPath);
                if (content.length() > 10000) {
                    return "...(truncated)...\n" + content.substring(content.length() - 10000);
                }
                return content;
            }
        } catch (IOException ignored) {}
        return "(no build log available)";
    }

    /**
     * On attempt 1 the final line is empty; from attempt 2 it asks for a different approach,
     * alongside e.g. "This is attempt 2 of 3."
     */
    private String buildRepairGoal(String buildLogContent, int attempt) {
        return String.join("\n",
                "The LST build for this repository failed. Your job is to fix the build.",
                "",
                "## Build Log",
                "```",
                buildLogContent,
                "```",
                "",
                "## Instructions",
                "1. Read the build log above to understand what went wrong",
                "2. Use bash to investigate the project structure (build.gradle, pom.xml, etc.)",
                "3. Make minimal changes to fix the build issues",
                "4. Common fixes: missing dependencies, Java version mismatches, broken configs",
                "5. Do NOT change application code — only fix build configuration",
                "",
                "This is attempt " + attempt + " of " + MAX_REPAIR_ATTEMPTS + ".",
                attempt > 1 ? "Previous repair attempts did not fix the issue. Try a different approach." : ""
        );
    }

    /**
     * Uses a dedicated bridge with no tools and a cap of 2 iterations. The LstManager is
     * constructed but never started. The seed prompt commit runs only if the agent run returns
     * normally, and every exception is reduced to a warning.
     */
    private void runSelfReflection(Path repoRoot, String repoId, String goal) {
        try (PiAgentBridge reflectionBridge = new PiAgentBridge(npxPath, ui.writer())) {
            String reflectionPrompt = reflection.buildReflectionPrompt(repoId);
            McpToolContext mcpContext = new McpToolContext(repoRoot, null, new LstManager(repoRoot, null));

            // Run without MCP tools
            reflectionBridge.run(reflectionPrompt, repoRoot, mcpContext, List.of(), 2);

            // Commit seed prompt edits
            reflection.commitAfterEdit(repoRoot, repoId);
        } catch (Exception e) {
            ui.warning("Self-reflection failed: " + e.getMessage());
        }
    }

    // ---- Foreman review loop ----

    /**
     * After a technician session with changes, ask the foreman to review.
     * If concerns are raised, re-enter the technician with targeted fix prompts.
     * Max 1 follow-up cycle (keep it bounded).
     */
    private FactoryRepoResult foremanReviewLoop(Phase1LstSeeder.RepoInfo repo, Path repoRoot,
            McpToolContext mcpContext, List<McpTool> tools, FactoryRepoResult result) {
        // Flow: one review, a keyword check, at most one follow-up session, then one more review.
        // Concerns from the second review only produce an event, with no further cycle. join()
        // blocks until the foreman answers. Any exception returns result as it stands, including
        // merged follow-up counts if the merge already happened.
        try {
            ui.detail("Foreman reviewing changes...");

            String reviewPrompt = buildReviewPrompt(repo.id(), repoRoot, result);
            ForemanBridge.ForemanResponse review = foreman.askForeman(reviewPrompt).join();
            String reviewText = review.text();

            ui.detail("Foreman: " + reviewText);

            // Check if foreman has concerns worth addressing
            boolean hasConcerns = hasConcerns(reviewText);
            if (!hasConcerns) {
                return result; // Foreman approves — ship it
            }

            ui.detail("Foreman flagged concerns — technician addressing...");

            // Re-enter the technician with targeted feedback
            try (PiAgentBridge followUpBridge = new PiAgentBridge(npxPath, ui.writer())) {
                // Only the bridge reference changes during the follow-up; the active repo ID and
                // root keep their values from processRepo.
                activeBridge = followUpBridge;

                String followUpGoal = String.join("\n",
                        "The foreman reviewed your changes and has concerns:",
                        "",
                        reviewText,
                        "",
                        "Address these concerns. Run `git diff --stat` to see what was changed,",
                        "then fix the issues. If a concern is not actionable (e.g., an intentional",
                        "change that the foreman misunderstood), explain why."
                );

                // The follow-up reuses the same tool context and tools with a cap of 3. In the
                // merge, fixes, tool calls and tokens are summed, e.g. 4 + 2 fixes gives 6.
                // Status, gaps, recipes, error text, elapsed time and review text are kept from
                // the first run.
                FactoryRepoResult followUp = followUpBridge.run(followUpGoal, repoRoot,
                        mcpContext, tools, 3);

                // Merge follow-up results
                result = new FactoryRepoResult(
                        result.repositoryPath(),
                        result.status(),
                        result.fixCount() + followUp.fixCount(),
                        result.gaps(),
                        result.errorMessage(),
                        result.toolCallCount() + followUp.toolCallCount(),
                        result.totalTokens() + followUp.totalTokens(),
                        result.recipesApplied(),
                        result.elapsedMs(),
                        result.retryable(),
                        result.foremanReviewText()
                );

                activeBridge = null;
            }

            // Foreman reviews again after follow-up
            String followUpReviewPrompt = buildReviewPrompt(repo.id(), repoRoot, result);
            ForemanBridge.ForemanResponse followUpReview = foreman.askForeman(followUpReviewPrompt).join();
            ui.detail("Foreman (follow-up): " + followUpReview.text());

            // A second round of concerns is only reported as a foreman-review event; the result is
            // returned unchanged.
            if (hasConcerns(followUpReview.text())) {
                comms.emit(FactoryEvent.foremanReview(runId, repo.id(), followUpReview.text()));
            }

        } catch (Exception e) {
            ui.detail("Foreman review skipped: " + e.getMessage());
            // Non-fatal — continue without foreman review
        }

        return result;
    }

    /**
     * Case-insensitive substring match on six words; any occurrence counts, so a reply such as "no
     * issues found" also matches via "issue".
     */
    private static boolean hasConcerns(String reviewText) {
        String lower = reviewText.toLowerCase();
        return lower.contains("concern") || lower.contains("issue") ||
               lower.contains("problem") || lower.contains("wrong") ||
               lower.contains("suspicious") || lower.contains("shouldn't");
    }

    /**
     * With fixCount 3 and recipes [A, B] the summary line reads "The technician made 3 changes
     * using: A, B."; with no recipes it ends right after "changes".
     */
    private String buildReviewPrompt(String repoId, Path repoRoot, FactoryRepoResult result) {
        return String.join("\n",
                "Review the changes the technician just made to " + repoId + ".",
                "",
                "The technician made " + result.fixCount() + " changes" +
                        (result.recipesApplied().isEmpty() ? "." :
                                " using: " + String.join(", ", result.recipesApplied()) + "."),
                "Repo directory: " + repoRoot,
                "",
                "Run `git diff --stat` and `git diff` to inspect the actual changes.",
                "Respond briefly (2-3 sentences): what looks good, any concerns."
        );
    }

    /**
     * Build cross-repo context: aggregated recipe successes from prior repos.
     * Returns null if no recipes have been recorded yet.
     */
    private @Nullable String buildCrossRepoContext() {
        // The first processed repo always gets null here, because the map only fills after a repo
        // finishes.
        if (recipeSuccessMap.isEmpty()) return null;

        StringBuilder sb = new StringBuilder();
        sb.append("## What worked on prior repositories\n\n");
        sb.append("The following recipes produced changes on earlier repos in this run. ");
        sb.append("Try these first — they are likely relevant to this repo too.\n\n");

        for (var entry : recipeSuccessMap.entrySet()) {
            String recipe = entry.getKey();
            // Each value array is [reposWhereApplied, totalChanges]; e.g. [1, 0] renders "applied
            // on 1 repo" with no total-changes suffix.
            int reposApplied = entry.getValue()[0];
            int totalChanges = entry.getValue()[1];
            sb.append("- **").append(recipe).append("**: applied on ")
                    .append(reposApplied).append(reposApplied == 1 ? " repo" : " repos");
            if (totalChanges > 0) {
                sb.append(", ").append(totalChanges).append(" total changes");
            }
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Returns null only when both are null, whichever one is non-null when only one is, and
     * otherwise both joined by a blank line.
     */
    private static @Nullable String joinContext(@Nullable String systemContext, @Nullable String crossRepoContext) {
        if (systemContext == null && crossRepoContext == null) return null;
        if (systemContext == null) return crossRepoContext;
        if (crossRepoContext == null) return systemContext;
        return systemContext + "\n\n" + crossRepoContext;
    }

    /**
     * True when any top-level entry besides .moderne and .git exists; an empty directory or a
     * listing error gives false.
     */
    private static boolean hasSourceFiles(Path repoRoot) {
        try (Stream<Path> entries = Files.list(repoRoot)) {
            return entries
                    .anyMatch(p -> !p.getFileName().toString().equals(".moderne")
                            && !p.getFileName().toString().equals(".git"));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Polls every 500 ms. lastGrowth stays 0 until the source file count first rises, so the
     * 60-second stall cutoff applies only after some growth. Before that, only availability,
     * FAILED or interruption end the loop. For example, a count stuck at 120 ends the wait about
     * 60 s later even while still building.
     */
    private void waitForLst(LstManager lstManager) {
        // Poll until the LST is available, the build failed, or progress stalls
        int lastCount = 0;
        long lastGrowth = 0;
        while (!lstManager.isLstAvailable() && lstManager.getState() != LstManager.State.FAILED) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            int count = lstManager.getSourceFileCount();
            if (count > lastCount) {
                lastCount = count;
                lastGrowth = System.currentTimeMillis();
            } else if (lastGrowth > 0 && System.currentTimeMillis() - lastGrowth > 60_000) {
                // No growth for 60s — give up even if state is still BUILDING
                break;
            }
        }
    }

    /**
     * Returns the live map itself, so changes made through it affect the cross-repo context built
     * for later repos.
     */
    public Map<String, int[]> getRecipeSuccessMap() {
        return recipeSuccessMap;
    }

    /** Returns the currently active PA bridge, if any. */
    public @Nullable PiAgentBridge getActiveBridge() {
        return activeBridge;
    }

    /**
     * Null whenever no technician session is running.
     */
    public @Nullable String getActiveRepoId() {
        return activeRepoId;
    }

    public @Nullable Path getActiveRepoRoot() {
        return activeRepoRoot;
    }
}
