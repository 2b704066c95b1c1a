package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector;
import com.fasterxml.jackson.databind.introspect.PotentialCreator;
import com.fasterxml.jackson.databind.module.SimpleModule;
import org.jspecify.annotations.Nullable;
import org.openrewrite.java.tree.JavaType;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.List;

/**
 * Registers the back-reference placeholders that the back-reference layout writes in place of
 * types already written, so they are read back as themselves, and lets trees be rebuilt through
 * their one public constructor.
 */
final class LstModule extends SimpleModule {
    LstModule() {
        // Registered so the type ids of these subtypes resolve when the back-reference layout is
        // read.
        registerSubtypes(JavaTypeBackReference.class, MethodBackReference.class, VariableBackReference.class);
    }

    @Override
    public void setupModule(SetupContext context) {
        super.setupModule(context);
        // Inserted ahead of the existing introspector, so its answers take precedence.
        context.insertAnnotationIntrospector(new TreeIntrospector());
    }

    /**
     * Java types carry their managed reference id, which OpenRewrite only reads; the back-reference
     * layout needs it written too, so a back reference can find the type it stands for.
     * <p>
     * Tree elements have a public constructor over all their fields next to a private one that
     * also takes their caches (padding, types in use). Jackson only picks a constructor without
     * {@code @JsonCreator} when it is the only one, so the single public constructor whose
     * parameter names are compiled in is named here as the one to read through. Classes with a
     * no-argument constructor (Java types, which may refer to themselves) keep being read through
     * it and their fields, so cycles can be resolved.
     */
    static final class TreeIntrospector extends NopAnnotationIntrospector {
        @Override
        public JsonProperty.@Nullable Access findPropertyAccess(Annotated m) {
            // Applies only to the managedReference field declared on a JavaType. Every other
            // member keeps its usual access.
            if (m instanceof AnnotatedField f && "managedReference".equals(f.getName()) &&
                JavaType.class.isAssignableFrom(f.getDeclaringClass())) {
                return JsonProperty.Access.READ_WRITE;
            }
            return null;
        }

        @Override
        public @Nullable PotentialCreator findDefaultCreator(MapperConfig<?> config, AnnotatedClass valueClass,
                                                             List<PotentialCreator> declaredConstructors,
                                                             List<PotentialCreator> declaredFactories) {
            // Classes with a no-argument constructor return null, leaving Jackson's default
            // field-based reading.
            if (valueClass.getDefaultConstructor() != null) {
                return null;
            }
            PotentialCreator found = null;
            for (PotentialCreator ctor : declaredConstructors) {
                // Non-public constructors, such as the one also taking caches, are ignored.
                if (!(ctor.creator().getAnnotated() instanceof Constructor<?> c) || !Modifier.isPublic(c.getModifiers())) {
                    continue;
                }
                if (found != null) {
                    // Two public constructors are ambiguous, so none is named.
                    return null;
                }
                found = ctor;
            }
            // A public constructor without parameters gives nothing to bind properties to.
            if (found == null || found.paramCount() == 0) {
                return null;
            }
            for (Parameter p : ((Constructor<?>) found.creator().getAnnotated()).getParameters()) {
                // Without compiled names the parameters read as arg0, arg1 and so on, which no
                // property would match.
                if (!p.isNamePresent()) {
                    return null;
                }
            }
            return found;
        }
    }
}
