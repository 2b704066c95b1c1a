package io.moderne.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.MapperBuilder;

/**
 * Mapper builder over an already constructed mapper, so the serializer can use Jackson's builder
 * settings on a mapper with its own factory and deserialization context.
 */
final class TreeMapperBuilder extends MapperBuilder<ObjectMapper, TreeMapperBuilder> {
    TreeMapperBuilder(TreeSerializer owner, ObjectMapper mapper) {
        // The mapper passed in is the one build() returns, with the builder's settings applied to
        // it.
        super(mapper);
    }
}
