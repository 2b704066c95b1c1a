/*
 * Writes two summaries of a run's per-repository results into a directory: a Markdown report and a
 * CSV with one row per repository. The Markdown report holds totals, a per-recipe table and one
 * section per repository. produce creates the directory, writes both files, and then announces
 * only the Markdown file through the comms channel and the console. An I/O failure in either write
 * is downgraded to a console warning, and no event is emitted in that case.
 */
package io.moderne.cli.factory.output;

import io.moderne.cli.factory.FactoryRepoResult;
import io.moderne.cli.factory.comms.FactoryComms;
import io.moderne.cli.factory.comms.FactoryEvent;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Produces an impact analysis report summarizing factory results.
 * <p>
 * Outputs IMPACT.md (Markdown) and impact.csv (structured data) to the factory directory.
 */
public class ImpactReportProducer {

    private final PrintWriter out;
    private final FactoryComms comms;
    private final String runId;

    public ImpactReportProducer(PrintWriter out, FactoryComms comms, String runId) {
        this.out = out;
        this.comms = comms;
        this.runId = runId;
    }

    /**
     * Generate impact reports from the collected results.
     */
    public void produce(Path factoryDir, String goal, List<FactoryRepoResult> results) {
        try {
            // Missing parent directories are created, and this is a no-op if the directory already
            // exists. Both writes come before the emit, so the event only points at a written
            // file; the Markdown is written first, so a CSV failure can leave IMPACT.md on disk
            // with no event sent.
            Files.createDirectories(factoryDir);
            writeMarkdown(factoryDir, goal, results);
            writeCsv(factoryDir, results);

            Path reportPath = factoryDir.resolve("IMPACT.md");
            // Passes null where the PR producer passes a repository id, since this report covers
            // the whole run.
            comms.emit(FactoryEvent.outputProduced(runId, null, "impact_report",
                    reportPath.toAbsolutePath().toString()));
            out.println("  Impact report: " + reportPath);
        } catch (IOException e) {
            out.println("  [warn] Could not write impact report: " + e.getMessage());
        }
    }

    private void writeMarkdown(Path factoryDir, String goal, List<FactoryRepoResult> results)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("# Impact Analysis\n\n");
        sb.append("**Goal:** ").append(goal).append("\n\n");

        // Summary
        int total = results.size();
        // PARTIAL is counted as succeeded, so Succeeded, Failed and Skipped add up to the total
        // only when every result has one of these four statuses.
        long succeeded = results.stream()
                .filter(r -> r.status() == FactoryRepoResult.Status.SUCCESS
                        || r.status() == FactoryRepoResult.Status.PARTIAL)
                .count();
        long failed = results.stream()
                .filter(r -> r.status() == FactoryRepoResult.Status.FAILED)
                .count();
        long skipped = results.stream()
                .filter(r -> r.status() == FactoryRepoResult.Status.SKIPPED)
                .count();
        // Sums fixCount over all results whatever their status.
        int totalFixes = results.stream().mapToInt(FactoryRepoResult::fixCount).sum();

        sb.append("## Summary\n\n");
        sb.append("| Metric | Value |\n|---|---|\n");
        sb.append("| Total repositories | ").append(total).append(" |\n");
        sb.append("| Succeeded | ").append(succeeded).append(" |\n");
        sb.append("| Failed | ").append(failed).append(" |\n");
        sb.append("| Skipped | ").append(skipped).append(" |\n");
        sb.append("| Total changes | ").append(totalFixes).append(" |\n");
        sb.append("\n");

        // Recipes distribution
        Map<String, int[]> recipeImpact = new LinkedHashMap<>();
        // Each repository's whole fixCount is credited to every recipe it applied. A repo with two
        // recipes and 5 fixes adds 1 repo and 5 changes to each recipe, so the Changes column can
        // sum to more than Total changes. A recipe listed twice for one repo is counted twice.
        for (FactoryRepoResult r : results) {
            for (String recipe : r.recipesApplied()) {
                recipeImpact.computeIfAbsent(recipe, k -> new int[2]); // [repos, fixes]
                recipeImpact.get(recipe)[0]++;
                recipeImpact.get(recipe)[1] += r.fixCount();
            }
        }
        // The section is left out when no result applied any recipe, which includes an empty
        // results list.
        if (!recipeImpact.isEmpty()) {
            sb.append("## Recipes Applied\n\n");
            sb.append("| Recipe | Repos | Changes |\n|---|---|---|\n");
            for (var entry : recipeImpact.entrySet()) {
                sb.append("| `").append(entry.getKey()).append("` | ")
                        .append(entry.getValue()[0]).append(" | ")
                        .append(entry.getValue()[1]).append(" |\n");
            }
            sb.append("\n");
        }

        // Per-repository results
        sb.append("## Per-Repository Results\n\n");
        for (FactoryRepoResult r : results) {
            sb.append("### ").append(r.repositoryPath()).append("\n\n");
            sb.append("- **Status:** ").append(r.status()).append("\n");
            sb.append("- **Changes:** ").append(r.fixCount()).append("\n");
            sb.append("- **Tool calls:** ").append(r.toolCallCount()).append("\n");
            // An error line appears only for results that carry a message, while gaps are reported
            // only as a count.
            if (r.errorMessage() != null) {
                sb.append("- **Error:** ").append(r.errorMessage()).append("\n");
            }
            if (!r.recipesApplied().isEmpty()) {
                sb.append("- **Recipes:** ").append(String.join(", ",
                        r.recipesApplied().stream().map(s -> "`" + s + "`").toList()))
                        .append("\n");
            }
            if (!r.gaps().isEmpty()) {
                sb.append("- **Gaps:** ").append(r.gaps().size()).append("\n");
            }
            sb.append("\n");
        }

        // Files.writeString encodes as UTF-8 and replaces any existing IMPACT.md.
        Files.writeString(factoryDir.resolve("IMPACT.md"), sb.toString());
    }

    private void writeCsv(Path factoryDir, List<FactoryRepoResult> results) throws IOException {
        StringBuilder sb = new StringBuilder();
        // The header has eight columns; recipe names are joined with semicolons so the whole list
        // fits in one field.
        sb.append("repository,status,fixes,tool_calls,tokens,recipes,gaps,error\n");
        for (FactoryRepoResult r : results) {
            sb.append(escapeCsv(r.repositoryPath())).append(",");
            sb.append(r.status()).append(",");
            sb.append(r.fixCount()).append(",");
            sb.append(r.toolCallCount()).append(",");
            sb.append(r.totalTokens()).append(",");
            sb.append(escapeCsv(String.join(";", r.recipesApplied()))).append(",");
            sb.append(r.gaps().size()).append(",");
            // A null error becomes an empty field, so every row keeps all eight columns.
            sb.append(escapeCsv(r.errorMessage() != null ? r.errorMessage() : ""));
            sb.append("\n");
        }

        Files.writeString(factoryDir.resolve("impact.csv"), sb.toString());
    }

    /**
     * Quotes a field only when it contains a comma, quote or newline, and doubles the inner
     * quotes: a"b,c becomes "a""b,c". A lone carriage return does not trigger quoting.
     */
    private static String escapeCsv(String value) {
        if (value.contains(",") || value.contains("\"") || value.contains("\n")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
