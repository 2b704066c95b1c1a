/*
 * Defines the agent-tools command tree, which installs or removes a fixed list of skills and
 * registers or unregisters an MCP server for each coding agent that a SkillInstaller reports as
 * detected. The top-level install and uninstall commands walk the shared installers list and
 * handle skills plus MCP server. The skills install and uninstall commands go through
 * installSkills and removeSkills and touch skills only. Each per-agent group holds its own
 * installer instance and goes through installAgent or uninstallAgent. Every install command first
 * adds a .moderne/mcp/ line to the user's global git ignore file on a best-effort basis, prints
 * one summary line per agent and, when nothing failed, prints next-step hints. An IOException from
 * an installer becomes a CommandException shown without a stack trace, while an undetected agent
 * only produces a message.
 */
package io.moderne.cli.commands.config.skills;

import io.moderne.cli.CommandException;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.ui.Icons;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.fusesource.jansi.Ansi;

import picocli.CommandLine;

/**
 * Parent command grouping nine subcommands: the all-agent install and uninstall, the skills-only
 * group, and one group per agent. Its static lists and helper methods are shared by every nested
 * command below.
 */
@CommandLine.Command(
        name = "agent-tools",
        header = "Manage Moderne agent tools for coding agents.",
        description = "Install and update Moderne agent tools (skills and MCP servers) for Claude Code, Windsurf, Cursor, GitHub Copilot, GitHub Copilot CLI, Sourcegraph Amp, and OpenAI Codex.",
        subcommands = {
                AgentTools.Install.class,
                AgentTools.Uninstall.class,
                AgentTools.Skills.class,
                AgentTools.Claude.class,
                AgentTools.Windsurf.class,
                AgentTools.Cursor.class,
                AgentTools.Copilot.class,
                AgentTools.Amp.class,
                AgentTools.Codex.class
        }
)
public class AgentTools extends StandardCommand {

    // Every install and removal in this class passes this list to the installers, so adding or
    // removing a name here changes what each agent receives. The list is immutable (List.of), so
    // installers cannot change it.
    public static final List<String> skillNames = List.of("run-recipe", "create-recipe", "create-organization", "create-build-partitions", "analyze-impact", "edit-code", "analyze-code");

    // Order here sets the order in which agents are checked and their summary lines are printed.
    // The per-agent groups below create their own separate installer instances and do not use this
    // list.
    static final List<SkillInstaller> installers = List.of(
            new ClaudeCodeInstaller(),
            new WindsurfInstaller(),
            new AmpInstaller(),
            new CodexInstaller(),
            new CursorInstaller(),
            new GithubCopilotInstaller()
    );

    /**
     * Install skills to all detected agents without registering the MCP server.
     *
     * @return the number of agents that were detected
     */
    static int installSkills(List<String> skillNames, PrintWriter out) throws IOException {
        // Counts detected agents, not agents that received skills. A detected agent whose
        // installer reports 0 still counts but prints no line. For example, with two detected
        // agents returning 3 and 0, one line "3 skills" is printed and 2 is returned.
        int agentCount = 0;
        for (SkillInstaller installer : installers) {
            if (installer.isDetected()) {
                // Lines are printed as each agent finishes. If a later installer throws, the lines
                // for earlier agents have already been written and the exception leaves the loop.
                int installed = installer.installSkills(skillNames);

                if (installed > 0) {
                    // Pluralises by the count: 1 gives "1 skill", while 3 gives "3 skills".
                    out.println("  " + Icons.SUCCESS + " " + installer.getDisplayName() + " — " +
                            installed + " skill" + (installed != 1 ? "s" : ""));
                }
                agentCount++;
            }
        }
        return agentCount;
    }

