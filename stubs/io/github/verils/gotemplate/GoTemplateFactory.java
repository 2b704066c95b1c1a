/*
 * Stand-in for the Go-template library io.github.verils:gotemplate (not on Maven Central): the older
 * entry point that parses templates by name into one shared set and hands them out as GoTemplate.
 */
package io.github.verils.gotemplate;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoTemplateFactory {
    private final Map<String, Nodes.ListNode> set = new LinkedHashMap<>();

    public void parse(String name, String text) throws TemplateParseException {
        new Template(name, set).parse(text);
    }

    public GoTemplate getTemplate(String name) throws TemplateNotFoundException {
        if (!set.containsKey(name)) {
            throw new TemplateNotFoundException("template: no template \"" + name + "\" associated with this factory");
        }
        return new GoTemplate(new Template(name, set));
    }
}
