/*
 * Compares the recipe artifacts installed in the local marketplace with those the tenant reports
 * as finished deployments, and sends a loadRecipes mutation for each selected artifact. Artifacts
 * are matched by group and artifact id only. A version difference or --force selects the local
 * version, and local artifacts with no deployment are selected too. Deployed artifacts without a
 * local counterpart are collected in a separate list. The optional limit trims the selected list
 * before the mutations run in order under a progress bar.
 */
package io.moderne.cli.commands.config.recipes.moderne;

import io.moderne.cli.ui.ModerneColors;
import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.commons.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;
import lombok.ToString;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine;

@CommandLine.Command(name = "push",
        header = "Pushes the local CLI recipe marketplace to Moderne.",
        description = "Adds or replaces all recipes in the Moderne tenant with the recipes installed in the local marketplace."
)
public class Push extends StandardCommand {

    /**
     * Without it, a deployed artifact whose version equals the local one is skipped with a
     * message; with it, that artifact is selected again.
     */
    @CommandLine.Option(names = {"-f", "--force"},
            description =
                    "Force the push of the local CLI recipe marketplace to Moderne, replacing all installed recipe " +
                    "artifacts with the contents of the local marketplace."
    )
    boolean force;

    /**
     * A hidden option. A value larger than the list keeps everything, while a negative value makes
     * subList throw IndexOutOfBoundsException.
     */
    @CommandLine.Option(names = "--limit",
            description =
                    "Only install the first N recipes from the local CLI recipe marketplace.",
            hidden = true)
    @Nullable
    Integer limit;

