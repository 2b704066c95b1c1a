package io.moderne.cli.ui;

import org.fusesource.jansi.Ansi;

/**
 * The palette of the CLI's output. {@link #rgb()} is for {@code Ansi.fgRgb}; the highlight methods
 * wrap text in the colour and reset afterwards, so the text after them is uncoloured.
 */
public enum ModerneColors {
    Blue(0x2f42ff),
    Green(0x27c24c),
    Grey(0x8a8f98),
    Purple(0x9c6ade),
    Red(0xff4d4f),
    Yellow(0xffc53d);

    /**
     * 24-bit colour written as 0xRRGGBB.
     */
    private final int rgb;

    ModerneColors(int rgb) {
        this.rgb = rgb;
    }

    public int rgb() {
        return rgb;
    }

    public String highlight(String text) {
        // The reset clears every attribute, including a colour or bold that was set before this
        // text, so nested highlights end the outer style too.
        return Ansi.ansi().fgRgb(rgb).a(text).reset().toString();
    }

    public String boldHighlight(String text) {
        return Ansi.ansi().bold().fgRgb(rgb).a(text).reset().toString();
    }
}
