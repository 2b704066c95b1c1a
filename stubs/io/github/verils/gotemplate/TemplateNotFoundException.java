/*
 * Stand-in for the Go-template library io.github.verils:gotemplate (not on Maven Central): thrown when
 * a template is asked for by a name that was never parsed or defined.
 */
package io.github.verils.gotemplate;

public class TemplateNotFoundException extends TemplateException {

    public TemplateNotFoundException(String message) {
        super(message);
    }
}
