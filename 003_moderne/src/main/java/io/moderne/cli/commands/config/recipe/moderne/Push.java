/*
 * Makes the tenant's finished recipe deployments match the local CLI recipe marketplace. It
 * fetches the FINISHED deployments and pairs them with the installed artifacts by groupId and
 * artifactId. Deployed artifacts with no local pair are collected into toDelete. Local artifacts
 * that have no deployed pair, or whose version differs (or any matched one when forced), go into
 * toLoad. Each artifact in toLoad is then sent as a loadRecipes mutation while an indented
 * progress bar reports each step.
 */
package io.moderne.cli.commands.config.recipe.moderne;

import io.moderne.cli.commands.StandardCommand;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;
import io.moderne.commons.recipe.RecipeMarketplace;
import io.moderne.cli.ui.IndentProgressBar;
import lombok.NoArgsConstructor;
import lombok.SneakyThrows;
import lombok.Value;
import lombok.experimental.SuperBuilder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.maven.tree.ResolvedGroupArtifactVersion;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;

import static io.moderne.cli.ui.ModerneColors.Yellow;

@SuperBuilder
@NoArgsConstructor
@Command(name = "push", header = "Pushes the local CLI recipe marketplace to Moderne.", description = "Adds or replaces all recipes in the Moderne tenant with the recipes installed in the local marketplace.")
public class Push extends StandardCommand {
    /**
     * When set, a deployed artifact that matches a local one is reloaded even if the two versions
     * are equal.
     */
    @Option(names = {"-f", "--force"},
            description = "Force the push of the local CLI recipe marketplace to Moderne, replacing all " +
                    "installed recipe artifacts with the contents of the local marketplace.")
    boolean force;

    /**
     * Applied only to the list of artifacts to load, after both comparison passes have filled it.
     */
    @Option(names = "--limit", hidden = true, description = "Only install the first N recipes from the local CLI recipe marketplace.")
    @Nullable
    Integer limit;

    /**
     * The default "null" leaves the field null when the flag is omitted, so the tenant
     * configuration decides SSL verification.
     */
    @Option(names = "--skip-ssl", defaultValue = "null", description = "If this parameter is included, SSL verification will be skipped. When omitted the ssl verification is based on the tenant configuration.")
    @Nullable
    Boolean skipSsl;

    @SneakyThrows
    @Override
    public void run() {
        // Only the keys are used, as the set of locally installed artifacts; the per-artifact
        // counts are ignored.
        Map<ResolvedGroupArtifactVersion, ?> installed = new RecipeMarketplace().countByArtifact();
        // An empty marketplace ends the command unless b's result, defaulting to "Y", equals y
        // ignoring case.
        if (installed.isEmpty() && !b("No recipes are currently installed in the marketplace. Delete all recipes in Moderne DX [Yn]?").orElse("Y").equalsIgnoreCase("y")) {
            return;
        }

        Tenant tenant = a.b().a();
        if (skipSsl != null) {
            tenant = tenant.withSkipSsl(skipSsl);
        }

        // Only deployments in the FINISHED state are requested; the empty string is passed as the
        // variables argument.
        GraphqlRequest graphqlRequest = new GraphqlRequest(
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
                        "}",
                "",
                tenant
        );
        // The GraphQL alias repository:repositoryUrl is why the repository URL is read under the
        // key "repository".
        List<ResolvedGroupArtifactVersion> deployed = graphqlRequest.responseValues(artifact -> {
            @SuppressWarnings("unchecked") Map<String, String> gav = artifact.get("artifact");
            return new ResolvedGroupArtifactVersion(
                    gav.get("repository"),
                    gav.get("groupId"),
                    gav.get("artifactId"),
                    gav.get("version"),
                    gav.get("datedSnapshotVersion"));
        });

        List<ResolvedGroupArtifactVersion> toLoad = new ArrayList<>();
        List<ResolvedGroupArtifactVersion> toDelete = new ArrayList<>();

        PrintWriter out = spec.commandLine().getOut();
        // Example: deployed g:a:1.0 and installed g:a:1.1 puts the installed 1.1 into toLoad;
        // installed g:a:1.0 is skipped unless --force is set.
        installedLoop:
        for (ResolvedGroupArtifactVersion gav : deployed) {
            for (ResolvedGroupArtifactVersion inst : installed.keySet()) {
                if (gav.getGroupId().equals(inst.getGroupId()) && gav.getArtifactId().equals((inst.getArtifactId()))) {
                    // Only the plain version is compared; the dated snapshot version plays no part
                    // in this check.
                    if (!gav.getVersion().equals(inst.getVersion()) || force) {
                        toLoad.add(inst);
                    } else {
                        out.println("Skipping recipe " + gav.getGroupId() + ":" + gav.getArtifactId() + ":" + gav.getVersion() + " because it is up-to-date.");
                    }
                    continue installedLoop;
                }
            }
            // This line is reached only when no installed artifact shares the deployed one's
            // groupId and artifactId.
            toDelete.add(gav);
        }

        // The second pass adds local artifacts that are absent from the tenant, so an artifact
        // found in both lists is never added twice.
        installedLoop:
        for (ResolvedGroupArtifactVersion inst : installed.keySet()) {
            for (ResolvedGroupArtifactVersion gav : deployed) {
                if (gav.getGroupId().equals(inst.getGroupId()) && gav.getArtifactId().equals(inst.getArtifactId())) {
                    continue installedLoop;
                }
            }

            toLoad.add(inst);
        }

        if (limit != null) {
            // For example, a limit of 3 with 5 entries keeps the first 3, and a limit larger than
            // the list keeps all of it; a negative limit makes subList throw.
            toLoad = toLoad.subList(0, Math.min(limit, toLoad.size()));
        }

        List<ResolvedGroupArtifactVersion> finalToDelete = toDelete;
        List<ResolvedGroupArtifactVersion> finalToLoad = toLoad;
        Tenant finalTenant = tenant;
        // The bar's maximum is the load count plus the delete count, and try-with-resources closes
        // the bar even if a request throws.
        try (IndentProgressBar bar = a().setMax(finalToLoad.size() + finalToDelete.size())) {
            for (ResolvedGroupArtifactVersion gav : finalToLoad) {
                bar.intermediateResult(Yellow.highlight(">") + " Installing " + gav.getGroupId() + ":" + gav.getArtifactId() + ":" + gav.getVersion());
                bar.indent();
                // The coordinates are put into the mutation text as literal strings; a null dated
                // snapshot version is formatted as the text null.
                new GraphqlRequest(
                        String.format(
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
                                gav.getGroupId(),
                                gav.getArtifactId(),
                                gav.getVersion(),
                                gav.getDatedSnapshotVersion()),
                        "",
                        finalTenant
                ).response();

                // The response is not read here; each load ends by restoring the indent and
                // advancing the bar one step.
                bar.unindent()
                        .step();
            }
        }
    }

    @Value
    private static class RecipeDeployment {
        String id;
        RecipeDeploymentState state;

        @Nullable
        String stateMessage;

        @Nullable
        ResolvedGroupArtifactVersion artifact;
    }

    /**
     * The FINISHED constant matches the state literal used in the recipeDeployments query above.
     */
    private enum RecipeDeploymentState {
        QUEUED, LOADING, FINISHED, ERROR
    }
}
