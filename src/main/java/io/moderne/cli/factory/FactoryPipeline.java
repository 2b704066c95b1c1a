/*
 * Runs one goal over every repository in a working set, in passes that each seed LSTs, analyze the
 * goal into a config, process each eligible repo through Phase 3, then produce output and a
 * SUMMARY.md. A FactoryRunState is written to .moderne/factory/<commandId> at each phase change
 * and is reloaded on resume, so repos recorded as completed are handed to Phase 3 as already done.
 * A Foreman bridge started before the loop sends control actions back through a handler that
 * changes flags on the shared state or reaches the current Phase 3 processor through an
 * AtomicReference. Continuous mode repeats passes, sleeping between them, until stopped or until a
 * pass makes no fixes. Comms and the bridge are closed in a finally block.
 */
package io.moderne.cli.factory;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.RepositoryDirectory;
import io.moderne.cli.OrganizationLoader;
import io.moderne.cli.factory.comms.FactoryComms;
import io.moderne.cli.factory.comms.FactoryEvent;
import io.moderne.cli.factory.phase.FactoryGoalConfig;
import io.moderne.cli.factory.phase.Phase1LstSeeder;
import io.moderne.cli.factory.phase.Phase2Analyzer;
import io.moderne.cli.factory.phase.Phase3RepoProcessor;
import io.moderne.cli.factory.phase.Phase4OutputProducer;
import io.moderne.cli.factory.phase.SelfReflection;
import io.moderne.cli.ui.ModerneColors;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.polyglot.NoopProgressBar;

/**
 * Orchestrates the Factory pipeline: seed → analyze → process → output.
 * <p>
 * The pipeline is designed to be re-entrant: if interrupted, it can resume
 * from the last completed repository via state.json.
 */
public class FactoryPipeline {

    /**
     * Repos are enumerated from this root, and each run keeps its files under
     * .moderne/factory/<commandId> inside it.
     */
    private final Path workingSetPath;
    private final String goal;
    /**
     * Handed to each pass's Phase3RepoProcessor; it is separate from the continuous-mode pass
     * counter kept in run().
     */
    private final int maxIterations;
    /**
     * The same npx path is given to the Foreman bridge and to the Phase 2 and Phase 3 workers.
     */
    private final Path npxPath;
    private final PrintWriter out;
    /**
     * Only its nullness matters: when set, loadOrCreateState tries to reload state.json from the
     * directory built from the commandId passed to run().
     */
    private final @Nullable String resumeRunId;
    /**
     * The Foreman bridge is registered here once started, and it is closed at the end of run().
     */
    private final FactoryComms comms;

    public FactoryPipeline(Path workingSetPath, String goal, int maxIterations,
                           Path npxPath, PrintWriter out, @Nullable String resumeRunId,
                           FactoryComms comms) {
        this.workingSetPath = workingSetPath;
        this.goal = goal;
        this.maxIterations = maxIterations;
        this.npxPath = npxPath;
        this.out = out;
        this.resumeRunId = resumeRunId;
        this.comms = comms;
    }

