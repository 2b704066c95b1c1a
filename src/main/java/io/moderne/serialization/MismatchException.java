package io.moderne.serialization;

/**
 * Thrown by {@link EditMatchCapture} at the first printed character that differs from the
 * reference output, to stop printing early. It carries no stack trace, since it is always caught.
 */
final class MismatchException extends RuntimeException {
    MismatchException() {
        // Suppression is off too, and with an unwritable stack trace, creating it never walks the
        // stack.
        super(null, null, false, false);
    }
}
