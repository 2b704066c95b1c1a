/*
 * Installs Moderne skill templates for GitHub Copilot as instruction files under the working
 * directory's .github/instructions. It also adds or removes a moderne MCP server entry in two JSON
 * configs: the project's .vscode/mcp.json under a servers key, and mcp-config.json in the Copilot
 * home directory under mcpServers. Detection helpers build ordered lists of candidate directories
 * from user.home and environment variables and probe them on the file system. hasCopilotProject
 * gates the project-side writes and hasCopilotHome gates the home-side write. Each JSON edit reads
 * the whole file into an insertion-ordered map, changes only the moderne key, and writes the file
 * back indented.
 */
package io.moderne.cli.commands.config.skills;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.moderne.cli.utils.OperatingSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

public class GithubCopilotInstaller implements SkillInstaller {

    @Override
    public final String getName() {
        return "GitHub Copilot";
    }

    @Override
    public final boolean isAvailable() {
        // Offered when Copilot's home dir exists, a Copilot editor install is found,
        // or the working directory has a .github directory
        return hasCopilotHome()
                || hasCopilotInstallation()
                || Files.isDirectory(Path.of(".github"));
    }

    @Override
    public final int install(List<String> skillNames) throws IOException {
        // Stays 0 when no project is detected, so callers see zero installs rather than an error.
        int installed = 0;
        if (hasCopilotProject()) {
            // Relative path, resolved against the working directory; createDirectories also
            // creates .github when detection succeeded only through an editor install.
            Path instructionsDir = Path.of(".github", "instructions");
            Files.createDirectories(instructionsDir);
            for (String name : skillNames) {
                String content = SkillFormatter.loadSkillTemplate(name);
                // A null template means there is no resource for that name; it is skipped and not
                // counted, so the result can be smaller than skillNames.
                if (content != null) {
                    // Example: skill name search is written to moderne-search.instructions.md,
                    // overwriting any earlier copy.
                    String fileName = "moderne-" + name + ".instructions.md";
                    Files.writeString(instructionsDir.resolve(fileName), content);
                    installed++;
                }
            }
        }
        return installed;
    }