    @SneakyThrows
    @Override
    public void run() {
        Map<ResolvedGroupArtifactVersion, Object> installed = new RecipeMarketplace().countByArtifact();
        // With nothing installed the user must confirm. An empty reply counts as yes, and any
        // answer other than y or Y ends the command before the tenant is contacted.
        if (installed.isEmpty()) {
            String input = readInput("No recipes are currently installed in the marketplace. Delete all recipes in Moderne DX [Yn]?")
                    .orElse("Y");
            if (!input.equalsIgnoreCase("y")) {
                return;
            }
        }

        Tenant tenant = defaultConfig.tenant().get();

        // Fetches only FINISHED deployments and maps each artifact into a
        // ResolvedGroupArtifactVersion, with repositoryUrl aliased to repository.
        @SuppressWarnings("ConstantConditions") List<ResolvedGroupArtifactVersion> deployed =
                new GraphqlRequest(
                        "query {\n" +
                        "  recipeDeployments(state: FINISHED) {\n" +
                        "    artifact {\n" +
                        "      repository:repositoryUrl\n" +
                        "      groupId\n" +
                        "      artifactId\n" +
                        "      version\n" +
                        "      datedSnapshotVersion\n" +
                        "    }\n" +
                        "  }\n" +
                        "}", "", tenant)
                        .responseValues(it -> {
                            Map<String, String> artifact = it.get("artifact");
                            return new ResolvedGroupArtifactVersion(
                                    artifact.get("repository"),
                                    artifact.get("groupId"),
                                    artifact.get("artifactId"),
                                    artifact.get("version"),
                                    artifact.get("datedSnapshotVersion")
                            );
                        });

        List<ResolvedGroupArtifactVersion> artifactsToChange = new ArrayList<>();
        List<ResolvedGroupArtifactVersion> artifactsPendingInstallation = new ArrayList<>();

        PrintWriter out = spec.commandLine().getOut();

        // Example: deployed org.a:x:1.0 against local org.a:x:1.1 selects org.a:x:1.1, while
        // deployed org.b:y:2.0 with no local match goes to the pending list.
        for (ResolvedGroupArtifactVersion deployedArtifact : deployed) {
            boolean newArtifact = true;
            for (ResolvedGroupArtifactVersion installedArtifact : installed.keySet()) {
                if (deployedArtifact.getGroupId().equals(installedArtifact.getGroupId())
                    && deployedArtifact.getArtifactId().equals(installedArtifact.getArtifactId())) {
                    if (deployedArtifact.getVersion().equals(installedArtifact.getVersion()) && !force) {
                        out.println("Skipping recipe " + deployedArtifact.getGroupId() + ":" + deployedArtifact.getArtifactId() + ":" + deployedArtifact.getVersion() + " because it is up-to-date.");
                    } else {
                        // The versions may be different but the artifact is the same
                        artifactsToChange.add(installedArtifact);
                    }
                    newArtifact = false;
                    // Stops at the first local artifact with the same group and artifact id, so
                    // later local versions of that artifact are not compared.
                    break;
                }
            }

            if (newArtifact) {
                artifactsPendingInstallation.add(deployedArtifact);
            }
        }

        // In this second pass, a local artifact such as org.c:z:3.0 with no deployment of the same
        // group and artifact id is added to the selected list as well.
        for (ResolvedGroupArtifactVersion gav : installed.keySet()) {
            boolean deleteArtifact = true;
            for (ResolvedGroupArtifactVersion deployedArtifact : deployed) {
                if (deployedArtifact.getGroupId().equals(gav.getGroupId())
                    && deployedArtifact.getArtifactId().equals(gav.getArtifactId())) {
                    deleteArtifact = false;
                    break;
                }
            }
            if (deleteArtifact) {
                artifactsToChange.add(gav);
            }
        }

        // With limit 2 and five selected artifacts, only the first two in selection order are
        // kept; subList returns a view of the list.
        if (this.limit != null) {
            artifactsToChange = artifactsToChange.subList(0, Math.min(this.limit, artifactsToChange.size()));
        }

        List<ResolvedGroupArtifactVersion> artifactsToChange1 = artifactsToChange;
        List<ResolvedGroupArtifactVersion> artifactsPendingInstallation1 = artifactsPendingInstallation;
        IndentProgressBar progressBar = createProgressBar().setMax(artifactsToChange1.size() + artifactsPendingInstallation1.size());

        // Try-with-resources closes the progress bar even when a request throws; @SneakyThrows on
        // run lets checked exceptions propagate without a throws clause.
        try (progressBar) {
            for (ResolvedGroupArtifactVersion artifact : artifactsToChange1) {
                progressBar.intermediateResult(ModerneColors.Yellow.highlight(">") + " Installing " + artifact.getGroupId() + ":" + artifact.getArtifactId() + ":" + artifact.getVersion() + "");
                // Indenting nests any output produced during the request under the artifact's
                // line; unindent and step then advance the bar by one.
                progressBar.indent();

                // Artifacts are loaded one at a time, each request waiting for its response; the
                // response body is not inspected.
                new GraphqlRequest(String.format(
                        "mutation {\n" +
                        "  loadRecipes(groupId:\"%s\",artifactId:\"%s\",version:\"%s\",datedSnapshotVersion:\"%s\") {\n" +
                        "    state\n" +
                        "    stateMessage\n" +
                        "    artifact {\n" +
                        "      version\n" +
                        "      datedSnapshotVersion\n" +
                        "    }\n" +
                        "  }\n" +
                        "}",
                        artifact.getGroupId(),
                        artifact.getArtifactId(),
                        artifact.getVersion(),
                        artifact.getDatedSnapshotVersion()
                ), "", tenant).response();

                progressBar.unindent().step();
            }
        }
    }

    /**
     * Lombok generates a constructor over the final fields, plus toString, equals and hashCode;
     * stateMessage and artifact may be null.
     */
    @RequiredArgsConstructor
    @ToString
    @EqualsAndHashCode
    private static final class RecipeDeployment {
        private final String id;
        private final RecipeDeploymentState state;
        @Nullable
        private final String stateMessage;
        @Nullable
        private final ResolvedGroupArtifactVersion artifact;
    }

    /**
     * Deployment states, including the FINISHED value that the deployments query above filters on.
     */
    @SuppressWarnings("unused")
    private enum RecipeDeploymentState {
        QUEUED,
        LOADING,
        FINISHED,
        ERROR
    }
}
