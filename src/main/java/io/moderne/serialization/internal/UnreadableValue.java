package io.moderne.serialization.internal;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import org.openrewrite.Tree;
import org.openrewrite.marker.Marker;
import org.openrewrite.style.Style;

import java.io.IOException;
import java.util.UUID;

/**
 * Stands for a marker or style whose class is not on the reader's class path. Its content is
 * skipped when read, and the modules that map such type ids to it drop it from the list it was
 * read into, so the rest of the source file still loads.
 */
@JsonDeserialize(using = UnreadableValue.Skipper.class)
public final class UnreadableValue implements Marker, Style {
    /**
     * Each instance gets a random id.
     */
    private final UUID id = Tree.randomId();

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <M extends Marker> M withId(UUID id) {
        // The requested id is ignored; the same instance keeps its own random id.
        return (M) this;
    }

    static final class Skipper extends JsonDeserializer<UnreadableValue> {
        @Override
        public UnreadableValue deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The type id has been read, so the parser is at the object's start or at one of its
            // remaining fields; the rest of the object is skipped either way.
            JsonToken t = p.currentToken();
            // skipChildren moves to the matching END_OBJECT, where a deserializer must leave the
            // parser.
            if (t == JsonToken.START_OBJECT) {
                p.skipChildren();
            } else {
                // Each pass steps onto the value, skips it if it is an object or array, then reads
                // the next token; it stops on END_OBJECT, and runs zero times if no fields remain.
                while (t == JsonToken.FIELD_NAME) {
                    p.nextToken();
                    p.skipChildren();
                    t = p.nextToken();
                }
            }
            return new UnreadableValue();
        }
    }

    /**
     * Wraps the deserializer of a value holding a list of markers or styles and removes the
     * skipped entries from what it reads.
     */
    public static final class Dropping extends com.fasterxml.jackson.databind.deser.std.DelegatingDeserializer {
        private final java.util.function.UnaryOperator<Object> dropUnreadable;

        public Dropping(JsonDeserializer<?> delegate, java.util.function.UnaryOperator<Object> dropUnreadable) {
            super(delegate);
            this.dropUnreadable = dropUnreadable;
        }

        @Override
        protected JsonDeserializer<?> newDelegatingInstance(JsonDeserializer<?> newDelegatee) {
            // Keeps the same operator when Jackson makes a contextual copy of the delegate, so
            // dropping still applies to the contextual deserializer.
            return new Dropping(newDelegatee, dropUnreadable);
        }

        @Override
        public Object deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The operator receives whatever the delegate returned, null included, and its result
            // replaces it.
            return dropUnreadable.apply(super.deserialize(p, ctxt));
        }
    }

    /**
     * Maps unknown type ids of the given base type to this class.
     */
    public static final class Handler extends DeserializationProblemHandler {
        private final Class<?> baseType;

        public Handler(Class<?> baseType) {
            this.baseType = baseType;
        }

        @Override
        public JavaType handleUnknownTypeId(DeserializationContext ctxt, JavaType type, String subTypeId,
                                            TypeIdResolver idResolver, String failureMsg) throws IOException {
            // Exact class match; for any other type the default handler leaves the failure to
            // Jackson.
            if (type.getRawClass() == baseType) {
                // Fits either base type because the class implements both Marker and Style.
                return ctxt.constructType(UnreadableValue.class);
            }
            return super.handleUnknownTypeId(ctxt, type, subTypeId, idResolver, failureMsg);
        }
    }
}
