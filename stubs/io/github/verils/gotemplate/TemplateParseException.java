/*
 * Stand-in for the Go-template library io.github.verils:gotemplate (not on Maven Central): thrown when
 * template text has a syntax error.
 */
package io.github.verils.gotemplate;

public class TemplateParseException extends TemplateException {

    public TemplateParseException(String message) {
        super(message);
    }
}
