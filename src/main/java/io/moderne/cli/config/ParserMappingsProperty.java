/*
 * Defines the build.parsers setting as a list of parser mappings, each pairing a parser type with
 * an inclusion value. The constructor gives ObjectProperty two functions: a lambda that checks
 * each raw map and builds KeyValue pairs, and toMaps, which writes the pairs back as ordered maps
 * with type and inclusion keys. getDefault returns null.
 */
package io.moderne.cli.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public final class ParserMappingsProperty extends ObjectProperty<List<Map<String, Object>>, List<KeyValue>> {
    public static final ParserMappingsProperty PARSERS = new ParserMappingsProperty("build.parsers");

    /**
     * These are the only accepted values for a mapping's type. Set.of gives an immutable set whose
     * iteration order is unspecified, so the list printed in the error message may appear in any
     * order.
     */
    public static final Set<String> KNOWN_TYPES = Set.of(
        "json", "xml", "yaml", "properties", "proto", "toml",
        "docker", "hcl", "plaintext", "groovy", "gradle"
    );

    private ParserMappingsProperty(String propertyName) {
        super(
            propertyName,
            (property, value) -> {
                List<KeyValue> parsed = new ArrayList<>();
                // Mappings are checked in order, and the first bad one aborts the whole list with
                // IllegalArgumentException, so no partial result is returned. A type value that is
                // not a String fails at the cast with ClassCastException instead.
                for (Map<String, Object> mapping : value) {
                    String type = (String) mapping.get("type");
                    if (type == null) {
                        throw new IllegalArgumentException("Missing required 'type' property in parser mapping");
                    }
                    if (!KNOWN_TYPES.contains(type)) {
                        throw new IllegalArgumentException("Unrecognized parser type '" + type +
                                                           "'. Known types: " + KNOWN_TYPES);
                    }
                    // Inclusion is read only after the type has passed both checks, so a map
                    // lacking both keys reports the missing type.
                    String inclusion = (String) mapping.get("inclusion");
                    if (inclusion == null) {
                        throw new IllegalArgumentException("Missing required 'inclusion' property in parser mapping for type '" + type + "'");
                    }
                    parsed.add(new KeyValue(type, inclusion));
                }
                return parsed;
            },
            ParserMappingsProperty::toMaps
        );
    }

    /**
     * Each mapping gets a LinkedHashMap, so type is always written before inclusion. An empty
     * input yields an empty list.
     */
    static List<Map<String, Object>> toMaps(List<KeyValue> mappings) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (KeyValue mapping : mappings) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("type", mapping.getType());
            map.put("inclusion", mapping.getInclusion());
            list.add(map);
        }
        return list;
    }

    /**
     * There is no default list here, unlike ScmConfigurationProperty, whose default is an empty
     * list.
     */
    @Override
    public @Nullable List<KeyValue> getDefault() {
        return null;
    }
}
