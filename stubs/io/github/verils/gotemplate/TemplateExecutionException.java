/*
 * Stand-in for the Go-template library io.github.verils:gotemplate (not on Maven Central): thrown when
 * a parsed template fails while it renders data.
 */
package io.github.verils.gotemplate;

public class TemplateExecutionException extends TemplateException {

    public TemplateExecutionException(String message) {
        super(message);
    }

    public TemplateExecutionException(String message, Throwable cause) {
        super(message, cause);
    }
}
