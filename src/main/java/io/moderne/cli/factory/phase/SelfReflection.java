package io.moderne.cli.factory.phase;

import io.moderne.cli.factory.GitHelper;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jspecify.annotations.Nullable;

/**
 * Manages the factory seed prompt file (seed-prompt.md).
 * <p>
 * The seed prompt is the context that accompanies every repo.
 * It contains the goal, recipe hints, and initial analysis,
 * plus a learnings section that the technician updates after each repo.
 */
public class SelfReflection {

    private static final String SEED_PROMPT_FILE = "seed-prompt.md";

    private final Path factoryDir;
    private final Path seedPromptPath;
    private final @Nullable PrintWriter log;

    public SelfReflection(Path factoryDir, @Nullable PrintWriter log) {
        this.factoryDir = factoryDir;
        this.seedPromptPath = factoryDir.resolve(SEED_PROMPT_FILE);
        this.log = log;
    }

    /**
     * Create the initial seed prompt file from discovery results.
     */
    public void create(String goal, @Nullable String recipeHint, @Nullable String analysis) throws IOException {
        // Creates factoryDir first so the write below does not fail on a fresh run directory.
        Files.createDirectories(factoryDir);

        StringBuilder content = new StringBuilder();
        content.append("# Factory Goal\n\n");
        content.append(goal).append("\n\n");

        // Null or blank hints and analyses are left out entirely, so no empty section headers are
        // written.
        if (recipeHint != null && !recipeHint.isBlank()) {
            content.append(recipeHint).append("\n\n");
        }

        if (analysis != null && !analysis.isBlank()) {
            content.append("## Initial Analysis\n\n");
            content.append(analysis).append("\n\n");
        }

        // The Learnings section is always written, because the reflection pass expects to extend
        // it after each repo.
        content.append("## Learnings\n\n");
        content.append("(This section will be updated after each repository is processed.)\n");

        // This overwrites any existing seed prompt, discarding learnings from earlier repos.
        Files.writeString(seedPromptPath, content.toString());
        if (log != null) {
            log.println("  Seed prompt created (" + content.length() + " chars)");
            log.flush();
        }
    }

    /**
     * Read the current seed prompt contents.
     */
    public @Nullable String read() {
        try {
            // A missing file and a read error both return null, and callers treat either as there
            // being no seed prompt.
            if (!Files.exists(seedPromptPath)) return null;
            return Files.readString(seedPromptPath);
        } catch (IOException e) {
            if (log != null) {
                log.println("  [warn] Could not read seed prompt: " + e.getMessage());
                log.flush();
            }
            return null;
        }
    }

    /**
     * Replace the seed prompt contents wholesale.
     */
    public void write(String content) {
        try {
            Files.createDirectories(factoryDir);
            Files.writeString(seedPromptPath, content);
            if (log != null) {
                log.println("  Seed prompt updated (" + content.length() + " chars)");
                log.flush();
            }
        } catch (IOException e) {
            if (log != null) {
                log.println("  [warn] Could not write seed prompt: " + e.getMessage());
                log.flush();
            }
        }
    }

    /**
     * Commit the seed prompt file to git in the given repo directory.
     * Called after the technician has updated it via reflection.
     */
    public void commitAfterEdit(Path repoRoot, String repoId) {
        // The seed prompt path lives under factoryDir, not necessarily under repoRoot. What
        // GitHelper does with a path outside the repo is decided there.
        GitHelper.commitFile(repoRoot, seedPromptPath,
                "factory: reflect after " + repoId, log);
    }

    /**
     * Build a reflection prompt for the "do you have learnings?" pass,
     * asking the technician to edit the seed prompt file.
     */
    public String buildReflectionPrompt(String repoId) {
        return String.join("\n",
                "## Self-Reflection",
                "",
                "You have finished working on repository: " + repoId,
                "",
                "Update the seed prompt file at:",
                "  " + seedPromptPath,
                "",
                "This is a WRITING task — do NOT search, run recipes, or analyze code.",
                "Just read the file, then edit it with learnings from your work on this repo.",
                "",
                "Based on what you already observed during this repo:",
                "- What approach worked or didn't?",
                "- What patterns should the next technician expect?",
                "- Any build/config issues to watch for?",
                "",
                "Use the Write tool to edit the file. Keep the goal header intact.",
                "Be concise — the next technician will read this entire prompt."
        );
    }

    public Path getSeedPromptPath() {
        return seedPromptPath;
    }

    public boolean exists() {
        return Files.exists(seedPromptPath);
    }
}