    /**
     * Remove skills from all detected agents without unregistering the MCP server.
     *
     * @return the number of agents that were detected
     */
    static int removeSkills(List<String> skillNames, PrintWriter out) throws IOException {
        // Same counting rule as installSkills: the return value is the number of detected agents,
        // whatever each one reports as removed, and agents reporting 0 print nothing.
        int agentCount = 0;
        for (SkillInstaller installer : installers) {
            if (installer.isDetected()) {
                int removed = installer.removeSkills(skillNames);

                if (removed > 0) {
                    out.println("  " + Icons.SUCCESS + " " + installer.getDisplayName() + " — " +
                            removed + " skill" + (removed != 1 ? "s" : "") + " removed");
                }
                agentCount++;
            }
        }
        return agentCount;
    }

    /**
     * Install skills to a single agent and register its MCP server.
     */
    static void installAgent(SkillInstaller installer, PrintWriter out) throws IOException {
        // Skills go in before the MCP server is registered. If installSkills throws,
        // registerMcpServer is not reached and nothing is printed for this agent.
        int installed = installer.installSkills(skillNames);
        installer.registerMcpServer();
        List<String> parts = new ArrayList<>();
        if (installed > 0) {
            parts.add(installed + " skill" + (installed != 1 ? "s" : ""));
        }
        // "mcp-server" is added on every call, so the summary is never empty. Installing 3 skills
        // prints "3 skills, mcp-server"; installing 0 prints just "mcp-server".
        parts.add("mcp-server");
        out.println("  " + Icons.SUCCESS + " " + installer.getDisplayName() + " — " + String.join(", ", parts));
    }

    /**
     * Uninstall skills from a single agent and unregister its MCP server.
     */
    static void uninstallAgent(SkillInstaller installer, PrintWriter out) throws IOException {
        // Skills are removed before the MCP server is unregistered. An exception from removeSkills
        // leaves the server registration untouched and prints nothing.
        int removed = installer.removeSkills(skillNames);
        installer.unregisterMcpServer();
        List<String> parts = new ArrayList<>();
        if (removed > 0) {
            parts.add(removed + " skill" + (removed != 1 ? "s" : ""));
        }
        parts.add("mcp-server");
        // The " removed" suffix follows the whole joined list, giving for example "2 skills,
        // mcp-server removed".
        out.println("  " + Icons.SUCCESS + " " + installer.getDisplayName() + " — " + String.join(", ", parts) + " removed");
    }

    /**
     * Print a message when no coding agents are detected on this machine.
     */
    static void printNoAgentsDetected(PrintWriter out) {
        // Used by the all-agent install and skills install commands when their detected count is
        // zero. The uninstall commands print their own shorter message instead.
        out.println("  No coding agents detected. Agent tools were not installed.");
        out.println("  Supported agents: Claude Code (~/.claude/), Windsurf (~/.codeium/), " +
                    "Sourcegraph Amp (~/.config/agents/), OpenAI Codex (~/.agents/), " +
                    "Cursor (.cursor/), GitHub Copilot (~/.copilot/, ~/.config/github-copilot/, .github/)");
    }

    /**
     * Print a message when a specific agent is not detected.
     */
    static void printNotDetected(SkillInstaller installer, PrintWriter out) {
        // Used only by the per-agent install commands. Each per-agent uninstall command prints its
        // own message with the agent name written into the text.
        out.println("  " + installer.getDisplayName() + " was not detected. Nothing to install.");
    }

    /**
     * Print usage hints for agent commands using next-steps formatting.
     */
    static void printUsageHints(StandardCommand cmd) {
        // Passes five Jansi-rendered lines to the command's printNextSteps. The @|bold ...|@
        // markup is Jansi's render syntax, so each slash-prefixed skill name appears in bold where
        // ANSI output is enabled.
        cmd.printNextSteps(
                Ansi.ansi().render("Use @|bold /run-recipe|@ to test recipes on organizations"),
                Ansi.ansi().render("Use @|bold /create-recipe|@ to create new OpenRewrite recipes"),
                Ansi.ansi().render("Use @|bold /create-organization|@ to build a repos.csv from repositories"),
                Ansi.ansi().render("Use @|bold /create-build-partitions|@ to generate a multi-partition moderne.yml"),
                Ansi.ansi().render("Use @|bold /analyze-impact|@ to analyze data tables and create reports")
        );
    }

