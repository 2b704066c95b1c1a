/*
 * Stand-in for the Go-template library io.github.verils:gotemplate (not on Maven Central): a named
 * template in Go text/template syntax. parse() reads the text (with its {{define}}/{{block}} templates),
 * execute() renders data (maps, lists, beans, strings, numbers, booleans) to a writer.
 */
package io.github.verils.gotemplate;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

public class Template {
    private final String name;

    /**
     * All templates this one can call with {{template}}, by name, including itself once parsed.
     */
    final Map<String, Nodes.ListNode> set;

    public Template(String name) {
        this(name, new LinkedHashMap<>());
    }

    Template(String name, Map<String, Nodes.ListNode> set) {
        this.name = name;
        this.set = set;
    }

    public String getName() {
        return name;
    }

    /**
     * Parses the text as this template's body. Templates it defines become callable by name. A body of
     * only whitespace (e.g. a file holding only {{define}}s) doesn't replace an earlier body.
     */
    public Template parse(String text) throws TemplateParseException {
        Map<String, Nodes.ListNode> defined = new LinkedHashMap<>();
        Nodes.ListNode body = new Parser(name, text, defined).parse();
        for (Map.Entry<String, Nodes.ListNode> e : defined.entrySet()) {
            if (!e.getKey().equals(name) || !set.containsKey(name) || !Nodes.isEmpty(e.getValue())) {
                set.put(e.getKey(), e.getValue());
            }
        }
        if (!Nodes.isEmpty(body) || !set.containsKey(name)) {
            set.put(name, body);
        }
        return this;
    }

    /**
     * Renders this template with {@code data} as dot.
     */
    public void execute(Writer out, Object data) throws TemplateExecutionException, IOException {
        Nodes.ListNode body = set.get(name);
        if (body == null) {
            throw new TemplateExecutionException("template: " + name + ": \"" + name + "\" is an incomplete or empty template");
        }
        new Executor(name, set, out).run(body, data);
    }
}
