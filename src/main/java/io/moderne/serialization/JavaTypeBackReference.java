package io.moderne.serialization;

import org.openrewrite.java.tree.JavaType;

/**
 * A class-like JavaType that carries only a back-reference id; used for every type other than
 * methods and variables.
 */
public class JavaTypeBackReference extends JavaType.Class implements BackReference {
    /**
     * Id of the type this placeholder stands for.
     */
    private final Integer reference;

    public JavaTypeBackReference(Integer reference) {
        // All Class fields stay null or zero; only the reference carries meaning.
        super(null, 0, null, null, null, null, null, null, null, null, null);
        this.reference = reference;
    }

    @Override
    public Integer getReference() {
        return reference;
    }

    @Override
    public String toString() {
        // Shows only the id, since every inherited Class field is null.
        return "JavaTypeBackReference{" + reference + "}";
    }
}
