/*
 * Builds OSC8 terminal hyperlinks: Link wraps its text in OSC8 escape sequences and underlines it
 * with Jansi, and linkOrText uses that rendering or a plain fallback depending on
 * RichTerminalDetector.
 */
package io.moderne.cli.ui;

import java.net.URI;
import java.nio.file.Path;

import org.fusesource.jansi.Ansi;

public final class Hyperlinks {
    
    /**
     * Returns the OSC8 hyperlinked text, falling back to the plain text if the terminal doesn't support OSC8.
     */
    public static String linkOrText(Object textWithOsc8, String fallbackText) {
        // toString on the link object is called only when OSC8 is supported, so the fallback path
        // never builds escape sequences.
        if (RichTerminalDetector.isOsc8HyperlinkSupported()) {
            return textWithOsc8.toString();
        }
        return fallbackText;
    }
    
    public static final class Link {
        private String text;
        private String href;
        
        public Link(String text, String href) {
            this.text = text;
            this.href = href;
        }
        
        public Link(String text, URI href) {
            this(text, href.toString());
        }

        public Link(String text, Path path) {
            // Relative paths are made absolute before Links.link turns them into the href.
            this(text, io.moderne.cli.ui.Links.link(path.toAbsolutePath()));
        }

        @Override
        public final String toString() {
            String osc8Open = "\033]8;;" + href + "\033\\";
            // The opening sequence carries the href and ends with ESC backslash; the sequence with
            // an empty target after the text ends the link.
            String osc8Linked = osc8Open + text + "\033]8;;\033\\";
            return Ansi.ansi().a(Ansi.Attribute.UNDERLINE).a(osc8Linked).a(Ansi.Attribute.UNDERLINE_OFF).toString();
        }

    }
}
