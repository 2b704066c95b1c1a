package io.moderne.cli.commands.config.skills;

import io.moderne.cli.config.Versions;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads a skill template from the CLI resources and converts it into the
 * on-disk format an agent tool expects: a {@code SKILL.md} document
 * with {@code name}/{@code description} frontmatter, or a rule document
 * with {@code description}/{@code globs}/{@code alwaysApply} frontmatter.
 */
public class SkillFormatter {

    /**
     * \A anchors to the start of input, so frontmatter is recognized only when the document begins
     * with "---". DOTALL lets the lazy group span lines and stop at the first closing "---" line.
     */
    private static final Pattern frontmatterPattern = Pattern.compile(
            "\\A---\\s*\\n(.*?)\\n---\\s*(?:\\n|$)", Pattern.DOTALL);

    /**
     * Loads a skill template from the resources directory.
     *
     * @param skillName The name of the skill
     * @return The loaded template content (with {@code {{CLI_VERSION}}} placeholders
     *         replaced), or null if not found
     */
    public static String loadSkillTemplate(String skillName) {
        // Templates are looked up on the classpath as /skills/<name>.md.
        String resourcePath = "/skills/" + skillName + ".md";

        try (InputStream resourceStream = SkillFormatter.class.getResourceAsStream(resourcePath)) {
            if (resourceStream != null) {
                String content = IOUtils.toString(resourceStream, StandardCharsets.UTF_8);
                // Every {{CLI_VERSION}} occurrence is replaced literally. String.replace does no
                // regex matching.
                return content.replace("{{CLI_VERSION}}", Versions.getCliVersion());
            }
        } catch (IOException ignored) {
            // Unreadable resource is treated as missing
        }
        return null;
    }

    /**
     * Builds a {@code SKILL.md} document: frontmatter with the skill {@code name}
     * and a one-line {@code description} extracted from the markdown, followed by
     * the markdown. Any frontmatter already present in the markdown is stripped
     * before the fresh frontmatter is prepended.
     */
    public static String buildSkillFile(String skillName, String markdown) {
        Map<String, Object> frontmatter = new LinkedHashMap<>();
        frontmatter.put("name", skillName);
        frontmatter.put("description", extractDescription(markdown));
        return renderDocument(frontmatter, stripFrontmatter(markdown));
    }

    /**
     * Builds a rule document: frontmatter with a one-line {@code description}
     * extracted from the markdown, an empty {@code globs}, and
     * {@code alwaysApply: true}, followed by the markdown with its frontmatter stripped.
     */
    public static String buildRuleFile(String markdown) {
        Map<String, Object> frontmatter = new LinkedHashMap<>();
        frontmatter.put("description", extractDescription(markdown));
        frontmatter.put("globs", "");
        frontmatter.put("alwaysApply", Boolean.TRUE);
        return renderDocument(frontmatter, stripFrontmatter(markdown));
    }

    /**
     * A non-blank frontmatter "description" wins, stripped of surrounding whitespace. Otherwise
     * the first "# " heading is used, and if there is none, "". Example: "# Upgrade Java" gives
     * "Upgrade Java".
     */
    private static String extractDescription(String markdown) {
        Matcher m = frontmatterPattern.matcher(markdown);
        if (m.find()) {
            try {
                // Malformed YAML throws a RuntimeException, and a non-mapping document is ignored.
                // Both fall through to the heading scan.
                Object parsed = new Yaml().load(m.group(1));
                if (parsed instanceof Map) {
                    Object description = ((Map<?, ?>) parsed).get("description");
                    if (description != null && !description.toString().isBlank()) {
                        return description.toString().strip();
                    }
                }
            } catch (RuntimeException ignored) {
                // Fall back to scanning for a heading below
            }
        }

        // Fall back to the first markdown heading if there's no usable frontmatter
        for (String line : stripFrontmatter(markdown).split("\n")) {
            String trimmed = line.trim();
            // Only level-one headings match, because "## Title" does not start with "# ".
            if (trimmed.startsWith("# ")) {
                return trimmed.substring(2).trim();
            }
        }
        return "";
    }

    private static String stripFrontmatter(String markdown) {
        Matcher m = frontmatterPattern.matcher(markdown);
        if (m.find()) {
            // Leading blank lines are dropped so that renderDocument's single blank separator is
            // the only one.
            return markdown.substring(m.end()).replaceFirst("\\A\\n+", "");
        }
        return markdown;
    }

    /**
     * Produces "---\n<yaml>---\n\n<body>". dump ends its output with a newline, which puts the
     * closing "---" on its own line.
     */
    private static String renderDocument(Map<String, Object> frontmatter, String body) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // No line splitting and an unbounded width keep a long description on one YAML line.
        options.setSplitLines(false);
        options.setWidth(Integer.MAX_VALUE);
        String frontmatterYaml = new Yaml(options).dump(frontmatter);
        return "---\n" + frontmatterYaml + "---\n\n" + body;
    }

}
