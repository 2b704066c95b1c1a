/*
 * Provides `jar install`, which resolves a recipe artifact into the local marketplace, and `jar
 * delete`, which removes one. Install first checks that the coordinate has exactly three parts. It
 * then rejects well-known artifact ids paired with the wrong group and suggests the corrected
 * command. Resolution is handed to a CliRunner, which writes into a new directory chosen by a
 * random id. Progress comes back through a RemoteProgressBarReceiver, and details go to a log
 * file. Only after that call returns are earlier installs of the same group and artifact
 * uninstalled and the marketplace index saved into the new directory.
 */
package io.moderne.cli.commands.config.recipes;

import io.moderne.cli.CliRunner;
import io.moderne.cli.CommandException;
import io.moderne.cli.IdGenerator;
import io.moderne.cli.ui.Links;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.ArtifactConfig;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.commons.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;

import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lombok.SneakyThrows;

import org.fusesource.jansi.Ansi;
import org.openrewrite.maven.tree.GroupArtifact;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

@CommandLine.Command(
        name = "jar",
        header = "Adds or updates an artifact that contains recipes that should be added to the recipe marketplace in the CLI.",
        description = "The recipes defined by this artifact will then be available to run.",
        subcommands = {
                Jar.Install.class,
                Jar.Delete.class
        }
)
public class Jar extends StandardCommand {

    @CommandLine.Command(
            name = "install",
            header = "Adds or updates an artifact that contains recipes that should be added to the recipe marketplace in the CLI.",
            description = "The recipes defined by this artifact will then be available to run."
    )
    public static class Install extends StandardCommand {

        @CommandLine.Parameters(
                paramLabel = "GAV",
                description = "The group, artifact, and version of the artifact to install in the format " +
                              "groupId:artifactId:version. The version may be a fixed version, LATEST, or RELEASE.\n" +
                              "The dependency will be resolved from the artifact source defined in @|bold mod config lsts artifacts|@"
        )
        public String gav;

        @CommandLine.Option(names = {"--repository-url", "--repository"}, description = "The repository URL that the artifact will be resolved from.")
        public URI repository;

        /**
         * Core artifact ids that belong under group org.openrewrite. Installing them under
         * org.openrewrite.recipe is rejected.
         */
        private static final List<String> openRewriteArtifactIds = Arrays.asList(
                "rewrite-java", "rewrite-kotlin", "rewrite-groovy", "rewrite-properties", "rewrite-yaml", "rewrite-xml",
                "rewrite-json", "rewrite-core", "rewrite-hcl", "rewrite-maven", "rewrite-gradle", "rewrite-protobuf",
                "rewrite-ruby", "rewrite-python", "rewrite-javascript", "rewrite-csharp"
        );

        /**
         * Recipe-module artifact ids that belong under group org.openrewrite.recipe. Installing
         * them under org.openrewrite is rejected.
         */
        private static final List<String> recipeArtifactIds = Arrays.asList(
                "rewrite-static-analysis", "rewrite-java-security", "rewrite-java-dependencies", "rewrite-spring",
                "rewrite-quarkus", "rewrite-micronaut", "rewrite-launchdarkly", "rewrite-terraform", "rewrite-kubernetes",
                "rewrite-struts", "rewrite-hibernate", "rewrite-jenkins", "rewrite-circleci", "rewrite-github-actions",
                "rewrite-concourse", "rewrite-micrometer", "rewrite-migrate-java", "rewrite-testing-frameworks"
        );