    /**
     * Run the full Factory pipeline.
     *
     * @param commandId the id of this factory run
     */
    public void run(String commandId) {
        // State, the self-reflection buffer, the goal config and SUMMARY.md all live here;
        // waitWhilePaused rebuilds the same path on its own.
        Path factoryDir = workingSetPath.resolve(".moderne").resolve("factory").resolve(commandId);

        // Load or create state and snapshot the repos completed before this run.
        FactoryRunState state = loadOrCreateState(factoryDir, commandId);
        // Immutable copy, so results added to the state's collection during this pass do not
        // change what Phase 3 treats as done; later passes replace it with an empty set.
        Set<String> completedRepos = Set.copyOf(state.getCompletedRepos());

        // Self-reflection buffer kept in the factory directory.
        SelfReflection reflection = new SelfReflection(factoryDir, out);

        // Enumerate repos up front — needed both for Foreman and the pipeline loop.
        List<Phase1LstSeeder.RepoInfo> repos = enumerateRepos();
        // Thrown before the bridge is created, so there is nothing to close yet.
        if (repos.isEmpty()) {
            throw new CommandException("No repositories found in " + workingSetPath,
                    new String[]{"Run @|bold " + CommandName.get() + " git clone|@ first to populate the working set."});
        }

        // Holds the active processor so the action handler below can reach it.
        final AtomicReference<Phase3RepoProcessor> processorRef = new AtomicReference<>();

        // Start Foreman sidecar with the full repo list.
        List<String> repoIds = repos.stream()
                .map(Phase1LstSeeder.RepoInfo::id)
                .toList();
        // The bridge gets the ids of all enumerated repos, not just the ones that later prove
        // eligible, and keeps this list for every pass.
        ForemanBridge bridge = new ForemanBridge(npxPath, out, goal, repoIds, workingSetPath);
        try {
            // A start failure only prints a warning; the same bridge is still registered, sent
            // updates and closed later.
            bridge.start();
        } catch (IOException e) {
            out.println("  [warn] Foreman failed to start: " + e.getMessage());
        }
        comms.setForeman(bridge);

        // Actions only change flags on the shared state or reach into the current processor; the
        // main loop sees pause and stop at its own checkpoints rather than being interrupted
        // mid-phase.
        bridge.setActionHandler((action, target, value) -> {
            switch (action) {
                case "pause" -> state.setPaused(true);
                case "resume" -> state.setPaused(false);
                // Nothing in this class clears the stop flag, so once set every later check ends
                // the run.
                case "stop" -> state.setStopped(true);
                // Overwrites the self-reflection buffer with the given prompt.
                case "update_seed_prompt" -> {
                    if (value != null) {
                        // A null value leaves the buffer untouched.
                        reflection.write(value);
                    }
                }
                // Cancels only the repo whose agent is running now; with no processor yet or no
                // active bridge the action is dropped, and a null value becomes the reason
                // "skipped by user".
                case "skip_repo" -> {
                    Phase3RepoProcessor p = processorRef.get();
                    if (p != null && p.getActiveBridge() != null) {
                        p.getActiveBridge().cancel(value != null ? value : "skipped by user");
                    }
                }
                // Forwards text into the running agent; dropped when there is no active bridge or
                // the value is null.
                case "inject_technician" -> {
                    Phase3RepoProcessor p = processorRef.get();
                    if (p != null && p.getActiveBridge() != null && value != null) {
                        p.getActiveBridge().injectMessage(value);
                    }
                }
                default -> {} // unknown action, ignore
            }
        });

        // ChoiceFormat picks the singular form only for exactly one: a size of 1 prints "1
        // repository", a size of 3 prints "3 repositories".
        out.println(MessageFormat.format(
                "Processing {0,choice,1#1 repository|1<{0} repositories} for goal: {1}",
                repos.size(), goal));
        comms.notifyStart(commandId, goal);
        // Carries the total enumerated count, before Phase 1 decides eligibility.
        comms.emit(FactoryEvent.factoryStart(commandId, goal, repos.size()));

        // Create the unified output stream for all phases
        FactoryOutput output = new FactoryOutput(out);

        // Main loop (continuous mode may iterate)
        FactoryGoalConfig config = FactoryGoalConfig.builder().build();
        // One-based after the increment at the top of the loop, so a value of 1 marks the first
        // pass; its final value is saved as iterations completed.
        int iteration = 0;

        // Whether a pass breaks out, finishes normally or throws, the finally block still ends and
        // closes comms and the bridge.
        try {
            // A do-while runs at least one pass even when the config is not continuous; the loop
            // condition then reads whichever config Phase 2 produced in the last pass.
            do {
                iteration++;

                if (iteration > 1) {
                    out.println("\n=== Continuous mode: loop " + iteration + " ===\n");
                }

                // Stop is checked at the top of a pass, after the pause gate, during the sleep and
                // before looping, so a stop during Phases 1 to 4 takes effect after Phase 4 finishes.
                if (state.isStopped()) {
                    out.println("Factory stopped by command.");
                    state.setCurrentPhase(FactoryRunState.Phase.CANCELLED);
                    state.writeTo(factoryDir, out);
                    break;
                }

                // Check pause gate
                waitWhilePaused(state, commandId);
                // Checked again because waitWhilePaused returns on stop as well as on resume.
                if (state.isStopped()) {
                    out.println("Factory stopped by command.");
                    state.setCurrentPhase(FactoryRunState.Phase.CANCELLED);
                    state.writeTo(factoryDir, out);
                    break;
                }

                // Phase 1: Seeding
                state.setCurrentPhase(FactoryRunState.Phase.PHASE_1_SEEDING);
                // Each phase is saved before its work starts, so an interrupted run leaves the
                // state naming the phase that was in progress.
                state.writeTo(factoryDir, out);
                comms.emit(FactoryEvent.phaseStart(commandId, FactoryRunState.Phase.PHASE_1_SEEDING));
                // Foreman context: the phase name and a one-line activity list, with the other
                // fields null or empty.
                bridge.sendContextUpdate("PHASE_1_SEEDING", null, null, List.of("Seeding " + repos.size() + " repos"), List.of());

                Phase1LstSeeder seeder = new Phase1LstSeeder(output);
                // Phase 1 decides eligibility; only the repos it reports eligible go on to Phases
                // 2 to 4.
                Phase1LstSeeder.SeedResult seedResult = seeder.seedAll(repos);
                List<Phase1LstSeeder.RepoInfo> eligibleRepos = seedResult.eligibleRepos();

                // The second count is passed as a constant 0.
                comms.emit(FactoryEvent.lstSeedComplete(commandId,
                        seedResult.seeded(), 0, seedResult.reused(), seedResult.skipped()));

                // No eligible repos ends the whole run, even in continuous mode, and control falls
                // through to the completion block after the loop.
                if (eligibleRepos.isEmpty()) {
                    out.println("\nNo repositories with pre-compiled LSTs available.");
                    break;
                }

                // Phase 2: Analysis (skipped on loop 2+ when a config already exists)
                state.setCurrentPhase(FactoryRunState.Phase.PHASE_2_ANALYSIS);
                state.writeTo(factoryDir, out);
                comms.emit(FactoryEvent.phaseStart(commandId, FactoryRunState.Phase.PHASE_2_ANALYSIS));
                bridge.sendContextUpdate("PHASE_2_ANALYSIS", null, null, List.of("Analyzing goal"), List.of());

                // Analysis runs on the first pass or whenever no saved config exists; for example,
                // pass 2 with a saved config reads it instead of analyzing again.
                if (iteration == 1 || !FactoryGoalConfig.exists(factoryDir)) {
                    Phase2Analyzer analyzer = new Phase2Analyzer(output, npxPath);
                    // get(0) cannot fail here because the empty case already left the loop.
                    config = analyzer.analyze(goal, eligibleRepos, reflection, factoryDir, eligibleRepos.get(0));
                } else {
                    // Loop 2+: reuse existing config — no re-analysis
                    out.println("Phase 2: Reusing config and seed prompt from prior loop");
                    try {
                        // The config saved by an earlier pass is reused together with the
                        // reflection buffer already on disk.
                        config = FactoryGoalConfig.readFrom(factoryDir);
                    } catch (IOException e) {
                        // An unreadable config falls back to builder defaults instead of failing
                        // the pass; the output type and the loop condition then come from those
                        // defaults.
                        config = FactoryGoalConfig.builder().build();
                    }
                }

                // Phase 3: Repo Processing
                state.setCurrentPhase(FactoryRunState.Phase.PHASE_3_REPOS);
                state.writeTo(factoryDir, out);
                comms.emit(FactoryEvent.phaseStart(commandId, FactoryRunState.Phase.PHASE_3_REPOS));
                bridge.sendContextUpdate("PHASE_3_REPOS", null, null, List.of("Processing " + eligibleRepos.size() + " repos"), List.of());

                // A new processor is built for each pass and published through processorRef, so
                // skip and inject actions reach the one that is running now.
                Phase3RepoProcessor processor = new Phase3RepoProcessor(
                        output, npxPath, reflection, maxIterations, comms, commandId, bridge);
                processorRef.set(processor);
                // On the first pass completedRepos is the snapshot taken before this run; on later
                // passes it is empty, so every eligible repo is processed again.
                List<FactoryRepoResult> results = processor.processAll(
                        eligibleRepos, commandId, goal, completedRepos);

                // Collect results
                int loopFixes = 0;
                int loopToolCalls = 0;
                int loopTokens = 0;
                int successes = 0;
                int failures = 0;
                int skipped = 0;
                StringBuilder repoDetails = new StringBuilder();
                for (FactoryRepoResult result : results) {
                    switch (result.status()) {
                        // PARTIAL counts as a success and its fixes are counted; fixes on FAILED
                        // or SKIPPED results are never added.
                        case SUCCESS, PARTIAL -> {
                            successes++;
                            loopFixes += result.fixCount();
                        }
                        case FAILED -> failures++;
                        case SKIPPED -> skipped++;
                    }
                    // Tool calls and tokens are summed for every status, failures included.
                    loopToolCalls += result.toolCallCount();
                    loopTokens += result.totalTokens();
                    // Every result, failed or skipped too, is recorded as completed, so a resumed
                    // run hands it to Phase 3 as done.
                    state.getCompletedRepos().add(result.repositoryPath());
                    // Gaps build up across all passes of the run.
                    state.getGaps().addAll(result.gaps());

                    // Markdown section per repo, which writeSummary appends as it stands.
                    repoDetails.append("### ").append(result.repositoryPath()).append("\n");
                    repoDetails.append("- Status: ").append(result.status()).append("\n");
                    repoDetails.append("- Tool calls: ").append(result.toolCallCount()).append("\n");
                    repoDetails.append("- Fixes: ").append(result.fixCount()).append("\n");
                    // For skipped results the message is the skip reason, so it also appears as an
                    // Error line.
                    if (result.errorMessage() != null) {
                        repoDetails.append("- Error: ").append(result.errorMessage()).append("\n");
                    }
                    repoDetails.append("\n");
                }

                // Cumulative totals across passes, as opposed to the per-pass figures written to
                // SUMMARY.md.
                state.setFixCount(state.getFixCount() + loopFixes);
                state.setTotalToolCalls(state.getTotalToolCalls() + loopToolCalls);
                state.setTotalTokens(state.getTotalTokens() + loopTokens);

                // Phase 4: Output
                state.setCurrentPhase(FactoryRunState.Phase.PHASE_4_OUTPUT);
                state.writeTo(factoryDir, out);
                comms.emit(FactoryEvent.phaseStart(commandId, FactoryRunState.Phase.PHASE_4_OUTPUT));

                // Ref name passed to Phase 4, made from the run id.
                String runRef = "factory/" + commandId;
                List<Path> repoRoots = eligibleRepos.stream()
                        .map(Phase1LstSeeder.RepoInfo::repoRoot)
                        .toList();
                // The goal config chooses between study output and transform output.
                Phase4OutputProducer.OutputType outputType = config.isStudy()
                        ? Phase4OutputProducer.OutputType.STUDY
                        : Phase4OutputProducer.OutputType.TRANSFORM;
                Phase4OutputProducer producer = new Phase4OutputProducer(out, comms, commandId, outputType);
                // Phase 4 gets every result of this pass but the roots of eligible repos only.
                producer.produce(factoryDir, goal, runRef, results, repoRoots);

                // Write summary
                writeSummary(factoryDir, commandId, results, loopFixes, loopToolCalls, loopTokens,
                        successes, failures, skipped, repoDetails.toString());

                // Compact summary with color highlights
                out.println();
                // Colour is applied only to non-zero counts; zero counts print as plain text.
                String successPart = successes > 0
                        ? ModerneColors.Green.boldHighlight(successes + " succeeded")
                        : "0 succeeded";
                String failPart = failures > 0
                        ? ModerneColors.Red.boldHighlight(failures + " failed")
                        : "0 failed";
                String skipPart = skipped > 0
                        ? skipped + " skipped"
                        : "0 skipped";
                out.println(successPart + "  " + failPart + "  " + skipPart);
                // The grey metrics line appears only when there were fixes or tool calls; tokens
                // alone do not print it.
                if (loopFixes > 0 || loopToolCalls > 0) {
                    out.println(ModerneColors.Grey.highlight(
                            String.format("%,d fixes  %,d tool calls  %,d tokens",
                                    loopFixes, loopToolCalls, loopTokens)));
                }

                // Check if we should loop
                if (config.isContinuous() && !state.isStopped()) {
                    // The loop phase is saved before the convergence check, so a run that
                    // converges passes through this phase.
                    state.setCurrentPhase(FactoryRunState.Phase.PHASE_5_LOOP);
                    state.writeTo(factoryDir, out);

                    // Convergence check
                    boolean anyChanges = results.stream()
                            .anyMatch(r -> r.fixCount() > 0);
                    // Convergence: when every result in the pass has a fixCount of 0, the run
                    // ends; for example, ten repos all reporting 0 fixes break out here without
                    // sleeping.
                    if (!anyChanges) {
                        out.println("\nConvergence reached \u2014 no repos had changes in this loop.");
                        break;
                    }

                    // Sleep
                    Duration sleepDuration = state.getCadenceOverrideMs() != null
                            ? Duration.ofMillis(state.getCadenceOverrideMs())
                            : Duration.ofHours(config.getCadenceHours());
                    // A cadence override in milliseconds wins over the config's hours; for
                    // example, an override of 90000 sleeps 90 seconds, otherwise a cadence of 6
                    // sleeps six hours.
                    state.setCurrentPhase(FactoryRunState.Phase.SLEEPING);
                    state.writeTo(factoryDir, out);
                    out.println("\nSleeping for " + formatDuration(sleepDuration) + " before next loop...");

                    try {
                        // A fixed wake time keeps the total sleep exact while it is cut into
                        // slices of at most 2 seconds, so a stop is seen within about 2 seconds;
                        // 5000 ms left sleeps 2000, 2000, then 1000.
                        long wakeAt = System.currentTimeMillis() + sleepDuration.toMillis();
                        long remaining;
                        while (!state.isStopped() && (remaining = wakeAt - System.currentTimeMillis()) > 0) {
                            Thread.sleep(Math.min(2000L, remaining));
                        }
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and leaves the loop, which then goes on to
                        // the completion block.
                        Thread.currentThread().interrupt();
                        break;
                    }

                    // Reset for next loop
                    repos = enumerateRepos();
                    // Later passes treat no repo as already done.
                    completedRepos = Set.of();
                    // Stores the number of the pass just finished.
                    state.setLoopCount(iteration);
                }
            } while (config.isContinuous() && !state.isStopped());

            // Mark complete
            state.setCurrentPhase(FactoryRunState.Phase.COMPLETE);
            // Reached after a break as well as after a normal end of the loop.
            state.setStatus("complete");
            state.setIterationsCompleted(iteration);
            state.writeTo(factoryDir, out);
            // The second count is all completed repos when any fix was made in the run, and 0
            // otherwise; the gap count is the size of the accumulated gap list.
            comms.emit(FactoryEvent.factoryComplete(commandId,
                    state.getCompletedRepos().size(),
                    state.getFixCount() > 0 ? state.getCompletedRepos().size() : 0,
                    (int) state.getGaps().stream().count(),
                    state.getFixCount(), iteration));

            out.println();
            out.println("Run " + Ansi.ansi().render("@|bold %s factory report %s --factory-run %s|@", CommandName.get(), workingSetPath,
                    commandId) + " to view the full report.");

        } finally {
            // The end notice is sent before comms is closed.
            comms.notifyEnd(commandId);
            comms.close();
            // Closed even when start() failed earlier.
            bridge.close();
        }
    }

