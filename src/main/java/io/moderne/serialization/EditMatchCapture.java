package io.moderne.serialization;

import org.openrewrite.Cursor;
import org.openrewrite.PrintOutputCapture;
import org.openrewrite.SourceFile;
import org.openrewrite.internal.lang.Nullable;

/**
 * A print capture that keeps no output of its own and only checks each appended character against
 * an output captured earlier.
 */
final class EditMatchCapture extends PrintOutputCapture<Integer> {
    private PrintOutputCapture<?> reference;
    private int position;

    private EditMatchCapture(PrintOutputCapture<?> reference) {
        super(0, reference.getMarkerPrinter());
        this.reference = reference;
    }

    /**
     * Prints the after state against the output already captured for the before state,
     * stopping at the first character where the two diverge.
     *
     * @param before The captured output of the before state
     * @param after  The after state
     * @return true if the after state prints exactly the captured output of the before state.
     */
    public static boolean identical(PrintOutputCapture<?> before, SourceFile after) {
        try {
            Cursor root = new Cursor(null, "root");
            EditMatchCapture capture = new EditMatchCapture(before);
            after.<Integer>printer(root).visit(after, capture, root);
            // Printing only a prefix of the before output counts as different, e.g. 10 characters
            // matched out of 12 gives false.
            return capture.position == before.out.length();
        } catch (Exception ignored) {
            // a mismatch or a failure while printing means the two are not identical
            return false;
        }
    }

    @Override
    public PrintOutputCapture<Integer> append(char c) {
        // Fails fast on the first character that differs or runs past the end, so printing stops
        // without building the whole after output.
        if (reference.out.length() <= position || reference.out.charAt(position) != c) {
            throw new MismatchException();
        }
        position++;
        return this;
    }

    @Override
    public PrintOutputCapture<Integer> append(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return this;
        }

        int nextPosition = position + text.length();
        // The length is checked before taking the substring, so substring never runs past the end
        // of the reference.
        if (reference.out.length() < nextPosition || !text.contentEquals(reference.out.substring(position, nextPosition))) {
            throw new MismatchException();
        }
        position = nextPosition;
        return this;
    }
}
