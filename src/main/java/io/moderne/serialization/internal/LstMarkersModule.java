package io.moderne.serialization.internal;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.marker.Marker;
import org.openrewrite.marker.Markers;

/**
 * Lets a source file load when one of its markers is of a class the reader doesn't have (e.g. a
 * marker added by a plugin): that marker is skipped and dropped, the others are kept.
 */
public final class LstMarkersModule extends SimpleModule {
    @Override
    public void setupModule(SetupContext context) {
        super.setupModule(context);
        // Only unknown type ids whose declared type is exactly Marker become UnreadableValue;
        // unknown ids under other types still fail.
        context.addDeserializationProblemHandler(new UnreadableValue.Handler(Marker.class));
        context.addBeanDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc,
                                                          JsonDeserializer<?> deserializer) {
                // Only the Markers deserializer is wrapped; a marker list held anywhere else keeps
                // its UnreadableValue entries.
                if (beanDesc.getBeanClass() != Markers.class) {
                    return deserializer;
                }
                return new UnreadableValue.Dropping(deserializer, value -> {
                    Markers markers = (Markers) value;
                    // Mapping an entry to null removes it from the list; a null Markers passes
                    // through as null.
                    return markers == null ? null :
                            markers.withMarkers(ListUtils.map(markers.getMarkers(), m -> m instanceof UnreadableValue ? null : m));
                });
            }
        });
    }
}
