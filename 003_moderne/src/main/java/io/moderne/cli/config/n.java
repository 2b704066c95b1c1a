package io.moderne.cli.config;

import java.nio.file.Path;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * The parser mappings ({@link ParserMappingsProperty#PARSERS}) under a short name, as {@link m}
 * values.
 */
public final class n {
    private n() {
    }

    public static final Property<List<m>> a = new Property<>() {
        @Override
        @SuppressWarnings("unchecked")
        protected void save(@Nullable Object value, Path configFile) {
            List<m> mappings = (List<m>) value;
            ParserMappingsProperty.PARSERS.save(mappings == null ? null :
                    mappings.stream().map(mapping -> new KeyValue(mapping.a(), mapping.b())).toList(), configFile);
        }

        @Override
        protected @Nullable Object load(Path configFile) {
            List<KeyValue> mappings = ParserMappingsProperty.PARSERS.load(configFile);
            return mappings == null ? null : mappings.stream().map(mapping -> new m(mapping.getType(), mapping.getInclusion())).toList();
        }
    };
}
