/*
 * Immutable records bound by Jackson, which ignores unknown JSON properties: an API version, lists
 * of upgrade and migration cards, and an optional security card. Each card has a name, an optional
 * fix recipe id and a list of measures.
 */
package io.moderne.cli.commands;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import org.jspecify.annotations.Nullable;

@JsonIgnoreProperties(ignoreUnknown = true)
public record DevCenterSpec(
        String apiVersion,
        List<CardSpec> upgradesAndMigrations,
        @Nullable CardSpec security
) {
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record CardSpec(
            String name,
            @Nullable String fixRecipeId,
            List<String> measures
    ) {
    }
}
