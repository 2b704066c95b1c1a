/*
 * Stand-in for the Go-template library io.github.verils:gotemplate (not on Maven Central): the base
 * of the exceptions its parser and executor throw.
 */
package io.github.verils.gotemplate;

public class TemplateException extends Exception {

    public TemplateException(String message) {
        super(message);
    }

    public TemplateException(String message, Throwable cause) {
        super(message, cause);
    }
}