    @CommandLine.Command(
            name = "install",
            header = "Creates or updates Moderne agent tools for coding agents.",
            description = "Installs skills (run-recipe, create-recipe, create-organization, create-build-partitions, analyze-impact) " +
                          "and registers the Moderne MCP server for all detected coding agents " +
                          "(Claude Code, Windsurf, Cursor, GitHub Copilot, GitHub Copilot CLI, Sourcegraph Amp, OpenAI Codex). " +
                          "Safe to run multiple times — existing installations are updated in place."
    )
    public static class Install extends StandardCommand {
        @Override
        public void run() {
            // The ignore entry is written before any detection, so it is added even when no agent
            // is found or an installer later fails.
            printAction("Installing Moderne agent tools");
            PrintWriter out = spec.commandLine().getOut();
            addMcpIgnoreEntry();

            try {
                // Summaries are buffered and printed only after the loop finishes. If any
                // installer throws, none of the lines reach the output, unlike installSkills,
                // which prints as it goes.
                int detected = 0;
                List<String> summaries = new ArrayList<>();
                for (SkillInstaller installer : installers) {
                    if (installer.isDetected()) {
                        detected++;
                        // Per detected agent, skills are installed before the MCP server is
                        // registered, the same order and summary format as installAgent, but
                        // collected instead of printed.
                        int installed = installer.installSkills(skillNames);
                        installer.registerMcpServer();
                        List<String> parts = new ArrayList<>();
                        if (installed > 0) {
                            parts.add(installed + " skill" + (installed != 1 ? "s" : ""));
                        }
                        parts.add("mcp-server");
                        summaries.add("  " + Icons.SUCCESS + " " + installer.getDisplayName() +
                                      " — " + String.join(", ", parts));
                    }
                }
                summaries.forEach(out::println);

                // With no agent detected, summaries is empty, so only the no-agents message
                // appears.
                if (detected == 0) {
                    printNoAgentsDetected(out);
                }
            } catch (IOException e) {
                // The IOException message becomes the command error with the stack trace hidden.
                // Because the throw leaves run, the usage hints below are skipped on failure.
                throw CommandException.builder("Failed to install agent tools: " + e.getMessage())
                        .showStack(false)
                        .build();
            }

            // Reached after success, including the case where no agent was detected.
            printUsageHints(this);
        }

        /**
         * Add {@code .moderne/mcp/} to the global git ignore file.
         */
        static void addMcpIgnoreEntry() {
            try {
                // Resolves to git's configured core.excludesFile, or the default under the user's
                // home when none is configured.
                Path globalIgnore = globalIgnorePath();
                // Creates the parent directory on first use, for example ~/.config/git, and does
                // nothing if it already exists. Any failure here, including a path with no parent,
                // ends in the catch below and the install carries on.
                Files.createDirectories(globalIgnore.getParent());
                // A LinkedHashSet keeps the file's line order and makes add return false when the
                // exact line already exists. The match is exact, so ".moderne/mcp" without the
                // slash or with leading spaces counts as absent and a new line is appended.
                Set<String> lines = new LinkedHashSet<>();
                if (Files.exists(globalIgnore)) {
                    lines.addAll(Files.readAllLines(globalIgnore));
                }
                // The file is rewritten only when the entry is new, so a file that already has the
                // line is left untouched. A rewrite puts back the set's contents with line
                // separators, so only the first of any repeated lines survives.
                if (lines.add(".moderne/mcp/")) {
                    Files.write(globalIgnore, lines, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                }
            } catch (Exception e) {
                // Best-effort — don't fail the install over this
            }
        }

        /**
         * Resolve the global git ignore file path. Uses {@code core.excludesFile} if configured,
         * otherwise falls back to {@code ~/.config/git/ignore}.
         */
        private static Path globalIgnorePath() {
            try {
                // --global limits the lookup to the user-level git config. Merging stderr into
                // stdout leaves one stream to drain, so git's error text cannot block the process.
                Process p = new ProcessBuilder("git", "config", "--global", "--get", "core.excludesFile")
                        .redirectErrorStream(true)
                        .start();
                // All output is read before waitFor so the child cannot stall on a full pipe. trim
                // removes the trailing newline git prints. Bytes are decoded with the platform
                // default charset.
                String out = new String(p.getInputStream().readAllBytes()).trim();
                int exit = p.waitFor();
                // git config --get exits non-zero when the key is unset, and empty output is
                // treated the same way, so both fall back to the default. If git is not on the
                // PATH, start throws and the catch also falls back.
                if (exit == 0 && !out.isEmpty()) {
                    if (out.startsWith("~")) {
                        // Only a leading tilde is expanded. With home /home/dev,
                        // "~/.gitignore_global" becomes "/home/dev/.gitignore_global". A relative
                        // value without a tilde resolves against the current working directory.
                        out = System.getProperty("user.home") + out.substring(1);
                    }
                    return Path.of(out);
                }
            } catch (Exception e) {
                // Fall through to default
            }
            // With home /home/dev this is /home/dev/.config/git/ignore.
            return Path.of(System.getProperty("user.home"), ".config", "git", "ignore");
        }
    }

