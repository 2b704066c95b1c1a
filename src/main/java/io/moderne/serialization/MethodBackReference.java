package io.moderne.serialization;

import org.openrewrite.java.tree.JavaType;

/**
 * A Method JavaType that carries only a back-reference id.
 */
public class MethodBackReference extends JavaType.Method implements BackReference {
    private final Integer reference;

    public MethodBackReference(Integer reference) {
        // All Method fields stay null or zero; only the reference carries meaning.
        super(null, 0, null, "", null, (java.util.List<String>) null, null, null, null, null, null);
        this.reference = reference;
    }

    @Override
    public Integer getReference() {
        return reference;
    }

    @Override
    public String toString() {
        // Only the reference is shown, since the Method fields hold nothing.
        return "MethodBackReference{" + reference + "}";
    }
}
