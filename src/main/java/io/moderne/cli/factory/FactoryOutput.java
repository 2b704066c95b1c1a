package io.moderne.cli.factory;

import io.moderne.cli.ui.Icons;
import io.moderne.cli.ui.ModerneColors;

import java.io.PrintWriter;

import org.fusesource.jansi.Ansi;

/**
 * Unified output for the Factory pipeline.
 * <p>
 * Provides styled output methods that all pipeline phases use, ensuring
 * consistent formatting with icons and Moderne brand colors.
 */
public class FactoryOutput {

    private final PrintWriter out;

    /**
     * Every output method writes through this one writer, so all phases share a single stream and
     * interleave in call order.
     */
    public FactoryOutput(PrintWriter out) {
        this.out = out;
    }

    /** Phase/major action header: blank line, then bold icon and text */
    public void action(String message) {
        // The blank line comes before the header, so each phase is visually separated from
        // whatever the previous phase printed.
        out.println();
        out.println(Ansi.ansi().render("@|bold %s %s|@", Icons.ACTION, message));
        // Every method flushes right away, so lines show up while long phases are still running
        // rather than when the writer's buffer fills.
        out.flush();
    }

    /** Repo header: bold marker, highlighted repo name and grey progress counter */
    public void repo(String repoId, int index, int total) {
        // The index and total are printed as given, so the caller decides whether counting starts
        // at 0 or 1.
        out.println(Ansi.ansi().render("    @|bold \u25b6|@ " + ModerneColors.Blue.highlight(repoId)
                + ModerneColors.Grey.highlight(" [" + index + "/" + total + "]")));
        out.flush();
    }

    /** Success line with icon */
    public void success(String message) {
        out.println("        " + Icons.SUCCESS + " " + message);
        out.flush();
    }

    /** Warning line with icon */
    public void warning(String message) {
        out.println("        " + Icons.WARNING + " " + message);
        out.flush();
    }

    /** Failure line with icon */
    public void failure(String message) {
        out.println("        " + Icons.FAILURE + " " + message);
        out.flush();
    }

    /** Routine detail: plain grey text with standard indent */
    public void detail(String message) {
        out.println("        " + ModerneColors.Grey.highlight(message));
        out.flush();
    }

    /** Informational line with icon */
    public void info(String message) {
        out.println("        " + Icons.INFO + " " + message);
        out.flush();
    }

    /** Phase result summary (lighter indent, no icon) */
    public void summary(String message) {
        out.println("    " + message);
        out.flush();
    }

    /** Direct PrintWriter access for callers that need the raw writer */
    public java.io.PrintWriter writer() {
        return out;
    }
}
