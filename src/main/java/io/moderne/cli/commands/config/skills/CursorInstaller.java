/*
 * Installs Moderne skills for Cursor as project rule files, and registers the MCP server by
 * editing Cursor's user-level mcp.json with Jackson instead of calling a CLI. Rules go under
 * .cursor/rules relative to the process's working directory, so install and uninstall act on the
 * project the command runs from. The MCP entry in ~/.cursor/mcp.json applies to the user as a
 * whole. Each rule file is named from its skill name alone, which lets uninstall find it without
 * other state.
 */
package io.moderne.cli.commands.config.skills;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Skill installer for Cursor: skills become .mdc rule files in the working directory's
 * .cursor/rules, and the MCP server is registered in ~/.cursor/mcp.json.
 */
public class CursorInstaller implements SkillInstaller {

    @Override
    public final String getName() {
        return "Cursor";
    }

    @Override
    public final boolean isAvailable() {
        // True if either a project .cursor directory, resolved against the working directory, or
        // the user's ~/.cursor directory exists.
        return Files.isDirectory(Path.of(".cursor")) ||
               Files.isDirectory(Path.of(System.getProperty("user.home"), ".cursor"));
    }

    private static Path rulesDir() {
        return Path.of(".cursor", "rules");
    }

    private static Path mcpConfig() {
        return Path.of(System.getProperty("user.home"), ".cursor", "mcp.json");
    }

    /**
     * Writes each skill as .cursor/rules/moderne-<name>.mdc; names without a bundled template are
     * skipped and not counted.
     */
    @Override
    public final int install(List<String> skillNames) throws IOException {
        // Created before the loop so the first write succeeds in a project without .cursor/rules.
        Files.createDirectories(rulesDir());
        int installed = 0;
        for (String name : skillNames) {
            String content = SkillFormatter.loadSkillTemplate(name);
            if (content != null) {
                // writeString replaces an existing rule, so reinstalling overwrites; a skill named
                // migrate becomes .cursor/rules/moderne-migrate.mdc.
                Files.writeString(rulesDir().resolve("moderne-" + name + ".mdc"), SkillFormatter.buildRuleFile(content));
                installed++;
            }
        }
        return installed;
    }

    @Override
    public final int uninstall(List<String> skillNames) throws IOException {
        int removed = 0;
        for (String name : skillNames) {
            // deleteIfExists returns false for a missing file, so only files actually deleted are
            // counted.
            if (Files.deleteIfExists(rulesDir().resolve("moderne-" + name + ".mdc"))) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * Adds or replaces the "moderne" entry under "mcpServers", keeping the other servers.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void configureMcp() {
        try {
            Path mcpPath = mcpConfig();
            // Creates ~/.cursor if needed, so the config can be written on first use.
            Files.createDirectories(mcpPath.getParent());
            ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
            // A missing file starts from an empty object. A file that is not valid JSON makes
            // readValue throw an IOException, which is rethrown below before anything is written.
            Map<String, Object> root = Files.isRegularFile(mcpPath)
                    ? mapper.readValue(mcpPath.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {})
                    : new LinkedHashMap<>();
            // Adds an empty mcpServers object when the key is absent and otherwise reuses the
            // existing one, so other servers stay in the file.
            Map<String, Object> mcpServers = (Map<String, Object>) root.computeIfAbsent("mcpServers", k -> new LinkedHashMap<String, Object>());
            List<String> command = ClaudeCodeInstaller.modMcpCommand();
            Map<String, Object> server = new LinkedHashMap<>();
            // When modMcpCommand gives [mod, mcp], the entry becomes {"command": "mod", "args":
            // ["mcp"]}.
            server.put("command", command.getFirst());
            server.put("args", command.subList(1, command.size()));
            mcpServers.put("moderne", server);
            // The whole root is written back indented. Reading into a LinkedHashMap keeps the
            // other top-level keys in their order.
            Files.writeString(mcpPath, mapper.writeValueAsString(root));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void removeMcp() {
        try {
            Path mcpPath = mcpConfig();
            // With no config file there is nothing to remove, so it returns quietly.
            if (!Files.isRegularFile(mcpPath)) {
                return;
            }
            ObjectMapper mapper = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
            Map<String, Object> root = mapper.readValue(mcpPath.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {});
            Map<String, Object> mcpServers = (Map<String, Object>) root.get("mcpServers");
            // The file is rewritten only when a moderne entry was actually removed; otherwise it
            // is left untouched.
            if (mcpServers != null && mcpServers.remove("moderne") != null) {
                Files.writeString(mcpPath, mapper.writeValueAsString(root));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
