/*
 * Jackson serializer that writes a UUID as a two-element array of its most and least significant
 * bits, the array form UuidDeserializer reads back.
 */
package io.moderne.serialization.sourcefile;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.util.UUID;

final class UuidSerializer extends StdSerializer {
    private boolean omitOnSerialization;

    @Override
    public final void serialize(final Object value, final JsonGenerator jsonGenerator, final SerializerProvider provider) throws IOException {
        final UUID uuid = (UUID) value;
        // With omission on, a null is written instead; on reading, UuidDeserializer replaces that
        // null with a counter-based UUID, so the original value is not kept.
        if (omitOnSerialization) {
            jsonGenerator.writeNull();
            return;
        }
        jsonGenerator.writeStartArray();
        jsonGenerator.writeNumber(uuid.getMostSignificantBits());
        jsonGenerator.writeNumber(uuid.getLeastSignificantBits());
        jsonGenerator.writeEndArray();
    }

    UuidSerializer(final UuidSerialization owner, final Class handledType, final boolean omitOnSerialization) {
        super(handledType);
        this.omitOnSerialization = omitOnSerialization;
    }
}
