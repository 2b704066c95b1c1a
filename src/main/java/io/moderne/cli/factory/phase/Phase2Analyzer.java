/*
 * Runs goal analysis with the first seeded repo as the sample. analyze starts a TrigramIndexer and
 * an LstManager on that repo and waits for its LST. It then runs a Pi agent with the MCP tools and
 * a generated prompt, and reads back the factory-config.json the agent wrote. If any step throws,
 * a default config is written in its place. Both managers are closed in every case. The reflection
 * is created only when it does not exist yet, so later runs keep the existing one.
 */
package io.moderne.cli.factory.phase;

import io.moderne.cli.factory.FactoryOutput;
import io.moderne.cli.factory.PiAgentBridge;
import io.moderne.cli.mcp.LstManager;
import io.moderne.cli.mcp.McpToolContext;
import io.moderne.cli.mcp.McpTools;
import io.moderne.cli.mcp.TrigramIndexer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Phase 2: Goal analysis via Pi agent.
 *
 * <p>Starts LstManager on the first repo, then runs a Pi agent with MCP
 * tools to analyze the goal and write {@code factory-config.json} and
 * {@code seed-prompt.md} to the factory directory.</p>
 */
public class Phase2Analyzer {

    private final FactoryOutput ui;
    /**
     * Handed unchanged to each PiAgentBridge that analyze opens.
     */
    private final Path npxPath;

    public Phase2Analyzer(FactoryOutput ui, Path npxPath) {
        this.ui = ui;
        this.npxPath = npxPath;
    }

    /**
     * Run goal analysis using the first repo as the sample.
     * Writes {@code factory-config.json} to the factory directory.
     *
     * @param goal        the goal string
     * @param repos       all seeded repos (for context in the prompt)
     * @param reflection  reflection (created here if it doesn't exist yet)
     * @param factoryDir  the directory to write config to
     * @param firstRepo   the repo to use as the agent's working directory
     * @return the parsed goal config, or a default config if analysis fails
     */
    public FactoryGoalConfig analyze(String goal,
                                     List<Phase1LstSeeder.RepoInfo> repos,
                                     SelfReflection reflection,
                                     Path factoryDir,
                                     Phase1LstSeeder.RepoInfo firstRepo) {
        ui.action("Analyzing goal");

        Path sampleRepoRoot = firstRepo.repoRoot();
        // Both managers are bound to the same sample root and RepositoryDirectory, so the agent's
        // tools, search and LST all see one repo.
        LstManager lstManager = new LstManager(sampleRepoRoot, firstRepo.repoDir());
        TrigramIndexer trigramIndexer = new TrigramIndexer(sampleRepoRoot, firstRepo.repoDir());
        McpToolContext context = new McpToolContext(sampleRepoRoot, firstRepo.repoDir(), lstManager);

        try {
            // The trigram indexer is started and attached before lstManager.start(), so the LST
            // manager already holds it when it begins.
            trigramIndexer.start();
            lstManager.setTrigramIndexer(trigramIndexer);
            lstManager.start();
            // waitForLst returns without signalling whether the LST became available, so analysis
            // goes ahead even after a failed or stalled parse.
            waitForLst(lstManager);

            var tools = McpTools.all(context);
            String prompt = buildAnalysisPrompt(goal, repos, factoryDir);

            try (PiAgentBridge bridge = new PiAgentBridge(npxPath, ui.writer())) {
                // The bridge is closed by try-with-resources before the config is read, so the
                // agent is shut down even when run throws.
                bridge.run(prompt, sampleRepoRoot, context, tools, 5);
            }

            // Parse the config the agent wrote
            FactoryGoalConfig config = FactoryGoalConfig.readFrom(factoryDir);
            // Prints a line such as "output=study, continuous=true (every 24h), recipes=3". The
            // cadence part appears only when continuous is true.
            ui.success("output=" + config.getOutputType() +
                    ", continuous=" + config.isContinuous() +
                    (config.isContinuous() ? " (every " + config.getCadenceHours() + "h)" : "") +
                    ", recipes=" + config.getRecipes().size());

            // Create reflection on first run
            if (!reflection.exists()) {
                // The recipe hint is null when the agent found no recipes. The strategy is null if
                // the agent left it out of the JSON.
                reflection.create(goal, formatRecipeHint(config.getRecipes()), config.getStrategy());
            }

            return config;
        } catch (Exception e) {
            ui.warning("Analysis agent failed: " + e.getMessage());
            ui.detail("Using default config (transform, non-continuous)");

            // The builder defaults are non-continuous, 12 cadence hours, "transform" and an empty
            // recipe list. This matches the message logged just above.
            FactoryGoalConfig config = FactoryGoalConfig.builder().build();
            try {
                // Writing the default means a later FactoryGoalConfig.readFrom or exists finds a
                // file, even though the agent produced none. Failures here are swallowed so the
                // default is still returned.
                config.writeTo(factoryDir);
                if (!reflection.exists()) {
                    reflection.create(goal, null, null);
                }
            } catch (Exception ignored) {
                // Best effort
            }
            return config;
        } finally {
            lstManager.close();
            trigramIndexer.close();
        }
    }

