package io.moderne.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdScalarDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Writes paths as they are (relative paths stay relative, unlike Jackson's URI form) with '/'
 * separators, and reads them back. The source path of a top-level source file is also left on
 * the enclosing array's context, so a reader that fails later in the file still knows which file
 * it was.
 */
final class LstPathsModule extends SimpleModule {
    LstPathsModule() {
        addSerializer(Path.class, new StdScalarSerializer<Path>(Path.class) {
            @Override
            public void serialize(Path value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                // Backslashes become '/', so src\A.java written on Windows is stored as src/A.java
                // and reads the same on any platform.
                gen.writeString(value.toString().replace('\\', '/'));
            }
        });
        addDeserializer(Path.class, new StdScalarDeserializer<Path>(Path.class) {
            @Override
            public Path deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                // Paths.get accepts '/' on Windows as well as on Unix.
                Path path = Paths.get(p.getValueAsString());
                JsonStreamContext context = p.getParsingContext();
                // Depth 2 is an object directly inside the top-level array, i.e. a source file.
                if (context.inObject() && context.getNestingDepth() == 2 && "sourcePath".equals(context.getCurrentName())) {
                    // The parent is the top-level array's context, so the path stays there after
                    // this object's context is left.
                    context.getParent().setCurrentValue(path);
                }
                return path;
            }
        });
    }
}
