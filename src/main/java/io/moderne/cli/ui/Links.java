package io.moderne.cli.ui;

import java.nio.file.Path;

/**
 * Turns file paths into text a terminal can open. The plain form is the file's absolute {@code file:}
 * URI, which terminals recognise as a link and which also serves as the target of OSC 8 hyperlinks.
 */
public final class Links {

    private Links() {
    }

    /**
     * The absolute, normalized {@code file:} URI of the path, e.g. {@code file:///home/me/.moderne/cli.log}.
     */
    public static String link(Path path) {
        return path.toAbsolutePath().normalize().toUri().toString();
    }

    /**
     * Where the terminal supports OSC 8 hyperlinks, the path is shown relative to {@code relativeTo}
     * (when it lies under it) and links to the file; elsewhere this is the same as {@link #link(Path)}.
     */
    public static String link(Path path, Path relativeTo) {
        Path absolute = path.toAbsolutePath().normalize();
        Path base = relativeTo.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /work/repo2 is not under /work/repo.
        // The base itself is excluded so its text never becomes empty, e.g. /work/repo/a.txt under
        // /work/repo shows "a.txt".
        String text = absolute.startsWith(base) && !absolute.equals(base) ?
                base.relativize(absolute).toString() :
                absolute.toString();
        // The fallback is the full file: URI, which terminals can still open.
        return Hyperlinks.linkOrText(new Hyperlinks.Link(text, absolute.toUri()), link(absolute));
    }
}
