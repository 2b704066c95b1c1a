/*
 * Jackson problem handler for polymorphic type ids that the current classes no longer match: one
 * ParseError id that has moved packages, and ids spelled with "CopyBook". Any other id falls back
 * to Jackson's default handling.
 */
package io.moderne.serialization.sourcefile;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;

import org.openrewrite.tree.ParseError;

final class UnknownTypeIdHandler extends DeserializationProblemHandler {
    UnknownTypeIdHandler(final TypeHandlingModule module) {
    }

    @Override
    public final JavaType handleUnknownTypeId(final DeserializationContext ctxt, final JavaType baseType, final String subTypeId, final TypeIdResolver idResolver, final String failureMsg) throws IOException {
        // The id without the tree package is mapped to the ParseError class in
        // org.openrewrite.tree.
        if ("org.openrewrite.ParseError".equals(subTypeId)) {
            // Resolve this type id to org.openrewrite.tree.ParseError
            return TypeFactory.defaultInstance().constructType(ParseError.class);
        }
        // Only the capitalization changes, so a.CopyBook becomes a.Copybook, which is then
        // resolved as a canonical class name.
        if (subTypeId.contains("CopyBook")) {
            return TypeFactory.defaultInstance().constructFromCanonical(subTypeId.replace("CopyBook", "Copybook"));
        }
        return super.handleUnknownTypeId(ctxt, baseType, subTypeId, idResolver, failureMsg);
    }
}