    /**
     * Reloads state only when a resume id was given and state.json exists; otherwise it returns
     * fresh state with only the goal set, even on a resume with no file, and a failed read aborts
     * the command.
     */
    private FactoryRunState loadOrCreateState(Path factoryDir, String commandId) {
        if (resumeRunId != null && java.nio.file.Files.exists(factoryDir.resolve("state.json"))) {
            try {
                FactoryRunState state = FactoryRunState.readFrom(factoryDir.resolve("state.json"));
                out.println("Resuming factory run " + commandId + " (" +
                        state.getCompletedRepos().size() + " repos already completed)");
                return state;
            } catch (IOException e) {
                throw new CommandException("Failed to read state for run " + commandId,
                        new String[]{e.getMessage()});
            }
        }
        return FactoryRunState.builder()
                .goal(goal)
                .build();
    }

    /**
     * Returns at once when not paused; otherwise it saves the PAUSED phase and polls every 2
     * seconds until resumed or stopped, and an interrupt ends the wait early with the interrupt
     * flag restored.
     */
    private void waitWhilePaused(FactoryRunState state, String commandId) {
        if (!state.isPaused()) return;
        out.println("Factory paused. Send /resume to continue.");
        state.setCurrentPhase(FactoryRunState.Phase.PAUSED);
        state.writeTo(workingSetPath.resolve(".moderne").resolve("factory").resolve(commandId), out);
        while (state.isPaused() && !state.isStopped()) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Prints the resume message only when the wait did not end in a stop.
        if (!state.isStopped()) {
            out.println("Factory resumed.");
        }
    }

