/*
 * Installs Moderne skills for Windsurf as SKILL.md documents under ~/.codeium/windsurf/skills, one
 * directory per skill. It also adds or removes a moderne server entry under mcpServers in
 * ~/.codeium/windsurf/mcp_config.json. Templates come from SkillFormatter.loadSkillTemplate and
 * are wrapped with frontmatter by SkillFormatter.buildSkillFile. The JSON edits read the file into
 * an insertion-ordered map, touch only the moderne key, and write it back indented.
 */
package io.moderne.cli.commands.config.skills;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.moderne.cli.utils.OperatingSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WindsurfInstaller implements SkillInstaller {

    @Override
    public final String getName() {
        return "Windsurf";
    }

    @Override
    public final boolean isAvailable() {
        // Detection needs only ~/.codeium; install creates the deeper windsurf directories itself.
        return Files.isDirectory(Path.of(System.getProperty("user.home"), ".codeium"));
    }

    @Override
    public final int install(List<String> skillNames) throws IOException {
        Path windsurfSkillsDir = Path.of(System.getProperty("user.home"), ".codeium", "windsurf", "skills");
        Files.createDirectories(windsurfSkillsDir);

        int installed = 0;
        for (String name : skillNames) {
            String content = SkillFormatter.loadSkillTemplate(name);
            // Unknown skills yield a null template and are skipped without being counted.
            if (content != null) {
                Path skillDir = windsurfSkillsDir.resolve(name);
                // An existing directory for the skill is handed to
                // ClaudeCodeInstaller.deleteRecursively before it is recreated and SKILL.md is
                // written.
                if (Files.exists(skillDir)) {
                    ClaudeCodeInstaller.deleteRecursively(skillDir);
                }
                Files.createDirectories(skillDir);
                Files.writeString(skillDir.resolve("SKILL.md"), SkillFormatter.buildSkillFile(name, content));
                installed++;
            }
        }
        return installed;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void configureMcp() {
        try {
            Path mcpPath = Path.of(System.getProperty("user.home"), ".codeium", "windsurf", "mcp_config.json");
            // Creates ~/.codeium/windsurf if needed so the write below does not fail on a missing
            // parent.
            Files.createDirectories(mcpPath.getParent());
            ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
            Map<String, Object> root = Files.isRegularFile(mcpPath)
                    ? mapper.readValue(mcpPath.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {})
                    : new LinkedHashMap<>();
            Map<String, Object> mcpServers = (Map<String, Object>) root.computeIfAbsent("mcpServers", k -> new LinkedHashMap<String, Object>());
            // Built inline with the same launch logic as the Copilot installer's serverEntry, but
            // without a type field; put below replaces any earlier moderne entry.
            Map<String, Object> server = new LinkedHashMap<>();
            String scriptPath = System.getProperty("mod.script.path");
            if (scriptPath != null) {
                String quotedPath = scriptPath.replace("'", "'\\''");
                // Single quotes in the path are escaped as '\'' so the quoted path survives bash;
                // if the script is not executable, mod on PATH is run instead.
                String command = String.format("if [ -x '%s' ]; then exec '%s' mcp; else exec mod mcp; fi", quotedPath, quotedPath);
                server.put("command", "bash");
                server.put("args", List.of("-c", command));
            } else {
                server.put("command", OperatingSystem.isWindows() ? "modw.cmd" : "mod");
                server.put("args", List.of("mcp"));
            }
            mcpServers.put("moderne", server);
            Files.writeString(mcpPath, mapper.writeValueAsString(root));
        } catch (Throwable e) {
            // Any failure, such as malformed JSON or a non-object mcpServers value failing the
            // cast, is rethrown unchanged.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final int uninstall(List<String> skillNames) throws IOException {
        Path windsurfSkillsDir = Path.of(System.getProperty("user.home"), ".codeium", "windsurf", "skills");
        int removed = 0;
        for (String name : skillNames) {
            Path skillDir = windsurfSkillsDir.resolve(name);
            // Counts only directories that existed, so names never installed do not inflate the
            // result.
            if (Files.exists(skillDir)) {
                ClaudeCodeInstaller.deleteRecursively(skillDir);
                removed++;
            }
        }
        return removed;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void removeMcp() {
        try {
            Path mcpPath = Path.of(System.getProperty("user.home"), ".codeium", "windsurf", "mcp_config.json");
            if (!Files.isRegularFile(mcpPath)) {
                return;
            }
            ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
            Map<String, Object> root = mapper.readValue(mcpPath.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {});
            Map<String, Object> mcpServers = (Map<String, Object>) root.get("mcpServers");
            // The file is rewritten only when a moderne entry was actually removed; otherwise
            // other servers and the file itself are left untouched.
            if (mcpServers != null && mcpServers.remove("moderne") != null) {
                Files.writeString(mcpPath, mapper.writeValueAsString(root));
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable unchecked, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
