package io.moderne.cli;

import lombok.Value;
import org.jspecify.annotations.Nullable;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the manifest.csv that a build tool writes beside its LST fragments: one row per
 * source file, {@code sourcePath,sourceFileType,buildTool,buildToolVersion,lineCount}, where the
 * path is quoted when it holds a comma or a quote.
 */
public final class Manifest {
    private Manifest() {
    }

    /**
     * Missing trailing columns become null. Only an empty row or an empty first column is
     * rejected.
     */
    public static Entry fromBuildToolManifest(String line) {
        List<String> columns = split(line);
        if (columns.isEmpty() || columns.get(0).isEmpty()) {
            throw new IllegalArgumentException("Not a manifest row: " + line);
        }
        return new Entry(
                Paths.get(columns.get(0)),
                column(columns, 1),
                column(columns, 2),
                column(columns, 3),
                lineCount(column(columns, 4)));
    }

    private static @Nullable String column(List<String> columns, int index) {
        // An empty column counts as absent, so "A.java,,maven" gives a null source file type.
        return index < columns.size() && !columns.get(index).isEmpty() ? columns.get(index) : null;
    }

    private static @Nullable Integer lineCount(@Nullable String value) {
        if (value == null) {
            return null;
        }
        try {
            // Surrounding spaces are allowed. Text that is not a number, or that overflows an int
            // such as "3000000000", yields null.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Splits one CSV row; a quoted value may hold commas, and a doubled quote inside it stands for
     * one quote.
     */
    private static List<String> split(String line) {
        List<String> columns = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    // For example the quoted value "a""b" becomes a"b.
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        current.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    current.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                columns.add(current.toString());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        // The last column is added even when empty, so a trailing comma yields an empty last
        // column.
        columns.add(current.toString());
        return columns;
    }

    @Value
    public static class Entry {
        Path path;
        @Nullable String sourceFileType;
        @Nullable String buildTool;
        @Nullable String buildToolVersion;
        @Nullable Integer lineCount;
    }
}
