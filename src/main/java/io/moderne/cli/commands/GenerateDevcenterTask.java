/*
 * Builds a static DevCenter HTML report for one recipe run. generate resolves the DevCenter recipe
 * through the recipe marketplace once per recipe id and turns it into a spec. The spec comes
 * either from the JSON that getSpec returns or, when that method is absent, from typed cards read
 * by reflection. Its cards become upgrade and security entries. Those entries, the organization's
 * repository stats and any data-table CSVs found for the run are written as JavaScript constants
 * into a bundled HTML template, which is saved as devcenter.html in the run directory.
 */
package io.moderne.cli.commands;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.cli.commands.task.TaskProgressBar;
import io.moderne.cli.maven.MavenPomCacheUsageStatistics;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.recipe.RecipeLoader;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Data;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Recipe;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.marketplace.RecipeBundleResolver;
import org.openrewrite.marketplace.RecipeListing;
import org.openrewrite.marketplace.RecipeMarketplace;
import org.openrewrite.polyglot.RemoteException;

/**
 * One instance describes a single run; callers pass the run's stats and optional data-table file
 * names, then call generate.
 */
@RequiredArgsConstructor
class GenerateDevcenterTask {

    /**
     * Static, so every instance shares the specs, keyed by recipe id; because computeIfAbsent
     * records nothing when its function throws, a failed load is retried on the next generate call
     * for that id.
     */
    private static final Map<String, DevCenterSpec> specCache = new ConcurrentHashMap<>();

    /**
     * Used both to parse the spec JSON and to serialize the values embedded into the page.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Stack traces from spec loading and resolver closing are written here.
     */
    private final Path log;
    private final String recipeRunId;
    private final String recipeId;
    private final String orgName;
    private final Path orgDir;
    private final int repositories;
    private final int repositoriesWithLsts;
    private final long linesOfCode;
    private final int contributingDevelopers;
    /**
     * Bare file names resolved against the run's datatables directory; when null, or when the file
     * does not exist, no CSV constant is embedded for that card type.
     */
    private final @Nullable String upgradesAndMigrationsCsvName;
    private final @Nullable String securityIssuesCsvName;