    @CommandLine.Command(
            name = "uninstall",
            header = "Removes Moderne agent tools from coding agents.",
            description = "Removes skills and unregisters the Moderne MCP server from all detected coding agents " +
                          "(Claude Code, Windsurf, Cursor, GitHub Copilot, GitHub Copilot CLI, Sourcegraph Amp, OpenAI Codex)."
    )
    public static class Uninstall extends StandardCommand {
        @Override
        public void run() {
            // Uninstall leaves the global git ignore entry in place.
            printAction("Uninstalling Moderne agent tools");
            PrintWriter out = spec.commandLine().getOut();

            try {
                // Same buffering as Install: summary lines appear only if every detected agent
                // finishes without an IOException.
                int detected = 0;
                List<String> summaries = new ArrayList<>();
                for (SkillInstaller installer : installers) {
                    if (installer.isDetected()) {
                        detected++;
                        // Skills are removed before the MCP server is unregistered, the same order
                        // as uninstallAgent.
                        int removed = installer.removeSkills(skillNames);
                        installer.unregisterMcpServer();
                        List<String> parts = new ArrayList<>();
                        if (removed > 0) {
                            parts.add(removed + " skill" + (removed != 1 ? "s" : ""));
                        }
                        parts.add("mcp-server");
                        summaries.add("  " + Icons.SUCCESS + " " + installer.getDisplayName() +
                                      " — " + String.join(", ", parts) + " removed");
                    }
                }
                summaries.forEach(out::println);

                if (detected == 0) {
                    // Unlike the install path, the no-agents case here gets a short message with
                    // no list of supported agents.
                    out.println("  No coding agents detected. Nothing to uninstall.");
                }
            } catch (IOException e) {
                throw CommandException.builder("Failed to uninstall agent tools: " + e.getMessage())
                        .showStack(false)
                        .build();
            }
        }
    }

