package io.moderne.commons.recipe;

import org.yaml.snakeyaml.nodes.Tag;
import org.yaml.snakeyaml.resolver.Resolver;

/**
 * Reads recipe YAML with only true/false as booleans and without timestamps, so option values
 * such as {@code on}, {@code no} or a date stay the strings the recipe author wrote.
 */
class CustomYamlResolver extends Resolver {
    @Override
    protected void addImplicitResolvers() {
        // Only these six spellings resolve to booleans. The hint "tTfF" lists their first
        // characters, which the resolver checks before trying the pattern.
        addImplicitResolver(Tag.BOOL, java.util.regex.Pattern.compile("^(?:true|True|TRUE|false|False|FALSE)$"), "tTfF");
        addImplicitResolver(Tag.INT, INT, "-+0123456789");
        addImplicitResolver(Tag.FLOAT, FLOAT, "-+0123456789.");
        addImplicitResolver(Tag.MERGE, MERGE, "<");
        addImplicitResolver(Tag.NULL, NULL, "~nN\0");
        addImplicitResolver(Tag.NULL, EMPTY, null);
    }
}