    /**
     * The JSON template's keys match FactoryGoalConfig's properties, so a file written to this
     * shape can be read back by readFrom. The absolute output paths are embedded so the agent's
     * Write tool targets factoryDir.
     */
    private String buildAnalysisPrompt(String goal, List<Phase1LstSeeder.RepoInfo> repos, Path factoryDir) {
        List<String> parts = new ArrayList<>();
        parts.add("You are analyzing a goal for a code transformation factory.");
        parts.add("The factory will process " + repos.size() + " repositories.");
        parts.add("");
        parts.add("## The Goal");
        parts.add("");
        parts.add(goal);
        parts.add("");
        parts.add("## Your Tasks");
        parts.add("");

        parts.add("### 1. Search for relevant recipes");
        parts.add("Use the search_recipes tool to find OpenRewrite recipes that match this goal.");
        parts.add("The goal might be a short phrase or a detailed document — extract the key");
        parts.add("technical intent and construct good search queries.");
        parts.add("");

        parts.add("### 2. Write factory-config.json");
        parts.add("Use the Write tool to create this file at: " + factoryDir.resolve("factory-config.json"));
        parts.add("");
        parts.add("The file must be valid JSON with these fields:");
        parts.add("```json");
        parts.add("{");
        parts.add("  \"continuous\": false,");
        parts.add("  \"cadenceHours\": 12,");
        parts.add("  \"outputType\": \"transform\",");
        parts.add("  \"recipes\": [],");
        parts.add("  \"strategy\": \"\",");
        parts.add("  \"reasoning\": \"\"");
        parts.add("}");
        parts.add("```");
        parts.add("");
        parts.add("Field guidelines:");
        parts.add("- **continuous**: true if the goal implies ongoing monitoring (e.g., 'continuously',");
        parts.add("  'keep running', 'monitor for', 'remediate as they appear'). false for one-time tasks.");
        parts.add("- **cadenceHours**: if continuous, how often to loop. Framework upgrades: 3.");
        parts.add("  Vulnerability remediation: 24. Dependency updates: 6. Default: 12.");
        parts.add("- **outputType**: 'transform' if the goal is about changing code (upgrade, migrate,");
        parts.add("  fix, refactor, remediate). 'study' if the goal is about understanding code");
        parts.add("  (find, analyze, audit, assess, inventory, report).");
        parts.add("- **recipes**: list of fully-qualified recipe names found via search_recipes.");
        parts.add("- **strategy**: one paragraph describing how to approach each repository.");
        parts.add("- **reasoning**: why you made these decisions.");
        parts.add("");

        parts.add("### 3. Write seed-prompt.md");
        parts.add("Use the Write tool to create this file at: " + factoryDir.resolve("seed-prompt.md"));
        parts.add("");
        parts.add("This is the prompt that will guide the agent working on EACH repository.");
        parts.add("Include:");
        parts.add("- The goal (preserved from above)");
        parts.add("- Which recipes to run first");
        parts.add("- What to look for after running recipes");
        parts.add("- Any patterns you noticed across the working set");
        parts.add("");

        parts.add("### Important");
        parts.add("- Do NOT modify any repository files — this is analysis only");
        parts.add("- Focus on search_recipes and learn_recipe to understand available tools");
        parts.add("- You can use search to look at code in the first repo for context");
        parts.add("- Be concise — the seed prompt will be read by another agent for each repo");

        // The parts are joined with newlines, so each empty string becomes a blank line separating
        // the Markdown sections.
        return String.join("\n", parts);
    }

    private @Nullable String formatRecipeHint(List<String> recipes) {
        // Returns null instead of an empty header, and reflection.create receives it as is.
        if (recipes.isEmpty()) return null;
        var sb = new StringBuilder();
        sb.append("## Pre-discovered recipes\n\n");
        for (String recipe : recipes) {
            // For example, a list ["a.B", "c.D"] yields "- `a.B`" and "- `c.D`" lines under the
            // heading, followed by the run_recipe instruction.
            sb.append("- `").append(recipe).append("`\n");
        }
        sb.append("\nStart by running the top recipe with run_recipe.");
        return sb.toString();
    }

    private void waitForLst(LstManager lstManager) {
        // lastLogTime holds the last time the parsed-source count rose. While it is 0 the stall
        // timer has not started, so a count that never rises waits until the LST is available or
        // FAILED.
        long lastLogTime = 0;
        int lastSourceFileCount = 0;
        while (!lstManager.isLstAvailable()) {
            if (lstManager.getState() == LstManager.State.FAILED) {
                // A failed parse ends the wait at once. analyze still continues and runs the
                // agent.
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller and later blocking calls can still
                // see the interruption.
                Thread.currentThread().interrupt();
                return;
            }

            // Bail if the LST parse appears stalled — no new source files parsed
            // for over 60 seconds.
            int currentSourceFileCount = lstManager.getSourceFileCount();
            // Example: the count reaches 40 at time T, which records T. If it is still 40 when a
            // poll finds more than 60000 ms have passed since T, the loop breaks. Any rise resets
            // the timer.
            if (currentSourceFileCount > lastSourceFileCount) {
                lastSourceFileCount = currentSourceFileCount;
                lastLogTime = System.currentTimeMillis();
            } else if (lastLogTime > 0 && System.currentTimeMillis() - lastLogTime > 60_000) {
                break;
            }
        }
    }
}