        @SneakyThrows
        @Override
        public void run() {
            printAction("Installing recipes from a JAR artifact");

            // The artifacts setting is cast to ArtifactConfig. Its source must be non-null later,
            // or `requireNonNull` throws.
            ArtifactConfig artifactConfig = (ArtifactConfig) config.artifacts().get();

            String[] gavParts = gav.split(":");
            // "g:a" (2 parts) and "g:a:v:x" (4 parts) are both rejected. Note that `split` drops
            // trailing empty strings, so "g:a:" also yields only 2 parts.
            if (gavParts.length != 3) {
                throw new CommandException(Ansi.ansi()
                        .render("The GAV parameter must be a three part coordinate like @|bold org.openrewrite:rewrite-java:LATEST|@"));
            }

            // This local `gav` shadows the String field. The repository URL is passed as null when
            // `--repository-url` is not given.
            ResolvedGroupArtifactVersion gav = new ResolvedGroupArtifactVersion(repository == null ? null : repository.toString(), gavParts[0], gavParts[1], gavParts[2], null);
            // For example, org.openrewrite.recipe:rewrite-java:LATEST fails here with the hint to
            // run `install org.openrewrite:rewrite-java:LATEST`.
            if (gav.getGroupId().equals("org.openrewrite.recipe") && openRewriteArtifactIds.contains(gav.getArtifactId())) {
                throw new CommandException("This recipe has the wrong GAV coordinate.",
                        Ansi.ansi().render("Run @|bold mod config recipes jar install org.openrewrite:" +
                                           gav.getArtifactId() + ":" + gav.getVersion() + "|@").toString());
            } else if (gav.getGroupId().equals("org.openrewrite") && recipeArtifactIds.contains(gav.getArtifactId())) {
                throw new CommandException("This recipe has the wrong GAV coordinate.",
                        Ansi.ansi().render("Run @|bold mod config recipes jar install org.openrewrite.recipe:" +
                                           gav.getArtifactId() + ":" + gav.getVersion() + "|@").toString());
            }

            // Each install gets its own destination directory, derived from a fresh random id.
            String id = IdGenerator.randomId();
            Path destination = RecipeMarketplace.installDir(id);
            // Both resources are closed in reverse order when the block exits: the receiver first,
            // then the bar.
            try (IndentProgressBar bar = createProgressBar();
                 RemoteProgressBarReceiver progressReceiver = new RemoteProgressBarReceiver(bar)) {

                // The log file inside the destination is shown to the user as a link relative to
                // the .moderne configuration directory.
                Path logFile = Links.touch(destination.resolve("recipes.log"));
                bar.intermediateResult("Details of recipe artifact resolution will be written to " +
                                       Links.link(logFile, ConfigurationDirectory.dotModerne()));

                // The receiver's port is given to the runner so it can report progress to the bar.
                // `requireNonNull` turns a missing artifact source or SSL setting into a
                // NullPointerException before resolution starts.
                CliRunner.builder(destination, logFile, progressReceiver.getPort())
                        .withJvmOpts(config.jvmOptions(null, null, null))
                        .build()
                        .installRecipes(
                                gav,
                                Objects.requireNonNull(artifactConfig.getSource()).getRepositories(),
                                Objects.requireNonNull(config.skipSsl().get()).booleanValue(),
                                id,
                                destination
                        );
            }

            // remove previously installed recipes of the same group and artifact
            RecipeMarketplace marketplace = new RecipeMarketplace();
            // This line is reached only if `installRecipes` returned without throwing. If
            // resolution fails, this code never uninstalls the earlier install of that group and
            // artifact.
            marketplace.uninstall(gavParts[0], gavParts[1]);
            // The marketplace state after the uninstall is saved as recipe.index inside the new
            // install directory.
            marketplace.save(destination.resolve("recipe.index"));
        }

        /**
         * Lets other code build an install command directly, without parsing arguments.
         */
        public Install(String gav, URI repository) {
            this.gav = gav;
            this.repository = repository;
        }

        /**
         * No-argument constructor used when picocli creates the command and fills the annotated
         * fields itself.
         */
        public Install() {
        }
    }

    @CommandLine.Command(
            name = "delete",
            header = "Removes an artifact supplying recipes to the marketplace.",
            description = "The recipes defined by this artifact will then no longer be available to run."
    )
    public static class Delete extends StandardCommand {

        @CommandLine.Parameters(description = "An artifact name or group and artifact name.")
        String artifact;

        @Override
        public void run() {
            printAction("Removing recipes from the marketplace");

            String[] artifactParts = artifact.split(":");

            // With one part the group is empty: "rewrite-spring" gives ("", "rewrite-spring").
            // With two or more parts, only the first two are used: "g:a:1.0" gives ("g", "a").
            GroupArtifact artifactToRemove = artifactParts.length == 1 ?
                    new GroupArtifact("", artifactParts[0]) :
                    new GroupArtifact(artifactParts[0], artifactParts[1]);

            new RecipeMarketplace().uninstall(artifactToRemove.getGroupId(), artifactToRemove.getArtifactId());
        }
    }
}
