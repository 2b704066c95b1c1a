package io.moderne.cli.recipe;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import org.openrewrite.marketplace.RecipeClassLoader;

/**
 * The class loader the CLI gives a recipe bundle JAR and its dependency classpath.
 */
public class CliRecipeClassLoader extends RecipeClassLoader {
    public CliRecipeClassLoader(Path recipeJar, List<Path> classpath) {
        // The recipe jar is given apart from its dependency classpath.
        super(recipeJar, classpath);
    }

    /**
     * A class loader over a whole classpath, the recipe JAR among its entries.
     */
    public CliRecipeClassLoader(List<Path> classpath) {
        // The parent is the loader of RecipeClassLoader, not the thread's context class loader.
        super(toUrls(classpath), RecipeClassLoader.class.getClassLoader());
    }

    private static URL[] toUrls(List<Path> classpath) {
        URL[] urls = new URL[classpath.size()];
        for (int i = 0; i < urls.length; i++) {
            try {
                // Each path goes through its URI. A malformed entry fails the whole loader with an
                // unchecked exception naming that entry.
                urls[i] = classpath.get(i).toUri().toURL();
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException("Invalid classpath entry " + classpath.get(i), e);
            }
        }
        return urls;
    }
}
