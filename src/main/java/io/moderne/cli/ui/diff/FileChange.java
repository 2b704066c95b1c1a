package io.moderne.cli.ui.diff;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.marker.Marker;

/**
 * One entry of changes.json: the paths of a changed file relative to the before and after-fenced
 * directories, the kind of change (ADD, DELETE, MODIFY or RENAME), the reportable markers whose
 * ids fence ranges in the after-fenced file, and the recipe chains that made the change.
 */
@Value
public class FileChange {
    /**
     * A null path reads as empty content in RichDiffRenderer.
     */
    @Nullable String beforePath;
    @Nullable String afterPath;
    /**
     * Matched as a plain string; a value other than the four kinds gets a header with the path
     * alone.
     */
    String changeType;
    List<Marker> markers;
    @Nullable List<List<RecipeRef>> recipes;

    /**
     * Before and after have the same content (the change is in markers only).
     */
    boolean identical;

    /**
     * The before equals the after even when printed with its markers, so there is nothing to show.
     */
    boolean printedIdentical;

    @JsonCreator
    public FileChange(@JsonProperty("beforePath") @Nullable String beforePath,
                      @JsonProperty("afterPath") @Nullable String afterPath,
                      @JsonProperty("changeType") String changeType,
                      @JsonProperty("markers") @Nullable List<Marker> markers,
                      @JsonProperty("recipes") @Nullable List<List<RecipeRef>> recipes,
                      @JsonProperty("identical") boolean identical,
                      @JsonProperty("printedIdentical") boolean printedIdentical) {
        this.beforePath = beforePath;
        this.afterPath = afterPath;
        this.changeType = changeType;
        // Absent markers become an empty list, so getMarkers never returns null.
        this.markers = markers == null ? List.of() : markers;
        // Left null when absent; the renderer then prints no recipe lines.
        this.recipes = recipes;
        // Absent boolean properties come in as false.
        this.identical = identical;
        this.printedIdentical = printedIdentical;
    }
}
