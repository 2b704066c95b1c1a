package io.moderne.cli.mcp;

import io.moderne.cli.commands.config.skills.AgentTools;
import io.moderne.cli.commands.config.skills.SkillFormatter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Installs the bundled skills into the repository the MCP server works on, as
 * {@code <repo>/.claude/skills/<name>/SKILL.md}, so an agent started in the repository finds them
 * beside the server.
 */
public final class RepoSkillInstaller {
    private RepoSkillInstaller() {
    }

    /**
     * Writes each bundled skill whose file is missing or differs; skills without a bundled
     * template are skipped.
     *
     * @return the number of skill files written
     */
    public static int install(Path workRoot) throws IOException {
        Path skillsDir = workRoot.resolve(".claude").resolve("skills");
        int written = 0;
        for (String name : AgentTools.skillNames) {
            String template = SkillFormatter.loadSkillTemplate(name);
            if (template == null) {
                continue;
            }
            String content = SkillFormatter.buildSkillFile(name, template);
            Path skillFile = skillsDir.resolve(name).resolve("SKILL.md");
            // Comparing the existing text first leaves identical files untouched, so a second
            // install over the same repository writes nothing and returns 0.
            if (Files.isRegularFile(skillFile) && Files.readString(skillFile).equals(content)) {
                continue;
            }
            // Directories are created only when a file is written, so a skill without a template
            // leaves no empty folder behind.
            Files.createDirectories(skillFile.getParent());
            // A file whose content differs is replaced in full.
            Files.writeString(skillFile, content);
            written++;
        }
        return written;
    }
}
