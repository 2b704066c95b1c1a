package io.moderne.cli.ui.diff;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Value;

import org.jspecify.annotations.Nullable;

/**
 * A recipe that contributed to a file change, as stored in changes.json: its name, the instance
 * name when that differs from the display name, and the options that carry a value.
 */
@Value
public class RecipeRef {
    String name;
    @Nullable String instanceName;
    /**
     * Kept as given, possibly null.
     */
    @Nullable Map<String, Object> options;

    @JsonCreator
    public RecipeRef(@JsonProperty("name") String name,
                     @JsonProperty("instanceName") @Nullable String instanceName,
                     @JsonProperty("options") @Nullable Map<String, Object> options) {
        this.name = name;
        this.instanceName = instanceName;
        this.options = options;
    }

    /**
     * The instance name when there is one, otherwise the recipe name.
     */
    public String label() {
        // This label names the recipe in the diff header's recipe chains.
        return instanceName != null ? instanceName : name;
    }
}