    // Groups two subcommands that change skills only and leave MCP registrations as they are.
    @CommandLine.Command(
            name = "skills",
            header = "Manage Moderne skills for coding agents.",
            description = "Install or remove only the Moderne skills (run-recipe, create-recipe, create-organization, create-build-partitions, analyze-impact) " +
                          "for all detected coding agents, without modifying MCP server registrations. " +
                          "Use '${ROOT-COMMAND-NAME} config agent-tools install' to install both skills and the MCP server together.",
            subcommands = {
                    Skills.Install.class,
                    Skills.Uninstall.class
            }
    )
    public static class Skills extends StandardCommand {
        @CommandLine.Command(
                name = "install",
                header = "Install Moderne skills to all detected coding agents.",
                description = "Installs only the skills (run-recipe, create-recipe, create-organization, create-build-partitions, analyze-impact) " +
                              "to all detected coding agents without registering the MCP server. " +
                              "Use '${ROOT-COMMAND-NAME} config agent-tools install' to install both skills and the MCP server together."
        )
        public static class Install extends StandardCommand {
            @Override
            public void run() {
                printAction("Installing Moderne skills");
                PrintWriter out = spec.commandLine().getOut();

                // Ensure .moderne/mcp/ is in the global git ignore
                AgentTools.Install.addMcpIgnoreEntry();

                try {
                    // installSkills prints each agent's line as it goes and returns the detected
                    // count, which decides the fallback message.
                    int detected = installSkills(skillNames, out);

                    if (detected == 0) {
                        printNoAgentsDetected(out);
                    }
                } catch (IOException e) {
                    throw CommandException.builder("Failed to install skills: " + e.getMessage())
                            .showStack(false)
                            .build();
                }

                // Hints are shown even when no agent was detected, as long as no IOException was
                // thrown.
                printUsageHints(this);
            }
        }

        @CommandLine.Command(
                name = "uninstall",
                header = "Remove Moderne skills from all detected coding agents.",
                description = "Removes only the skills from all detected coding agents without unregistering the MCP server."
        )
        public static class Uninstall extends StandardCommand {
            @Override
            public void run() {
                printAction("Uninstalling Moderne skills");
                PrintWriter out = spec.commandLine().getOut();

                try {
                    // removeSkills returns the number of detected agents, not the number of skills
                    // removed, so zero means no agent was found at all.
                    int detected = removeSkills(skillNames, out);

                    if (detected == 0) {
                        out.println("  No coding agents detected. Nothing to uninstall.");
                    }
                } catch (IOException e) {
                    throw CommandException.builder("Failed to uninstall skills: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
            }
        }
    }

    @CommandLine.Command(
            name = "claude",
            header = "Manage Moderne agent tools for Claude Code.",
            description = "Installs skills as a Claude Code plugin under ~/.claude/marketplaces/moderne/ " +
                          "and registers the MCP server via the 'claude' CLI.",
            subcommands = {
                    Claude.Install.class,
                    Claude.Uninstall.class
            }
    )
    public static class Claude extends StandardCommand {

        // A separate ClaudeCodeInstaller from the one in the shared installers list, created once
        // when this class is loaded and shared by this group's install and uninstall commands.
        private static final ClaudeCodeInstaller installer = new ClaudeCodeInstaller();

        @CommandLine.Command(
                name = "install",
                header = "Install Moderne agent tools for Claude Code.",
                description = "Installs skills (run-recipe, create-recipe, create-organization, create-build-partitions, analyze-impact) " +
                              "as a Claude Code plugin and registers the Moderne MCP server via the 'claude' CLI. " +
                              "Safe to run multiple times."
        )
        public static class Install extends StandardCommand {
            @Override
            public void run() {
                printAction("Installing Moderne agent tools for Claude Code");
                PrintWriter out = spec.commandLine().getOut();

                // Called before the detection check, so the ignore entry is written even when
                // Claude Code is not detected.
                AgentTools.Install.addMcpIgnoreEntry();

                // An undetected agent is not an error: the command prints a message and returns
                // without hints and without a non-zero failure.
                if (!installer.isDetected()) {
                    printNotDetected(installer, out);
                    return;
                }

                try {
                    // Skills and MCP server are handled together. On an IOException the throw
                    // skips the hints below.
                    installAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder("Failed to install: " + e.getMessage())
                            .showStack(false)
                            .build();
                }

                printUsageHints(this);
            }
        }

        @CommandLine.Command(
                name = "uninstall",
                header = "Remove Moderne agent tools from Claude Code.",
                description = "Removes skills and unregisters the Moderne MCP server from Claude Code."
        )
        public static class Uninstall extends StandardCommand {
            @Override
            public void run() {
                printAction("Uninstalling Moderne agent tools from Claude Code");
                PrintWriter out = spec.commandLine().getOut();

                // Detection gates uninstall as well, so files left behind by an agent that is no
                // longer detected are not removed here.
                if (!installer.isDetected()) {
                    out.println("  Claude Code not detected. Nothing to uninstall.");
                    return;
                }

                try {
                    uninstallAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder("Failed to uninstall: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
            }
        }
    }

