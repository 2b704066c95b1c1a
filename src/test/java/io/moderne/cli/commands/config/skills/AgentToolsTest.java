/*
 * Checks that installing skills with a .claude directory present in a temporary user home writes a
 * SKILL.md for every name in AgentTools.skillNames, each with front matter naming the skill and
 * text that uses mod. user.home is replaced for the run and restored in finally, so later tests
 * see the real home.
 */
package io.moderne.cli.commands.config.skills;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentToolsTest {

    @Test
    void skillsInstallWritesEachSkillForADetectedAgent(@TempDir Path home) throws Exception {
        String previousHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            // The .claude directory is created before the command runs, as the agent it is
            // expected to detect.
            Files.createDirectories(home.resolve(".claude"));
            assertEquals(0, new CommandLine(new AgentTools()).execute("skills", "install"));

            Path skills = home.resolve(".claude/marketplaces/moderne/skills");
            for (String name : AgentTools.skillNames) {
                String skill = Files.readString(skills.resolve(name).resolve("SKILL.md"));
                assertTrue(skill.startsWith("---\nname: " + name + "\ndescription: "), skill);
                assertTrue(skill.contains("mod "), skill);
            }
        } finally {
            System.setProperty("user.home", previousHome);
        }
    }
}
