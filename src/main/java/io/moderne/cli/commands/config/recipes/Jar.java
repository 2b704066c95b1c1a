/*
 * Implements the `jar` commands for recipe artifacts identified by Maven coordinates. `install` is
 * a multi-task command: prepare() queues one JarInstallClosure per GAV, each given this command
 * and a shared session log, and complete() reports how many installed and which task failed.
 * checkGav rejects coordinates that put a known artifact under the wrong group and suggests the
 * corrected command, using two fixed artifact lists. `delete` walks the stored marketplace's
 * category tree and uninstalls "maven" bundles that match an artifact name, a group and artifact,
 * or a group, artifact and version, then saves the marketplace.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CommandException;
import io.moderne.cli.CommandName;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.commands.task.MultiTaskCommand;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.recipe.RecipeMarketplaceConfiguration;
import io.moderne.cli.ui.Hyperlinks;
import io.moderne.cli.ui.Links;
import io.moderne.cli.utils.LogUtils;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.fusesource.jansi.Ansi;
import org.jetbrains.annotations.VisibleForTesting;
import org.openrewrite.marketplace.RecipeMarketplace;
import org.openrewrite.maven.tree.GroupArtifactVersion;

import picocli.CommandLine;

@CommandLine.Command(name = "jar",
        header = "Adds or updates an artifact that contains recipes that should be added to the recipe marketplace in the CLI.",
        description = "The recipes defined by this artifact will then be available to run.",
        subcommands = {
                Jar.Install.class,
                Jar.Delete.class
        })
public class Jar extends StandardCommand {

    @CommandLine.Command(
            name = "install",
            header = "Adds or updates an artifact that contains recipes that should be added to the recipe marketplace in the CLI.",
            description = "The recipes defined by this artifact will then be available to run.")
    public static class Install extends MultiTaskCommand {
        /**
         * Artifact ids that checkGav rejects under group org.openrewrite.recipe and redirects to
         * org.openrewrite.
         */
        private static final List<String> recipeGroupArtifacts = List.of(
                "rewrite-cobol",
                "rewrite-core",
                "rewrite-csharp",
                "rewrite-docker",
                "rewrite-gradle",
                "rewrite-groovy",
                "rewrite-hcl",
                "rewrite-java",
                "rewrite-javascript",
                "rewrite-json",
                "rewrite-kotlin",
                "rewrite-maven",
                "rewrite-properties",
                "rewrite-protobuf",
                "rewrite-python",
                "rewrite-toml",
                "rewrite-xml",
                "rewrite-yaml"
        );

        /**
         * Artifact ids that checkGav rejects under group org.openrewrite and redirects to
         * org.openrewrite.recipe; only membership is tested, so order does not matter.
         */
        private static final List<String> openrewriteArtifacts = List.of(
                "rewrite-ai",
                "rewrite-ai-search",
                "rewrite-all",
                "rewrite-analysis",
                "rewrite-android",
                "rewrite-angular",
                "rewrite-apache",
                "rewrite-astgrep",
                "rewrite-azul",
                "rewrite-circleci",
                "rewrite-codemods",
                "rewrite-codemods-ng",
                "rewrite-compiled-analysis",
                "rewrite-concourse",
                "rewrite-containerized-logging",
                "rewrite-crossplane",
                "rewrite-cryptography",
                "rewrite-cucumber-jvm",
                "rewrite-devcenter",
                "rewrite-diffblue",
                "rewrite-dotnet",
                "rewrite-dropwizard",
                "rewrite-elastic",
                "rewrite-feature-flags",
                "rewrite-generative-ai",
                "rewrite-github-actions",
                "rewrite-gitlab",
                "rewrite-hibernate",
                "rewrite-jackson",
                "rewrite-jasperreports",
                "rewrite-java-application-server",
                "rewrite-java-dependencies",
                "rewrite-java-security",
                "rewrite-jenkins",
                "rewrite-joda",
                "rewrite-kafka",
                "rewrite-kubernetes",
                "rewrite-liberty",
                "rewrite-logging-frameworks",
                "rewrite-micrometer",
                "rewrite-micronaut",
                "rewrite-migrate-java",
                "rewrite-migrate-python",
                "rewrite-netty",
                "rewrite-nodejs",
                "rewrite-okhttp",
                "rewrite-openapi",
                "rewrite-polyglot",
                "rewrite-poolside",
                "rewrite-prethink",
                "rewrite-program-analysis",
                "rewrite-quarkus",
                "rewrite-react",
                "rewrite-reactive-streams",
                "rewrite-rewrite",
                "rewrite-spring",
                "rewrite-spring",
                "rewrite-spring-to-quarkus",
                "rewrite-sql",
                "rewrite-static-analysis",
                "rewrite-struts",
                "rewrite-tapestry",
                "rewrite-terraform",
                "rewrite-testing-frameworks",
                "rewrite-third-party",
                "rewrite-vulncheck"
        );

        /**
         * Each GAV string becomes one install step, and picocli requires at least one.
         */
        @CommandLine.Parameters(arity = "1..*",
                paramLabel = "GAV",
                description = "The group, artifact, and version of the artifact to install in the format groupId:artifactId:version. The version may be a fixed version, LATEST, or RELEASE.\n" +
                              "The dependency will be resolved from the artifact source defined in @|bold ${ROOT-COMMAND-NAME} config recipes artifacts|@")
        List<String> gavs;

        /**
         * complete() reads this count for the finish message; each install closure is handed this
         * command instance.
         */
        final AtomicInteger installedCount = new AtomicInteger();

        @Override
        public final void prepare() {
            Path logPath = LogUtils.createMultiTaskLog(
                    ConfigurationDirectory.dotModerne("recipes", sessionId),
                    "recipes.log");

            // One closure per GAV string, in command-line order, all writing to the same log.
            addAction("Installing recipes from JAR artifacts",
                    gavs.stream().map(gavStr -> new JarInstallClosure(this, logPath, gavStr)))
                    .printAction("Recipe resolution output will be written to " +
                                 Hyperlinks.linkOrText(new Hyperlinks.Link("log", logPath), Links.link(logPath)));
        }

        @Override
        public final Completion complete() {
            CommandException.Builder exception = null;
            // With 2 failures the choice format prints "2 recipe JARs failed to install", and {1}
            // names the task that errored.
            if (countFailures() > 0) {
                exception = CommandException.builder(MessageFormat.format(
                        "{0,choice,0#0 recipe JARs|1#1 recipe JAR|1<{0} recipe JARs} failed to install. The exception for the failure on {1} is shown above.",
                        countFailures(), findErroredTask()));
            }
            // The exception stays null when no step failed, so the command then finishes with only
            // the count message.
            return Completion.builder()
                    .finishMessage(MessageFormat.format("Installed {0,choice,0#0 recipe JARs|1#1 recipe JAR|1<{0} recipe JARs}.", installedCount.get()))
                    .exception(exception)
                    .build();
        }

        /**
         * For example, org.openrewrite.recipe:rewrite-java:8.0 is rejected with a suggestion to
         * install org.openrewrite:rewrite-java:8.0, and the reverse holds for artifacts in the
         * second list; any other group passes without a check.
         */
        static void checkGav(GroupArtifactVersion gav) {
            if ("org.openrewrite.recipe".equals(gav.getGroupId()) && recipeGroupArtifacts.contains(gav.getArtifactId())) {
                // showStack(false) keeps the stack trace out of the output because this is a usage
                // error.
                throw CommandException.builder("This recipe has the wrong GAV coordinate.")
                        .suggest(Ansi.ansi().render("Run @|bold " + CommandName.get() + " config recipes jar install org.openrewrite:" + gav.getArtifactId() + ":" + gav.getVersion() + "|@").toString())
                        .showStack(false).build();
            }
            if ("org.openrewrite".equals(gav.getGroupId()) && openrewriteArtifacts.contains(gav.getArtifactId())) {
                throw CommandException.builder("This recipe has the wrong GAV coordinate.")
                        .suggest(Ansi.ansi().render("Run @|bold " + CommandName.get() + " config recipes jar install org.openrewrite.recipe:" + gav.getArtifactId() + ":" + gav.getVersion() + "|@").toString())
                        .showStack(false).build();
            }
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes an artifact supplying recipes to the marketplace.",
            description = "The recipes defined by this artifact will then no longer be available to run.")
    public static class Delete extends StandardCommand {
        @CommandLine.Parameters(description = "An artifact name or group and artifact name.")
        String artifact;

        @VisibleForTesting
        private RecipeMarketplaceConfiguration marketplaceConfig = new RecipeMarketplaceConfiguration();

        @Override
        public void run() {
            printAction("Removing recipes from the marketplace");
            RecipeMarketplace marketplace = marketplaceConfig.open(null);
            removeRecipesFromCategory(marketplace, marketplace.getRoot());
            marketplaceConfig.save(marketplace);
        }

        private void removeRecipesFromCategory(RecipeMarketplace marketplace, RecipeMarketplace.Category category) {
            // The argument is split on every ":", so "g:a" yields 2 parts and "g:a:v" yields 3.
            String[] parts = artifact.split(":");
            // the category lists are read-only, so matches are uninstalled from the marketplace
            category.getRecipes().stream().filter(recipe -> {
                // Only "maven" bundles can match, so Go modules with a similar name are kept.
                if (!recipe.getBundle().getPackageEcosystem().equals("maven")) {
                    return false;
                }
                String packageName = recipe.getBundle().getPackageName();
                if (parts.length > 1) {
                    // The first two parts are joined back together and compared with the stored
                    // package name, which holds the group and artifact.
                    String groupAndArtifactId = parts[0] + ":" + parts[1];
                    if (parts.length == 2) {
                        return packageName.equals(groupAndArtifactId);
                    } else if (parts.length == 3) {
                        // For example, "g:a:1.0" matches only bundle g:a at version 1.0; uninstall
                        // is still called with the ecosystem and package name alone.
                        String version = parts[2];
                        if (packageName.equals(groupAndArtifactId) && version.equals(recipe.getBundle().getVersion())) {
                            return true;
                        }
                        return false;
                    }
                }
                // Reached for a bare artifact name such as "rewrite-spring", which matches any
                // package ending in ":rewrite-spring", and also for four or more parts, where the
                // whole argument is used as the suffix.
                return packageName.endsWith(":" + artifact);
            }).toList().forEach(r -> marketplace.uninstall(r.getBundle().getPackageEcosystem(), r.getBundle().getPackageName()));

            // Recurses so that matching recipes in nested categories are removed as well.
            for (RecipeMarketplace.Category subCategory : category.getCategories()) {
                removeRecipesFromCategory(marketplace, subCategory);
            }
        }
    }
}