    @CommandLine.Command(
            name = "windsurf",
            header = "Manage Moderne agent tools for Windsurf.",
            description = "Installs skills under ~/.codeium/windsurf/skills/ and registers the MCP server in ~/.codeium/windsurf/mcp_config.json.",
            subcommands = {
                    Windsurf.Install.class,
                    Windsurf.Uninstall.class
            }
    )
    public static class Windsurf extends StandardCommand {

        // Own WindsurfInstaller instance shared by this group's two commands, separate from the
        // shared installers list.
        private static final WindsurfInstaller installer = new WindsurfInstaller();

        @CommandLine.Command(
                name = "install",
                header = "Install Moderne agent tools for Windsurf.",
                description = "Installs skills (run-recipe, create-recipe, create-organization, create-build-partitions, analyze-impact) " +
                              "under ~/.codeium/windsurf/skills/ and registers the Moderne MCP server in ~/.codeium/windsurf/mcp_config.json. " +
                              "Safe to run multiple times."
        )
        public static class Install extends StandardCommand {
            @Override
            public void run() {
                printAction("Installing Moderne agent tools for Windsurf");
                PrintWriter out = spec.commandLine().getOut();

                // As in every install command here, the ignore entry is written before detection
                // is checked.
                AgentTools.Install.addMcpIgnoreEntry();

                if (!installer.isDetected()) {
                    printNotDetected(installer, out);
                    return;
                }

                try {
                    // Skills first, then MCP registration, with one summary line printed by
                    // installAgent.
                    installAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder("Failed to install: " + e.getMessage())
                            .showStack(false)
                            .build();
                }

                printUsageHints(this);
            }
        }

        @CommandLine.Command(
                name = "uninstall",
                header = "Remove Moderne agent tools from Windsurf.",
                description = "Removes skills and unregisters the Moderne MCP server from Windsurf."
        )
        public static class Uninstall extends StandardCommand {
            @Override
            public void run() {
                printAction("Uninstalling Moderne agent tools from Windsurf");
                PrintWriter out = spec.commandLine().getOut();

                // Returns without error when Windsurf is not detected. The message names the agent
                // directly rather than using getDisplayName.
                if (!installer.isDetected()) {
                    out.println("  Windsurf not detected. Nothing to uninstall.");
                    return;
                }

                try {
                    uninstallAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder("Failed to uninstall: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
            }
        }
    }

    @CommandLine.Command(
            name = "cursor",
            header = "Manage Moderne agent tools for Cursor.",
            description = "Installs skills as .mdc rule files in .cursor/rules/ and registers the MCP server in ~/.cursor/mcp.json.",
            subcommands = {
                    Cursor.Install.class,
                    Cursor.Uninstall.class
            }
    )
    public static class Cursor extends StandardCommand {

        // Own CursorInstaller instance, separate from the shared installers list and used by both
        // commands in this group.
        private static final CursorInstaller installer = new CursorInstaller();

        @CommandLine.Command(
                name = "install",
                header = "Install Moderne agent tools for Cursor.",
                description = "Installs skills (run-recipe, create-recipe, create-organization, create-build-partitions, analyze-impact) " +
                              "as .mdc rule files in .cursor/rules/ and registers the Moderne MCP server in ~/.cursor/mcp.json. " +
                              "Safe to run multiple times."
        )
        public static class Install extends StandardCommand {
            @Override
            public void run() {
                printAction("Installing Moderne agent tools for Cursor");
                PrintWriter out = spec.commandLine().getOut();

                AgentTools.Install.addMcpIgnoreEntry();

                // Detection is checked after the ignore entry is written, so an undetected Cursor
                // still leaves that entry in the global ignore file.
                if (!installer.isDetected()) {
                    printNotDetected(installer, out);
                    return;
                }

                try {
                    installAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder("Failed to install: " + e.getMessage())
                            .showStack(false)
                            .build();
                }

                printUsageHints(this);
            }
        }

