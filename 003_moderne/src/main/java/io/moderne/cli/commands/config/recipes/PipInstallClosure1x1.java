package io.moderne.cli.commands.config.recipes;

import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * Log header details for one pip package task; insertion order sets the logged order.
 */
class PipInstallClosure1x1 extends LinkedHashMap<String, Object> {
    private String pkg;
    private PipInstallClosure outer;

    PipInstallClosure1x1(final PipInstallClosure outer, final String pkg) {
        super();
        this.pkg = pkg;
        Objects.requireNonNull(outer);
        this.outer = outer;
        put("Recipe pip package", pkg);
    }
}