    /**
     * Instantiates the DevCenter class reflectively from whichever classloader can see it,
     * validates the recipe, then reads its spec. RemoteExceptions built here reach the caller
     * unchanged, and any other reflective or IO failure is logged and rewrapped with the root
     * cause's type and message.
     */
    private DevCenterSpec loadSpec(Recipe devCenterRecipe) {
        try {
            // The class is looked up by name rather than referenced, because it lives in the
            // recipe's artifacts and not on the CLI's own classpath.
            ClassLoader loader = findClassLoader(devCenterRecipe, "io.moderne.devcenter.DevCenter");
            if (loader == null) {
                throw RemoteException.builder("rewrite-devcenter is not on the classpath for recipe " + devCenterRecipe.getName() +
                                ". Add `io.moderne.recipe:rewrite-devcenter` to your recipe artifact sources, or include at least one " +
                                "DevCenter card (e.g. io.moderne.devcenter.LibraryUpgrade) in the recipe.")
                        .build();
            }

            Class<?> devCenterClass = loader.loadClass("io.moderne.devcenter.DevCenter");
            Object devCenter = devCenterClass.getConstructor(Recipe.class).newInstance(devCenterRecipe);

            try {
                // A NoSuchMethodException from this lookup is not handled by the inner catch and
                // lands in the outer reflective-failure handler.
                devCenterClass.getMethod("validate").invoke(devCenter);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                // The cause's class is compared by name because the exception type belongs to
                // another classloader, so an instanceof check against a compile-time type is not
                // possible here.
                if (cause != null && "io.moderne.devcenter.DevCenterValidationException"
                        .equals(cause.getClass().getName())) {
                    throw RemoteException.builder("Recipe " + devCenterRecipe.getName() +
                                    " is not a valid DevCenter recipe")
                            .cause(cause)
                            .build();
                }
                throw new RuntimeException("Failed to validate DevCenter recipe " +
                        devCenterRecipe.getName(), cause);
            }

            try {
                String json = (String) devCenterClass.getMethod("getSpec").invoke(devCenter);
                DevCenterSpec spec = objectMapper.readValue(json, DevCenterSpec.class);
                // Only "v1" is accepted from getSpec; an unknown version fails instead of being
                // parsed with possibly wrong meaning.
                if (!"v1".equals(spec.apiVersion())) {
                    throw RemoteException.builder("Unsupported DevCenter spec apiVersion '" +
                                    spec.apiVersion() + "'. Upgrade the Moderne CLI to a " +
                                    "version that recognizes this DevCenter spec.")
                            .build();
                }
                return spec;
            } catch (NoSuchMethodException ignored) {
                // Without getSpec(), read the typed cards via reflection from the DevCenter's
                // own classloader and build a "legacy" spec from them.
                Class<?> cardClass = devCenterClass.getClassLoader().loadClass("io.moderne.devcenter.DevCenter$Card");
                Class<?> measureClass = devCenterClass.getClassLoader().loadClass("io.moderne.devcenter.DevCenterMeasure");
                // The Method handles are resolved once and reused for every card and measure that
                // toCardSpec reads.
                Method cardGetName = cardClass.getMethod("getName");
                Method cardGetFixRecipeId = cardClass.getMethod("getFixRecipeId");
                Method cardGetMeasures = cardClass.getMethod("getMeasures");
                Method measureGetName = measureClass.getMethod("getName");

                List<?> upgrades = (List<?>) devCenterClass.getMethod("getUpgradesAndMigrations").invoke(devCenter);
                List<DevCenterSpec.CardSpec> upgradeSpecs = new ArrayList<>();
                for (Object card : upgrades) {
                    upgradeSpecs.add(toCardSpec(card, cardGetName, cardGetFixRecipeId, cardGetMeasures, measureGetName));
                }
                Object security = devCenterClass.getMethod("getSecurity").invoke(devCenter);
                // A missing security card leaves the spec's security null, which generate treats
                // as having no security measures.
                DevCenterSpec.CardSpec securitySpec = security == null
                        ? null
                        : toCardSpec(security, cardGetName, cardGetFixRecipeId, cardGetMeasures, measureGetName);
                // The "legacy" apiVersion only labels the spec; generate does not inspect the
                // version.
                return new DevCenterSpec("legacy", upgradeSpecs, securitySpec);
            }
        } catch (RemoteException e) {
            throw e;
        } catch (ReflectiveOperationException | IOException e) {
            // Unwrapping the InvocationTargetException makes the message name the real failure,
            // e.g. an inner NullPointerException with no message yields "...:
            // NullPointerException" with no trailing text.
            Throwable root = e instanceof InvocationTargetException && e.getCause() != null
                    ? e.getCause()
                    : e;
            LogUtils.logStackTrace(log, "Failed to load DevCenter spec for recipe " + devCenterRecipe.getName(), root);
            throw RemoteException.builder("Failed to load DevCenter spec for recipe " + devCenterRecipe.getName() +
                            ": " + root.getClass().getSimpleName() +
                            (root.getMessage() == null ? "" : ": " + root.getMessage()))
                    .cause(e)
                    .build();
        }
    }

    /**
     * Depth-first search: the recipe's own loader is tried first, then each sub-recipe in list
     * order, and the first loader that can see the class wins. Null means no recipe in the tree
     * could see it.
     */
    private static @Nullable ClassLoader findClassLoader(Recipe recipe, String className) {
        ClassLoader cl = recipe.getClass().getClassLoader();
        if (isClassPresent(cl, className)) {
            return cl;
        }
        for (Recipe inner : recipe.getRecipeList()) {
            ClassLoader innerLoader = findClassLoader(inner, className);
            if (innerLoader != null) {
                return innerLoader;
            }
        }
        return null;
    }

