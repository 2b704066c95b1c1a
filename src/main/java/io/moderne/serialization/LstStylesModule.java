/*
 * Works through two hooks added in setupModule: an UnreadableValue.Handler registered for Style,
 * and a bean deserializer modifier that wraps the deserializer of NamedStyles types in
 * UnreadableValue.Dropping, passing it a function that strips UnreadableValue entries from the
 * styles list.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;
import com.fasterxml.jackson.databind.module.SimpleModule;
import io.moderne.serialization.internal.UnreadableValue;
import org.openrewrite.style.NamedStyles;
import org.openrewrite.style.Style;

import java.util.stream.Collectors;

/**
 * Lets named styles load when one of their styles is of a class the reader doesn't have: that
 * style is skipped and dropped, the others are kept.
 */
final class LstStylesModule extends SimpleModule {
    @Override
    public void setupModule(SetupContext context) {
        super.setupModule(context);
        context.addDeserializationProblemHandler(new UnreadableValue.Handler(Style.class));
        context.addBeanDeserializerModifier(new BeanDeserializerModifier() {
            @Override
            public JsonDeserializer<?> modifyDeserializer(DeserializationConfig config, BeanDescription beanDesc,
                                                          JsonDeserializer<?> deserializer) {
                // The check also matches subclasses of NamedStyles; every other bean keeps its
                // deserializer unchanged.
                if (!NamedStyles.class.isAssignableFrom(beanDesc.getBeanClass())) {
                    return deserializer;
                }
                return new UnreadableValue.Dropping(deserializer, value -> {
                    NamedStyles styles = (NamedStyles) value;
                    // A null value passes through as null; otherwise withStyles rebuilds the
                    // NamedStyles from only the readable styles, so three styles with one
                    // unreadable give two.
                    return styles == null ? null :
                            styles.withStyles(styles.getStyles().stream()
                                    .filter(s -> !(s instanceof UnreadableValue))
                                    .collect(Collectors.toList()));
                });
            }
        });
    }
}
