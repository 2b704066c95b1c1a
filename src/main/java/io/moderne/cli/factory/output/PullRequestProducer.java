/*
 * Turns a run's changed repositories into GitHub pull requests by running git and the gh
 * command-line tool as child processes. produce checks once that gh runs. Then, for each
 * repository with a nonzero fix count, it pushes the branch and reuses an open PR for that branch
 * if gh lists one; otherwise it creates a PR with a generated title and body. Each URL obtained,
 * new or existing, is emitted as an event, printed and returned. A failure for one repository is
 * logged as a warning and does not stop the rest.
 */
package io.moderne.cli.factory.output;

import io.moderne.cli.CommandName;
import io.moderne.cli.factory.FactoryRepoResult;
import io.moderne.cli.factory.comms.FactoryComms;
import io.moderne.cli.factory.comms.FactoryEvent;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Creates pull requests on GitHub for repositories where files changed.
 * <p>
 * Requires the {@code gh} CLI tool to be available on PATH.
 * For each repository with fixes, pushes the branch and creates a PR
 * with a descriptive title and body.
 */
public class PullRequestProducer {

    private final PrintWriter out;
    private final FactoryComms comms;
    private final String runId;

    public PullRequestProducer(PrintWriter out, FactoryComms comms, String runId) {
        this.out = out;
        this.comms = comms;
        this.runId = runId;
    }

    /**
     * Create PRs for all repositories with a non-zero fix count.
     *
     * @param goal       the factory goal description
     * @param branchName the git branch name used during execution
     * @param repos      the repo outputs
     * @return list of PR URLs
     */
    public List<String> produce(String goal, String branchName, List<RepoOutput> repos) {
        // Returned empty, never null, when gh is unavailable.
        List<String> prUrls = new ArrayList<>();

        if (!isGhAvailable()) {
            out.println("  [warn] gh CLI not found — skipping PR creation. Install: https://cli.github.com/");
            return prUrls;
        }

        for (RepoOutput repo : repos) {
            // Repositories with zero fixes are skipped before any git or gh command runs.
            if (repo.result().fixCount() == 0) continue;

            try {
                String url = createPr(goal, branchName, repo);
                // A null URL means the push or the creation failed; only a push failure has
                // already printed a warning.
                if (url != null) {
                    prUrls.add(url);
                    comms.emit(FactoryEvent.outputProduced(runId, repo.repoId(),
                            "pull_request", url));
                    out.println("  PR: " + url);
                }
            } catch (Exception e) {
                out.println("  [warn] PR creation failed for " + repo.repoId()
                        + ": " + e.getMessage());
            }
        }

        if (!prUrls.isEmpty()) {
            // Pluralizes the count, so 1 prints "1 pull request created" and 3 prints "3 pull
            // requests created".
            out.println("  " + prUrls.size() + " pull request" +
                    (prUrls.size() != 1 ? "s" : "") + " created");
        }
        return prUrls;
    }

    private @Nullable String createPr(String goal, String branchName, RepoOutput repo) {
        Path repoRoot = repo.repoRoot();

        // Push branch
        if (!gitPush(repoRoot, branchName)) {
            out.println("  [warn] git push failed for " + repo.repoId());
            return null;
        }

        // Check for existing PR
        String existingUrl = checkExistingPr(repoRoot, branchName);
        // An existing PR's URL is returned as if it had just been created, so it is still emitted
        // and counted in the final total.
        if (existingUrl != null) {
            out.println("  PR already exists: " + existingUrl);
            return existingUrl;
        }

        // Create PR
        String title = buildPrTitle(goal, repo);
        String body = buildPrBody(goal, repo);
        return ghPrCreate(repoRoot, title, body);
    }

    private String buildPrTitle(String goal, RepoOutput repo) {
        String title = "factory: " + goal;
        // Caps titles at 70 characters. A 70-character goal gives a 79-character title after the
        // 9-character prefix, which is cut to 67 characters plus "...", making 70.
        if (title.length() > 70) {
            title = title.substring(0, 67) + "...";
        }
        return title;
    }

    private String buildPrBody(String goal, RepoOutput repo) {
        StringBuilder sb = new StringBuilder();
        sb.append("## Factory Run\n\n");
        sb.append("**Goal:** ").append(goal).append("\n\n");

        FactoryRepoResult result = repo.result();
        sb.append("### Changes\n\n");
        sb.append("- **Fixes:** ").append(result.fixCount()).append("\n");
        sb.append("- **Tool calls:** ").append(result.toolCallCount()).append("\n");

        if (!result.recipesApplied().isEmpty()) {
            sb.append("\n### Recipes Applied\n\n");
            for (String recipe : result.recipesApplied()) {
                sb.append("- `").append(recipe).append("`\n");
            }
        }

        if (!result.gaps().isEmpty()) {
            sb.append("\n### Known Gaps\n\n");
            // Only the number of gaps appears in the PR; the details live in the factory report.
            sb.append(result.gaps().size()).append(" gap(s) detected — ");
            sb.append("see factory report for details.\n");
        }

        sb.append("\n---\n");
        sb.append("*Created by `").append(CommandName.get()).append(" factory run`*\n");
        return sb.toString();
    }

    private boolean gitPush(Path repoRoot, String branchName) {
        try {
            // -u sets the remote branch as upstream; stderr is merged into stdout so that draining
            // one stream is enough.
            Process p = new ProcessBuilder("git", "push", "-u", "origin", branchName)
                    .directory(repoRoot.toFile())
                    .redirectErrorStream(true)
                    .start();
            // The output is read to the end and discarded before waitFor; otherwise a verbose push
            // could fill the pipe and the process would never exit.
            p.getInputStream().readAllBytes();
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    private @Nullable String checkExistingPr(Path repoRoot, String branchName) {
        try {
            // The -q jq filter prints only the first listed PR's URL, or nothing when the list is
            // empty, so empty output means no PR exists for this head branch.
            Process p = new ProcessBuilder("gh", "pr", "list",
                    "--head", branchName, "--json", "url", "-q", ".[0].url")
                    .directory(repoRoot.toFile())
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // With stderr discarded, stdout holds only the URL; trim removes the trailing newline.
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // A nonzero exit or empty output falls through to null, and createPr then goes on to
            // create a PR.
            if (p.waitFor() == 0 && !output.isEmpty()) {
                return output;
            }
        } catch (Exception e) {
            // Ignore — we'll create
        }
        return null;
    }

    private @Nullable String ghPrCreate(Path repoRoot, String title, String body) {
        try {
            // The title and body are passed as separate arguments rather than through a shell, so
            // spaces, backticks and newlines in them need no quoting.
            Process p = new ProcessBuilder("gh", "pr", "create",
                    "--title", title, "--body", body)
                    .directory(repoRoot.toFile())
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
            // gh pr create prints the new PR's URL on stdout; a failed creation returns null
            // without any warning.
            if (p.waitFor() == 0 && !output.isEmpty()) {
                return output;
            }
        } catch (Exception e) {
            // Ignore
        }
        return null;
    }

    private boolean isGhAvailable() {
        try {
            // A startup exception, such as gh not being on PATH, or a nonzero exit code both count
            // as unavailable.
            Process p = new ProcessBuilder("gh", "version")
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Repository output data used by the PR producer.
     */
    public record RepoOutput(
            String repoId,
            Path repoRoot,
            FactoryRepoResult result
    ) {
    }
}
