package io.moderne.cli.ui;

/**
 * The coloured symbols that start result lines, e.g. {@code Icons.SUCCESS + " Built LST ..."}.
 * Each is a single symbol; callers add the space after it.
 */
public final class Icons {
    /**
     * Built once when the class loads, so each constant holds its colour codes as fixed text.
     */
    public static final String SUCCESS = ModerneColors.Green.highlight("\u2714");
    public static final String FAILURE = ModerneColors.Red.highlight("\u2718");
    public static final String WARNING = ModerneColors.Yellow.highlight("\u26a0");
    public static final String INFO = ModerneColors.Blue.highlight("\u2139");
    public static final String STEP = ModerneColors.Grey.highlight("\u2022");
    public static final String ACTION = ModerneColors.Purple.highlight("\u25b6");
    public static final String CLEANED = ModerneColors.Green.highlight("\u267b");
    public static final String REPORTED = ModerneColors.Blue.highlight("\u2197");

    private Icons() {
    }
}
