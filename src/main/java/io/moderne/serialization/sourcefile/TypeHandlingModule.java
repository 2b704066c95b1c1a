/*
 * Jackson module that, when registered, also installs UnknownTypeIdHandler so that unrecognized
 * polymorphic type ids get remapped before they fail.
 */
package io.moderne.serialization.sourcefile;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleModule;

public final class TypeHandlingModule extends SimpleModule {
    @Override
    public final void setupModule(final Module.SetupContext context) {
        super.setupModule(context);
        context.addDeserializationProblemHandler(new UnknownTypeIdHandler(this));
    }
}
