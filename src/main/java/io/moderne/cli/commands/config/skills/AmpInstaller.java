/*
 * Installs Moderne skills and the MCP server for Sourcegraph Amp, reusing the file and process
 * helpers in ClaudeCodeInstaller. Skill files are written under ~/.config/agents/skills. The MCP
 * server is added or removed by running the amp CLI, which has to be found on the PATH.
 */
package io.moderne.cli.commands.config.skills;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Skill installer for Sourcegraph Amp: skills under ~/.config/agents/skills, MCP server registered through the {@code amp} CLI.
 */
public class AmpInstaller implements SkillInstaller {

    @Override
    public final String getName() {
        return "Sourcegraph Amp";
    }

    private static Path agentsDir() {
        return Path.of(System.getProperty("user.home"), ".config", "agents");
    }

    /**
     * Checks only that ~/.config/agents exists, not that the amp CLI is installed.
     */
    @Override
    public final boolean isAvailable() {
        return Files.isDirectory(agentsDir());
    }

    @Override
    public final int install(List<String> skillNames) throws IOException {
        return ClaudeCodeInstaller.installSkillFiles(agentsDir().resolve("skills"), skillNames);
    }

    @Override
    public final void configureMcp() {
        // Everything after -- is what Amp launches, e.g. amp mcp add moderne -- mod mcp.
        List<String> command = new ArrayList<>(List.of("amp", "mcp", "add", "moderne", "--"));
        command.addAll(ClaudeCodeInstaller.modMcpCommand());
        ClaudeCodeInstaller.runCli(command);
    }

    @Override
    public final int uninstall(List<String> skillNames) throws IOException {
        return ClaudeCodeInstaller.removeSkillDirs(agentsDir().resolve("skills"), skillNames);
    }

    @Override
    public final void removeMcp() {
        // A non-zero exit from amp comes back as UncheckedIOException from runCli.
        ClaudeCodeInstaller.runCli(List.of("amp", "mcp", "remove", "moderne"));
    }
}
