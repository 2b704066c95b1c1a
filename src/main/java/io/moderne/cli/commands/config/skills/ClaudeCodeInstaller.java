package io.moderne.cli.commands.config.skills;

import io.moderne.cli.utils.OperatingSystem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Skill installer for Claude Code. Skills go into a plugin under ~/.claude/marketplaces/moderne,
 * and the MCP server is registered through the {@code claude} CLI.
 */
public class ClaudeCodeInstaller implements SkillInstaller {

    @Override
    public final String getName() {
        return "Claude Code";
    }

    @Override
    public final boolean isAvailable() {
        // Detection checks only ~/.claude; the marketplace directories beneath it are created by
        // install.
        return Files.isDirectory(Path.of(System.getProperty("user.home"), ".claude"));
    }

    private static Path skillsDir() {
        return Path.of(System.getProperty("user.home"), ".claude", "marketplaces", "moderne", "skills");
    }

    @Override
    public final int install(List<String> skillNames) throws IOException {
        return installSkillFiles(skillsDir(), skillNames);
    }

    @Override
    public final void configureMcp() {
        // Registered at user scope, with the server command after "--" so its arguments are not
        // read as claude options.
        List<String> command = new ArrayList<>(List.of("claude", "mcp", "add", "--scope", "user", "moderne", "--"));
        command.addAll(modMcpCommand());
        runCli(command);
    }

    @Override
    public final int uninstall(List<String> skillNames) throws IOException {
        return removeSkillDirs(skillsDir(), skillNames);
    }

    @Override
    public final void removeMcp() {
        // Uses the same scope as configureMcp so both act on the same entry.
        runCli(List.of("claude", "mcp", "remove", "--scope", "user", "moderne"));
    }

    /**
     * Writes each skill as {@code <dir>/<name>/SKILL.md}, replacing an earlier copy. Names without
     * a bundled template are skipped and not counted.
     */
    static int installSkillFiles(Path dir, List<String> skillNames) throws IOException {
        Files.createDirectories(dir);
        int installed = 0;
        for (String name : skillNames) {
            String content = SkillFormatter.loadSkillTemplate(name);
            if (content != null) {
                Path skillDir = dir.resolve(name);
                // The whole skill directory is replaced, so files left beside an earlier SKILL.md
                // do not survive a reinstall.
                if (Files.exists(skillDir)) {
                    deleteRecursively(skillDir);
                }
                Files.createDirectories(skillDir);
                // Files.writeString encodes as UTF-8 and replaces any existing file.
                Files.writeString(skillDir.resolve("SKILL.md"), SkillFormatter.buildSkillFile(name, content));
                installed++;
            }
        }
        return installed;
    }

    /**
     * Removes {@code <dir>/<name>} for each name; counts the directories that existed.
     */
    static int removeSkillDirs(Path dir, List<String> skillNames) throws IOException {
        int removed = 0;
        for (String name : skillNames) {
            Path skillDir = dir.resolve(name);
            if (Files.exists(skillDir)) {
                deleteRecursively(skillDir);
                removed++;
            }
        }
        return removed;
    }

    /**
     * The path must exist, since Files.walk fails on a missing start path; both callers check
     * first.
     */
    static void deleteRecursively(Path path) throws IOException {
        try (Stream<Path> walk = Files.walk(path)) {
            // Reverse order puts a/b/c before a/b before a, so contents go before their directory,
            // which Files.delete needs empty. toList collects every path before deletion begins.
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(p);
            }
        }
    }

    /**
     * The command an agent runs to start the MCP server: the launching script when known,
     * otherwise {@code mod mcp} from the PATH.
     */
    static List<String> modMcpCommand() {
        // A launching script takes precedence over the PATH lookup; for example "/opt/mod" gives
        // ["/opt/mod", "mcp"].
        String scriptPath = System.getProperty("mod.script.path");
        if (scriptPath != null) {
            return List.of(scriptPath, "mcp");
        }
        return List.of(OperatingSystem.isWindows() ? "modw.cmd" : "mod", "mcp");
    }

    /**
     * Runs an agent's CLI and fails when it can't be started or exits with an error.
     */
    static void runCli(List<String> command) {
        try {
            // Stderr is merged into stdout so one read drains both and the failure message carries
            // either.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Reading to the end before waitFor keeps the child from blocking on a full output
            // pipe. Bytes are decoded with the platform default charset.
            String output = new String(process.getInputStream().readAllBytes());
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new IOException("'" + String.join(" ", command) + "' failed with exit code " + exitCode + ": " + output.trim());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running " + command.getFirst(), e);
        }
    }
}
