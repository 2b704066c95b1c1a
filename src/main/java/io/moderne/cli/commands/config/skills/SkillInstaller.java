package io.moderne.cli.commands.config.skills;

import java.io.IOException;
import java.util.List;

/**
 * One implementation per agent tool. Skill files and MCP configuration are installed and removed
 * through separate methods.
 */
public interface SkillInstaller {

    /**
     * Name of the tool.
     */
    String getName();

    /**
     * Whether the tool appears to be present on this machine or in the working directory.
     */
    boolean isAvailable();

    /**
     * Install/deploy local skill files to the tool's config directory.
     * Returns the number of skills installed.
     */
    int install(List<String> skillNames) throws IOException;

    /**
     * Add MCP server configuration for this tool.
     */
    void configureMcp();

    /**
     * Remove local skill files previously installed for this tool.
     * Returns the number of skills removed.
     */
    int uninstall(List<String> skillNames) throws IOException;

    /**
     * Remove the MCP server configuration this tool installed.
     * Must remove only the {@code moderne} entry, preserving other MCP servers.
     */
    void removeMcp();

    /**
     * The names {@link AgentTools} uses for the methods above.
     */
    default String getDisplayName() {
        return getName();
    }

    default boolean isDetected() {
        return isAvailable();
    }

    default int installSkills(List<String> skillNames) throws IOException {
        return install(skillNames);
    }

    default int removeSkills(List<String> skillNames) throws IOException {
        return uninstall(skillNames);
    }

    default void registerMcpServer() {
        configureMcp();
    }

    default void unregisterMcpServer() {
        removeMcp();
    }
}
