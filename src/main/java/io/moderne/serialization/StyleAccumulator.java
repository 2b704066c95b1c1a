package io.moderne.serialization;

import org.openrewrite.style.NamedStyles;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the styles detected while the build steps write their sources, so they can be written
 * once beside the LST when the build is done. Styles are kept by name; a later style of a name
 * already held adds only the style kinds the first one lacked.
 */
public class StyleAccumulator {
    private final Map<String, NamedStyles> stylesByName = new LinkedHashMap<>();

    /**
     * Synchronized, together with build, so several threads can add styles to one accumulator.
     */
    public synchronized void add(NamedStyles styles) {
        stylesByName.merge(styles.getName(), styles, (held, added) -> {
            List<org.openrewrite.style.Style> merged = new ArrayList<>(held.getStyles());
            for (org.openrewrite.style.Style style : added.getStyles()) {
                // Kinds are compared by exact class, so a subclass of a held style's class counts
                // as a new kind and is added.
                if (merged.stream().noneMatch(s -> s.getClass() == style.getClass())) {
                    merged.add(style);
                }
            }
            return held.withStyles(merged);
        });
    }

    /**
     * Not atomic as a whole: each add locks on its own, so adds from other threads may interleave.
     */
    public void addAll(Collection<? extends NamedStyles> styles) {
        styles.forEach(this::add);
    }

    public synchronized List<NamedStyles> build() {
        // A copy, so later adds never change a list already built; names keep the order in which
        // each first arrived.
        return new ArrayList<>(stylesByName.values());
    }
}
