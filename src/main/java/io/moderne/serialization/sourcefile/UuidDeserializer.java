/*
 * Jackson deserializer for UUIDs. It accepts either the standard string form or the two-number
 * array that UuidSerializer writes, and it turns a JSON null into a generated UUID.
 */
package io.moderne.serialization.sourcefile;

import com.eatthepath.uuid.FastUUID;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.UUID;

final class UuidDeserializer extends StdDeserializer {
    private UuidSerialization owner;

    @Override
    public final Object getNullValue(final DeserializationContext ctx) {
        // Each null yields a distinct UUID from the counter shared through the owner: with the
        // counter at 7, this returns UUID(7, 0) and leaves the counter at 8.
        return new UUID(owner.uuidCounter++, 0);
    }

    @Override
    public final Object deserialize(final JsonParser jsonParser, final DeserializationContext ctx) throws IOException {
        return switch (jsonParser.currentToken()) {
            case VALUE_STRING -> FastUUID.parseUUID(jsonParser.getValueAsString());
            case START_ARRAY -> {
                long mostSignificantBits = jsonParser.nextLongValue(0L);
                long leastSignificantBits = jsonParser.nextLongValue(0L);
                // Steps onto the closing END_ARRAY so the parser ends on the value's last token,
                // as Jackson expects; a missing number is read as 0.
                jsonParser.nextToken();
                yield new UUID(mostSignificantBits, leastSignificantBits);
            }
            default -> throw new IllegalArgumentException("Unexpected UUID token type " + jsonParser.currentToken());
        };
    }

    UuidDeserializer(final UuidSerialization owner, final Class handledType) {
        super(handledType);
        this.owner = owner;
    }
}
