package io.moderne.serialization;

import lombok.Getter;

import org.openrewrite.java.tree.JavaType;

/**
 * A Variable JavaType that carries only a back-reference id.
 */
@Getter
public class VariableBackReference extends JavaType.Variable implements BackReference {
    private final Integer reference;

    public VariableBackReference(Integer reference) {
        // All Variable fields stay null or zero; only the reference carries meaning.
        super(null, 0, null, null, null, null);
        this.reference = reference;
    }
}
