/*
 * Tests how ActiveRecipe.load turns the active.recipe properties file under the configuration
 * directory into a listing. A file with only a recipe name is looked up in the saved marketplace,
 * a file with a classpath becomes an IdeRecipe carrying its required options, and a name the
 * marketplace lacks fails with that name in the message.
 */
package io.moderne.cli.recipe;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.ConfigurationDirectory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openrewrite.marketplace.RecipeBundle;
import org.openrewrite.marketplace.RecipeListing;
import org.openrewrite.marketplace.RecipeMarketplace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ActiveRecipeTest {
    @TempDir
    Path home;

    /**
     * The configuration root is static, so each test points it at a temp directory and the
     * after-each hook puts back the default; otherwise later tests would see this state.
     */
    @BeforeEach
    void useTempConfigurationDirectory() {
        ConfigurationDirectory.setRootDir(home.resolve("cli"));
    }

    @AfterEach
    void restoreConfigurationDirectory() {
        ConfigurationDirectory.setRootDir(ConfigurationDirectory.DEFAULT_ROOT_DIR);
    }

    @Test
    void activeRecipeWithoutClasspathIsTheMarketplaceListing() throws Exception {
        RecipeMarketplace marketplace = new RecipeMarketplace();
        marketplace.install(new RecipeListing(marketplace, "com.example.Greet", "Greet", "Greets.", null,
                List.of(), List.of(), 1, new RecipeBundle("maven", "com.example:greetings", null, "1.0", null)), List.of());
        // Saved through the configuration class because load looks the name up in the saved
        // marketplace, not in this object.
        new RecipeMarketplaceConfiguration().save(marketplace);
        Files.writeString(ConfigurationDirectory.dotModerne().resolve("active.recipe"), "recipe=com.example.Greet\n");

        // The cast picks the Path overload of load, with null as the path.
        RecipeListing active = ActiveRecipe.load((Path) null);
        assertEquals("com.example.Greet", active.getName());
        assertEquals("com.example:greetings", active.getBundle().getPackageName());
    }

    @Test
    void activeRecipeWithClasspathIsLoadedFromIt() throws Exception {
        // The classes directory is never created; the test only checks that the properties are
        // read.
        Files.writeString(ConfigurationDirectory.dotModerne().resolve("active.recipe"),
                "recipe=com.example.Greet\nclasspath=" + home.resolve("classes") + "\nrequired.options=name\n");

        IdeRecipe active = assertInstanceOf(IdeRecipe.class, ActiveRecipe.load((Path) null));
        assertEquals(List.of("name"), active.getRequiredOptions());
    }

    @Test
    void activeRecipeMissingFromMarketplaceFails() throws Exception {
        Files.writeString(ConfigurationDirectory.dotModerne().resolve("active.recipe"), "recipe=com.example.Gone\n");

        CommandException e = assertThrows(CommandException.class, () -> ActiveRecipe.load((Path) null));
        assertTrue(e.getMessage().contains("com.example.Gone"));
    }
}