        @CommandLine.Command(
                name = "uninstall",
                header = "Remove Moderne agent tools from Cursor.",
                description = "Removes skills and unregisters the Moderne MCP server from Cursor."
        )
        public static class Uninstall extends StandardCommand {
            @Override
            public void run() {
                printAction("Uninstalling Moderne agent tools from Cursor");
                PrintWriter out = spec.commandLine().getOut();

                // Only a detected Cursor is uninstalled; otherwise the command prints a message
                // and returns normally.
                if (!installer.isDetected()) {
                    out.println("  Cursor not detected. Nothing to uninstall.");
                    return;
                }

                try {
                    uninstallAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder("Failed to uninstall: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
            }
        }
    }

    @CommandLine.Command(
            name = "copilot",
            header = "Manage Moderne agent tools for GitHub Copilot.",
            description = "Installs skills via .github/instructions/ and registers the MCP server in both .vscode/mcp.json and ~/.copilot/mcp-config.json.",
            subcommands = {
                    Copilot.Install.class,
                    Copilot.Uninstall.class
            }
    )
    public static class Copilot extends StandardCommand {

        // Own GithubCopilotInstaller instance, shared by this group's install and uninstall
        // commands.
        private static final GithubCopilotInstaller installer = new GithubCopilotInstaller();

        @CommandLine.Command(
                name = "install",
                header = "Install Moderne agent tools for GitHub Copilot.",
                description = "Installs skills (run-recipe, create-recipe, create-organization, create-build-partitions, analyze-impact) " +
                              "as instruction files in .github/instructions/ and registers the Moderne MCP server in both .vscode/mcp.json and ~/.copilot/mcp-config.json. " +
                              "Safe to run multiple times."
        )
        public static class Install extends StandardCommand {
            @Override
            public void run() {
                printAction("Installing Moderne agent tools for GitHub Copilot");
                PrintWriter out = spec.commandLine().getOut();

                AgentTools.Install.addMcpIgnoreEntry();

                if (!installer.isDetected()) {
                    printNotDetected(installer, out);
                    return;
                }

                try {
                    // installAgent prints the summary only after both skills and MCP registration
                    // succeed.
                    installAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder("Failed to install: " + e.getMessage())
                            .showStack(false)
                            .build();
                }

                printUsageHints(this);
            }
        }

        @CommandLine.Command(
                name = "uninstall",
                header = "Remove Moderne agent tools from GitHub Copilot.",
                description = "Removes skills and unregisters the Moderne MCP server from GitHub Copilot."
        )
        public static class Uninstall extends StandardCommand {
            @Override
            public void run() {
                printAction("Uninstalling Moderne agent tools from GitHub Copilot");
                PrintWriter out = spec.commandLine().getOut();

                // Undetected Copilot ends the command with a message rather than an exception.
                if (!installer.isDetected()) {
                    out.println("  GitHub Copilot not detected. Nothing to uninstall.");
                    return;
                }

                try {
                    uninstallAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder("Failed to uninstall: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
            }
        }
    }

    @CommandLine.Command(
            name = "amp",
            header = "Manage Moderne agent tools for Sourcegraph Amp.",
            description = "Installs skills under ~/.config/agents/skills/ and registers the MCP server via the 'amp' CLI.",
            subcommands = {
                    Amp.Install.class,
                    Amp.Uninstall.class
            }
    )
    public static class Amp extends StandardCommand {

        // Own AmpInstaller instance for this group, created once at class load.
        private static final AmpInstaller installer = new AmpInstaller();