    private static boolean isClassPresent(@Nullable ClassLoader cl, String className) {
        // A class loaded by the bootstrap loader reports a null classloader, so null counts as
        // "not present" rather than being passed to forName.
        if (cl == null) {
            return false;
        }
        try {
            // initialize=false checks for the class without running its static initializers.
            Class.forName(className, false, cl);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * SneakyThrows lets the checked reflective exceptions propagate undeclared; they are
     * ReflectiveOperationExceptions, so loadSpec's outer catch still handles them.
     */
    @SneakyThrows
    private static DevCenterSpec.CardSpec toCardSpec(Object card,
                                                     Method cardGetName,
                                                     Method cardGetFixRecipeId,
                                                     Method cardGetMeasures,
                                                     Method measureGetName) {
        String name = (String) cardGetName.invoke(card);
        String fixRecipeId = (String) cardGetFixRecipeId.invoke(card);
        List<?> measures = (List<?>) cardGetMeasures.invoke(card);
        List<String> measureNames = new ArrayList<>();
        for (Object measure : measures) {
            measureNames.add((String) measureGetName.invoke(measure));
        }
        return new DevCenterSpec.CardSpec(name, fixRecipeId, measureNames);
    }

    /**
     * Gets the cached or freshly loaded spec, maps it to upgrade and security entries, and renders
     * the template into the run's output file. Every failure in the rendering step is rethrown as
     * a RemoteException.
     */
    public final void generate(TaskProgressBar progressBar) {
        // Only the first caller for a recipe id pays for loading the marketplace and resolvers and
        // sees the progress message; later calls reuse the stored spec.
        DevCenterSpec spec = specCache.computeIfAbsent(recipeId, r -> {
            progressBar.setExtraMessage("Loading DevCenter recipe");

            RecipeMarketplaceConfiguration conf = new RecipeMarketplaceConfiguration();
            RecipeMarketplace marketplace = conf.open(null);

            List<RecipeBundleResolver> resolvers = RecipeLoader.load(marketplace, MavenPomCacheUsageStatistics.global(), null, null, null, null, null, log, progressBar);
            try {
                RecipeListing listing = marketplace.findRecipe(r);
                if (listing == null) {
                    throw RemoteException.builder("Recipe " + r + " is not defined in the marketplace")
                            .build();
                }
                // The recipe is prepared with an empty options map, so it runs with no option
                // values supplied.
                Recipe devCenterRecipe = listing.prepare(resolvers, Map.of());
                return loadSpec(devCenterRecipe);
            } finally {
                // The finally block closes every resolver even when lookup or spec loading fails,
                // and a failing close is only logged so the remaining resolvers are still closed.
                for (var resolver : resolvers) {
                    try {
                        resolver.close();
                    } catch (Exception e) {
                        LogUtils.logStackTrace(log, "Failed to close resolvers", e);
                    }
                }
            }
        });

        List<UpgradesAndMigrations> upgradesAndMigrations = new ArrayList<>();
        List<SecurityIssue> securityMeasures = new ArrayList<>();
        for (DevCenterSpec.CardSpec upgrade : spec.upgradesAndMigrations()) {
            upgradesAndMigrations.add(new UpgradesAndMigrations(upgrade.name(), upgrade.fixRecipeId(), upgrade.measures()));
        }
        DevCenterSpec.CardSpec security = spec.security();
        if (security != null) {
            // Each measure name of the single security card becomes its own SecurityIssue, all
            // carrying that card's fixRecipeId.
            for (String measure : security.measures()) {
                securityMeasures.add(new SecurityIssue(measure, security.fixRecipeId()));
            }
        }

        // Write to .moderne/run/{runId}/devcenter.html
        Path output = orgDir.resolve(".moderne").resolve("run").resolve(recipeRunId)
                .resolve("devcenter.html");

        // The run directory may not exist yet, and writeString below does not create parent
        // directories.
        FileUtils.createDirectoriesIfNotExists(output.getParent());

        try {
            // The template is read from the CLI's own classpath, not from the recipe's loader.
            InputStream template = getClass().getClassLoader().getResourceAsStream("devcenter-template.html");
            String templateHtml = StringUtils.readFully(template);

            // Prepare embedded data for the template
            StringBuilder embeddedData = new StringBuilder();

            // Add full repository stats
            embeddedData.append("const repositoryStats = { orgName: ").append(objectMapper.writeValueAsString(orgName))
                    .append(", linesOfCode: ").append(linesOfCode)
                    .append(", repositories: ").append(repositories)
                    .append(", repositoriesWithLsts: ").append(repositoriesWithLsts)
                    .append(", contributingDevelopers: ").append(contributingDevelopers).append("}\n\n");

            Path dataTablesDir = orgDir.resolve(".moderne").resolve("run").resolve(recipeRunId).resolve("datatables");

            // Embed raw CSV data if available
            if (upgradesAndMigrationsCsvName != null) {
                Path upgradesAndMigrationsCsv = dataTablesDir.resolve(upgradesAndMigrationsCsvName);
                if (Files.exists(upgradesAndMigrationsCsv)) {
                    String csvContent = Files.readString(upgradesAndMigrationsCsv);
                    // Escape backslashes, backticks, interpolations and '<' for template literal inside a script block
                    csvContent = csvContent.replace("\\", "\\\\").replace("`", "\\`").replace("${", "\\${").replace("<", "\\x3c");
                    embeddedData.append("const upgradesAndMigrationsCSV = `")
                            .append(csvContent)
                            .append("`;")
                            .append("\n\n");
                }
            }
            if (securityIssuesCsvName != null) {
                Path securityIssuesCsv = dataTablesDir.resolve(securityIssuesCsvName);
                if (Files.exists(securityIssuesCsv)) {
                    String csvContent = Files.readString(securityIssuesCsv);
                    // Escape backslashes, backticks, interpolations and '<' for template literal inside a script block
                    csvContent = csvContent.replace("\\", "\\\\").replace("`", "\\`").replace("${", "\\${").replace("<", "\\x3c");
                    embeddedData.append("const securityIssuesCSV = `")
                            .append(csvContent)
                            .append("`;")
                            .append("\n\n");
                }
            }

            // Add upgrades and migrations measures
            embeddedData.append("const upgradesAndMigrationsMeasures = ")
                    .append(upgradesToJson(upgradesAndMigrations))
                    .append(";\n\n");

            // Add security measures
            embeddedData.append("const securityMeasures = ")
                    .append(securityIssuesToJson(securityMeasures))
                    .append(";\n\n");

            // String.replace substitutes every occurrence of the marker; if the template lacks it,
            // the page is written without any data.
            String html = templateHtml.replace("// PLACEHOLDER_FOR_EMBEDDED_CSV_DATA",
                    embeddedData.toString());

            // CREATE with TRUNCATE_EXISTING overwrites a report left by an earlier generate for
            // the same run id.
            Files.writeString(output, html, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Throwable t) {
            throw RemoteException.builder("Unable to generate DevCenter HTML")
                    .cause(t)
                    .build();
        }
    }

    /**
     * Produces one JSON object keyed by card title, with LinkedHashMap keeping card order, e.g.
     * {"Java 21":{"measures":["Completed","Not started"],"fixRecipeId":"x"}}. A later card with
     * the same title replaces an earlier one.
     */
    private static String upgradesToJson(List<UpgradesAndMigrations> upgradesAndMigrations) {
        try {
            Map<String, Object> upgradeMap = new LinkedHashMap<>();
            for (UpgradesAndMigrations upgrade : upgradesAndMigrations) {
                // Measures as array of names, fixRecipeId, no incompleteRun
                List<String> measureNames = upgrade.measures.stream()
                        .map(Measure::getName)
                        .toList();
                Map<String, Object> upgradeData = new LinkedHashMap<>();
                upgradeData.put("measures", measureNames);
                // The fixRecipeId key is left out entirely when null, rather than written as null.
                if (upgrade.getFixRecipeId() != null) {
                    upgradeData.put("fixRecipeId", upgrade.getFixRecipeId());
                }
                upgradeMap.put(upgrade.getTitle(), upgradeData);
            }
            return objectMapper.writeValueAsString(upgradeMap);
        } catch (Exception e) {
            throw new RuntimeException("Failed to convert upgrades to JSON", e);
        }
    }

    /**
     * Always emits a "measures" array, so an empty list produces {"measures":[]} with no
     * fixRecipeId key.
     */
    private static String securityIssuesToJson(List<SecurityIssue> securityIssues) {
        try {
            // Measures as array of recipe names, fixRecipeId, no incompleteRun
            Map<String, Object> securityData = new LinkedHashMap<>();

            List<String> recipeNames = securityIssues.stream()
                    .map(SecurityIssue::getRecipe)
                    .toList();
            securityData.put("measures", recipeNames);

            // Get fixRecipeId from first security issue (they should all have the same value)
            String fixRecipeId = securityIssues.isEmpty() ? null : securityIssues.get(0).getFixRecipeId();
            if (fixRecipeId != null) {
                securityData.put("fixRecipeId", fixRecipeId);
            }

            return objectMapper.writeValueAsString(securityData);
        } catch (Exception e) {
            throw new RuntimeException("Failed to convert security issues to JSON", e);
        }
    }

    @Data
    static class UpgradesAndMigrations {
        String title;
        String fixRecipeId;
        List<Measure> measures;
        boolean incompleteRun;
        int notApplicableRepositories;
        int totalRepositories;
        transient Map<String, Measure> repositoryMeasures;

        public UpgradesAndMigrations(String title, String fixRecipeId, List<String> measures) {
            this.title = title;
            this.fixRecipeId = fixRecipeId;
            // Each measure name is wrapped in a Measure whose repositoriesChanged starts at 0.
            this.measures = measures.stream().map(Measure::new).toList();
            this.notApplicableRepositories = this.totalRepositories;
            this.repositoryMeasures = new LinkedHashMap<>();
        }
    }

    /**
     * Only name is read when building the page's JSON.
     */
    @Data
    static class Measure {
        String name;
        int repositoriesChanged;

        Measure(String name) {
            this.name = name;
        }
    }

    /**
     * Only recipe and fixRecipeId are read when building the page's JSON; the counters keep their
     * defaults after construction.
     */
    @Data
    static class SecurityIssue {
        String recipe;
        String fixRecipeId;
        boolean incompleteRun;
        long filesChanged;
        transient Map<String, Long> repositoryOccurrences;

        public SecurityIssue(String recipe, String fixRecipeId) {
            this.recipe = recipe;
            this.fixRecipeId = fixRecipeId;
            this.repositoryOccurrences = new LinkedHashMap<>();
        }
    }
}
