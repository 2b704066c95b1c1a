package io.moderne.cli.commands.config.recipes;

import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * Key-value details for the log header of one npm package task; insertion order sets the order in
 * which they are logged.
 */
class Npm$Install$1$1 extends LinkedHashMap<String, Object> {
    private String pkg;
    private Npm$Install$1 outer;

    Npm$Install$1$1(final Npm$Install$1 outer, final String pkg) {
        super();
        this.pkg = pkg;
        Objects.requireNonNull(outer);
        this.outer = outer;
        put("Recipe NPM package", pkg);
    }
}
