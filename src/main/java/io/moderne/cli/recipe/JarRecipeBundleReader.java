package io.moderne.cli.recipe;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Recipe;
import org.openrewrite.config.CategoryDescriptor;
import org.openrewrite.config.ClasspathScanningLoader;
import org.openrewrite.config.Environment;
import org.openrewrite.config.RecipeDescriptor;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeBundleReader;
import org.openrewrite.marketplace.RecipeClassLoader;
import org.openrewrite.marketplace.RecipeListing;
import org.openrewrite.marketplace.RecipeMarketplace;
import org.openrewrite.marketplace.RecipeMarketplaceReader;

/**
 * Reads recipe metadata and instantiates recipe instances from a recipe bundle
 * JAR using its dependency classpath.
 * <p>
 * The listings are read from {@code META-INF/rewrite/recipes.csv} when the JAR
 * contains one (see {@link #read()}); otherwise the JAR is scanned for its recipe
 * classes through a {@link CliRecipeClassLoader}.
 */
public final class JarRecipeBundleReader implements RecipeBundleReader {

    @Getter
    private final RecipeBundle bundle;
    private final Path recipeJar;
    private final List<Path> classpath;

    private @Nullable RecipeClassLoader classLoader;
    private @Nullable Environment environment;

    public JarRecipeBundleReader(RecipeBundle bundle, Path recipeJar, List<Path> classpath) {
        this.bundle = bundle;
        this.recipeJar = recipeJar;
        this.classpath = classpath;
    }

    @Override
    public RecipeMarketplace read() {
        // A bundle JAR with a recipes.csv is read directly from that file.
        try (JarFile jar = new JarFile(recipeJar.toFile())) {
            JarEntry csv = jar.getJarEntry("META-INF/rewrite/recipes.csv");
            if (csv != null) {
                try (InputStream in = jar.getInputStream(csv)) {
                    RecipeMarketplace marketplace = new RecipeMarketplaceReader().fromCsv(in);
                    // Versions in the CSV may not match the resolved bundle, so listings for this
                    // package take this bundle's version and requested version before the
                    // marketplace is returned.
                    RecipeMarketplace synced = new RecipeMarketplace();
                    syncVersions(bundle, marketplace.getRoot(), new ArrayList<>(), synced);
                    return synced;
                }
            }
        } catch (IOException ignored) {
            // An unreadable JAR or recipes.csv falls through to enumerating
            // the recipe classes directly instead.
        }

        // The classpath entries are made absolute here for the scan only; the class loader built
        // by classLoader() still gets the paths as they were passed in.
        List<Path> absoluteClasspath = this.classpath.stream()
                .map(Path::toAbsolutePath)
                .toList();

        // The scan and loadEnvironment() share the one class loader that classLoader() creates
        // lazily, so recipe classes are loaded only once for both.
        Environment e = Environment.builder()
                .scanJar(recipeJar.toAbsolutePath(), absoluteClasspath, classLoader())
                .build();

        RecipeMarketplace marketplace = new RecipeMarketplace();
        // Categories are inferred against the environment used for activation
        Environment recipeEnvironment = loadEnvironment();
        for (RecipeDescriptor rd : e.listRecipeDescriptors()) {
            RecipeListing listing = RecipeListing.fromDescriptor(rd, bundle);
            marketplace.install(listing, rd.inferCategoriesFromName(recipeEnvironment));
        }
        return marketplace;
    }

    /**
     * Copies the listings of a marketplace read from a recipes.csv into {@code synced}, in the same
     * categories; listings that belong to this bundle's package take its version and requested
     * version (listings and bundles are immutable, so each is rebuilt), descending through all
     * subcategories.
     */
    static void syncVersions(RecipeBundle bundle, RecipeMarketplace.Category category, List<CategoryDescriptor> path, RecipeMarketplace synced) {
        for (RecipeListing listing : category.getRecipes()) {
            RecipeBundle listingBundle = listing.getBundle();
            if (bundle.getPackageName().equals(listingBundle.getPackageName())) {
                listingBundle = listingBundle.withVersion(bundle.getVersion()).withRequestedVersion(bundle.getRequestedVersion());
            }
            RecipeListing copy = new RecipeListing(synced, listing.getName(), listing.getDisplayName(), listing.getDescription(),
                    listing.getEstimatedEffortPerOccurrence(), listing.getOptions(), listing.getDataTables(),
                    listing.getRecipeCount(), listingBundle);
            copy.getMetadata().putAll(listing.getMetadata());
            synced.install(copy, path);
        }
        for (RecipeMarketplace.Category subcategory : category.getCategories()) {
            List<CategoryDescriptor> subPath = new ArrayList<>(path);
            subPath.add(new CategoryDescriptor(subcategory.getDisplayName(), "", subcategory.getDescription(),
                    Set.of(), false, CategoryDescriptor.DEFAULT_PRECEDENCE, false));
            syncVersions(bundle, subcategory, subPath, synced);
        }
    }

    @Override
    public RecipeDescriptor describe(RecipeListing listing) {
        // The listing name is passed to activateRecipes, so a listing whose recipe is absent from
        // the loaded environment fails here rather than while reading.
        return loadEnvironment().activateRecipes(listing.getName()).getDescriptor();
    }

    @Override
    public Recipe prepare(RecipeListing listing, @Nullable Map<String, Object> options) {
        return loadEnvironment().activateRecipes(listing.getName()).withOptions(options);
    }

    @Override
    public void close() throws IOException {
        // Only a class loader that was actually created is closed; read() on the CSV path never
        // creates one, so nothing is closed in that case.
        if (classLoader != null) {
            classLoader.close();
        }
    }

    /**
     * The environment is built once and cached, so describe and prepare reuse it; the field is not
     * guarded, so concurrent first calls may each build one.
     */
    private Environment loadEnvironment() {
        if (environment == null) {
            environment = Environment.builder()
                    .load(new ClasspathScanningLoader(new Properties(), classLoader()))
                    .build();
        }
        return environment;
    }

    /**
     * The lazily created CliRecipeClassLoader is owned by this reader and released in close().
     */
    private ClassLoader classLoader() {
        if (classLoader == null) {
            classLoader = new CliRecipeClassLoader(recipeJar, classpath);
        }
        return classLoader;
    }
}
