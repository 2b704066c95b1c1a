package io.moderne.cli.ui;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.fusesource.jansi.Ansi;
import org.jspecify.annotations.Nullable;
import org.openrewrite.marker.ci.BuildEnvironment;

/**
 * Tells whether the terminal the CLI writes to can show richer output than plain text: OSC 8
 * hyperlinks, and the extended UTF-8 characters (box drawing, symbols) used by the rich diff.
 * Both need an interactive terminal with ANSI output on, outside of CI.
 */
public final class RichTerminalDetector {

    private RichTerminalDetector() {
    }

    public static boolean isOsc8HyperlinkSupported() {
        return isInteractive() && supportsOsc8(System::getenv);
    }

    public static boolean isUtf8ExtendedSupported() {
        return isInteractive() && supportsUtf8(System::getenv, stdoutCharset());
    }

    private static boolean isInteractive() {
        // There is no console when the streams are redirected. A detected build environment means
        // CI, and that turns rich output off.
        return System.console() != null && Ansi.isEnabled() && BuildEnvironment.build(System::getenv) == null;
    }

    private static Charset stdoutCharset() {
        // An unknown or unsupported encoding name throws an IllegalArgumentException subclass and
        // falls back to the default charset.
        String encoding = System.getProperty("stdout.encoding");
        try {
            return encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
        } catch (IllegalArgumentException e) {
            return Charset.defaultCharset();
        }
    }

    /**
     * Terminals known to implement OSC 8, recognised by the variables they set.
     */
    static boolean supportsOsc8(Function<String, @Nullable String> env) {
        // TERM=dumb wins over every other variable.
        if ("dumb".equals(env.apply("TERM"))) {
            return false;
        }
        String termProgram = env.apply("TERM_PROGRAM");
        if (termProgram != null) {
            switch (termProgram) {
                case "iTerm.app", "WezTerm", "vscode", "ghostty", "Hyper", "Tabby", "rio":
                    return true;
                default:
                    break;
            }
        }
        String term = env.apply("TERM");
        if (term != null && (term.equals("xterm-kitty") || term.equals("alacritty") || term.startsWith("foot"))) {
            return true;
        }
        if (env.apply("WT_SESSION") != null || env.apply("KONSOLE_VERSION") != null) {
            return true;
        }
        // VTE based terminals (GNOME Terminal, Tilix, ...) have supported OSC 8 since VTE 0.50.
        String vte = env.apply("VTE_VERSION");
        if (vte != null) {
            try {
                // A non-numeric value counts as unsupported.
                return Integer.parseInt(vte.trim()) >= 5000;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * The output must be UTF-8 encoded. On Windows only Windows Terminal draws the extended
     * characters reliably; the classic console host does not.
     */
    static boolean supportsUtf8(Function<String, @Nullable String> env, Charset charset) {
        // charset.name() is the canonical name, so aliases such as "utf8" have already been
        // resolved to "UTF-8".
        if (!"UTF-8".equalsIgnoreCase(charset.name()) || "dumb".equals(env.apply("TERM"))) {
            return false;
        }
        // This checks the real os.name property, not env, so on Windows the result depends on the
        // host even when a test passes its own env.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return env.apply("WT_SESSION") != null;
        }
        return true;
    }
}
