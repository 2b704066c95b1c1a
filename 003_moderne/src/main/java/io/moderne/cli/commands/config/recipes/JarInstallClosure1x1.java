package io.moderne.cli.commands.config.recipes;

import java.util.LinkedHashMap;

// Command info logged for a single recipe JAR install.
class JarInstallClosure1x1 extends LinkedHashMap<String, Object> {
    private String gav;
    private JarInstallClosure owner;

    /**
     * The GAV is put into the map as soon as the object is built, so it can be logged without
     * further calls.
     */
    JarInstallClosure1x1(final JarInstallClosure owner, final String gavStr) {
        this.gav = gavStr;
        this.owner = owner;
        put("Recipe JAR", gav);
    }
}