    @Override
    public final void configureMcp() {
        // Any failure, including unparseable JSON or a failed write, is rethrown unchanged through
        // sneakyThrow, so this method declares no checked exceptions.
        try {
            if (hasCopilotProject()) {
                Path mcpPath = Path.of(".vscode", "mcp.json");
                Files.createDirectories(mcpPath.getParent());
                ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
                // LinkedHashMap keeps the existing keys in file order, so the rewrite changes only
                // formatting and the moderne entry.
                Map<String, Object> root = Files.isRegularFile(mcpPath)
                        ? mapper.readValue(mcpPath.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {})
                        : new LinkedHashMap<>();
                // If servers is absent an empty map is inserted; if it holds a non-object value
                // the cast fails with ClassCastException.
                Map<String, Object> servers = (Map<String, Object>) root.computeIfAbsent("servers", k -> new LinkedHashMap<String, Object>());
                // put replaces an earlier moderne entry, so repeated calls leave exactly one.
                servers.put("moderne", serverEntry(true));
                Files.writeString(mcpPath, mapper.writeValueAsString(root));
            }
            // The home-side config is written only when a candidate home directory already exists;
            // copilotConfigDir then returns that same existing directory, so the write needs no
            // createDirectories.
            if (hasCopilotHome()) {
                Path configPath = copilotConfigDir().resolve("mcp-config.json");
                ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
                Map<String, Object> root = Files.isRegularFile(configPath)
                        ? mapper.readValue(configPath.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {})
                        : new LinkedHashMap<>();
                Map<String, Object> servers = (Map<String, Object>) root.computeIfAbsent("mcpServers", k -> new LinkedHashMap<String, Object>());
                servers.put("moderne", serverEntry(true));
                Files.writeString(configPath, mapper.writeValueAsString(root));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final int uninstall(List<String> skillNames) throws IOException {
        int removed = 0;
        // Unlike install there is no detection check; deleteIfExists returns false for absent
        // files, so only files actually deleted are counted.
        Path instructionsDir = Path.of(".github", "instructions");
        for (String name : skillNames) {
            String fileName = "moderne-" + name + ".instructions.md";
            if (Files.deleteIfExists(instructionsDir.resolve(fileName))) {
                removed++;
            }
        }
        return removed;
    }

    @Override
    public final void removeMcp() {
        try {
            // VS Code project-scope: {"servers": {"moderne": ...}} — other entries are preserved.
            Path vscodeMcp = Path.of(".vscode", "mcp.json");
            // With no file there is nothing to remove, and no file or directory is created.
            if (Files.isRegularFile(vscodeMcp)) {
                ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
                Map<String, Object> root = mapper.readValue(vscodeMcp.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {});
                Map<String, Object> servers = (Map<String, Object>) root.get("servers");
                // The file is rewritten only when a moderne entry was present, so an unrelated
                // config is left untouched.
                if (servers != null && servers.remove("moderne") != null) {
                    Files.writeString(vscodeMcp, mapper.writeValueAsString(root));
                }
            }
            // Copilot home: {"mcpServers": {"moderne": ...}} — other entries are preserved.
            Path cliConfigPath = copilotConfigDir().resolve("mcp-config.json");
            // copilotConfigDir falls back to COPILOT_HOME or ~/.copilot when no candidate exists,
            // so this check is what skips a config that is not there.
            if (Files.isRegularFile(cliConfigPath)) {
                ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
                Map<String, Object> root = mapper.readValue(cliConfigPath.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {});
                Map<String, Object> servers = (Map<String, Object>) root.get("mcpServers");
                if (servers != null && servers.remove("moderne") != null) {
                    Files.writeString(cliConfigPath, mapper.writeValueAsString(root));
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private static boolean hasCopilotProject() {
        // A project counts as present when the working directory has .github or an editor install
        // is found anywhere, so install and configureMcp can write into a directory that has no
        // .github yet.
        return Files.isDirectory(Path.of(".github")) || hasCopilotInstallation();
    }

    private static boolean hasCopilotHome() {
        String home = System.getProperty("user.home");
        // True if any candidate exists; for example, with COPILOT_HOME unset and
        // XDG_CONFIG_HOME=/x the probe order is /x/copilot, /x/.copilot, then ~/.copilot.
        return copilotHomeCandidates(home, System.getenv("COPILOT_HOME"), System.getenv("XDG_CONFIG_HOME"))
                .stream().anyMatch(Files::isDirectory);
    }

    /**
     * Whether a GitHub Copilot editor install is found: a {@code github-copilot} config
     * directory, or a Copilot extension in one of the VS Code extension directories.
     */
    private static boolean hasCopilotInstallation() {
        String home = System.getProperty("user.home");
        // Returns on the first existing config directory, before any extension directory is
        // listed.
        for (Path dir : configDirCandidates(home, System.getenv("XDG_CONFIG_HOME"), System.getenv("LOCALAPPDATA"))) {
            if (Files.isDirectory(dir)) {
                return true;
            }
        }
        for (Path extensionsDir : extensionDirCandidates(home, System.getenv("VSCODE_EXTENSIONS"))) {
            if (hasCopilotExtension(extensionsDir)) {
                return true;
            }
        }
        return false;
    }

    // Candidate Copilot home directories, in order of preference.
    private static List<Path> copilotHomeCandidates(String home, String copilotHome, String xdgConfigHome) {
        List<Path> candidates = new ArrayList<>();
        // An empty variable is treated like an unset one, so it never becomes an empty path that
        // would resolve to the working directory.
        if (copilotHome != null && !copilotHome.isEmpty()) {
            candidates.add(Path.of(copilotHome));
        }
        if (xdgConfigHome != null && !xdgConfigHome.isEmpty()) {
            candidates.add(Path.of(xdgConfigHome, "copilot"));
            candidates.add(Path.of(xdgConfigHome, ".copilot"));
        }
        candidates.add(Path.of(home, ".copilot"));
        return candidates;
    }

    // Candidate github-copilot config directories, honoring XDG_CONFIG_HOME and LOCALAPPDATA when set.
    private static List<Path> configDirCandidates(String home, String xdgConfigHome, String localAppData) {
        List<Path> candidates = new ArrayList<>();
        if (xdgConfigHome != null && !xdgConfigHome.isEmpty()) {
            candidates.add(Path.of(xdgConfigHome, "github-copilot"));
        }
        // The ~/.config location is always probed, even when XDG_CONFIG_HOME points elsewhere.
        candidates.add(Path.of(home, ".config", "github-copilot"));
        if (localAppData != null && !localAppData.isEmpty()) {
            candidates.add(Path.of(localAppData, "github-copilot"));
        }
        return candidates;
    }

    private static List<Path> extensionDirCandidates(String home, String vscodeExtensions) {
        List<Path> candidates = new ArrayList<>();
        if (vscodeExtensions != null && !vscodeExtensions.isEmpty()) {
            // VSCODE_EXTENSIONS, when set, is probed first but does not replace the default
            // locations.
            candidates.add(Path.of(vscodeExtensions));
        }
        // Default VS Code extension locations.
        candidates.add(Path.of(home, ".vscode", "extensions"));
        candidates.add(Path.of(home, ".vscode-server", "extensions"));
        candidates.add(Path.of(home, ".vscode-insiders", "extensions"));
        return candidates;
    }

    static boolean hasCopilotExtension(Path extensionsDir) {
        // A missing directory is not an error; it simply yields false.
        if (!Files.isDirectory(extensionsDir)) {
            return false;
        }
        try (Stream<Path> entries = Files.list(extensionsDir)) {
            // Lowercasing with Locale.ROOT keeps the prefix test case-insensitive regardless of
            // the default locale; for example GitHub.copilot-chat-1.0 matches.
            return entries.anyMatch(e -> e.getFileName().toString().toLowerCase(Locale.ROOT).startsWith("github.copilot"));
        } catch (IOException e) {
            // A directory that cannot be listed counts as having no extension rather than failing
            // detection.
            return false;
        }
    }

    private static Path copilotConfigDir() {
        return resolveCopilotHome(System.getProperty("user.home"), System.getenv("COPILOT_HOME"), System.getenv("XDG_CONFIG_HOME"));
    }

    private static Path resolveCopilotHome(String home, String copilotHome, String xdgConfigHome) {
        // Walks the same candidate order that hasCopilotHome probes and returns the first existing
        // one.
        for (Path candidate : copilotHomeCandidates(home, copilotHome, xdgConfigHome)) {
            if (Files.isDirectory(candidate)) {
                return candidate;
            }
        }
        // Nothing exists yet: prefer COPILOT_HOME if set, else a dotfile dir
        // under the home directory.
        return copilotHome != null && !copilotHome.isEmpty() ? Path.of(copilotHome) : Path.of(home, ".copilot");
    }

    @SuppressWarnings("SameParameterValue")
    private static Map<String, Object> serverEntry(boolean includeType) {
        Map<String, Object> server = new LinkedHashMap<>();
        // Every entry carries type stdio; the Windsurf entry is built without a type field.
        server.put("type", "stdio");
        String scriptPath = System.getProperty("mod.script.path");
        // mod.script.path is a system property; when it is set the server is launched through
        // bash, so a missing or non-executable script falls back to mod on PATH.
        if (scriptPath != null) {
            // POSIX single-quote escaping: each ' becomes '\'' so the path can sit inside single
            // quotes; for example /opt/o'x/mod becomes /opt/o'\''x/mod, which bash reads back as
            // the original path.
            String quotedPath = scriptPath.replace("'", "'\\''");
            String command = String.format("if [ -x '%s' ]; then exec '%s' mcp; else exec mod mcp; fi", quotedPath, quotedPath);
            server.put("command", "bash");
            server.put("args", List.of("-c", command));
        } else {
            // Without the property the command is looked up on PATH, as modw.cmd on Windows and
            // mod elsewhere.
            server.put("command", OperatingSystem.isWindows() ? "modw.cmd" : "mod");
            server.put("args", List.of("mcp"));
        }
        return server;
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