    /**
     * Repos are kept in the order the loader visits them, and a root directory seen before is
     * skipped, so two specs sharing one directory give a single entry from the first spec.
     */
    private List<Phase1LstSeeder.RepoInfo> enumerateRepos() {
        Organization<RepositoryDirectory.Partition> workingSet = new OrganizationLoader(
                new NoopProgressBar(), workingSetPath).loadDirectory();
        List<Phase1LstSeeder.RepoInfo> repos = new ArrayList<>();
        Set<Path> seen = new HashSet<>();

        workingSet.forEachOrganization(org -> {
            for (RepositorySpec spec : org.getRepositories()) {
                // The cast requires every materialized spec from this loader to be a partition.
                RepositoryDirectory.Partition partition = (RepositoryDirectory.Partition) spec.getMaterialized();
                RepositoryDirectory directory = partition.getDirectory();
                Path repoRoot = directory.getRootDir();
                if (seen.add(repoRoot)) {
                    // The repo id is the path part of the spec's id.
                    repos.add(new Phase1LstSeeder.RepoInfo(
                            spec, directory, repoRoot, spec.getId().getPath()));
                }
            }
        });

        return repos;
    }

    /**
     * Shows whole hours plus leftover minutes and drops seconds: 90 minutes gives "1h 30m", two
     * hours gives "2h", 45 seconds gives "0m".
     */
    private static String formatDuration(Duration d) {
        long hours = d.toHours();
        long minutes = d.toMinutesPart();
        if (hours > 0 && minutes > 0) return hours + "h " + minutes + "m";
        if (hours > 0) return hours + "h";
        return minutes + "m";
    }

