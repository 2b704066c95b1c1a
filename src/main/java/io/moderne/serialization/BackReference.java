package io.moderne.serialization;

/**
 * A placeholder written in place of an object already written earlier in the same LST; it carries
 * only the managed reference id of that object.
 */
public interface BackReference {
    /**
     * Matches the managed reference id written with the object this stands for.
     */
    Integer getReference();
}
