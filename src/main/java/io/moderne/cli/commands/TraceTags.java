package io.moderne.cli.commands;

import java.util.Map;

import org.jspecify.annotations.Nullable;

import picocli.CommandLine;

/**
 * Picocli mixin for tags that are added as extra columns to every row a command writes to its
 * trace.csv, so traces of several runs can be told apart when they are analyzed together.
 */
public class TraceTags {
    /**
     * Each occurrence adds one entry. The field is null, not an empty map, when the option is
     * never given.
     */
    @CommandLine.Option(names = "--trace-tag", paramLabel = "KEY=VALUE",
            description = "(INCUBATING) Add a column named KEY holding VALUE to every row of this command's trace. May be repeated.")
    public @Nullable Map<String, String> tags;
}