    /**
     * Overwrites SUMMARY.md on every pass, so in continuous mode only the last pass's per-pass
     * figures remain; write failures print a warning and the run continues.
     */
    private void writeSummary(Path factoryDir, String commandId,
                              List<FactoryRepoResult> results,
                              int fixes, int toolCalls, int tokens,
                              int succeeded, int failed, int skipped,
                              String repoDetails) {
        try {
            // Creates the directory when it does not exist yet before SUMMARY.md is written.
            java.nio.file.Files.createDirectories(factoryDir);

            var summary = new StringBuilder();
            summary.append("# Factory Run: ").append(commandId).append("\n\n");
            summary.append("**Goal:** ").append(goal).append("\n\n");
            summary.append("| Metric | Value |\n");
            summary.append("|---|---|\n");
            // Skipped repos are already part of the results
            summary.append("| Repositories | ").append(results.size()).append(" |\n");
            summary.append("| Succeeded | ").append(succeeded).append(" |\n");
            summary.append("| Failed | ").append(failed).append(" |\n");
            summary.append("| Skipped | ").append(skipped).append(" |\n");
            summary.append("| Total fixes | ").append(fixes).append(" |\n");
            summary.append("| Total tool calls | ").append(toolCalls).append(" |\n");
            // The token row is left out when the pass used none.
            if (tokens > 0) {
                summary.append("| Total tokens | ").append(String.format("%,d", tokens)).append(" |\n");
            }
            summary.append("\n## Per-Repository Results\n\n");
            summary.append(repoDetails);

            java.nio.file.Files.writeString(factoryDir.resolve("SUMMARY.md"), summary.toString());
        } catch (IOException e) {
            out.println("[warn] Could not write summary: " + e.getMessage());
        }
    }
}
