package io.moderne.serialization.sourcefile;

import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.UUID;

/**
 * Jackson module for the UUIDs of trees and markers: written as two longs (or left out), and
 * read back either from that form, from a string, or, when left out, from a counter starting at
 * the seed.
 */
public final class UuidSerialization extends SimpleModule {
    /**
     * The high bits of the next UUID made up for a value that was left out.
     */
    long uuidCounter;

    public UuidSerialization(boolean omitOnSerialization, long uuidSeed) {
        this.uuidCounter = uuidSeed;
        // The serializer and deserializer both get this module, so they share one counter.
        addSerializer(UUID.class, new UuidSerializer(this, UUID.class, omitOnSerialization));
        addDeserializer(UUID.class, new UuidDeserializer(this, UUID.class));
    }

    /**
     * The counter value the next made-up UUID gets; a later reader seeded with it continues the
     * sequence without repeating ids.
     */
    public long nextUuid() {
        // Reads the counter without advancing it.
        return uuidCounter;
    }
}
