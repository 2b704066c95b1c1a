/*
 * Stand-in for the Go-template library io.github.verils:gotemplate (not on Maven Central): a template
 * handed out by GoTemplateFactory; renders data (argument order of the older API) to a writer.
 */
package io.github.verils.gotemplate;

import java.io.IOException;
import java.io.Writer;

public class GoTemplate {
    private final Template template;

    GoTemplate(Template template) {
        this.template = template;
    }

    public String getName() {
        return template.getName();
    }

    public void execute(Object data, Writer out) throws TemplateExecutionException, IOException {
        template.execute(out, data);
    }
}
