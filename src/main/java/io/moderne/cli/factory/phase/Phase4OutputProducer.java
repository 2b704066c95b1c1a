/*
 * Produces the final artifacts of a run according to the chosen OutputType. TRANSFORM builds pull
 * requests for the processed repos and then an impact report, while STUDY builds only the impact
 * report. Results and repo roots are paired by list index, so callers must supply them in the same
 * order.
 */
package io.moderne.cli.factory.phase;

import io.moderne.cli.factory.FactoryRepoResult;
import io.moderne.cli.factory.comms.FactoryComms;
import io.moderne.cli.factory.output.ImpactReportProducer;
import io.moderne.cli.factory.output.PullRequestProducer;

import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Phase 4: Produce typed output based on the run type (TRANSFORM or STUDY).
 */
public class Phase4OutputProducer {

    /**
     * Used for the phase header and handed to each producer.
     */
    private final PrintWriter out;
    private final FactoryComms comms;
    private final String runId;
    private final OutputType outputType;

    public enum OutputType {
        TRANSFORM,
        STUDY
    }

    public Phase4OutputProducer(PrintWriter out,
                                 FactoryComms comms,
                                 String runId,
                                 OutputType outputType) {
        this.out = out;
        this.comms = comms;
        this.runId = runId;
        this.outputType = outputType;
    }

    /**
     * Produce output for the completed run.
     */
    public void produce(Path factoryDir,
                         String goal,
                         String branchName,
                         List<FactoryRepoResult> results,
                         List<Path> repoRoots) {
        out.println("Phase 4: Producing output (" + outputType.name().toLowerCase() + ")...");

        switch (outputType) {
            case TRANSFORM -> {
                // Produce pull requests for the processed repos
                PullRequestProducer pr = new PullRequestProducer(out, comms, runId);
                List<PullRequestProducer.RepoOutput> repoOutputs = new ArrayList<>();
                // Pairs results with roots by index; results beyond repoRoots.size() get no pull
                // request entry but still reach the impact report. For example, 5 results and 4
                // roots give 4 entries. No status filtering happens here.
                for (int i = 0; i < results.size(); i++) {
                    FactoryRepoResult result = results.get(i);
                    if (i < repoRoots.size()) {
                        repoOutputs.add(new PullRequestProducer.RepoOutput(
                                result.repositoryPath(), repoRoots.get(i), result));
                    }
                }
                // Pull requests are produced before the impact report.
                pr.produce(goal, branchName, repoOutputs);

                // Also produce impact report
                ImpactReportProducer report = new ImpactReportProducer(out, comms, runId);
                report.produce(factoryDir, goal, results);
            }
            case STUDY -> {
                // Just produce the impact report
                ImpactReportProducer report = new ImpactReportProducer(out, comms, runId);
                report.produce(factoryDir, goal, results);
            }
        }
    }
}