        @CommandLine.Command(
                name = "install",
                header = "Install Moderne agent tools for Sourcegraph Amp.",
                description = "Installs skills (run-recipe, create-recipe, create-organization, create-build-partitions, analyze-impact) " +
                              "under ~/.config/agents/skills/ and registers the Moderne MCP server via the 'amp' CLI. " +
                              "Safe to run multiple times."
        )
        public static class Install extends StandardCommand {
            @Override
            public void run() {
                printAction("Installing Moderne agent tools for Sourcegraph Amp");
                PrintWriter out = spec.commandLine().getOut();

                AgentTools.Install.addMcpIgnoreEntry();

                // An undetected Amp prints the generic not-detected message built from
                // getDisplayName and skips the hints.
                if (!installer.isDetected()) {
                    printNotDetected(installer, out);
                    return;
                }

                try {
                    installAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder("Failed to install: " + e.getMessage())
                            .showStack(false)
                            .build();
                }

                printUsageHints(this);
            }
        }

        @CommandLine.Command(
                name = "uninstall",
                header = "Remove Moderne agent tools from Sourcegraph Amp.",
                description = "Removes skills and unregisters the Moderne MCP server from Sourcegraph Amp."
        )
        public static class Uninstall extends StandardCommand {
            @Override
            public void run() {
                printAction("Uninstalling Moderne agent tools from Sourcegraph Amp");
                PrintWriter out = spec.commandLine().getOut();

                // Detection gates removal, so nothing is touched when Amp is not found.
                if (!installer.isDetected()) {
                    out.println("  Sourcegraph Amp not detected. Nothing to uninstall.");
                    return;
                }

                try {
                    uninstallAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder("Failed to uninstall: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
            }
        }
    }

    @CommandLine.Command(
            name = "codex",
            header = "Manage Moderne agent tools for OpenAI Codex.",
            description = "Installs skills under ~/.agents/skills/ and registers the MCP server via the 'codex' CLI.",
            subcommands = {
                    Codex.Install.class,
                    Codex.Uninstall.class
            }
    )
    public static class Codex extends StandardCommand {

        // Own CodexInstaller instance for this group, separate from the shared installers list.
        private static final CodexInstaller installer = new CodexInstaller();

        @CommandLine.Command(
                name = "install",
                header = "Install Moderne agent tools for OpenAI Codex.",
                description = "Installs skills (run-recipe, create-recipe, create-organization, create-build-partitions, analyze-impact) " +
                              "under ~/.agents/skills/ and registers the Moderne MCP server via the 'codex' CLI. " +
                              "Safe to run multiple times."
        )
        public static class Install extends StandardCommand {
            @Override
            public void run() {
                printAction("Installing Moderne agent tools for OpenAI Codex");
                PrintWriter out = spec.commandLine().getOut();

                AgentTools.Install.addMcpIgnoreEntry();

                if (!installer.isDetected()) {
                    printNotDetected(installer, out);
                    return;
                }

                try {
                    // Installs skills and registers the MCP server for Codex in that order, via
                    // the shared helper.
                    installAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder("Failed to install: " + e.getMessage())
                            .showStack(false)
                            .build();
                }

                // Reached only when installAgent returned normally.
                printUsageHints(this);
            }
        }

        @CommandLine.Command(
                name = "uninstall",
                header = "Remove Moderne agent tools from OpenAI Codex.",
                description = "Removes skills and unregisters the Moderne MCP server from OpenAI Codex."
        )
        public static class Uninstall extends StandardCommand {
            @Override
            public void run() {
                printAction("Uninstalling Moderne agent tools from OpenAI Codex");
                PrintWriter out = spec.commandLine().getOut();

                // Returns with a message when Codex is not detected, the same pattern every
                // per-agent uninstall command follows.
                if (!installer.isDetected()) {
                    out.println("  OpenAI Codex not detected. Nothing to uninstall.");
                    return;
                }

                try {
                    // An IOException from either step is reported as "Failed to uninstall" without
                    // a stack trace.
                    uninstallAgent(installer, out);
                } catch (IOException e) {
                    throw CommandException.builder("Failed to uninstall: " + e.getMessage())
                            .showStack(false)
                            .build();
                }
            }
        }
    }
}
