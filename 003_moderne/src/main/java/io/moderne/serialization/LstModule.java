package io.moderne.serialization;

import com.fasterxml.jackson.databind.module.SimpleModule;

/**
 * Registers the back-reference placeholders that the back-reference layout writes in place of
 * types already written, so they are read back as themselves.
 */
final class LstModule extends SimpleModule {
    LstModule() {
        registerSubtypes(JavaTypeBackReference.class, MethodBackReference.class, VariableBackReference.class);
    }
}
