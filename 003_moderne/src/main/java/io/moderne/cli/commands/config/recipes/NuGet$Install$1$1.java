package io.moderne.cli.commands.config.recipes;

import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * Log header details for one NuGet package task; insertion order sets the logged order.
 */
class NuGet$Install$1$1 extends LinkedHashMap<String, Object> {
    private String pkg;
    private NuGet$Install$1 outer;

    NuGet$Install$1$1(final NuGet$Install$1 outer, final String pkg) {
        super();
        this.pkg = pkg;
        Objects.requireNonNull(outer);
        this.outer = outer;
        put("Recipe NuGet package", pkg);
    }
}
