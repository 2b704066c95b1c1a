package io.moderne.cli.ui;

import java.nio.file.Path;

/**
 * A labelled link to a file, shown as an OSC 8 hyperlink where the terminal supports one and as
 * the given fallback text elsewhere. See {@link Hyperlinks}.
 */
public final class Hyperlink {

    private Hyperlink() {
    }

    /**
     * The text to show for the target, e.g. {@code render(new LinkTarget("log", buildLog), "log at " + Links.link(buildLog))}.
     */
    public static String render(LinkTarget target, String fallbackText) {
        // The target's text is the label of the OSC 8 link; the fallback is shown where the
        // terminal has no hyperlinks.
        return Hyperlinks.linkOrText(new Hyperlinks.Link(target.text(), target.path()), fallbackText);
    }

    /**
     * @param text the visible label of the link
     * @param path the file it opens
     */
    public record LinkTarget(String text, Path path) {
    }
}
