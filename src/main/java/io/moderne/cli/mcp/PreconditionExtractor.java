package io.moderne.cli.mcp;

import io.moderne.serialization.PreconditionFilter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Recipe;
import org.openrewrite.ScanningRecipe;
import org.openrewrite.SourceFile;
import org.openrewrite.TreeVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks a recipe tree and produces a conservative superset {@link PreconditionFilter}.
 *
 * <h3>What it extracts</h3>
 * <ul>
 *   <li>Every recipe's editor {@link TreeVisitor} — one {@code or()} node per recipe
 *       that has one.</li>
 *   <li>Every {@link ScanningRecipe}'s scanner {@link TreeVisitor}.</li>
 *   <li>Recipes recursively via {@link Recipe#getRecipeList()}.</li>
 *   <li>Each visitor is lowered to the first matching {@link PreconditionFilter} case:
 *       <ul>
 *         <li>{@code Preconditions.Check} / {@code RecipeCheck} chains are unwrapped
 *             to their check visitor.</li>
 *         <li>{@code And(a, b, …)} -&gt; {@link PreconditionFilter#and}.</li>
 *         <li>{@code Or(a, b, …)} -&gt; {@link PreconditionFilter#or}.</li>
 *         <li>{@code Not(x)} -&gt; {@link PreconditionFilter#not}.</li>
 *         <li>{@code org.openrewrite.java.search.UsesType} -&gt; {@link PreconditionFilter#usesType}.</li>
 *         <li>{@code org.openrewrite.java.search.UsesMethod} -&gt; {@link PreconditionFilter#usesMethod}.</li>
 *         <li>Anything else -&gt; DEBUG log, return {@link PreconditionFilter#alwaysTrue()}
 *             for that clause.</li>
 *       </ul>
 *   </li>
 * </ul>
 *
 * <p>All per-recipe clauses are combined with an outer {@code or}. Whenever a visitor
 * or recipe list can't be read, that part degrades to {@link PreconditionFilter#alwaysTrue()}.
 */
public final class PreconditionExtractor {

    private static final Logger log = LoggerFactory.getLogger(PreconditionExtractor.class);

    /**
     * Maps visitor base class names to the name of the {@link SourceFile} type
     * that visitor accepts.
     */
    private static final Map<String, String> VISITOR_ACCEPTED_SOURCE_FILE = new LinkedHashMap<>();

    static {
        VISITOR_ACCEPTED_SOURCE_FILE.put("org.openrewrite.java.JavaVisitor",
                "org.openrewrite.java.tree.JavaSourceFile");
        VISITOR_ACCEPTED_SOURCE_FILE.put("org.openrewrite.xml.XmlVisitor",
                "org.openrewrite.xml.tree.Xml$Document");
        VISITOR_ACCEPTED_SOURCE_FILE.put("org.openrewrite.yaml.YamlVisitor",
                "org.openrewrite.yaml.tree.Yaml$Documents");
        VISITOR_ACCEPTED_SOURCE_FILE.put("org.openrewrite.json.JsonVisitor",
                "org.openrewrite.json.tree.Json$Document");
        VISITOR_ACCEPTED_SOURCE_FILE.put("org.openrewrite.properties.PropertiesVisitor",
                "org.openrewrite.properties.tree.Properties$File");
        VISITOR_ACCEPTED_SOURCE_FILE.put("org.openrewrite.hcl.HclVisitor",
                "org.openrewrite.hcl.tree.Hcl$ConfigFile");
    }

    private PreconditionExtractor() {
    }

    /**
     * Walks the given recipe tree and returns the OR of all per-recipe clauses,
     * or {@code alwaysTrue} when no clause was collected.
     */
    public static PreconditionFilter extract(Recipe recipe) {
        IdentityHashMap<Recipe, Boolean> visited = new IdentityHashMap<>();
        List<PreconditionFilter> filters = new ArrayList<>();
        collect(recipe, visited, filters);
        if (filters.isEmpty()) {
            return PreconditionFilter.alwaysTrue();
        }
        return PreconditionFilter.or(filters.toArray(new PreconditionFilter[0]));
    }

    private static void collect(Recipe recipe, IdentityHashMap<Recipe, Boolean> visited,
                                List<PreconditionFilter> out) {
        // Identity, not equals, decides repeats, so a recipe reached twice through different
        // parents contributes once, and a cycle in the recipe tree cannot recurse forever.
        if (visited.putIfAbsent(recipe, Boolean.TRUE) != null) {
            return;
        }

        // Each recipe contributes its own clause: OR(editor, scanner).
        // If the visitors can't be obtained we record alwaysTrue instead.
        List<PreconditionFilter> perRecipe = new ArrayList<>(2);
        if (recipe instanceof ScanningRecipe) {
            try {
                ScanningRecipe<Object> sr = (ScanningRecipe<Object>) recipe;
                // A throwaway execution context is used only to build an accumulator, so
                // getVisitor and getScanner can be asked for their visitors without running the
                // recipe.
                Object initialValue = sr.getInitialValue(new InMemoryExecutionContext());
                TreeVisitor<?, ?> editor = sr.getVisitor(initialValue);
                if (editor != null) {
                    perRecipe.add(translateWithSourceType(editor));
                }
                TreeVisitor<?, ?> scanner = sr.getScanner(initialValue);
                if (scanner != null) {
                    perRecipe.add(translateWithSourceType(scanner));
                }
            } catch (Throwable t) {
                log.warn("Could not extract scanning visitors from {}: {}",
                        recipe.getClass().getName(), t.toString());
                // Any failure, including a ClassCastException or an Error from recipe code, keeps
                // this recipe in the result as alwaysTrue rather than dropping it.
                perRecipe.add(PreconditionFilter.alwaysTrue());
            }
        } else {
            try {
                TreeVisitor<?, ?> editor = recipe.getVisitor();
                if (editor != null) {
                    perRecipe.add(translateWithSourceType(editor));
                }
            } catch (Throwable t) {
                log.warn("Could not extract editor visitor from {}: {}",
                        recipe.getClass().getName(), t.toString());
                perRecipe.add(PreconditionFilter.alwaysTrue());
            }
        }
        // Empty only when every visitor returned was null; such a recipe adds no clause of its
        // own, though its children are still walked below.
        if (!perRecipe.isEmpty()) {
            out.add(PreconditionFilter.or(perRecipe.toArray(new PreconditionFilter[0])));
        }

        try {
            for (Recipe sub : recipe.getRecipeList()) {
                collect(sub, visited, out);
            }
        } catch (Throwable t) {
            log.warn("Could not enumerate recipe list of {}: {}",
                    recipe.getClass().getName(), t.toString());
            // Children beyond this point are invisible — degrade the entire
            // contribution to alwaysTrue so we can't filter out a leaf we missed.
            out.add(PreconditionFilter.alwaysTrue());
        }
    }

    /**
     * Translates the visitor and, when its source type is known, ANDs the
     * translated clause with a {@code sourceType} filter. Either part that is
     * {@code alwaysTrue} is dropped.
     */
    static PreconditionFilter translateWithSourceType(TreeVisitor<?, ?> v) {
        PreconditionFilter clause = translate(v);
        PreconditionFilter sourceType = extractSourceType(v);
        // Identity comparison against the shared alwaysTrue value; it relies on
        // PreconditionFilter.alwaysTrue() returning the same instance every time.
        if (sourceType == PreconditionFilter.alwaysTrue()) {
            return clause;
        }
        if (clause == PreconditionFilter.alwaysTrue()) {
            return sourceType;
        }
        // The source type goes first, so the cheaper type test reads before the clause it guards.
        // Example: a JavaVisitor with a UsesType check becomes and(sourceType(JavaSourceFile),
        // usesType(...)).
        return PreconditionFilter.and(sourceType, clause);
    }

    /**
     * Peels up to 16 layers of {@code Preconditions$Check.v} wrapping. The
     * bound prevents pathological walks on malformed trees. Returns the
     * first visitor in the chain that isn't a {@code Check}, or the visitor
     * reached when the bound is hit or the inner visitor can't be read.
     */
    static TreeVisitor<?, ?> unwrapCheckChain(TreeVisitor<?, ?> v) {
        TreeVisitor<?, ?> current = v;
        // At most 16 unwrap steps. A chain deeper than that returns the 17th visitor, even if it
        // is still a Check.
        for (int i = 0; i < 16; i++) {
            if (!isPreconditionsCheck(current)) {
                return current;
            }
            // This reads the wrapped visitor field v, not the check. The source type comes from
            // the visitor that edits, while translate follows getCheck instead.
            TreeVisitor<?, ?> inner = readField(current, "v", TreeVisitor.class);
            // A Check whose field points back to itself would otherwise loop until the bound is
            // reached.
            if (inner == null || inner == current) {
                return current;
            }
            current = inner;
        }
        return current;
    }

    /**
     * Looks up a {@link org.openrewrite.SourceFile} class for {@code v}
     * via the {@link #VISITOR_ACCEPTED_SOURCE_FILE} allow-list
     * and materializes it as an {@link PreconditionFilter#sourceType} leaf.
     *
     * <p>The caller-supplied {@code v} is first run through
     * {@link #unwrapCheckChain} so {@code Preconditions.Check} wrappers
     * are resolved before lookup.
     *
     * <p>Returns {@link PreconditionFilter#alwaysTrue()} for any visitor
     * not in the allow-list or whose accepted class can't be loaded.
     */
    static PreconditionFilter extractSourceType(TreeVisitor<?, ?> v) {
        TreeVisitor<?, ?> unwrapped = unwrapCheckChain(v);
        // Walks superclasses so anonymous and nested subclasses of a language visitor still match.
        // The first map hit wins.
        for (Class<?> curr = unwrapped.getClass(); curr != null && curr != Object.class; curr = curr.getSuperclass()) {
            String accepted = VISITOR_ACCEPTED_SOURCE_FILE.get(curr.getName());
            if (accepted != null) {
                try {
                    // Loaded by name, so a language module missing from the classpath degrades to
                    // alwaysTrue instead of failing to link.
                    Class<?> acceptedCls = Class.forName(accepted);
                    if (!org.openrewrite.SourceFile.class.isAssignableFrom(acceptedCls)) {
                        log.debug("Accepted class {} is not a SourceFile; skipping SourceType filter", accepted);
                        return PreconditionFilter.alwaysTrue();
                    }
                    @SuppressWarnings({"rawtypes", "unchecked"})
                    PreconditionFilter f = PreconditionFilter.sourceType((Class) acceptedCls);
                    return f;
                } catch (Throwable t) {
                    log.debug("Could not load accepted SourceFile class {} for visitor {}: {}",
                            accepted, unwrapped.getClass().getName(), t.toString());
                    return PreconditionFilter.alwaysTrue();
                }
            }
        }
        return PreconditionFilter.alwaysTrue();
    }

    /**
     * Translates a single recipe visitor (editor, scanner, or precondition)
     * into the best-matching {@link PreconditionFilter} node using class-name
     * and superclass-chain checks via reflection.
     */
    static PreconditionFilter translate(TreeVisitor<?, ?> v) {
        // Unwrap chains of Preconditions$Check / RecipeCheck down to their check visitor.
        while (isPreconditionsCheck(v)) {
            // Unlike unwrapCheckChain this loop has no depth bound. It ends only when a non-Check
            // is reached or getCheck cannot be read.
            TreeVisitor<?, ?> inner = invokeNoArg(v, "getCheck", TreeVisitor.class);
            if (inner == null) {
                return PreconditionFilter.alwaysTrue();
            }
            v = inner;
        }

        // And — all children must be true for the file to accept.
        if (isClassName(v, "org.openrewrite.Preconditions$And")) {
            TreeVisitor<?, ?>[] children = invokeVisitorArrayByName(v, "getVisitors");
            if (children == null) {
                return PreconditionFilter.alwaysTrue();
            }
            // Children are translated recursively, so an unknown child becomes an alwaysTrue
            // operand inside the and rather than failing the whole node.
            PreconditionFilter[] subs = new PreconditionFilter[children.length];
            for (int i = 0; i < children.length; i++) {
                subs[i] = translate(children[i]);
            }
            return PreconditionFilter.and(subs);
        }

        // Or — any child can accept.
        if (isClassName(v, "org.openrewrite.Preconditions$Or")) {
            TreeVisitor<?, ?>[] children = invokeVisitorArrayByName(v, "getVisitors");
            if (children == null) {
                return PreconditionFilter.alwaysTrue();
            }
            PreconditionFilter[] subs = new PreconditionFilter[children.length];
            for (int i = 0; i < children.length; i++) {
                subs[i] = translate(children[i]);
            }
            return PreconditionFilter.or(subs);
        }

        // Not — negate the translated child; degrade to alwaysTrue if it can't be read.
        if (isClassName(v, "org.openrewrite.Preconditions$Not")) {
            TreeVisitor<?, ?> inner = invokeNoArg(v, "getVisitor", TreeVisitor.class);
            if (inner == null) {
                return PreconditionFilter.alwaysTrue();
            }
            // Negating an alwaysTrue that came from an unreadable child produces not(alwaysTrue).
            // Whether that still accepts every file depends on PreconditionFilter.not.
            return PreconditionFilter.not(translate(inner));
        }

        String className = v.getClass().getName();

        // Exact class match, not a superclass walk, so subclasses of UsesType fall through to the
        // unknown-leaf case.
        if ("org.openrewrite.java.search.UsesType".equals(className)) {
            String fqt = readField(v, "fullyQualifiedType", String.class);
            Boolean includeImplicit = readField(v, "includeImplicit", Boolean.class);
            if (fqt == null) {
                // The type name couldn't be read — degrade to alwaysTrue and log
                // so unknown shapes stay visible.
                log.debug("Could not read fullyQualifiedType from UsesType instance ({}); wildcard pattern or unknown field shape — degrading to alwaysTrue", className);
                return PreconditionFilter.alwaysTrue();
            }
            // A missing or unreadable includeImplicit counts as false.
            return PreconditionFilter.usesType(fqt, Boolean.TRUE.equals(includeImplicit));
        }

        if ("org.openrewrite.java.search.UsesMethod".equals(className)) {
            String pattern = readField(v, "methodPattern", String.class);
            if (pattern == null) {
                log.debug("Could not read methodPattern from UsesMethod instance ({})", className);
                return PreconditionFilter.alwaysTrue();
            }
            Object matcher = readField(v, "methodMatcher", Object.class);
            // matchOverrides is read from the nested matcher object, and it counts as false when
            // either the matcher or the field is absent.
            Boolean matchOverrides = matcher == null ? null :
                    readField(matcher, "matchOverrides", Boolean.class);
            return PreconditionFilter.usesMethod(pattern, Boolean.TRUE.equals(matchOverrides));
        }

        // Unknown leaf — conservative DEBUG log for diagnosis.
        log.debug("Unrecognized precondition visitor {}; falling back to alwaysTrue", v.getClass().getName());
        return PreconditionFilter.alwaysTrue();
    }

    // --- structural checks (plain class-name + superclass walk) ---

    private static boolean isClassName(Object o, String fqn) {
        // Stops before Object. A null or Object argument would never match, and a null argument
        // would throw here.
        for (Class<?> curr = o.getClass(); curr != null && curr != Object.class; curr = curr.getSuperclass()) {
            if (fqn.equals(curr.getName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPreconditionsCheck(Object o) {
        return isClassName(o, "org.openrewrite.Preconditions$Check")
                || isClassName(o, "org.openrewrite.Preconditions$RecipeCheck");
    }

    // --- reflection helpers ---

    private static <T> @Nullable T invokeNoArg(Object target, String methodName, Class<T> expectedReturn) {
        Class<?> curr = target.getClass();
        while (curr != null && curr != Object.class) {
            try {
                Method m = curr.getDeclaredMethod(methodName);
                // setAccessible can throw for classes in modules that are not opened. That failure
                // falls into the Throwable branch below and returns null.
                m.setAccessible(true);
                Object result = m.invoke(target);
                // A method that returns the wrong type, or null, ends the search here.
                // Superclasses are not tried once a method of that name is found.
                if (expectedReturn.isInstance(result)) {
                    return expectedReturn.cast(result);
                }
                return null;
            } catch (NoSuchMethodException e) {
                // Only a missing method moves the search up to the superclass, so the closest
                // declaration wins.
                curr = curr.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static TreeVisitor<?, ?> @Nullable [] invokeVisitorArrayByName(Object target, String methodName) {
        Class<?> curr = target.getClass();
        while (curr != null && curr != Object.class) {
            try {
                Method m = curr.getDeclaredMethod(methodName);
                m.setAccessible(true);
                Object result = m.invoke(target);
                // Only a real TreeVisitor array is accepted. A List or another collection shape
                // yields null, and the caller turns that into alwaysTrue.
                if (result instanceof TreeVisitor<?, ?>[]) {
                    return (TreeVisitor<?, ?>[]) result;
                }
                return null;
            } catch (NoSuchMethodException e) {
                curr = curr.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    private static <T> @Nullable T readField(Object target, String fieldName, Class<T> expectedType) {
        Class<?> curr = target.getClass();
        while (curr != null && curr != Object.class) {
            try {
                Field f = curr.getDeclaredField(fieldName);
                f.setAccessible(true);
                // If the field is static, target is ignored. If the field exists but holds a value
                // of another type, null is returned and superclass fields of the same name are
                // never consulted.
                Object result = f.get(target);
                if (expectedType.isInstance(result)) {
                    return expectedType.cast(result);
                }
                return null;
            } catch (NoSuchFieldException e) {
                curr = curr.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }
}
